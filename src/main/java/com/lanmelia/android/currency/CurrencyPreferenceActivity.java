package com.lanmelia.android.currency;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Settings screen. It returns the edited Settings to its caller and offers share, about and
 * feedback.
 */
public class CurrencyPreferenceActivity extends PreferenceActivity {
    private String versionSuffix;

    private static final String[] SUPPORT_EMAILS = new String[] {
            "Feedback <feedback@mail.example>"
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        addPreferencesFromResource(R.xml.currency_preferences);
        getListView().setBackgroundColor(0);
        getListView().setCacheColorHint(0);

        // 读取设置项.
        Settings settings;
        // Settings come from the launching intent when present, otherwise from defaults.
        Intent intent = getIntent();
        if (intent.hasExtra("settings")) {
            settings = (Settings) intent
                    .getSerializableExtra("settings");
        } else {
            settings = new Settings();
        }

        // 设置返回值
        intent = new Intent();
        intent.putExtra("settings", settings);
        // The result is set up front so it exists however the user leaves the screen.
        this.setResult(101, intent);

        // 自动更新汇率
        CheckBoxPreference autoRefresh = (CheckBoxPreference) findPreference(getString(R.string.ae_auto_refresh));
        if (autoRefresh != null) {
            autoRefresh.setChecked(settings.autoRefresh);
            autoRefresh
                    .setOnPreferenceChangeListener(new CurrencyPreferenceActivity$1(this, settings));
        }

        // 分享应用
        Preference shareApp = (Preference) findPreference(getString(R.string.ae_share_app));
        if (shareApp != null) {
            shareApp.setOnPreferenceClickListener(new CurrencyPreferenceActivity$2(this));
        }

        // Computed before the feedback listener is built, because that listener keeps this string
        // value.
        PackageManager pm = getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(CurrencyPreferenceActivity.class
                    .getPackage().getName(), 0);
            // For example, versionName "1.2" gives " v1.2". If the package info is not found, the
            // suffix is empty, so titles and subjects show no version.
            versionSuffix = " v" + pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionSuffix = "";
        }

        // 关于
        Preference about = (Preference) findPreference(getString(R.string.ae_about));
        if (about != null) {
            about.setOnPreferenceClickListener(new CurrencyPreferenceActivity$3(this));
        }

        // 反馈
        Preference feedback = (Preference) findPreference(getString(R.string.ae_feedback));
        feedback.setOnPreferenceClickListener(new CurrencyPreferenceActivity$MyPreferenceClickListener(this, versionSuffix));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        // Matches showDialog(2) from the about preference listener.
        case 2:
            // 关于
            LayoutInflater inflater = (LayoutInflater) getLayoutInflater();
            View aboutView = inflater.inflate(R.layout.about, null);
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
        // The message/rfc822 type makes the chooser offer mail apps.
        Intent feedbackIntent = new Intent(Intent.ACTION_SEND);
        StringBuilder body = new StringBuilder();
        if (includeSysinfo) {
            // System info follows a separator after two blank lines, leaving room for the user's
            // text above it.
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
        feedbackIntent.setType("message/rfc822");
        context.startActivity(Intent.createChooser(feedbackIntent,
                context.getString(2131165236)));
    }

    // 发送分享应用的邮件, 不预置收件人.
    public static void sendShareAppEmail(Context context, String subject,
            String body) {
        // No EXTRA_EMAIL is set, so the user picks the recipients.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, body);
        shareIntent.setType("message/rfc822");
        context.startActivity(Intent.createChooser(shareIntent,
                context.getString(2131165229)));
    }
}
