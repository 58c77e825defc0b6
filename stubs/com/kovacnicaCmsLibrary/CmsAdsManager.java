package com.kovacnicaCmsLibrary;

// Stand-in for the outside ad SDK; it serves no ads.

import android.content.Context;

public class CmsAdsManager {

    /**
     * There is never a video to show.
     */
    public static boolean showRewardedVideo(Context context, String name) {
        return false;
    }
}
