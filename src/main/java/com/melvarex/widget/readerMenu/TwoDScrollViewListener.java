/*
 * Reports scroll position changes and answers, per axis and direction, whether a TwoDScrollView
 * may scroll.
 */
package com.melvarex.widget.readerMenu;

public interface TwoDScrollViewListener
{
    void onScrollChanged(int newX, int newY);
    boolean canScrollVertical(TwoDScrollView view, int direction);
    boolean canScrollHorizontal(TwoDScrollView view, int direction);
}
