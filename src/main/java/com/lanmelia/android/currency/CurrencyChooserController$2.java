package com.lanmelia.android.currency;

import android.content.DialogInterface;

class CurrencyChooserController$2
        implements android.content.DialogInterface.OnDismissListener {

    /**
     * Handles a dismiss that was neither a selection nor a cancel, so the caller still gets a
     * cancelled event with its identifier.
     */
    public void onDismiss(DialogInterface dialog) {
        // identifier为null表示已选择或已取消, 不再广播
        if (controller.identifier != null) {
            Object identifier = controller.identifier;
            controller.identifier = null;
            controller.broadcastEvent(CurrencyChooserController.cancelled,
                    new CurrencyChooserController$CurrencyChooserEventArgs(null, identifier));
        }
    }

    final CurrencyChooserController controller;

    CurrencyChooserController$2(
            CurrencyChooserController controller) {
        this.controller = controller;
    }
}
