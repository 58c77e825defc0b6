package com.kovacnicaCmsLibrary;

// Stand-in for the outside ad SDK; it serves no ads.

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.kovacnicaCmsLibrary.models.NativeAd;

import java.util.ArrayList;

/**
 * Nothing is ever loaded: no banner, no sticker, no native ads, and no ad is shown. A banner slot
 * hands back an empty view, which a screen shows only when told that a banner has loaded.
 */
public class CmsManager {

    public static void configure(boolean fromServer, String fbStartInterEmbed, String appLovinStartInterEmbed,
            boolean crossPromotion) {
    }

    public static ViewGroup getBanner(Activity activity, String name) {
        return new FrameLayout(activity);
    }

    public static void showStickeez(Activity activity, String name) {
    }

    public static ViewGroup getStickeezView(Activity activity, String name) {
        return null;
    }

    public static ArrayList<NativeAd> getNativeAds(Activity activity, String name) {
        return new ArrayList<NativeAd>();
    }

    public static boolean isInterstitialShowing() {
        return false;
    }

    public static boolean showInterstitial(Activity activity, String name) {
        return false;
    }

    public static boolean showAd(Context context, String name) {
        return false;
    }

    public static boolean isAdShowing() {
        return false;
    }

    public static boolean isAdAvailable(Context context, String name) {
        return false;
    }

    public static void onAction(Context context, String name) {
    }
}
