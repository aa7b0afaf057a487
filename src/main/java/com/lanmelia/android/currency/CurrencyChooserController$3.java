package com.lanmelia.android.currency;

import android.view.inputmethod.InputMethodManager;
import android.widget.RadioGroup;

class CurrencyChooserController$3
        implements android.widget.RadioGroup.OnCheckedChangeListener {

    /**
     * Hides the soft keyboard from the filter field when the tab changes, then shows the list for
     * the checked tab.
     */
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        InputMethodManager mgr = (InputMethodManager) controller.activity
                .getSystemService("input_method");
        mgr.hideSoftInputFromWindow(controller.filterField.getWindowToken(), 0);
        controller.updateTabVisibility(checkedId);
    }

    final CurrencyChooserController controller;

    CurrencyChooserController$3(
            CurrencyChooserController controller) {
        this.controller = controller;
    }
}
