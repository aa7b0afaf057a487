package com.lanmelia.android.currency;

import android.preference.Preference;

// 反馈按下时的处理
final class CurrencyPreferenceActivity$MyPreferenceClickListener implements
        Preference.OnPreferenceClickListener {
    /**
     * The version suffix is captured when the listener is created, so the feedback subject ends
     * with it.
     */
    public CurrencyPreferenceActivity$MyPreferenceClickListener(CurrencyPreferenceActivity activity,
            String versionSuffix) {
        this.activity = activity;
        this.versionSuffix = versionSuffix;
    }

    public boolean onPreferenceClick(Preference preference) {
        // The subject is the prefix string plus the version suffix, and system info is always
        // included.
        CurrencyPreferenceActivity.sendFeedbackEmail(activity, activity.getString(2131165238)
                + versionSuffix, true);
        return true;
    }

    final CurrencyPreferenceActivity activity;
    private final String versionSuffix;
}
