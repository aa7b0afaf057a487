/*
 * Builds the accept and dismiss broadcasts for a promotion notification and turns the user's
 * choice into analytics events. Each PendingIntent targets this receiver with an action string and
 * the PromotionType ordinal. onReceive validates the ordinal, cancels the notification and passes
 * the action to handleAction, which other callers can also use with their own event prefix.
 * Accepting opens the promoted app's store or web page and saves the invite time.
 */
package com.lanmelia.android.common.promo;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.appkit.android.common.AnalyticsHelper;
import com.appkit.android.common.LogUtils;
import com.appkit.android.common.MarketUtils;
import com.appkit.android.common.promotion.PromotionManager;
import com.google.android.gms.analytics.HitBuilders;

public class PromotionReceiver extends BroadcastReceiver {
    /**
     * Holds the PromotionType ordinal, so sender and receiver must agree on the enum's order.
     */
    private static final String KEY_PROMOTION_TYPE = "KEY_PROMOTION_TYPE";
    public static final LogUtils.Logger logger = new LogUtils.Logger(PromotionReceiver.class.getSimpleName());

    public static PendingIntent acceptPendingIntent(Context context, PromotionManager.PromotionType promotionType) {
        Intent intent = new Intent(context.getApplicationContext(), PromotionReceiver.class);
        intent.setAction("ACCEPT");
        intent.putExtra(KEY_PROMOTION_TYPE, promotionType.ordinal());

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // From Android 12 (S) a PendingIntent must state its mutability. FLAG_UPDATE_CURRENT
        // replaces the extras of an existing matching intent.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_IMMUTABLE;

        // Request code 0 is shared with dismissPendingIntent. The two intents stay distinct
        // because intent matching compares the action.
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }

    public static void handleAction(Context context, String action, String values, PromotionManager.PromotionType promotionType) {
        // The promotion is marked handled before the action is checked, so even an unrecognised
        // action counts as handled.
        promotionType.markHandled();

        logger.debug("handle " + action);

        if ("ACCEPT".equals(action)) {

            // opens the Play Store when possible, otherwise the web page
            String url = MarketUtils.openApp(context, promotionType.packageName, promotionType.webUrl)
                    ? values + "Play Store for " + promotionType.displayName
                    : values + "Web for " + promotionType.displayName;
            // Recorded only on accept. InstallEventReceiver reads it back through getInviteTime to
            // credit an install made soon afterwards.
            promotionType.saveInviteTime();

            HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
            event.setCategory("Promotion");
            // Despite the variable name, this is event text: the prefix plus the destination, e.g.
            // "Promotion(N): Play Store for " followed by the display name.
            event.setAction(url);
            event.setLabel("Accept(p) for " + promotionType.displayName);
            AnalyticsHelper.sendEvent(event);
        } else if ("DISMISS".equals(action)) {
            HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
            event.setCategory("Promotion");
            // Dismiss records an event only; unlike accept, no invite time is saved.
            event.setAction(values + "Dismiss for " + promotionType.displayName);
            event.setLabel("Cancel(P) for " + promotionType.displayName);
            AnalyticsHelper.sendEvent(event);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.debug("receive " + intent);

        int i = intent.getIntExtra(KEY_PROMOTION_TYPE, -1);

        // A missing extra yields -1, and an ordinal beyond the enum is rejected too. In either
        // case nothing is cancelled or logged.
        if (i < 0 || i >= PromotionManager.PromotionType.values().length) return;

        PromotionManager.cancelNotification();

        PromotionManager.PromotionType promotionType = PromotionManager.PromotionType.values()[i];

        // The "Promotion(N): " prefix marks events that came from the notification.
        handleAction(context, intent.getAction(), "Promotion(N): ", promotionType);
    }

    public static PendingIntent dismissPendingIntent(Context context, PromotionManager.PromotionType promotionType) {
        Intent intent = new Intent(context.getApplicationContext(), PromotionReceiver.class);
        intent.setAction("DISMISS");
        intent.putExtra(KEY_PROMOTION_TYPE, promotionType.ordinal());


        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_IMMUTABLE;

        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }
}
