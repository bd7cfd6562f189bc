/*
 * Login form with login, password and an optional captcha field whose contents and errors mirror a
 * CredentialsState presenter. updateState looks up the presenter step through CredentialsStateMap:
 * the PENDING case seeds the form from error data carried in the config, and the ERROR case either
 * hands a successful account to the activity or marks fields and shows messages and the captcha.
 * The login button builds Credentials and submits them through the presenter. Text watchers clear
 * presenter errors as the user types, guarded by the updating flag so that text written by
 * updateState itself doesn't erase them. Progress and login success go to the hosting
 * AuthenticatorActivity.
 */
package com.yandex.auth.login;

import android.accounts.AccountManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.ClipboardManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.AuthenticatorActivity;
import com.yandex.auth.Credentials;
import com.yandex.auth.R;
import com.yandex.auth.analytics.AnalyticsReporter;
import com.yandex.auth.authenticator.password.PasswordAuthResult;
import com.yandex.auth.base.PresenterFragment;
import com.yandex.auth.accountops.AccountRecord;
import com.yandex.auth.util.AndroidUtils;
import com.yandex.auth.util.AuthCodes;
import com.yandex.auth.util.ButtonFocusHelper;
import com.yandex.auth.util.ButtonStateController;
import com.yandex.auth.util.ErrorClearingTextWatcher;
import com.yandex.auth.util.LayoutListener;
import com.yandex.auth.util.ProgressListener;
import com.yandex.auth.util.RestoreLauncher;
import com.yandex.auth.util.TextWatcherBase;
import com.yandex.auth.widget.AmEditText;

