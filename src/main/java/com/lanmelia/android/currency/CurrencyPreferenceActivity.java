/*
 * Shows the app's preference screen and returns the edited Settings to the caller. The Settings
 * object comes from the launching intent, or is a fresh default, and is placed in the result right
 * away. The auto-refresh listener then writes into that same instance. Other entries share the app
 * by email, show an about dialog titled with the app version, and start a feedback email with
 * device details.
 */
package com.lanmelia.android.currency;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.View;

public class CurrencyPreferenceActivity extends PreferenceActivity {
    /**
     * Either " v" followed by the package version name, or empty when the lookup fails. It is
     * computed in onCreate before the about dialog and the feedback listener use it.
     */
    private String versionSuffix;

    /**
     * Passed as EXTRA_EMAIL, so the feedback draft opens with this recipient filled in.
     */
    private static final String[] SUPPORT_EMAILS = new String[] {
            "Feedback <feedback@mail.example>"
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        addPreferencesFromResource(R.xml.currency_preferences);
        // A transparent background and cache hint let the activity's window background show
        // through the list, including while it scrolls.
        getListView().setBackgroundColor(Color.TRANSPARENT);
        getListView().setCacheColorHint(Color.TRANSPARENT);

        // 读取设置项.
        Settings settings;
        Intent intent = getIntent();
        // Without the extra, for example when launched from elsewhere, default Settings are edited
        // instead.
        if (intent.hasExtra(Constants.SETTINGS_INTENT_KEY)) {
            settings = (Settings) intent
                    .getSerializableExtra(Constants.SETTINGS_INTENT_KEY);
        } else {
            settings = new Settings();
        }

        // 设置返回值
        intent = new Intent();
        intent.putExtra(Constants.SETTINGS_INTENT_KEY, settings);
        // The result is set up front so that leaving the screen by any route, including back,
        // returns the settings.
        this.setResult(Constants.SETTINGS_REQUEST_AND_RESULT_CODE, intent);

        // 自动更新汇率
        CheckBoxPreference autoRefresh = (CheckBoxPreference) findPreference(getString(R.string.ae_auto_refresh));
        if (autoRefresh != null) {
            autoRefresh.setChecked(settings.autoRefresh);
            autoRefresh
                    .setOnPreferenceChangeListener(new AutoRefreshChangeListener(this, settings));
        }

        // 分享应用
        Preference shareApp = findPreference(getString(R.string.ae_share_app));
        if (shareApp != null) {
            shareApp.setOnPreferenceClickListener(new ShareAppClickListener(this));
        }

        PackageManager pm = getPackageManager();
        try {
            // The package of this class is used as the application package name for the version
            // lookup.
            PackageInfo pi = pm.getPackageInfo(CurrencyPreferenceActivity.class
                    .getPackage().getName(), 0);
            versionSuffix = " v" + pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionSuffix = "";
        }

        // 关于
        Preference about = findPreference(getString(R.string.ae_about));
        if (about != null) {
            about.setOnPreferenceClickListener(new AboutClickListener(this));
        }

        // 反馈
        Preference feedback = findPreference(getString(R.string.ae_feedback));
        // The suffix is captured as it stands at this point, which is why it is computed above.
        feedback.setOnPreferenceClickListener(new MyPreferenceClickListener(this, versionSuffix));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Id 2 is the about dialog requested by AboutClickListener; any other id falls through to
        // the framework default.
        switch (id) {
        case 2:
            // 关于
            LayoutInflater inflater = getLayoutInflater();
            View aboutView = inflater.inflate(R.layout.about, null);
            // The title is the app title followed by the version suffix.
            dialog = new AlertDialog.Builder(this)
                    .setIcon(R.drawable.icon)
                    .setTitle(getString(R.string.cc_title) + versionSuffix)
                    .setView(aboutView)
                    .setPositiveButton(android.R.string.ok, null).create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    // 发送反馈邮件
    public static void sendFeedbackEmail(Context context, String subjectPrefix,
            boolean includeSysinfo) {
        // With includeSysinfo, the body holds a separator, the build fingerprint, the model and
        // the display name of the current locale. Without it, the body is empty.
        Intent feedbackIntent = new Intent(Intent.ACTION_SEND);
        StringBuilder body = new StringBuilder();
        if (includeSysinfo) {
            body.append(String.format(
                    "\n\n----------\nSysinfo - %s\nModel: %s\n\n", Build.FINGERPRINT,
                    Build.MODEL));

            Configuration configuration = context.getResources()
                    .getConfiguration();
            body.append(String.format("locale: %s\n", configuration.locale
                    .getDisplayName()));
        }

        feedbackIntent.putExtra(Intent.EXTRA_EMAIL, SUPPORT_EMAILS);
        feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, subjectPrefix);
        feedbackIntent.putExtra(Intent.EXTRA_TEXT, body.toString());
        // The message/rfc822 type steers the chooser toward email apps, and createChooser always
        // shows the picker with the given title.
        feedbackIntent.setType("message/rfc822");
        context.startActivity(Intent.createChooser(feedbackIntent,
                context.getString(R.string.pref_sendemail_title)));
    }

    // 发送分享应用的邮件, 不预置收件人.
    public static void sendShareAppEmail(Context context, String subject,
            String body) {
        // No recipient is preset, so the user picks who receives the share.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, body);
        shareIntent.setType("message/rfc822");
        context.startActivity(Intent.createChooser(shareIntent,
                context.getString(R.string.pref_share_app_title)));
    }

    static class AutoRefreshChangeListener
            implements Preference.OnPreferenceChangeListener {

        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // A CheckBoxPreference delivers a Boolean. Returning true accepts the change, so the
            // box updates along with the shared Settings.
            settings.autoRefresh = ((Boolean) newValue).booleanValue();
            return true;
        }

        final CurrencyPreferenceActivity activity;
        private final Settings settings;

        AutoRefreshChangeListener(
                CurrencyPreferenceActivity activity,
                Settings settings) {
            this.activity = activity;
            this.settings = settings;
        }
    }

