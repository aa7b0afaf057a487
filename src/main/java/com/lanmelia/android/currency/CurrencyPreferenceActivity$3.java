package com.lanmelia.android.currency;

import android.preference.Preference;

class CurrencyPreferenceActivity$3
        implements Preference.OnPreferenceClickListener {

    /**
     * Shows the about dialog built in onCreateDialog case 2.
     */
    public boolean onPreferenceClick(Preference preference) {
        activity.showDialog(2);
        return true;
    }

    final CurrencyPreferenceActivity activity;

    CurrencyPreferenceActivity$3(
            CurrencyPreferenceActivity currencypreferenceactivity ) {
        activity = currencypreferenceactivity;
    }
}
