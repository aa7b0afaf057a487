package com.lanmelia.android.currency;

import android.view.View;
import android.widget.AdapterView;

class CurrencyChooserController$5
        implements android.widget.AdapterView.OnItemClickListener {

    /**
     * The position indexes the filtered list, so getItem returns the currency the user sees.
     */
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // 选择成功, 广播消息并关闭对话框
        controller.broadcastEvent(CurrencyChooserController.currencyChose,
                new CurrencyChooserController$CurrencyChooserEventArgs(
                        controller.allCurrenciesAdapter.getItem(position),
                        controller.identifier));
        // Must precede dismiss, otherwise onDismiss would also report cancelled.
        controller.identifier = null;
        controller.currencyChooser.dismiss();
    }

    final CurrencyChooserController controller;

    CurrencyChooserController$5(
            CurrencyChooserController controller) {
        this.controller = controller;
    }
}