    static class ShareAppClickListener
            implements Preference.OnPreferenceClickListener {

        public boolean onPreferenceClick(Preference preference) {
            CurrencyPreferenceActivity.sendShareAppEmail(activity,
                    activity.getString(R.string.pref_share_app_email_subject),
                    activity.getString(R.string.pref_share_app_email_body));
            return true;
        }

        final CurrencyPreferenceActivity activity;

        ShareAppClickListener(
                CurrencyPreferenceActivity activity) {
            this.activity = activity;
        }
    }

    static class AboutClickListener
            implements Preference.OnPreferenceClickListener {

        public boolean onPreferenceClick(Preference preference) {
            // Shown with dialog id 2, which onCreateDialog builds as the about dialog.
            activity.showDialog(2);
            return true;
        }

        final CurrencyPreferenceActivity activity;

        AboutClickListener(
                CurrencyPreferenceActivity activity) {
            this.activity = activity;
        }
    }

    // 反馈按下时的处理
    static final class MyPreferenceClickListener implements
            Preference.OnPreferenceClickListener {
        public MyPreferenceClickListener(CurrencyPreferenceActivity activity,
                String versionSuffix) {
            this.activity = activity;
            this.versionSuffix = versionSuffix;
        }

        public boolean onPreferenceClick(Preference preference) {
            // The subject is the prefix string followed by the version suffix, or the bare prefix
            // when the version lookup failed.
            CurrencyPreferenceActivity.sendFeedbackEmail(activity, activity.getString(R.string.pref_sendemail_subject_prefix)
                    + versionSuffix, true);
            return true;
        }

        final CurrencyPreferenceActivity activity;
        private final String versionSuffix;
    }
}
