/*
 * Shows a login dialog built from an inflated layout and passes the typed login and password to a
 * callback when the validate button is pressed. showCorporateLoginPopup must run first, because it
 * creates the dialog and finds the views that setLoaderVisibility, setLoginText and dismissPopup
 * use. The callback is held weakly, so once its receiver is collected the validate button does
 * nothing.
 */
package com.melvarex.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvarex.homemagazine.R;

import java.lang.ref.WeakReference;

public class CorporateLoginPopup {

    public interface CorporateLoginPopupCallback {
        void onValidateButtonClicked(String login, String password);
    }

    private TextView validateButton;
    private EditText loginEditText;
    private EditText passwordEditText;
    private Dialog alertDialog;
    private LinearLayout loader;
    private WeakReference<CorporateLoginPopupCallback> corporateLoginPopupCallbackWeakReference;

    public void setCorporateLoginPopupCallback(CorporateLoginPopupCallback corporateLoginPopupCallback) {
        this.corporateLoginPopupCallbackWeakReference = new WeakReference<CorporateLoginPopupCallback>(corporateLoginPopupCallback);
    }

    public void showCorporateLoginPopup(View parentView) {
        LayoutInflater layoutInflater = (LayoutInflater) parentView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; the dialog's window provides the frame once the view is set as
        // its content.
        View corporateLoginPopupView = layoutInflater.inflate(R.layout.corporate_login_popup, null);
        // If inflation returns null, no dialog is shown and the fields keep any earlier values.
        if (corporateLoginPopupView != null) {
            validateButton = (TextView) corporateLoginPopupView.findViewById(R.id.validate_button);
            validateButton.setOnClickListener(onValidateClickListener);

            loginEditText = (EditText) corporateLoginPopupView.findViewById(R.id.email_edit_text);
            passwordEditText = (EditText) corporateLoginPopupView.findViewById(R.id.password_edit_text);
            loader = (LinearLayout) corporateLoginPopupView.findViewById(R.id.loader);

            alertDialog = new Dialog(parentView.getContext());
            alertDialog.getWindow().setWindowAnimations(R.style.PopupAnim);
            // Window features must be requested before content is set, so this call comes ahead of
            // setContentView.
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.setContentView(corporateLoginPopupView);
            // A transparent window background lets the layout's own shape show instead of the
            // default dialog frame.
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            alertDialog.show();
        }
    }

    private View.OnClickListener onValidateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The callback setter must be called before the first click, because the reference
            // field is read directly.
            if (corporateLoginPopupCallbackWeakReference.get() != null) {
                corporateLoginPopupCallbackWeakReference.get().onValidateButtonClicked(loginEditText.getText().toString(), passwordEditText.getText().toString());
            }
        }
    };

    public void setLoaderVisibility(boolean isVisible) {
        if (isVisible) {
            loader.setVisibility(View.VISIBLE);
        } else {
            loader.setVisibility(View.GONE);
        }
    }

    public void setLoginText(String login) {
        loginEditText.setText(login);
        // A null login would throw here. A non-empty login moves focus to the password field so
        // the user types it next.
        if (!login.isEmpty()) {
            passwordEditText.requestFocus();
        }
    }

    public void dismissPopup() {
        alertDialog.dismiss();
    }
}
