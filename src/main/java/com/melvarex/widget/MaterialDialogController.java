/*
 * Shows a custom-laid-out Dialog. The nested builder collects a title, message, cancelable flag
 * and up to two button label resources with click listeners. build copies these into a controller.
 * showDialog inflates material_dialog_layout as a MaterialDialogView, fills it and wraps it in an
 * untitled Dialog with the PopupAnim window animation. dismissPopup needs showDialog to have run
 * first, because the dialog is created only there.
 */
package com.melvarex.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.melvarex.homemagazine.R;

import java.util.Locale;

public class MaterialDialogController {

    private Context context;
    private String title;
    private String message;
    private boolean dialogIsCancelable;
    private int positiveButtonTitleResId;
    private View.OnClickListener positiveButtonOnClickListener;
    private int negativeButtonTitleResId;
    private View.OnClickListener negativeButtonOnClickListener;
    /**
     * Null until showDialog runs; each showDialog call replaces it with a new Dialog.
     */
    private Dialog dialog;

    /**
     * Private, so instances come only from the builder's build method.
     */
    private MaterialDialogController(MaterialDialogControllerBuilder materialDialogControllerBuilder) {
        context = materialDialogControllerBuilder.context;
        title = materialDialogControllerBuilder.title;
        message = materialDialogControllerBuilder.message;
        dialogIsCancelable = materialDialogControllerBuilder.dialogIsCancelable;
        positiveButtonTitleResId = materialDialogControllerBuilder.positiveButtonTitleResId;
        positiveButtonOnClickListener = materialDialogControllerBuilder.positiveButtonOnClickListener;
        negativeButtonTitleResId = materialDialogControllerBuilder.negativeButtonTitleResId;
        negativeButtonOnClickListener = materialDialogControllerBuilder.negativeButtonOnClickListener;
    }

    public void showDialog() {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        MaterialDialogView materialDialogView = fillViewWithData(layoutInflater);

        if (materialDialogView != null) {
            dialog = new Dialog(context);
            dialog.getWindow().setWindowAnimations(R.style.PopupAnim);
            // Android requires window features to be requested before setContentView, so this
            // order must stay.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(materialDialogView);
            dialog.setCancelable(dialogIsCancelable);
            dialog.show();
        }
    }

    private MaterialDialogView fillViewWithData(LayoutInflater layoutInflater) {
        // Inflated with no parent, so the root tag's layout params are not generated; the dialog
        // window decides the size.
        MaterialDialogView dialogView = (MaterialDialogView) layoutInflater.inflate(R.layout.material_dialog_layout, null);
        dialogView.getDialogTitleTextView().setText(title);
        dialogView.getDialogBodyTextView().setText(message);

        // Requires setPositiveButton to have been called; otherwise the resource id is 0, and
        // getString throws for it. The label is uppercased in the default locale.
        dialogView.getPositiveButton().setText(dialogView.getContext().getString(positiveButtonTitleResId).toUpperCase(Locale.getDefault()));
        dialogView.getPositiveButton().setOnClickListener(positiveButtonOnClickListener);

        // The negative button is filled only when a listener was given. getNegativeButton also
        // makes it visible, so the dialog shows either one or two buttons.
        if (negativeButtonOnClickListener != null) {
            dialogView.getNegativeButton().setText(dialogView.getContext().getString(negativeButtonTitleResId).toUpperCase(Locale.getDefault()));
            dialogView.getNegativeButton().setOnClickListener(negativeButtonOnClickListener);
        }

        return dialogView;
    }

    /**
     * Use to dismiss the popup. **/
    public void dismissPopup() {
        // Fails if called before showDialog, since dialog is still null.
        dialog.dismiss();
    }

    public static class MaterialDialogControllerBuilder {

        private Context context;

        private String title;

        private String message;

        private boolean dialogIsCancelable;

        private int positiveButtonTitleResId;

        private View.OnClickListener positiveButtonOnClickListener;

        private int negativeButtonTitleResId;

        private View.OnClickListener negativeButtonOnClickListener;

        /**
         * Cancelable defaults to true; the other fields keep Java defaults (null or 0).
         */
        public MaterialDialogControllerBuilder(Context context) {
            this.context = context;
            /* Dialog is cancelable by default unless specified. **/
            dialogIsCancelable = true;
        }

        public MaterialDialogControllerBuilder withTitle(final String title) {
            this.title = title;
            return this;
        }

        public MaterialDialogControllerBuilder withMessage(final String message) {
            this.message = message;
            return this;
        }

        public MaterialDialogControllerBuilder setDialogCancelable(final boolean isCancelable) {
            this.dialogIsCancelable = isCancelable;
            return this;
        }

        public MaterialDialogControllerBuilder setPositiveButton(final int buttonTitleResId, final View.OnClickListener onClickListener) {
            this.positiveButtonTitleResId = buttonTitleResId;
            this.positiveButtonOnClickListener = onClickListener;
            return this;
        }

        /**
         * Passing a null listener leaves the negative button hidden and ignores the label.
         */
        public MaterialDialogControllerBuilder setNegativeButton(final int buttonTitleResId, final View.OnClickListener onClickListener) {
            this.negativeButtonTitleResId = buttonTitleResId;
            this.negativeButtonOnClickListener = onClickListener;
            return this;
        }

        /**
         * Every call makes a new controller from the current builder fields, so one builder can
         * produce several dialogs.
         */
        public MaterialDialogController build() {
            return new MaterialDialogController(this);
        }
    }
}
