package com.melvarex.mozzo;

import android.app.Activity;

import com.melvarex.utils.FCGestureFilter;

/** The engine's gesture filter: the app's FCGestureFilter, for a MozzoGestureListener. */
public class MozzoGestureFilter extends FCGestureFilter {

    public MozzoGestureFilter(Activity context, MozzoGestureListener listener) {
        super(context, listener);
    }
}
