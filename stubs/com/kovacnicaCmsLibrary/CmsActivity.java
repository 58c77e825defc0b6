package com.kovacnicaCmsLibrary;

// Stand-in for the outside ad SDK; it serves no ads.

import android.app.Activity;
import android.os.Handler;

/**
 * Base activity with the ad callbacks, all empty. As nothing loads, onLoadingFinished is posted
 * once after the first onStart.
 */
public class CmsActivity extends Activity {

    private boolean loadingReported = false;

    @Override
    protected void onStart() {
        super.onStart();
        if (!loadingReported) {
            loadingReported = true;
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    onLoadingFinished();
                }
            });
        }
    }

    public void onBannerLoaded(String name) {
    }

    public void onBannerFailed(String name) {
    }

    public void onStickeezLoaded(String name) {
    }

    public void onStickeezReady(String name) {
    }

    public void onNativesLoaded(String name) {
    }

    public void onNativeAdsLoaded(String name) {
    }

    public void onLoadingFinished() {
    }

    public void onRewardCollected() {
    }

    public void refreshHintsCount() {
    }

    public void onInterstitialShown(String name) {
    }

    public void onInterstitialClosed(String name) {
    }

    public void onAdStarted(String name) {
    }

    public void onAdClosed(String name) {
    }
}
