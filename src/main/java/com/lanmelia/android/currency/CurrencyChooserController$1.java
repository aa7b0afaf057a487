package com.lanmelia.android.currency;

import android.content.DialogInterface;

class CurrencyChooserController$1
        implements DialogInterface.OnCancelListener {

    /**
     * Dialog cancel also dismisses the dialog. Clearing identifier first keeps onDismiss from
     * broadcasting cancelled a second time.
     */
    public void onCancel(DialogInterface dialog) {
        Object identifier = controller.identifier;
        controller.identifier = null;
        controller.broadcastEvent(CurrencyChooserController.cancelled,
                new CurrencyChooserController$CurrencyChooserEventArgs(null, identifier));
    }

    final CurrencyChooserController controller;

    CurrencyChooserController$1(
            CurrencyChooserController controller) {
        this.controller = controller;
    }
}
