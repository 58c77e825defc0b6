package com.kovacnicaCmsLibrary.customComponents;

// Stand-in for the outside ad SDK; it serves no ads.

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class CMSAutoResizeTextView extends TextView {

    public CMSAutoResizeTextView(Context context) {
        super(context);
    }

    public CMSAutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
