package com.melvarex.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.IOException;

/**
 * TextView in Open Sans when the font asset is there, in the default typeface otherwise.
 */
public class OpenSansTextView extends TextView {

    private static final String FONT_ASSET = "fonts/OpenSans-Regular.ttf";
    private static Typeface openSans;
    private static boolean fontLookedUp;

    public OpenSansTextView(Context context) {
        super(context);
        applyOpenSans(context);
    }

    public OpenSansTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyOpenSans(context);
    }

    private void applyOpenSans(Context context) {
        if (!fontLookedUp) {
            fontLookedUp = true;
            try {
                context.getAssets().open(FONT_ASSET).close();
                openSans = Typeface.createFromAsset(context.getAssets(), FONT_ASSET);
            } catch (IOException e) {
                openSans = null;
            }
        }
        if (openSans != null)
            setTypeface(openSans, getTypeface() != null ? getTypeface().getStyle() : Typeface.NORMAL);
    }
}
