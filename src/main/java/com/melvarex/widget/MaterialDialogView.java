/*
 * Custom ViewGroup that places a logo, a title, a body and one or two button text views. Every
 * size and gap comes from the available width, and the logo width (one tenth of it) serves as the
 * spacing unit. onFinishInflate looks up the five children by id, so the layout must contain them
 * all. onMeasure sizes the children, and onLayout positions them from those measured sizes. The
 * negative button is measured and placed only when VISIBLE, which getNegativeButton sets as a side
 * effect.
 */
package com.melvarex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarex.homemagazine.MainActivity;
import com.melvarex.homemagazine.R;
import com.melvarex.utils.Utils;

public class MaterialDialogView extends ViewGroup {

    private ImageView logoImageView;

    private TextView dialogTitleTextView;

    private TextView dialogBodyTextView;

    private TextView positiveButton;

    private TextView negativeButton;

    public MaterialDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        logoImageView = (ImageView) findViewById(R.id.app_logo_image_view);
        dialogTitleTextView = (TextView) findViewById(R.id.title_text_view);
        dialogBodyTextView = (TextView) findViewById(R.id.body_text_view);
        positiveButton = (TextView) findViewById(R.id.positive_button_text_view);
        negativeButton = (TextView) findViewById(R.id.negative_button_text_view);
    }

    public TextView getDialogTitleTextView() {
        return dialogTitleTextView;
    }

    public TextView getDialogBodyTextView() {
        return dialogBodyTextView;
    }

    public TextView getPositiveButton() {
        return positiveButton;
    }

    /**
     * Any call, even just to read the view, makes the negative button visible and includes it in
     * measure and layout.
     */
    public TextView getNegativeButton() {
        negativeButton.setVisibility(View.VISIBLE);
        return negativeButton;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int screenWidth = MeasureSpec.getSize(widthMeasureSpec);

        // On tablets the width is divided by the golden ratio; 1600 becomes 988.
        if (MainActivity.DEVICE_IS_A_TABLET) {
            screenWidth = (int) (screenWidth / 1.6180339887);
        }

        // The logo is one tenth of the width, and its height follows the drawable's
        // width-to-height ratio. Example: width 720 gives a 72 px logo, and a 200 by 100 drawable
        // gives a height of 36. The logo must already have a drawable.
        int desiredLogoImageViewWidth = screenWidth * 1 / 10;
        float logoImageSideRatio = (float) logoImageView.getDrawable().getIntrinsicWidth() / (float) logoImageView.getDrawable().getIntrinsicHeight();
        int desiredLogoImageViewHeight = (int) (desiredLogoImageViewWidth / logoImageSideRatio);
        logoImageView.measure(MeasureSpec.makeMeasureSpec(desiredLogoImageViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(desiredLogoImageViewHeight, MeasureSpec.EXACTLY));

        // Fixed title box of 7/10 by 2/10 of the width; 720 gives 504 by 144.
        dialogTitleTextView.measure(MeasureSpec.makeMeasureSpec((screenWidth * 7 / 10), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((screenWidth * 2 / 10), MeasureSpec.EXACTLY));


        // Body width leaves 4/5 of the logo width as margin on each side; 720 minus 115 gives 605.
        // Its height is left unspecified, so it grows with the text.
        dialogBodyTextView.measure(MeasureSpec.makeMeasureSpec((screenWidth - ((logoImageView.getMeasuredWidth() * 8 / 5))), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));

        // Both buttons wrap their content.
        positiveButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        if (negativeButton.getVisibility() == View.VISIBLE) {
            negativeButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        // Height adds the title, body and positive button plus 17/10 of the logo width for gaps; a
        // 72 px logo adds 122. The negative button shares the positive button's row, so its height
        // is not added.
        int desiredHeight = dialogTitleTextView.getMeasuredHeight() + dialogBodyTextView.getMeasuredHeight() + positiveButton.getMeasuredHeight() + (logoImageView.getMeasuredWidth() * 17 / 10);
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(screenWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Logo inset by 8/10 of its width from the left and 8/10 of its height from the top; 72 by
        // 36 gives left 57 and top 28.
        int logoImageViewLeft = logoImageView.getMeasuredWidth() * 8 /10;
        int logoImageViewTop = logoImageView.getMeasuredHeight() * 8 / 10;
        int logoImageViewRight = logoImageViewLeft + logoImageView.getMeasuredWidth();
        int logoImageViewBottom = logoImageViewTop + logoImageView.getMeasuredHeight();

        logoImageView.layout(logoImageViewLeft, logoImageViewTop,
                logoImageViewRight, logoImageViewBottom);

        int dialogTitleLeft = logoImageView.getRight() + Utils.convertDpIntoItsEquivalentPx(getContext(), 10);
        // Centres the title vertically on the logo. A 144 px title and a 36 px logo at top 28 give
        // 28 minus 54, so the title top is -26.
        int dialogTitleTop = logoImageView.getTop() - (dialogTitleTextView.getMeasuredHeight() - logoImageView.getMeasuredHeight()) / 2;
        int dialogTitleRight = (r - l) - (logoImageView.getMeasuredWidth() * 8 / 10);
        int dialogTitleBottom = dialogTitleTop + dialogTitleTextView.getMeasuredHeight();
        dialogTitleTextView.layout(dialogTitleLeft, dialogTitleTop,
                dialogTitleRight, dialogTitleBottom);

        int dialogBodyLeft = logoImageView.getLeft();
        // Body begins one gap (8/10 of logo width) below the logo and uses the logo's left offset
        // as its margin on both sides.
        int dialogBodyTop = logoImageView.getBottom() + (logoImageView.getMeasuredWidth() * 8 / 10);
        int dialogBodyRight = (r - l) - logoImageView.getLeft();
        int dialogBodyBottom = dialogBodyTop + dialogBodyTextView.getMeasuredHeight();
        dialogBodyTextView.layout(dialogBodyLeft, dialogBodyTop,
                dialogBodyRight, dialogBodyBottom);

        // Positive button sits a gap below the body, raised 5 dp and pushed 5 dp past the right
        // margin. Its left edge comes from its measured width.
        int positiveButtonTop = dialogBodyTextView.getBottom() + (logoImageView.getMeasuredWidth() * 8 / 10) - Utils.convertDpIntoItsEquivalentPx(getContext(), 5);
        int positiveButtonRight = (r - l) - (logoImageView.getMeasuredWidth() * 8 / 10) + Utils.convertDpIntoItsEquivalentPx(getContext(), 5);
        int positiveButtonLeft = positiveButtonRight - positiveButton.getMeasuredWidth();
        int positiveButtonBottom = positiveButtonTop + positiveButton.getMeasuredHeight();


        positiveButton.layout(positiveButtonLeft, positiveButtonTop,
                positiveButtonRight, positiveButtonBottom);

        // Negative button shares the positive button's top and ends where the positive button
        // begins.
        if (negativeButton.getVisibility() == View.VISIBLE) {
            int negativeButtonTop = positiveButton.getTop();
            int negativeButtonRight = positiveButton.getLeft();
            int negativeButtonLeft = negativeButtonRight - negativeButton.getMeasuredWidth();
            int negativeButtonBottom = negativeButtonTop + negativeButton.getMeasuredHeight();

            negativeButton.layout(negativeButtonLeft, negativeButtonTop,
                    negativeButtonRight, negativeButtonBottom);
        }
    }
}
