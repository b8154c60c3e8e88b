package com.melvarex.controllers;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.melvarex.homemagazine.R;

/**
 * Shows an HTML form in a full-screen dialog. Any navigation to a URL other than the form's own
 * path counts as a submission and closes the dialog.
 */
public class WebFormPopupHandler {

    /** Interface */
    public interface WebFormPopupHandlerCallback {
        /**
         * Called when the popup is dismissed after the form data were sent.
         */
        void onFormValidationPerformed();

        /**
         * Called when the popup is dismissed without the form data being sent.
         */
        void onFormValidationCancelled();
    }

	
    /******************* ATTRIBUTES **************************/
	
    /**The web view displaying the form**/
    private WebView formWebView;
    private ImageView closeButton;

    private WebFormPopupHandlerCallback webFormPopupHandlerCallback;

    /**
     * Set only when the web view leaves htmlPath, and never cleared here, so it stays true for
     * later popups from the same instance.
     */
    private boolean dataAreSent;
    private String htmlPath;
    private Dialog alertDialog;

    
    /******************* LISTENER IMPLEMENTATIONS ********************/
    
    private DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // As we close the web field, regardless of the reason, we launch the webFormPopupHandlerCallback with the good type
            if (webFormPopupHandlerCallback != null) {
                // Closing with the close button or the back key leaves dataAreSent false, so those
                // paths report a cancellation.
                if (dataAreSent) {
                    // Data from the form were validated by user
                    webFormPopupHandlerCallback.onFormValidationPerformed();
                } else {
                    // Data from the form were not validated by user
                    webFormPopupHandlerCallback.onFormValidationCancelled();
                }
            }
        }
    };

    /**
     * WebViewClient implementation.
     */
    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result;

            // This is an exact string comparison. Any other URL, even a redirect of the form page
            // itself, is taken as a submission.
            if (TextUtils.equals(url, htmlPath)) {
                // Processing of the url, we apply default url behavior.
                result = super.shouldOverrideUrlLoading(view, url);
            } else {
                // Set the success reason
                dataAreSent = true;

                // Finish this view as the validation has been validated
                alertDialog.dismiss();

                // Returning true keeps the WebView from loading the target URL; the dialog is
                // already being dismissed.
                result = true;
            }

            return result;
        }

    };


    /*********************** CONSTRUCTION AND ENCAPSULATION *********/
    
    public void setWebFormPopupHandlerCallback(WebFormPopupHandlerCallback webFormPopupHandlerCallback) {
        this.webFormPopupHandlerCallback = webFormPopupHandlerCallback;
    }

    /********************************** POPUP *******************************/

    /**
     * Constructs the popup alert dialog and attaches the webView onto it.
     *
     * @param senderView is the view from which is constructed the popup.
     */
    public void showFormPopup(View senderView, String htmlName) {
    	// htmlPath is kept because the WebViewClient compares every navigation against it.
    	htmlPath = htmlName;
    	// Layout Inflater used throughout the process
    	LayoutInflater vi = (LayoutInflater) senderView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    	// We need to generate the popup layout from the associated layout file
    	View rootView = vi.inflate(R.layout.form_popup_layout, null);

    	// If inflation yields null, no dialog is shown and neither callback is ever called.
    	if (rootView != null) {
            /** Close button dismisses the popup **/
    		closeButton = (ImageView) rootView.findViewById(R.id.close_button);
    		closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // alertDialog is assigned further down. The button can only be clicked after
                    // show, so it is set by then.
                    alertDialog.dismiss();
                }
            });

            /**Web view displaying the form**/
            formWebView = (WebView) rootView.findViewById(R.id.form_web_view);
            // The client is attached before loadUrl so that the very first navigation is already
            // checked against htmlPath.
            formWebView.setWebViewClient(webViewClient); // Attaching the web View client to this instance of web URL handler
            formWebView.getSettings().setJavaScriptEnabled(true); // Allow javaScript script in WebView activation
            formWebView.getSettings().setLoadWithOverviewMode(true);
            formWebView.loadUrl(htmlPath); //Attach the corresponding home url

            alertDialog = new Dialog(senderView.getContext(), android.R.style.Theme_Light);
            // The listener is attached so that every dismissal path, whether submit, close button
            // or back key, reports to the callback.
            alertDialog.setOnDismissListener(onDismissListener);

            //Update the animation style
            alertDialog.getWindow().getAttributes().windowAnimations = R.style.FormPopupAnim;

            // No title bar is requested
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // requestWindowFeature must come before setContentView; Android rejects feature
            // requests once content has been added.
            alertDialog.setContentView(rootView);
            alertDialog.show();
    	}
    }

}
