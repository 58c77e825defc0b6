/*
 * Shows a list of native ads as a paging, auto-advancing RecyclerView carousel, optionally led by
 * a logo page. setup must run first: it configures the shared ImageLoader once, reads the item
 * layout to derive heightRatio, builds the display options and installs a PagerAdapter. setAds
 * then gives the ads to that adapter, collects one image URL per ad and loads the first image. The
 * first successful load sizes the images, jumps to that ad's page and starts a Handler loop that
 * turns one page per interval and preloads the page after next. A touch ends that loop, and stop
 * evicts the cached images, empties the list and drops the loop until resume or restart.
 */
package com.obmeto.helpers;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Fit.Sweet.Candy.Block.Puzzles.R;
import com.kovacnicaCmsLibrary.models.NativeAd;
import com.kovacnicaCmsLibrary.util.CmsUtils;
import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

public class NativeAdsPager extends RecyclerViewPager {

    /**
     * Created in setup, or by buildUrls or restart when needed; setAds writes straight into its
     * items list and rebuilds its view types.
     */
    PagerAdapter adapter;
    /**
     * The ads shown. With showLogo it is this view's own copy; otherwise it is the caller's list
     * itself, so the items.clear in stop empties the caller's list too.
     */
    private ArrayList<NativeAd> items;
    /**
     * Auto-scroll task posted on handler. It is null until showPage creates it and again after
     * stop, so showPage starts at most one loop.
     */
    private Runnable scrollRunnable;
    private DisplayImageOptions displayOptions;
    /**
     * One creative URL per ad at the same index as items, holding an empty string where reading
     * the URL threw.
     */
    private String[] imageUrls;
    private CacheMode cacheMode;
    /**
     * imageLoaded lets only the first successful load do the sizing and call showPage; userTouched
     * keeps showPage from starting auto-scroll.
     */
    private boolean imageLoaded, userTouched;
    /**
     * The touch listener sets this to null, which ends a running loop because the runnable reposts
     * itself only while it is non-null.
     */
    private Handler handler;
    /**
     * stopped makes setAds ignore its input; animated lets the fade run once per setAds;
     * preloadNext is forced off for intervals under 2000 ms.
     */
    private boolean stopped, initialized = false, showLogo = false, animated = false, preloadNext = true,
            fadeIn = true;
    private int titleColor, bodyColor, adTextColor;
    /**
     * heightRatio is the share of the pager height the ad image may fill; setup replaces the
     * default with the image holder's weight over the root's weight sum. aspectRatio is width over
     * height of the last bitmap measured.
     */
    public float heightRatio = 0.565f, aspectRatio;
    private int intervalMillis;
    /**
     * False until setAds receives ads, and false again after restart with an empty list. While
     * false, the item touch listener takes every touch and the adapter always puts a logo page
     * first.
     */
    private boolean interactionLocked = false;
    public boolean cutText = false;
    /**
     * fallbackWidth and fallbackHeight come from the first bitmap loaded and size any ad that has
     * no preloaded size of its own.
     */
    private int registrationViewId, logoResId, fallbackWidth, fallbackHeight, itemLayoutRes, logoLayoutRes,
            fadeDuration;
    Activity activity;
    private OnTouchListener touchListener;
    /**
     * Per-ad image sizes filled by preloadImage. Zero means not measured yet, and bindItem then
     * uses the fallback size.
     */
    private int[] adWidths, adHeights;
    private CreativeType creativeType;
    private PlaceholderType placeholderType;

    /**
     * Both constructors only set defaults; the pager has no adapter or layout manager until setup
     * runs.
     */
    public NativeAdsPager(Context context) {
        super(context);
        initDefaults();
    }

    public NativeAdsPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDefaults();
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * With one or two pages it jumps instead of animating; for example, with 2 pages the
     * auto-scroll from page 1 to page 0 is a plain scrollToPosition. With no adapter or no pages
     * it does nothing.
     */
    @Override
    public void smoothScrollToPosition(int position) {
        if (this.getAdapter() != null && this.getAdapter().getItemCount() > 0) {
            if (this.getAdapter().getItemCount() > 2)
                super.smoothScrollToPosition(position);
            else
                super.scrollToPosition(position);
        }
    }

    public void setCutText(boolean cutText) {
        this.cutText = cutText;
    }

    /**
     * Baseline values for both constructors. setup overwrites most of them.
     */
    private void initDefaults() {
        cacheMode = CacheMode.INTERNAL_STORAGE;
        creativeType = CreativeType.HORIZONTAL;
        // Read as milliseconds if setup never runs, while setup stores its seconds times 1000.
        intervalMillis = 4;
        imageLoaded = false;
        userTouched = false;
        itemLayoutRes = R.layout.native_ad_item;
        fadeIn = true;
        preloadNext = true;
        registrationViewId = R.id.viewForRegistration;
        cutText = false;
        adTextColor = Color.WHITE;
    }

