package com.melvarex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView of the layouts' Open Sans texts, in the default typeface (no font ships with the app).
 */
public class OpenSansTextView extends TextView {

    public OpenSansTextView(Context context) {
        super(context);
    }

    public OpenSansTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
