package com.melvarex.mozzo;

import com.melvarex.utils.FCGestureListener;

/** The engine's gesture listener: the app's FCGestureListener. */
public interface MozzoGestureListener extends FCGestureListener {
}
