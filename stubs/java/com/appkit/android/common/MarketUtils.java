// Replacement for com.appkit.android.common.MarketUtils of another version: opens an app's store page.
package com.appkit.android.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class MarketUtils {
    /**
     * Opens the store page of packageName through a market:// link; when no store takes it, opens webUrl.
     *
     * @return true if the store page was opened, false if the web page was
     */
    public static boolean openApp(Context context, String packageName, String webUrl) {
        try {
            context.startActivity(view("market://details?id=" + packageName));
            return true;
        } catch (ActivityNotFoundException e) {
            context.startActivity(view(webUrl));
            return false;
        }
    }

    private static Intent view(String uri) {
        // Receivers start activities from a non-activity context, which needs a new task.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