    /**
     * Must run before setAds, which uses the adapter created here without a null check.
     * intervalSeconds is stored in milliseconds. The colors are ARGB ints.
     */
    public void setup(CacheMode cacheMode, CreativeType creativeType, int itemLayoutRes, Orientation orientation,
            int registrationViewId, PlaceholderType placeholderType, int logoResId, boolean showLogo,
            boolean preloadnext, boolean fadeIn, int intervalSeconds, float triggerOffset, float flingFactor,
            boolean singlePageFling, int bodyColor, int titleColor, int adTextColor) {
        // ImageLoader is a process-wide singleton, so only the first setup configures it. A later
        // call with another cacheMode changes the display options below but not the disk cache
        // chosen here.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(getContext());
            builder.threadPoolSize(5);
            builder.denyCacheImageMultipleSizesInMemory();
            if (cacheMode == CacheMode.INTERNAL_STORAGE) {
                // Images go to the app's cache directory with no size limit; the second directory
                // is the cache's reserve location.
                File imageCacheDir = StorageUtils.getCacheDirectory(getContext(), false);
                File cacheDir = StorageUtils.getCacheDirectory(getContext());
                UnlimitedDiskCache storage = new UnlimitedDiskCache(imageCacheDir, cacheDir, DefaultConfigurationFactory.createFileNameGenerator());
                builder.diskCache(storage);
            }
            // Debug logging from the loader is turned on only outside release builds.
            if (!CmsUtils.isReleaseBuild(getContext()))
                builder.writeDebugLogs();
            ImageLoaderConfiguration config = builder.build();
            ImageLoader.getInstance().init(config);
        }
        this.cacheMode = cacheMode;

        this.creativeType = creativeType;
        // Zero means no custom layout, so the bundled item layout is used.
        if (itemLayoutRes == 0) {
            this.itemLayoutRes = R.layout.native_ad_item;
        } else {
            this.itemLayoutRes = itemLayoutRes;
        }

        // The item layout is inflated here only to read its weights. For example, an image holder
        // weight of 1 in a root with weightSum 2 gives heightRatio 0.5. If either view is missing
        // or the weight sum is 0, the current heightRatio is kept and no division by zero happens.
        View view = LayoutInflater.from(getContext()).inflate(this.itemLayoutRes, null);
        RelativeLayout rlNativeAdImgHolder = (RelativeLayout) view.findViewById(R.id.rlNativeAdImgHolder);
        LinearLayout llNativeItemRoot = (LinearLayout) view.findViewById(R.id.llNativeItemRoot);
        if (llNativeItemRoot != null && rlNativeAdImgHolder != null) {
            float rootHeightWeightSum = llNativeItemRoot.getWeightSum();
            if (rootHeightWeightSum != 0.0) {
                float adNativeWeight = ((LinearLayout.LayoutParams) rlNativeAdImgHolder.getLayoutParams()).weight;
                heightRatio = adNativeWeight / rootHeightWeightSum;
            }
        }
        this.placeholderType = placeholderType;
        this.logoResId = logoResId;
        this.showLogo = showLogo;
        logoLayoutRes = R.layout.native_logo_item;
        // Zero selects the default registration view id, as with the item layout above.
        if (registrationViewId == 0)
            this.registrationViewId = R.id.viewForRegistration;
        else
            this.registrationViewId = registrationViewId;

        this.fadeIn = fadeIn;
        // For example, 4 seconds becomes 4000 ms. Values under 2 seconds turn preloading off
        // whatever preloadnext says.
        this.intervalMillis = intervalSeconds * 1000;
        // Fade-in length is fixed at 300 ms and is not a setup parameter.
        this.fadeDuration = 300;

        if (this.intervalMillis < 2000) {
            this.preloadNext = false;
        } else
            this.preloadNext = preloadnext;

        this.titleColor = titleColor;
        this.bodyColor = bodyColor;
        this.adTextColor = adTextColor;

