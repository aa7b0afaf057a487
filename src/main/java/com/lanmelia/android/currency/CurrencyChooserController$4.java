package com.lanmelia.android.currency;

import android.view.View;
import android.widget.AdapterView;

import com.lanmelia.android.currency.entity.Currency;

class CurrencyChooserController$4
        implements android.widget.AdapterView.OnItemClickListener {

    /**
     * The position indexes favoritesAdapter. The broadcast must run before identifier is cleared,
     * so the event carries it.
     */
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // 选择成功, 广播消息并关闭对话框
        controller.broadcastEvent(CurrencyChooserController.currencyChose,
                new CurrencyChooserController$CurrencyChooserEventArgs(
                        (Currency) controller.favoritesAdapter.getItem(position),
                        controller.identifier));
        // Cleared before dismiss, otherwise onDismiss would also broadcast cancelled for this
        // selection.
        controller.identifier = null;
        controller.currencyChooser.dismiss();
    }

    final CurrencyChooserController controller;

    CurrencyChooserController$4(
            CurrencyChooserController controller) {
        this.controller = controller;
    }
}
