// Stand-in for com.appkit.android.common.version.VersionChecker (version service of another version, not rebuilt):
// remembers the app's version code in SharedPreferences.
package com.appkit.android.common.version;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

public class VersionChecker {
    /**
     * @param listener unused here
     * @return true if this version code was already seen, false for a version not seen before
     */
    public static boolean check(Context context, Object listener) {
        int versionCode;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
        SharedPreferences preferences = context.getSharedPreferences("VersionChecker", Context.MODE_PRIVATE);
        boolean seen = preferences.getInt("versionCode", -1) == versionCode;
        preferences.edit().putInt("versionCode", versionCode).apply();
        return seen;
    }
}
