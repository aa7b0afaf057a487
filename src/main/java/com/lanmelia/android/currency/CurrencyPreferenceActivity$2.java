package com.lanmelia.android.currency;

import android.preference.Preference;

class CurrencyPreferenceActivity$2
        implements Preference.OnPreferenceClickListener {

    /**
     * Opens a share mail chooser with a preset subject and body. Returning true marks the click
     * handled.
     */
    public boolean onPreferenceClick(Preference preference) {
        CurrencyPreferenceActivity.sendShareAppEmail(activity,
                activity.getString(2131165239),
                activity.getString(2131165240));
        return true;
    }

    final CurrencyPreferenceActivity activity;

    CurrencyPreferenceActivity$2(
            CurrencyPreferenceActivity currencypreferenceactivity ) {
        activity = currencypreferenceactivity;
    }
}
