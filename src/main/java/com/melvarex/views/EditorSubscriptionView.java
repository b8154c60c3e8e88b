/*
 * Shows a login form for an editor subscription with connect, forgotten-password and
 * create-account actions, and reports each action to a weakly held callback. onFinishInflate wires
 * up the views. The owner then calls showLoginToEditorSubscription or
 * showLogoutFromEditorSubscription, which set both the label and the tag of the connect button.
 * The click listener picks the action by comparing a view's tag with string resources. A text
 * watcher on both fields enables the connect button only when both are filled.
 */
package com.melvarex.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvarex.homemagazine.R;

import java.lang.ref.WeakReference;

public class EditorSubscriptionView extends LinearLayout {
    public interface EditorSubscriptionViewCallback {
        void onConnectToEditorButtonClicked(String login, String password);

        void onDisconnectFromEditorButtonClicked();

        void onForgottenPasswordLinkClicked();

        void onCreateAnAccountButtonClicked();
    }

    private EditText loginEditText;
    private EditText passwordEditText;
    private TextView connectToEditorButton;
    private TextView forgottenPasswordTextLink;
    /**
     * Must be set before any button is pressed, because the listener calls get() on it without
     * checking the field.
     */
    private WeakReference<EditorSubscriptionViewCallback> editorSubscriptionViewCallbackWeakReference;
    private ProgressBar loader;
    private TextView createAccountTitleTextView;
    private TextView createAccountDescriptionTextView;
    private TextView createAccountButton;
    private TextView editorSubscriptionDescriptionTextView;

    public void setEditorSubscriptionViewCallback(EditorSubscriptionViewCallback editorSubscriptionViewCallback) {
        this.editorSubscriptionViewCallbackWeakReference = new WeakReference<>(editorSubscriptionViewCallback);
    }

    public EditorSubscriptionView(Context context) {
        super(context);
    }

    public EditorSubscriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditorSubscriptionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The views are looked up here, once the inflated children exist.
        initView();
    }

    public void initView() {
        editorSubscriptionDescriptionTextView = (TextView) findViewById(R.id.editor_subscription_description_text_view);
        // The description resource is used as a format pattern and filled in with the app name.
        editorSubscriptionDescriptionTextView.setText(String.format(getContext().getString(R.string.editor_subscription_description), getContext().getString(R.string.app_name)));

        loginEditText = (EditText) findViewById(R.id.login_edit_text);
        loginEditText.addTextChangedListener(textWatcher);
        loginEditText.setHintTextColor(getResources().getColor(R.color.primary));

        passwordEditText = (EditText) findViewById(R.id.password_edit_text);
        passwordEditText.addTextChangedListener(textWatcher);
        passwordEditText.setHintTextColor(getResources().getColor(R.color.primary));

        connectToEditorButton = (TextView) findViewById(R.id.connect_to_editor_button);
        connectToEditorButton.setOnClickListener(onButtonClickListener);
        // The button starts disabled and selected, the same state the text watcher sets while a
        // field is empty.
        connectToEditorButton.setSelected(true);
        connectToEditorButton.setEnabled(false);
        forgottenPasswordTextLink = (TextView) findViewById(R.id.forgotten_password_text_view);
        forgottenPasswordTextLink.setOnClickListener(onButtonClickListener);
        loader = (ProgressBar) findViewById(R.id.loader);

        createAccountTitleTextView = (TextView) findViewById(R.id.create_account_title_text_view);
        createAccountDescriptionTextView = (TextView) findViewById(R.id.create_account_description_text_view);
        createAccountButton = (TextView) findViewById(R.id.create_account_button);
        createAccountButton.setOnClickListener(onButtonClickListener);
    }

    View.OnClickListener onButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Dispatch goes by tag text. The connect button's tag is the connect or disconnect
            // string, depending on which show method ran last, so this one button triggers either
            // action. A view with no tag would throw here, so one of the show methods must run
            // before the connect button is first clicked.
            if (TextUtils.equals(view.getTag().toString(), getResources().getString(R.string.connect))) {
                if (editorSubscriptionViewCallbackWeakReference.get() != null) {
                    editorSubscriptionViewCallbackWeakReference.get().onConnectToEditorButtonClicked(loginEditText.getText().toString(), passwordEditText.getText().toString());
                }
            } else if (TextUtils.equals(view.getTag().toString(), getResources().getString(R.string.disconnect))) {
                if (editorSubscriptionViewCallbackWeakReference.get() != null) {
                    editorSubscriptionViewCallbackWeakReference.get().onDisconnectFromEditorButtonClicked();
                }
            } else if (TextUtils.equals(view.getTag().toString(), getResources().getString(R.string.forgottent_password))) {
                if (editorSubscriptionViewCallbackWeakReference.get() != null) {
                    editorSubscriptionViewCallbackWeakReference.get().onForgottenPasswordLinkClicked();
                }
            } else if (TextUtils.equals(view.getTag().toString(), getResources().getString(R.string.create_account))) {
                if (editorSubscriptionViewCallbackWeakReference.get() != null) {
                    editorSubscriptionViewCallbackWeakReference.get().onCreateAnAccountButtonClicked();
                }
            }

            // Toggle the soft keyboard
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Runs after every click, whichever branch matched and even when the callback is gone,
            // so each press flips the keyboard between shown and hidden.
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    };

    /**
     * Clearing the password fires the watcher, which disables the connect button until a new
     * password is typed.
     */
    public void showLoginToEditorSubscription () {
        String connectButtonText = getResources().getString(R.string.connect);
        connectToEditorButton.setText(connectButtonText);
        connectToEditorButton.setTag(connectButtonText);
        passwordEditText.setText("");
    }

    /**
     * Setting both fields fires the watcher; with two non-empty values the button ends up enabled,
     * ready to disconnect.
     */
    public void showLogoutFromEditorSubscription (String login, String password) {
        loginEditText.setText(login);
        passwordEditText.setText(password);
        String disconnectButtonText = getResources().getString(R.string.disconnect);
        connectToEditorButton.setText(disconnectButtonText);
        connectToEditorButton.setTag(disconnectButtonText);
    }

    public void showLoader () {
        loader.setVisibility(View.VISIBLE);
    }

    public void hideLoader () {
        loader.setVisibility(View.GONE);
    }

    public void showForgottenPasswordLink () {
        forgottenPasswordTextLink.setVisibility(View.VISIBLE);
    }

    public void showCreateAnAccountSection () {
        createAccountTitleTextView.setVisibility(View.VISIBLE);
        createAccountDescriptionTextView.setVisibility(View.VISIBLE);
        createAccountButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shared by both fields and reads both every time, so it does not matter which field changed.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // For example, a login of "a" with an empty password keeps the button disabled; typing
            // one password character enables it.
            if (loginEditText.getText().toString().isEmpty() || passwordEditText.getText().toString().isEmpty()) {
                connectToEditorButton.setSelected(true);
                connectToEditorButton.setEnabled(false);
            } else {
                connectToEditorButton.setSelected(false);
                connectToEditorButton.setEnabled(true);
            }
        }
    };
}
