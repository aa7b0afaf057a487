// Stand-in for com.appkit.android.common.promotion.PromotionManager (cross-promotion service of another version,
// not rebuilt): one promotion type, its handled flag and invite time kept in memory; no notification is posted
// and no triggers are stored, so cancelNotification does nothing and findTrigger finds none. tryPromotion
// only counts its calls in tries.
package com.appkit.android.common.promotion;

import android.content.Context;

public class PromotionManager {
    public static int tries;

    public enum PromotionType {
        SAMPLE("com.example.promoted", "https://www.example.com/promoted", "Promoted App");

        public final String packageName;
        public final String webUrl;
        public final String displayName;
        public boolean handled;
        private long inviteTime;

        PromotionType(String packageName, String webUrl, String displayName) {
            this.packageName = packageName;
            this.webUrl = webUrl;
            this.displayName = displayName;
        }

        public void markHandled() {
            handled = true;
        }

        public void saveInviteTime() {
            inviteTime = System.currentTimeMillis();
        }

        /** @return the time of the last accepted invite, 0 if none */
        public long getInviteTime() {
            return inviteTime;
        }

        public boolean isAvailable(boolean ignoreHandled) {
            return ignoreHandled || !handled;
        }

        public Trigger findTrigger(String packageName) {
            return null;
        }
    }

    public static class Trigger {
    }

    public static void cancelNotification() {
    }

    public static void showPromotion(PromotionType promotionType, Trigger trigger, Context context) {
    }

    public static void tryPromotion(Context context) {
        tries++;
    }
}