        // Inicijalizacija layout managera
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),
                (orientation == Orientation.VERTICAL ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL),
                false);
        // The given trigger offset and fling factor apply only if more than two ads are already
        // present. When setup runs before setAds, items is null and the near-zero values are used.
        this.setTriggerOffset((items != null && items.size() > 2) ? triggerOffset : 0.00000001f);
        this.setFlingFactor((items != null && items.size() > 2) ? flingFactor : 0.00000001f);
        this.setLayoutManager(layoutManager);
        this.setSinglePageFling(singlePageFling);
        this.setHasFixedSize(true);
        this.setVisibility(View.VISIBLE);
        // setAds attaches this listener. The first touch marks userTouched, removes the pending
        // page turn and drops the handler. It returns false so the pager still handles the gesture
        // itself.
        touchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                userTouched = true;
                if (handler != null)
                    handler.removeCallbacks(scrollRunnable);
                handler = null;
                return false;
            }
        };
        // RGB_565 uses two bytes per pixel. With preloading on, images decode with power-of-two
        // subsampling, otherwise at the exact target size. Disk caching applies only for
        // INTERNAL_STORAGE, memory caching only for MEMORY, and DISABLE uses neither.
        displayOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(preloadNext ? ImageScaleType.IN_SAMPLE_INT : ImageScaleType.EXACTLY)
                .cacheOnDisk(cacheMode == CacheMode.INTERNAL_STORAGE).cacheInMemory(cacheMode == CacheMode.MEMORY).build();

        // Without the activity field set, the view's context must be an Activity, or the cast
        // throws ClassCastException.
        if (activity != null)
            adapter = new PagerAdapter(activity, items);
        else
            adapter = new PagerAdapter((Activity) getContext(), items);
        setAdapter(adapter);
        // Returning true while interactionLocked is false routes every touch to this listener's
        // empty handlers, so the placeholder page can be neither swiped nor tapped. Once setAds
        // locks, touches pass through normally.
        addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
                return !interactionLocked;
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
            }
        });

        // isInitialized reports this, and restart acts only once it is set.
        initialized = true;
    }

    /**
     * Keeps the current itemLayoutRes and registrationViewId and uses disk caching, preloading,
     * fade-in, a 4-second interval, 0.1 trigger offset and fling factor, multi-page fling and
     * white ad text.
     */
    public void setupDefault(CreativeType creativeType, Orientation orientation, PlaceholderType placeholderType,
            int logoResId, boolean showLogo, int bodyColor, int titleColor) {
        setup(CacheMode.INTERNAL_STORAGE, creativeType, itemLayoutRes, orientation, registrationViewId,
                placeholderType, logoResId, showLogo, true, true, 4, 0.1f, 0.1f, false, bodyColor, titleColor, Color.WHITE);
    }

    /**
     * Does nothing after stop until resume or restart clears stopped. With ads, it locks
     * interaction, so the pages become ads only, or a logo page plus ads when showLogo is set; 3
     * ads with showLogo give 4 pages. With an empty list it only rebuilds the adapter from the
     * current items.
     */
    public void setAds(Activity activity, ArrayList<NativeAd> items) {
        if (!stopped && items != null && items.size() > 0) {
            interactionLocked = true;
            // With a logo page the ads are copied into this view's own list, so later changes to
            // the caller's list don't reach the pager.
            if (this.showLogo) {
                if (this.items != null)
                    this.items.clear();
                else
                    this.items = new ArrayList<NativeAd>();
                this.items.addAll(items);
            } else
                this.items = items;
            adapter.items = this.items;
            adapter.rebuildViewTypes();
            adapter.notifyDataSetChanged();

            // Fresh arrays sized to the new list, so sizes measured for an earlier list are
            // dropped.
            adWidths = new int[items.size()];
            adHeights = new int[items.size()];
            buildUrls(activity);
            animated = false;
            stopped = false;
            // Attached here, once ads exist, so a touch can cancel the auto-scroll.
            this.setOnTouchListener(touchListener);
        } else if (!stopped && items != null && items.size() == 0 && adapter != null) {
            adapter.items = this.items;
            adapter.rebuildViewTypes();
            adapter.notifyDataSetChanged();
        }
    }

    private void buildUrls(Activity activity) {
        if (items != null && items.size() > 0) {
            // Every item is an ad, so ad i's URL goes to slot i; the logo page is not an item.
            imageUrls = new String[items.size()];
            for (int i = 0; i < items.size(); i++) {
                try {
                    switch (creativeType) {
                    case ICON:
                        imageUrls[i] = items.get(i).getIconUrl();
                        break;
                    case VERTICAL:
                        imageUrls[i] = items.get(i).getVerticalImageUrl();
                        break;
                    case HORIZONTAL:
                        imageUrls[i] = items.get(i).getHorizontalImageUrl();
                        break;
                    case GIF:
                        imageUrls[i] = items.get(i).getGifUrl();
                        break;
                    case CUSTOM_CREATIVE1:
                        imageUrls[i] = items.get(i).getCustomCreative1Url();
                        break;
                    case CUSTOM_CREATIVE2:
                        imageUrls[i] = items.get(i).getCustomCreative2Url();
                        break;
                    }
                } catch (Exception e) {
                    // One failing getter leaves only its own slot empty, and the rest of the ads
                    // still get URLs.
                    imageUrls[i] = "";
                }
            }
            // An adapter is created here only if none is set, using the activity passed to setAds.
            if (this.getAdapter() == null && this.items != null && this.items.size() > 0) {
                adapter = new PagerAdapter(activity, this.items);
                setAdapter(adapter);
            }
            // Starts the first-image chain; its first success shows that page and starts
            // auto-scroll.
            loadImage(0);
        }
    }

    /**
     * Loads imageUrls[index] without a target view, only to find one reachable image and its size.
     * The first success sets the fallback size and shows that ad. A null bitmap is treated like a
     * failure and moves on to the next index while online.
     */
    private void loadImage(final int index) {
        if (imageUrls == null || imageUrls.length == 0)
            return;
        ImageLoader.getInstance().loadImage(imageUrls[index], this.displayOptions, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // On failure it tries the next URL, up to the last one, but only while the device
                // is online. Loading starts at 0, so wrapping back to 0 means all were tried.
                if (CmsUtils.isOnline(getContext())) {
                    int nextIndex = (index + 1) % imageUrls.length;
                    if (nextIndex != 0)
                        loadImage(nextIndex);
                }

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                if (!imageLoaded && loadedImage != null) {
                    // Posted so that getWidth and getHeight are read on the UI thread. For
                    // example, a 1000 by 800 pager with heightRatio 0.5 and a 500 by 500 bitmap
                    // gives scaleWidth 2 and scaleHeight 0.8, so the fallback size is 400 by 400.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            aspectRatio = (float) loadedImage.getWidth() / (float) loadedImage.getHeight();
                            float scaleWidth = (float) getWidth() / (float) loadedImage.getWidth();
                            float scaleHeight = ((float) getHeight() * heightRatio) / (float) loadedImage.getHeight();
                            float scale = Math.min(scaleWidth, scaleHeight);
                            fallbackWidth = (int) ((float) loadedImage.getWidth() * scale);
                            fallbackHeight = (int) ((float) loadedImage.getHeight() * scale);
                            invalidate();
                        }
                    });
                    // Set before the posted sizing runs, so later completions are ignored; stop
                    // resets it for the next list.
                    imageLoaded = true;
                    // Shows the ad whose image arrived, which is not ad 0 when earlier URLs
                    // failed.
                    if (getAdapter() != null && getAdapter().getItemCount() > 0)
                        showPage(index);
                } else if (loadedImage == null && CmsUtils.isOnline(getContext())) {
                    int nextIndex = (index + 1) % imageUrls.length;
                    if (nextIndex != 0)
                        loadImage(nextIndex);
                }

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });

    }

    /**
     * Fetches one ad's image ahead of time and stores its scaled size in adWidths and adHeights at
     * the same index, which bindItem prefers over the fallback. Out-of-range indexes and empty
     * URLs are ignored, including the -1 that the auto-scroll runnable computes with a logo page
     * when (position + 2) is a multiple of the page count.
     */
    private void preloadImage(final int index) {
        boolean cached;
        if (index < 0 || imageUrls == null || index >= imageUrls.length || imageUrls[index] == null
                || imageUrls[index].equalsIgnoreCase(""))
            return;
        // Only images missing from the active cache are fetched; with caching disabled nothing is preloaded
        if (cacheMode == CacheMode.MEMORY) {
            cached = MemoryCacheUtils.findCachedBitmapsForImageUri(imageUrls[index], ImageLoader.getInstance().getMemoryCache()) != null;
        } else if (cacheMode == CacheMode.INTERNAL_STORAGE)
            cached = DiskCacheUtils.findInCache(imageUrls[index], ImageLoader.getInstance().getDiskCache()) != null;
        else
            cached = true;

        if (!cached) {
            ImageLoader.getInstance().loadImage(imageUrls[index], displayOptions, new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Uses the same rule as the fallback: the smaller of the width scale and the
                    // height-share scale, so the image fits both. This also overwrites
                    // aspectRatio.
                    aspectRatio = (float) loadedImage.getWidth() / (float) loadedImage.getHeight();
                    float scaleWidth = (float) getWidth() / (float) loadedImage.getWidth();
                    float scaleHeight = ((float) getHeight() * heightRatio) / (float) loadedImage.getHeight();
                    float scale = Math.min(scaleWidth, scaleHeight);
                    adWidths[index] = (int) ((float) loadedImage.getWidth() * scale);
                    adHeights[index] = (int) ((float) loadedImage.getHeight() * scale);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }

    }

    /**
     * Identical to stop; nothing beyond stop is released here.
     */
    public void destroy() {
        stop();
    }

    /**
     * Only clears stopped. The auto-scroll is not restarted and the list stays empty after stop,
     * so new ads come only from a later setAds.
     */
    public void resume() {
        stopped = false;
    }

    /**
     * When the list is empty, as stop leaves it, it unlocks interaction and installs a fresh
     * adapter, whose only page is then the logo. It then jumps to page 0. Before setup, only
     * stopped is cleared.
     */
    public void restart() {
        stopped = false;
        if (initialized) {
            if (items != null && items.size() == 0) {
                interactionLocked = false;
                adapter = new PagerAdapter(activity != null ? activity : (Activity) getContext(), items);
                setAdapter(adapter);
            }
            scrollToPosition(0);
        }
    }

    /**
     * Resets the view for a new list. The next first image redoes the sizing, the touch flag is
     * cleared, the pending page turn is removed and the touch listener is detached. Cached images
     * for the current URLs are evicted and the ad list is emptied.
     */
    public void stop() {
        stopped = true;
        imageLoaded = false;
        userTouched = false;
        if (handler != null)
            handler.removeCallbacks(scrollRunnable);
        scrollRunnable = null;
        this.setOnTouchListener(null);
        clearCache();
        if (items != null)
            items.clear();
    }

    /**
     * Evicts only this pager's URLs, from the cache type in use. Null and empty URLs are skipped.
     * With DISABLE nothing was stored, so nothing is removed.
     */
    private void clearCache() {
        if (cacheMode == CacheMode.INTERNAL_STORAGE) {
            if (imageUrls != null && imageUrls.length > 0) {
                for (int i = 0; i < imageUrls.length; i++) {
                    if (imageUrls[i] == null || imageUrls[i].equalsIgnoreCase(""))
                        continue;
                    DiskCacheUtils.removeFromCache(imageUrls[i], ImageLoader.getInstance().getDiskCache());
                }
            }
        } else if (cacheMode == CacheMode.MEMORY) {
            if (imageUrls != null && imageUrls.length > 0) {
                for (int i = 0; i < imageUrls.length; i++) {
                    if (imageUrls[i] == null || imageUrls[i].equalsIgnoreCase(""))
                        continue;
                    MemoryCacheUtils.removeFromCache(imageUrls[i], ImageLoader.getInstance().getMemoryCache());
                }
            }
        }
    }

    /**
     * index is an ad index; with a logo page the page is index + 1, so ad 0 shows as page 1. It
     * preloads the next ad with wrap-around, so with 3 ads ad 2 is followed by ad 0. It restores
     * full opacity at once, then starts the loop if none exists and the user hasn't touched the
     * pager.
     */
    private void showPage(int index) {
        if (getAdapter() == null || getAdapter().getItemCount() <= 0)
            return;
        getAdapter().notifyDataSetChanged();
        if (showLogo && items != null && items.size() > 0) {
            scrollToPosition(index + 1);
            if (preloadNext && getAdapter() != null && getAdapter().getItemCount() > 1 && items != null
                    && items.size() > 0)
                preloadImage((index + 1) % items.size());
        } else {
            scrollToPosition(index);
            if (preloadNext && getAdapter() != null && getAdapter().getItemCount() > 1 && items != null
                    && items.size() > 0)
                preloadImage((index + 1) % items.size());
        }
        setVisibility(View.VISIBLE);
        animate().alpha(1.0f).setDuration(0).start();

        // A handler dropped by a touch is recreated here, but no new loop starts, because
        // userTouched stays set until stop.
        if (handler == null)
            handler = new Handler();
        if (scrollRunnable == null && !userTouched) {
            scrollRunnable = new Runnable() {
                public void run() {
                    if (getAdapter() == null || getAdapter().getItemCount() <= 0)
                        return;
                    // Advances one page and wraps to 0 after the last, e.g. with 5 pages at 4 it
                    // goes to 0 and preloads page (4 + 2) % 5 = 1, which is ad 0 behind a logo page.
                    smoothScrollToPosition((getActualCurrentPosition() + 1) % getAdapter().getItemCount());
                    if (preloadNext && getAdapter().getItemCount() > 1) {
                        // The subtraction turns a page position into an ad index when a logo page
                        // leads.
                        preloadImage((getActualCurrentPosition() + 2) % getAdapter().getItemCount() - (showLogo ? 1 : 0));
                    }
                    // Reposts only while handler is non-null, so the touch listener's nulling ends
                    // the loop after the current turn.
                    if (handler != null)
                        handler.postDelayed(this, intervalMillis);
                }
            };
            if (handler != null)
                handler.postDelayed(scrollRunnable, intervalMillis);
        }
    }

    /**
     * Shows a large, centered toast; showTimedToast shows it twice.
     */
    private void showMessage(String message) {
        showTimedToast(message, 30, 2, true);
    }

    /**
     * A textSize of 0 falls back to 30. The CountDownTimer's first argument is in milliseconds, so
     * with timesToShow 2 the second show is requested from onFinish 1 ms later. Any value above 1
     * still gives exactly two show calls.
     */
    private void showTimedToast(String text, int textSize, int timesToShow, boolean centerText) {
        Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_LONG);
        // Takes the default toast view's first child as its TextView so the text can be centered
        // and resized.
        TextView v = (TextView) ((LinearLayout) toast.getView()).getChildAt(0);
        v.setGravity(Gravity.CENTER);
        v.setTextSize(textSize == 0 ? 30 : textSize);
        if (centerText) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }

        if (timesToShow > 1) {
            toast.show();
            new CountDownTimer(timesToShow - 1, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    toast.show();
                }
            }.start();
        } else {
            toast.show();
        }
    }

    /**
     * Pages come from viewTypes, not items: getItemCount is its size and each entry is an ItemType
     * ordinal. rebuildViewTypes must run whenever items, showLogo or interactionLocked change,
     * before the adapter is notified.
     */
    class PagerAdapter extends RecyclerView.Adapter {
        public ArrayList<Integer> viewTypes;
        Activity activity;
        private ArrayList<NativeAd> items;

        public PagerAdapter(Activity activity, ArrayList<NativeAd> items) {
            this.activity = activity;
            this.items = items;
            viewTypes = new ArrayList<>();
            rebuildViewTypes();
        }

        /**
         * While unlocked, a logo page always comes first, even without showLogo, so before setAds
         * the pager holds one logo page. Once locked, the logo page appears only with showLogo.
         * Then one ad entry is added per item; 3 items, locked and without a logo, give [1, 1, 1].
         */
        public void rebuildViewTypes() {
            viewTypes.clear();
            if (!interactionLocked)
                viewTypes.add(ItemType.LOGO.ordinal());
            else if (showLogo)
                viewTypes.add(ItemType.LOGO.ordinal());

            if (items != null && items.size() > 0)
                for (int i = 0; i < items.size(); i++) {
                    viewTypes.add(ItemType.NATIVE_AD.ordinal());
                }
        }

        @Override
        public int getItemViewType(int position) {
            return viewTypes.get(position);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        public BaseViewHolder createItemHolder(ViewGroup parent, int viewType) {
            BaseViewHolder pageView = null;
            // Relies on LOGO being ordinal 0, so every later ItemType gets the ad layout.
            if (viewType > ItemType.LOGO.ordinal()) {
                View v = LayoutInflater.from(getContext()).inflate(itemLayoutRes, parent, false);
                pageView = new AdViewHolder(v);
            } else {
                View v = LayoutInflater.from(getContext()).inflate(logoLayoutRes, parent, false);
                pageView = new LogoViewHolder(v);
            }
            return pageView;
        }

        /**
         * Titles over 20 characters keep the first 20 and gain an ellipsis, so 30 characters
         * become 21. Null, empty and short titles pass unchanged.
         */
        private String truncateTitle(String text) {
            if (text == null || text.equalsIgnoreCase("") || text.length() <= 20)
                return text;
            else
                return (text.subSequence(0, 20) + "…");
        }

        /**
         * Cuts button text to its first 25 characters, with no ellipsis.
         */
        private String truncateText(String text) {
            if (text == null || text.equalsIgnoreCase("") || text.length() <= 25)
                return text;
            else
                return (text.subSequence(0, 25).toString());
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((BaseViewHolder) holder, position);
        }

        public void bindItem(BaseViewHolder holder, final int position) {
            holder.bindItem(position);
        }

        @Override
        public int getItemCount() {
            return viewTypes.size();
        }

        /**
         * Runs only once per setAds, which resets animated, so only the first ad page to finish
         * loading fades in.
         */
        private void fadeInView(View v) {
            if (!animated) {
                animated = true;
                ObjectAnimator alpha = ObjectAnimator.ofFloat(v, View.ALPHA, 0.0f, 1.0f);
                alpha.setDuration(fadeDuration);
                alpha.start();
            }
        }

        class AdViewHolder extends BaseViewHolder {
            ImageView adImage;
            View registrationView;
            AutofitTextView buttonTitle, titleText, bodyText;
            RelativeLayout mustViewHolder, adTextHolder;
            LinearLayout itemRoot, mustViewAdTextHolder;
            ProgressBar loadingBar;

            /**
             * Falls back to the default registration view when the configured id isn't in the
             * layout. In non-release builds, a ViewGroup as the registration view brings up a
             * warning toast.
             */
            public AdViewHolder(View v) {
                super(v);
                adImage = (ImageView) v.findViewById(R.id.imgNativeAd);
                registrationView = v.findViewById(registrationViewId);
                if (registrationView == null)
                    registrationView = v.findViewById(R.id.viewForRegistration);

                if (registrationView instanceof ViewGroup && !CmsUtils.isReleaseBuild(getContext()))
                    showMessage("Greska - u setup() f-ji ne moze biti registrovan view tipa ViewGroup, ili upisi 0 ili registruj neki drugi view");
                buttonTitle = (AutofitTextView) v.findViewById(R.id.txtNativeAdButtonTitle);
                titleText = (AutofitTextView) v.findViewById(R.id.txtNativeAdTitle);
                bodyText = (AutofitTextView) v.findViewById(R.id.txtAdText);
                mustViewHolder = (RelativeLayout) v.findViewById(R.id.rlMustViewHolder);
                adTextHolder = (RelativeLayout) v.findViewById(R.id.rlAdTextHolder);
                itemRoot = (LinearLayout) v.findViewById(R.id.llNativeItemRoot);
                mustViewAdTextHolder = (LinearLayout) v.findViewById(R.id.llMustViewAdTextHolder);
                // The button takes titleColor, the title bodyColor and the body text adTextColor.
                // All three text views must exist in a custom item layout, or these calls throw
                // NullPointerException.
                buttonTitle.setTextColor(titleColor);
                titleText.setTextColor(bodyColor);
                bodyText.setTextColor(adTextColor);
                loadingBar = (ProgressBar) v.findViewById(R.id.pgLoading);

            }

            @Override
            public void bindItem(final int cpos) {
                if (adapter.items == null)
                    return;

                // Maps a page position to an ad index: with a logo page, page 3 is ad 2, while
                // page 0 stays 0.
                int pos = showLogo && cpos > 0 ? cpos - 1 : cpos;
                if (pos > adapter.items.size())
                    pos = 0;
                if (adapter.items.size() == 0)
                    return;
                // Sizing prefers the ad's preloaded size, then the fallback; with neither, the
                // image keeps the layout params it was inflated with.
                if (adWidths != null && adHeights != null && adWidths[pos] > 0 && adHeights[pos] > 0) {
                    RelativeLayout.LayoutParams adImageLayoutParams = new RelativeLayout.LayoutParams(adWidths[pos],
                            adHeights[pos]);
                    adImageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    adImage.setScaleType(ImageView.ScaleType.FIT_XY);
                    adImage.setLayoutParams(adImageLayoutParams);
                    adImage.invalidate();
                } else if (fallbackWidth > 0 && fallbackHeight > 0) {
                    RelativeLayout.LayoutParams adImageLayoutParams = new RelativeLayout.LayoutParams(fallbackWidth,
                            fallbackHeight);
                    adImageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    adImage.setScaleType(ImageView.ScaleType.FIT_XY);
                    adImage.setLayoutParams(adImageLayoutParams);
                    adImage.invalidate();
                }
                if (adapter.items != null) {
                    if (cutText) {
                        titleText.setText(truncateTitle(adapter.items.get(pos).getTitle()));
                        buttonTitle.setText(truncateText(adapter.items.get(pos).getButtonTitle()));
                    } else {
                        titleText.setText(adapter.items.get(pos).getTitle());
                        buttonTitle.setText(adapter.items.get(pos).getButtonTitle());
                    }
                }
                // Content stays hidden behind the loading bar until the image arrives. On failure
                // it stays hidden.
                itemRoot.setVisibility(View.INVISIBLE);
                loadingBar.setVisibility(View.VISIBLE);

                this.mustViewAdTextHolder.setVisibility(View.VISIBLE);
                // A final copy of the index so the load listener sizes this ad even if pos were
                // reused.
                final int adIndex = pos;
                ImageLoader.getInstance().displayImage(
                        imageUrls[pos],
                        adImage, displayOptions, new ImageLoadingListener() {

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                if (loadingBar != null)
                                    loadingBar.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                if (loadedImage != null) {
                                    if (loadingBar != null && itemRoot != null) {
                                        loadingBar.setVisibility(ProgressBar.INVISIBLE);
                                        itemRoot.setVisibility(View.VISIBLE);
                                        // If no fallback size exists yet, this first bitmap sets
                                        // it, using the same min-scale rule as loadImage.
                                        if (fallbackWidth == 0 && fallbackHeight == 0) {
                                            aspectRatio = (float) loadedImage.getWidth() / (float) loadedImage.getHeight();
                                            float scaleWidth = (float) getWidth() / (float) loadedImage.getWidth();
                                            float scaleHeight = ((float) getHeight() * heightRatio)
                                                    / (float) loadedImage.getHeight();
                                            float scale = Math.min(scaleWidth, scaleHeight);
                                            fallbackWidth = (int) ((float) loadedImage.getWidth() * scale);
                                            fallbackHeight = (int) ((float) loadedImage.getHeight() * scale);
                                        }

                                        if (adWidths != null && adHeights != null && adWidths[adIndex] > 0
                                                && adHeights[adIndex] > 0) {
                                            RelativeLayout.LayoutParams adImageLayoutParams = new RelativeLayout.LayoutParams(
                                                    adWidths[adIndex], adHeights[adIndex]);
                                            adImageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                                            adImage.setScaleType(ImageView.ScaleType.FIT_XY);
                                            adImage.setLayoutParams(adImageLayoutParams);
                                            adImage.invalidate();
                                        } else if (fallbackWidth > 0 && fallbackHeight > 0) {
                                            RelativeLayout.LayoutParams adImageLayoutParams = new RelativeLayout.LayoutParams(
                                                    fallbackWidth, fallbackHeight);
                                            adImageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                                            adImage.setScaleType(ImageView.ScaleType.FIT_XY);
                                            adImage.setLayoutParams(adImageLayoutParams);
                                            adImage.invalidate();
                                        }

                                        // Fades in the whole item root, but only for the first ad
                                        // of each setAds, as fadeInView allows.
                                        if (fadeIn)
                                            fadeInView(itemRoot);
                                    }
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {

                            }
                        });

                if (adapter.items != null) {
                    // Passes the adapter's own activity, the one given at construction, together
                    // with the registration view.
                    adapter.items.get(pos).registerViewForInteraction(activity, registrationView);

                    // Any earlier must view is removed first, so a recycled holder never shows
                    // two. With no must view the text holder is hidden.
                    View mustView = adapter.items.get(pos).getMustView(getContext());
                    if (mustViewHolder != null) {
                        if (mustViewHolder != null && mustViewHolder.getChildCount() > 0)
                            mustViewHolder.removeAllViews();
                        if (mustView != null) {
                            mustViewHolder.addView(mustView);
                            this.mustViewAdTextHolder.setVisibility(View.VISIBLE);
                        } else
                            this.mustViewAdTextHolder.setVisibility(View.GONE);
                    }
                }
            }
        }

        class LogoViewHolder extends BaseViewHolder {
            ImageView logoImage;
            ProgressBar loadingBar;

            public LogoViewHolder(View v) {
                super(v);
                logoImage = (ImageView) v.findViewById(R.id.imgLogo);
                loadingBar = (ProgressBar) v.findViewById(R.id.pgLoading);
            }

            /**
             * While unlocked with the PROGRESS_BAR placeholder, both the bar and the logo are
             * hidden, which leaves the page blank. In every other case it shows logoResId.
             */
            @Override
            public void bindItem(int cpos) {
                loadingBar.setVisibility(View.GONE);
                logoImage.setVisibility(View.VISIBLE);
                if (!interactionLocked && placeholderType == PlaceholderType.PROGRESS_BAR) {
                    loadingBar.setVisibility(View.GONE);
                    logoImage.setVisibility(View.GONE);
                } else {
                    loadingBar.setVisibility(View.GONE);
                    logoImage.setVisibility(View.VISIBLE);
                    logoImage.setImageResource(logoResId);
                }
            }
        }

        /**
         * Common holder type, so the adapter can call bindItem on either kind of page; the default
         * does nothing.
         */
        class BaseViewHolder extends RecyclerView.ViewHolder {
            public BaseViewHolder(View v) {
                super(v);
            }

            public void bindItem(final int cpos) {
            }
        }
    }

    /**
     * The ordinals are the adapter's view types, and createItemHolder compares against LOGO's
     * ordinal, so LOGO must stay first.
     */
    public enum ItemType {
        LOGO, NATIVE_AD
    }

    /**
     * Selects which NativeAd URL buildUrls reads for each ad.
     */
    public enum CreativeType {
        ICON, VERTICAL, HORIZONTAL, GIF, CUSTOM_CREATIVE1, CUSTOM_CREATIVE2

    }

    /**
     * Read only by the logo page while interaction is unlocked.
     */
    public enum PlaceholderType {
        PROGRESS_BAR, LOGO
    }

    /**
     * Display options, preloading and eviction all branch on this value. DISABLE stores nothing,
     * and preloadImage treats every image as already cached.
     */
    public enum CacheMode {
        DISABLE, MEMORY, INTERNAL_STORAGE
    }

    public enum Orientation {
        VERTICAL, HORIZONTAL
    }

}
