package com.kovacnicaCmsLibrary.models;

// Stand-in for the outside ad SDK; it serves no ads.

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * A plain native ad: texts and one image URL per creative type.
 */
public class NativeAd {

    private String title, buttonTitle, iconUrl, verticalImageUrl, horizontalImageUrl, gifUrl,
            customCreative1Url, customCreative2Url;

    public NativeAd(String title, String buttonTitle, String iconUrl, String verticalImageUrl,
            String horizontalImageUrl, String gifUrl, String customCreative1Url, String customCreative2Url) {
        this.title = title;
        this.buttonTitle = buttonTitle;
        this.iconUrl = iconUrl;
        this.verticalImageUrl = verticalImageUrl;
        this.horizontalImageUrl = horizontalImageUrl;
        this.gifUrl = gifUrl;
        this.customCreative1Url = customCreative1Url;
        this.customCreative2Url = customCreative2Url;
    }

    public String getTitle() {
        return title;
    }

    public String getButtonTitle() {
        return buttonTitle;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getVerticalImageUrl() {
        return verticalImageUrl;
    }

    public String getHorizontalImageUrl() {
        return horizontalImageUrl;
    }

    public String getGifUrl() {
        return gifUrl;
    }

    public String getCustomCreative1Url() {
        return customCreative1Url;
    }

    public String getCustomCreative2Url() {
        return customCreative2Url;
    }

    /**
     * No clicks are tracked.
     */
    public void registerViewForInteraction(Activity activity, View view) {
    }

    /**
     * There is no must-view (such as an ad choices mark).
     */
    public View getMustView(Context context) {
        return null;
    }
}
