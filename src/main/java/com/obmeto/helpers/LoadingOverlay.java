package com.obmeto.helpers;

import android.view.View;
import android.widget.RelativeLayout;

/**
 * The cover shown over the home screen until the ads report that loading has finished.
 */
public class LoadingOverlay
{
    RelativeLayout container;

    public LoadingOverlay(RelativeLayout container)
    {
        this.container = container;
    }

    public void hide()
    {
        container.setVisibility(View.GONE);
    }
}
