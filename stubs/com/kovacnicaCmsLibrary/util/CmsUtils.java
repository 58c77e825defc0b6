/*
 * Derives release mode and warning suppression from the manifest's debuggable flag, and online
 * status from the active network.
 */
package com.kovacnicaCmsLibrary.util;

// Stand-in for the outside ad SDK; it serves no ads.

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CmsUtils {

    /**
     * Release means the app is not debuggable.
     */
    public static boolean isReleaseBuild(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    public static boolean isReleaseMode(Context context) {
        return isReleaseBuild(context);
    }

    public static boolean isWarningSuppressed(Context context) {
        return isReleaseMode(context);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