public final class CredentialsFragment extends PresenterFragment<CredentialsState> implements
        View.OnClickListener, View.OnFocusChangeListener, View.OnLongClickListener,
        CompoundButton.OnCheckedChangeListener, ProgressListener {
    private AmEditText loginInput;
    private AmEditText passwordInput;

    private CompoundButton showPasswordCheckBox;

    private Button loginButton;

    private TextView passwordErrorView;
    TextView captchaErrorView;

    ImageView captchaImage;
    AmEditText captchaInput;

    /**
     * True for the whole of updateState; watchers check it so that text set while applying
     * presenter state doesn't clear the errors being shown.
     */
    boolean updating;

    @Override
    public Class<CredentialsState> getPresenterClass() {
        return CredentialsState.class;
    }

    @Override
    public void reload() {
        updateState();
    }

    /**
     * The login button and the show-password checkbox are null-checked because a layout may omit
     * them; the other views are used directly.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.am_credentials_fragment, container, false);

        loginInput = (AmEditText) result.findViewById(R.id.am_credentials_login_input);
        passwordInput = (AmEditText) result.findViewById(R.id.am_credentials_password_input);
        captchaInput = (AmEditText) result.findViewById(R.id.am_credentials_captcha_input);

        showPasswordCheckBox = (CompoundButton) result.findViewById(R.id.am_credentials_show_password);
        captchaImage = (ImageView) result.findViewById(R.id.am_credentials_captcha_image);
        passwordErrorView = (TextView) result.findViewById(R.id.am_credentials_password_error_message);
        captchaErrorView = (TextView) result.findViewById(R.id.am_credentials_captcha_error_message);

        loginInput.setOnFocusChangeListener(this);
        passwordInput.setOnFocusChangeListener(this);

        loginButton = (Button) result.findViewById(R.id.am_credentials_login_button);
        if (loginButton != null) {
            loginButton.setOnClickListener(this);
        }

        if (showPasswordCheckBox != null) {
            showPasswordCheckBox.setOnCheckedChangeListener(this);
        }

        // Keeps the password field in the default typeface; onCheckedChanged repeats this after
        // every input type change.
        passwordInput.setTypeface(Typeface.DEFAULT);
        passwordErrorView.setOnLongClickListener(this);

        if (getAuthActivity().hasExternalService()) {
            // With an external service the restore and register buttons keep their space in the
            // layout but are hidden and get no click handling.
            result.findViewById(R.id.am_login_credentials_restore_button).setVisibility(View.INVISIBLE);
            result.findViewById(R.id.am_login_credentials_register_button).setVisibility(View.INVISIBLE);
        } else {
            result.findViewById(R.id.am_login_credentials_restore_button).setOnClickListener(this);
            result.findViewById(R.id.am_login_credentials_register_button).setOnClickListener(this);
        }

        result.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(result, this));
        ButtonFocusHelper.attach(new ButtonFocusHelper(loginButton), result);

        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentActivity activity = getActivity();
        Intent intent = activity.getIntent();
        String intentAction = intent.getAction();

        // A relogin intent prefills the login from its account-name extra, focuses the password
        // field and shows a relogin notice in the password error view; the intent must carry
        // extras.
        if ("com.yandex.auth.intent.RELOGIN".equals(intentAction)) {
            Bundle extras = intent.getExtras();
            String account_name = extras.getString(AccountManager.KEY_ACCOUNT_NAME);
            loginInput.setText(account_name);
            passwordInput.requestFocus();
            passwordErrorView.setText(R.string.login_relogin);
            showView(passwordErrorView);
        }

        updateState();
        AuthHelper.adjustSoftInputMode(activity, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Watchers are added here, after the framework has restored field text and after the
        // relogin prefill in onActivityCreated, so those writes don't trigger the reset and
        // error-clearing logic.
        loginInput.addTextChangedListener(new ResetWatcher());
        loginInput.addTextChangedListener(new ErrorClearingTextWatcher(loginInput, passwordErrorView));
        passwordInput.addTextChangedListener(new PasswordErrorWatcher());
        passwordInput.addTextChangedListener(new ErrorClearingTextWatcher(passwordInput, passwordErrorView));
        captchaInput.addTextChangedListener(new ErrorClearWatcher());
        captchaInput.addTextChangedListener(new ErrorClearingTextWatcher(captchaInput, captchaErrorView));

        ButtonStateController.bind(new EditText[] { loginInput, passwordInput, captchaInput },
                new View[] { loginButton });
    }

    /**
     * The index is presenter.state minus one, so the state must be between 1 and the number of
     * steps. Case 1 is the PENDING entry and case 4 the ERROR entry; RESOLVED and SUBMITTED change
     * nothing here.
     */
    private void updateState() {
        updating = true;

        final CredentialsState p = presenter;

        switch (CredentialsStateMap.stateOrdinals[presenter.state - 1]) {
        case 1: {
            final AmConfig config = getConfig();

            final String login = config.config.mSelectedAccount;
            final String password = config.config.mSelectedPassword;

            // A nonzero error code in the config means a failed attempt was handed in: the form is
            // refilled and the error is replayed through applyResult. Zero moves straight to
            // RESOLVED.
            int error_code = config.config.mErrorCode;
            String error_message = config.config.mErrorMessage;
            String captcha_key = null;
            String captcha_answer = null;
            Bitmap captcha_image = null;

            // Captcha data is read only for the two captcha codes; for other errors the key,
            // answer and image stay null and the result carries no captcha.
            if (AuthCodes.CAPTCHA_REQUIRED == error_code || AuthCodes.CAPTCHA_WRONG == error_code) {
                captcha_key = config.config.mCaptchaKey;
                captcha_answer = config.config.mCaptchaAnswer;
                captcha_image = AndroidUtils.decodeImage(config.config.mCaptchaImage);
            }

            if (0 != error_code) {
                loginInput.setText(login);
                passwordInput.setText(password);

                p.credentials = new Credentials(login).withPassword(password).withCaptchaAnswer(captcha_answer);
                PasswordAuthResult result = new PasswordAuthResult();
                result.errorMessage = error_message;
                result.captchaUrl = captcha_key;
                result.captchaImage = captcha_image;
                p.result = result;
                p.applyResult(p.result);
            } else {
                p.state = CredentialsState.Step.RESOLVED;
            }

            break;
        }

        case 4: {
            hideProgress();
            // A non-null account record means the login succeeded: the activity takes over and the
            // error display below is skipped.
            final AccountRecord accountRecord = p.accountRecord;
            if (accountRecord != null) {
                final AuthenticatorActivity activity = getAuthActivity();
                if (activity != null) {
                    activity.handleLoginSuccess(accountRecord);
                }
                break;
            }
            // All field and message error states are cleared first so that only errors from the
            // current result remain visible.
            loginInput.setState(0);
            passwordInput.setState(0);
            captchaInput.setState(0);
            hideView(passwordErrorView);
            hideView(captchaErrorView);

            final String errorMessage = p.getErrorMessage();

            // Only the exact message "invalid credentials" marks the login field and empties the
            // password.
            if ("invalid credentials".equals(errorMessage)) {
                loginInput.setErrorState();
                passwordInput.setText("");
            }
            final String error = p.error;
            if (error != null) {
                passwordInput.setErrorState();
                passwordErrorView.setText(error);
                showView(passwordErrorView);
            }
            Bitmap captchaImage = p.getCaptchaImage();

            if (captchaImage != null) {
                captchaInput.setVisibility(View.VISIBLE);
                this.captchaImage.setVisibility(View.VISIBLE);
                this.captchaImage.setImageBitmap(captchaImage);
                captchaInput.setText("");
            } else {
                captchaInput.setVisibility(View.GONE);
                this.captchaImage.setVisibility(View.GONE);
            }

            // A captcha error takes over the message area: the captcha field is marked and the
            // password error text is blanked.
            final String captchaError = p.captchaError;
            if (captchaError != null) {
                captchaInput.setErrorState();
                captchaErrorView.setText(captchaError);
                showView(captchaErrorView);

                passwordErrorView.setText("");
            }
        }

        default:
            break;
        }

        updating = false;
    }

    /**
     * Does nothing while updateState runs, so its own setText calls don't erase the error it is
     * displaying.
     */
    void clearError() {
        if (!updating) {
            presenter.error = null;
        }
    }

    /**
     * Returns null when the fragment is detached or hosted by an activity of another type.
     */
    private AuthenticatorActivity getAuthActivity() {
        final FragmentActivity activity = getActivity();
        // getActivity() может вернуть null, если фрагмент отсоединён от активити
        return activity != null && activity instanceof AuthenticatorActivity ? ((AuthenticatorActivity) activity) : null;
    }

    /**
     * bringToFront reorders the view among its siblings; raising the checkbox after the focused
     * field keeps the checkbox above it, and requestParentLayout then lays the parent out again.
     */
    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {
        final int id = v.getId();
        if (id == R.id.am_credentials_login_input || id == R.id.am_credentials_password_input) {
            if (hasFocus) {
                v.bringToFront();
                if (showPasswordCheckBox != null) {
                    showPasswordCheckBox.bringToFront();
                }
                AuthHelper.requestParentLayout(v);
            }
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.am_credentials_login_button) {
            String login = loginInput.getText().toString();
            String password = passwordInput.getText().toString();

            // Submission is blocked only when the captcha field is visible and its answer is
            // blank; the login and password are sent as typed, even if empty.
            boolean valid = true;
            Credentials credentials = null;

            if (login != null && password != null) {
                String answer = null;

                if (captchaInput.getVisibility() == View.VISIBLE) {
                    answer = captchaInput.getText().toString();

                    if (AndroidUtils.isBlank(answer)) {
                        valid = false;
                    }
                }

                if (valid) {
                    credentials = new Credentials(login).withPassword(password).withCaptchaAnswer(answer);
                }
            } else {
                valid = false;
            }

            if (valid) {
                final CredentialsState state = presenter;
                state.credentials = credentials;
                // Progress is shown before submitting; the ERROR case of updateState hides it
                // again.
                showProgress();
                state.submit(null, getAuthActivity().externalService);
            }
        } else if (id == R.id.am_login_credentials_register_button) {
            getAuthActivity().startRegistration();
        } else if (id == R.id.am_login_credentials_restore_button) {
            RestoreLauncher.launch(getActivity(), getConfig());
            AnalyticsReporter.reportRestore();
        }
    }

    /**
     * Checked combines the PASSWORD and VISIBLE_PASSWORD variations, unchecked keeps PASSWORD
     * alone; the variation bits are masked with TYPE_MASK_VARIATION and joined with
     * TYPE_CLASS_TEXT.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.am_credentials_show_password) {

            final int password_control = isChecked ? (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                    : InputType.TYPE_TEXT_VARIATION_PASSWORD;
            final int type = (password_control & InputType.TYPE_MASK_VARIATION) | InputType.TYPE_CLASS_TEXT;

            // The caret position is captured before the type change and set back afterwards so
            // editing continues at the same place.
            final int selectionStart = passwordInput.getSelectionStart();

            passwordInput.setInputType(type);
            passwordInput.setSelection(selectionStart);
            passwordInput.setTypeface(Typeface.DEFAULT);
        }
    }

    /**
     * Long-pressing the password error shows the full presenter message as a long toast and copies
     * it to the clipboard; returns true to consume the press only for that view.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.am_credentials_password_error_message) {

            String message = presenter.getErrorMessage();
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

            Context ctx = getActivity();
            try {
                // Below Honeycomb only the text-based ClipboardManager exists; later versions use
                // ClipData. Any clipboard failure is caught so the long press still completes.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager clipboardManager = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboardManager.setText(message);
                } else {
                    android.content.ClipboardManager clipboardManager = (android.content.ClipboardManager) ctx
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Error status", message);
                    clipboardManager.setPrimaryClip(clip);
                }
            } catch (Exception e) {
                e.toString();
            }
            return true;
        }

        return false;
    }

    /**
     * Editing the login drops any captcha challenge: both captcha views are hidden, the answer and
     * captcha error cleared, and the presenter set back to RESOLVED.
     */
    final class ResetWatcher extends TextWatcherBase {
        @Override
        protected void onTextChanged() {
            clearError();
            captchaImage.setVisibility(View.GONE);
            captchaInput.setVisibility(View.GONE);
            captchaInput.setText("");
            hideView(captchaErrorView);
            presenter.state = CredentialsState.Step.RESOLVED;
        }
    }

    final class PasswordErrorWatcher extends TextWatcherBase {
        @Override
        public void onTextChanged() {
            clearError();
        }
    }

    /**
     * Clears only the captcha error, with the same updating guard as clearError.
     */
    final class ErrorClearWatcher extends TextWatcherBase {
        @Override
        public void onTextChanged() {
            if (!updating)
                presenter.captchaError = null;
        }
    }

    @Override
    public void showProgress(boolean show) {
        getAuthActivity().showProgress(show);
    }

    /**
     * Progress is reported as supported only while the fragment is hosted by an
     * AuthenticatorActivity.
     */
    @Override
    public boolean isProgressEnabled() {
        return getAuthActivity() != null;
    }
}
