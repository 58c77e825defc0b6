package com.lsjwzh.widget.recyclerviewpager;

// Stand-in for the RecyclerViewPager library, which no registry serves; paging is left to
// PagerSnapHelper.

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class RecyclerViewPager extends RecyclerView {

    private final PagerSnapHelper snapHelper = new PagerSnapHelper();

    public RecyclerViewPager(Context context) {
        this(context, null);
    }

    public RecyclerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        snapHelper.attachToRecyclerView(this);
    }

    // PagerSnapHelper always settles on one page; these tunings of the library have nothing to set.

    public void setTriggerOffset(float triggerOffset) {
    }

    public void setFlingFactor(float flingFactor) {
    }

    public void setSinglePageFling(boolean singlePageFling) {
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
