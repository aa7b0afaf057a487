/*
 * Application startup. It installs an anonymous AppInfo with this app's fixed settings, then
 * initialises PromotionManager and the analytics tracker. Finally it appends key parts returned by
 * the native "keys" library to Utils.apiKey. AppInfo.Holder.instance is assigned before any of the
 * other steps run.
 */
package com.lanmelia.android.currency;

import android.app.Application;

import com.appkit.android.common.AnalyticsHelper;
import com.appkit.android.common.AppInfo;
import com.appkit.android.common.promotion.PromotionManager;
import com.appkit.android.currency.util.AppLog;
import com.appkit.android.currency.util.Utils;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.Date;

public class CurrencyApplication extends Application {
    static {
        // Runs when the class is first loaded, before any native method can be called; if the
        // library is missing, class initialisation fails.
        System.loadLibrary("keys");
    }

    public native String dc();

    public native String we();

    public native String f();

    @Override
    public void onCreate() {
        super.onCreate();
        // Global settings read through AppInfo.Holder.instance; every getter returns a constant
        // for this app.
        AppInfo.Holder.instance = new AppInfo() {
            @Override
            public int getAppId() {
                return 1;
            }

            @Override
            public String getAppKey() {
                return "currency";
            }

            @Override
            public int getLogo() {
                return R.drawable.common_currency_logo;
            }

            @Override
            public boolean isPromotionEnabled() {
                return true;
            }

            @Override
            public int getPromoDialogImage() {
                return R.drawable.common_promo_dialog_currency;
            }

            @Override
            public int getPromotionDelay() {
                // A plain count whose unit is set by the promotion code that reads it.
                return 2;
            }

            @Override
            public String getInfoUrl() {
                return "http://www.appmaker.example/currency/info";
            }

            @Override
            public String getHomeUrl() {
                return "http://www.appmaker.example/currency";
            }
        };

        AppLog.info(CurrencyApplication.class, "CurrencyApplication start at %d", new Date());

        PromotionManager.init(this);

        // The tracker is built from the app_tracker XML resource and handed to AnalyticsHelper for
        // later sendEvent calls.
        AnalyticsHelper.setTracker(GoogleAnalytics.getInstance(this).newTracker(R.xml.app_tracker));

        // the key parts come from the native "keys" library
        String key = dc() + we() + f();
        // The parts are joined in the order dc, we, f and appended to whatever Utils.apiKey
        // already holds.
        Utils.apiKey = Utils.apiKey + key;
    }
}
