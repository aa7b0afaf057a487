package com.lanmelia.android.currency;

import com.lanmelia.android.currency.entity.Currency;

/**
 * Event payload for currencyChose and cancelled. choosenCurrency is null for cancelled.
 */
public class CurrencyChooserController$CurrencyChooserEventArgs extends
        ControllerEventArgs {

    public CurrencyChooserController$CurrencyChooserEventArgs(Currency choosenCurrency,
            Object identifier) {
        this.choosenCurrency = choosenCurrency;
        this.identifier = identifier;
    }

    public final Currency choosenCurrency;
    public final Object identifier;
}
