package com.a.a.a;

// Stand-in for an unserved RecyclerView pager library; paging is left to PagerSnapHelper.

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class a extends RecyclerView {

    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    private float triggerOffset = 0.25f, flingFactor = 0.15f;
    private boolean singlePageFling = false;

    public a(Context context) {
        this(context, null);
    }

    public a(Context context, AttributeSet attrs) {
        super(context, attrs);
        snapHelper.attachToRecyclerView(this);
    }

    public void setTriggerOffset(float triggerOffset) {
        this.triggerOffset = triggerOffset;
    }

    public void setFlingFactor(float flingFactor) {
        this.flingFactor = flingFactor;
    }

    public void setSinglePageFling(boolean singlePageFling) {
        this.singlePageFling = singlePageFling;
    }

    /**
     * The snapped page, else the first visible one, else NO_POSITION (-1).
     */
    public int getActualCurrentPosition() {
        LayoutManager layoutManager = getLayoutManager();
        if (layoutManager == null)
            return NO_POSITION;
        View snapView = snapHelper.findSnapView(layoutManager);
        if (snapView != null)
            return layoutManager.getPosition(snapView);
        if (layoutManager instanceof LinearLayoutManager)
            return ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        return NO_POSITION;
    }
}
