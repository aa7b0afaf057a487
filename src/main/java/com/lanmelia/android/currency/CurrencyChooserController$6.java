package com.lanmelia.android.currency;

import android.text.Editable;
import android.text.TextWatcher;

class CurrencyChooserController$6
        implements TextWatcher {

    public void afterTextChanged(Editable s) {
        // Trimmed, so a filter of only spaces counts as empty and shows every currency.
        String filter = s.toString().trim();
        controller.allCurrenciesAdapter.setFilter(filter);
        // 0 is View.VISIBLE and 4 is View.INVISIBLE. The empty-result view shows only when nothing
        // matches.
        controller.emptyResultView
                .setVisibility(controller.allCurrenciesAdapter.isEmpty() ? 0 : 4);
        // The section index describes the unfiltered list, so fast scroll is only enabled while no
        // filter applies.
        controller.allCurrenciesList.setFastScrollEnabled(filter.length() == 0);
    }

    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before,
            int count) {
    }

    final CurrencyChooserController controller;

    CurrencyChooserController$6(
            CurrencyChooserController controller) {
        this.controller = controller;
    }
}
