/*
 * ProgressBar that turns indeterminate when progress is set to 0 and determinate again once
 * progress is positive. After inflation it tints its indeterminate drawable with the app's primary
 * colour and switches to a software layer. Every draw is clipped to a rounded rectangle the size
 * of the view.
 */
package com.melvarex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.melvarex.homemagazine.R;

public class IntermediateProgressBar extends ProgressBar {

    private Path clipPath = new Path();
    private RectF rectF = new RectF();

    public IntermediateProgressBar(Context context) {
        super(context);
    }

    public IntermediateProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IntermediateProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // OVERLAY blends the primary colour into the spinner. Only inflated instances get this
        // tint and the software layer, since no constructor sets them.
        getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.OVERLAY);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        clipPath = new Path();
        rectF = new RectF();
    }

    @Override
    public synchronized void setProgress(int progress) {
        // Example: progress 0 while determinate switches to the spinner; 0 while already
        // indeterminate changes nothing; 50 while indeterminate switches back to the bar.
        if(!isIndeterminate() && progress == 0) {
            setIndeterminate(true);
        } else if (isIndeterminate() && progress > 0) {
            setIndeterminate(false);
        }

        super.setProgress(progress);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        rectF.left = 0f;
        rectF.top = 0f;
        rectF.right = getWidth();
        rectF.bottom = getHeight();
        // Corner radius in raw pixels, not dp.
        float radius = 1.5f;
        // The path is reused, so it is reset each frame to stop rectangles from piling up.
        clipPath.reset();
        clipPath.addRoundRect(rectF, radius, radius, Path.Direction.CW);
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
