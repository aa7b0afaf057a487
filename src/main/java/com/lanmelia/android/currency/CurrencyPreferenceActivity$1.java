package com.lanmelia.android.currency;

import android.preference.Preference;

class CurrencyPreferenceActivity$1
        implements Preference.OnPreferenceChangeListener {

    /**
     * The new value is a Boolean for a checkbox preference. Returning true lets the preference
     * keep it.
     */
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        settings.autoRefresh = ((Boolean) newValue).booleanValue();
        return true;
    }

    final CurrencyPreferenceActivity activity;
    private final Settings settings;

    CurrencyPreferenceActivity$1(
            CurrencyPreferenceActivity activity,
            Settings settings) {
        this.activity = activity;
        this.settings = settings;
    }
}
