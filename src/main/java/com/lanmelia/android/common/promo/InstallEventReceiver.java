/*
 * Reacts to package broadcasts for the promotion feature. For a newly added package it walks every
 * PromotionType. If the package is a promoted app, it may log an analytics event crediting the
 * promotion. Otherwise an available promotion with a trigger for that package is shown. The first
 * match ends the scan. Any other broadcast action leads to PromotionManager.tryPromotion; for a
 * replaced package this happens only when VersionChecker.check returns false.
 */
package com.lanmelia.android.common.promo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.appkit.android.common.AnalyticsHelper;
import com.appkit.android.common.LogUtils;
import com.appkit.android.common.promotion.PromotionManager;
import com.appkit.android.common.version.VersionChecker;
import com.google.android.gms.analytics.HitBuilders;

public class InstallEventReceiver extends BroadcastReceiver {
    public static final String TAG = InstallEventReceiver.class.getSimpleName();
    public static final LogUtils.Logger logger = new LogUtils.Logger(TAG);

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.debug("receive " + intent);

        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            // Package broadcasts carry a "package:" URI, so the scheme-specific part is the
            // package name itself.
            String packageName = intent.getData().getSchemeSpecificPart();

            for (PromotionManager.PromotionType promo : PromotionManager.PromotionType.values()) {
                // The do-while(false) body runs once, and break jumps straight to the next
                // promotion type.
                do {
                    if (promo.packageName.equals(packageName)) {
                        long inviteTime = promo.getInviteTime();
                        // Zero means no invite time was saved for this promotion, so the install
                        // is not credited and no event is sent.
                        if (inviteTime != 0) {
                            // Integer division truncates: an install 450000 ms (7.5 minutes) after
                            // the invite gives 7, which is below 20 and is logged as "within 8
                            // minutes".
                            long elapsedMins = (System.currentTimeMillis() - inviteTime) / (60000);
                            // only installs shortly after the promotion count as caused by it
                            if (elapsedMins < 20) {
                                HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
                                event.setCategory("Promotion");
                                event.setAction("Installed due to promo: " + promo.displayName);
                                event.setLabel("Installed in " + elapsedMins + "m");
                                AnalyticsHelper.sendEvent(event);
                                logger.debug("Installed " + promo.displayName +
                                        " within " + (elapsedMins + 1) + " minutes");
                            }
                        }
                        // A matching package ends the whole scan whether or not an event was sent,
                        // so no trigger is looked up for it.
                        return;
                    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        // Below Honeycomb the availability and trigger check is skipped, and the
                        // next type is tried.
                        break;
                    } else if (promo.isAvailable(false)) {
                        // Only an available promotion whose trigger matches the added package is
                        // shown, and showing one ends the scan.
                        PromotionManager.Trigger oldPromo = promo.findTrigger(packageName);
                        if (oldPromo != null) {
                            PromotionManager.showPromotion(promo, oldPromo, null);
                            return;
                        }
                    }
                } while (false);
            }
        } else {
            boolean isNewVersion = true;
            // Actions other than ADDED and REPLACED keep isNewVersion true and always try a
            // promotion.
            if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction()))
                isNewVersion = !VersionChecker.check(context, null);

            if (isNewVersion) {
                logger.debug("Try promo after package is replaced");
                PromotionManager.tryPromotion(null);
            }
        }
    }
}
