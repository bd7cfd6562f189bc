/*
 * Robolectric tests of the password login screen, AuthenticatorActivity, and of the account
 * chooser that opens it, run against the passport server from PassportFixture. The helpers fill
 * the login and password fields and press the login button. After each submit the tests wait on a
 * view condition or on the screen finishing, because the sign-in reply arrives asynchronously.
 * Successful sign-ins are checked through the result code and data and through the account
 * manager; refusals are checked through the error texts, which assertShown checks by visibility
 * and a non-zero height.
 */
package com.yandex.auth.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.yandex.auth.AccountListActivity;
import com.yandex.auth.AmConfig;
import com.yandex.auth.AuthenticatorActivity;
import com.yandex.auth.ConfigBuilder;
import com.yandex.auth.PassportFixture;
import com.yandex.auth.R;
import com.yandex.auth.YandexAccountManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PasswordLoginTest {
    private PassportFixture passport;
    private AmConfig config;

    @Before
    public void setUp() throws Exception {
        passport = new PassportFixture();
        config = passport.start(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        passport.stop();
    }

    private AuthenticatorActivity loginScreen(Intent intent) {
        // setup runs the activity through create, start and resume, so its views exist and can be
        // found as soon as this returns.
        return Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Both fields are filled before the click, because the login button stays disabled while the
     * password is empty.
     */
    private static void submit(final Activity activity, String login, String password) {
        type(activity, R.id.am_credentials_login_input, login);
        type(activity, R.id.am_credentials_password_input, password);
        activity.findViewById(R.id.am_credentials_login_button).performClick();
    }

    /** The form shows and hides its error texts by height. */
    private static void assertShown(View view) {
        assertEquals(View.VISIBLE, view.getVisibility());
        assertTrue(view.getLayoutParams().height != 0);
    }

    @Test
    public void chooserAddsAccountByPasswordAndReturnsToken() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), AccountListActivity.class)
                .setAction("com.yandex.intent.ADD_ACCOUNT");
        ConfigBuilder.putToIntent(config, start);
        final AccountListActivity chooser = Robolectric.buildActivity(AccountListActivity.class, start).setup().get();

        // no account yet: the chooser goes straight to the login screen
        ShadowActivity.IntentForResult add = shadowOf(chooser).getNextStartedActivityForResult();
        // The recorded intent is copied and used to build the login screen, as the system would
        // launch it.
        final AuthenticatorActivity login = loginScreen(new Intent(add.intent));
        submit(login, "test.user", "secret-1");
        PassportFixture.waitFor(login::isFinishing);

        ShadowActivity loginShadow = shadowOf(login);
        assertEquals(Activity.RESULT_OK, loginShadow.getResultCode());
        assertEquals("test.user", loginShadow.getResultIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        assertTrue(YandexAccountManager.from(chooser, config).hasAccount("test.user"));

        // back in the chooser: the token of the new account is fetched and returned to the app
        shadowOf(chooser).receiveResult(add.intent, Activity.RESULT_OK, loginShadow.getResultIntent());
        PassportFixture.waitFor(chooser::isFinishing);
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals("test.user", result.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        // The returned token has the "at-" prefix of an auth token, not the x-token stored with
        // the account.
        assertTrue(result.getStringExtra(AccountManager.KEY_AUTHTOKEN).startsWith("at-"));
    }

    @Test
    public void wrongPasswordAndEmptyFieldAreRefused() throws Exception {
        Intent intent = new Intent("com.yandex.intent.ADD_ACCOUNT");
        ConfigBuilder.putToIntent(config, intent);
        final AuthenticatorActivity login = loginScreen(intent);
        View button = login.findViewById(R.id.am_credentials_login_button);
        type(login, R.id.am_credentials_login_input, "test.user");
        // With only the login typed and the password still empty, the button is disabled.
        assertFalse(button.isEnabled());

        submit(login, "test.user", "wrong");
        final TextView error = (TextView) login.findViewById(R.id.am_credentials_password_error_message);
        // The refusal arrives asynchronously, so the test waits until the password error text is
        // set.
        PassportFixture.waitFor(() -> error.getText().length() > 0);
        assertEquals(login.getString(R.string.login_incorrect_password), error.getText().toString());
        assertShown(error);
        assertFalse(login.isFinishing());
        // A refused password leaves the screen open and stores no account.
        assertFalse(YandexAccountManager.from(login, config).hasAccount("test.user"));
    }

    @Test
    public void captchaIsAskedAndAnswered() throws Exception {
        Intent intent = new Intent("com.yandex.intent.ADD_ACCOUNT");
        ConfigBuilder.putToIntent(config, intent);
        final AuthenticatorActivity login = loginScreen(intent);
        submit(login, "captcha.user", "secret-3");
        final View captcha = login.findViewById(R.id.am_credentials_captcha_input);
        // The captcha input appears only after the server asks for a captcha, so the test waits on
        // its visibility.
        PassportFixture.waitFor(() -> captcha.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, login.findViewById(R.id.am_credentials_captcha_image).getVisibility());

        type(login, R.id.am_credentials_captcha_input, "0000");
        // Only the captcha answer changes before the click; the login and password typed earlier
        // stay in their fields.
        login.findViewById(R.id.am_credentials_login_button).performClick();
        final TextView captchaError = (TextView) login.findViewById(R.id.am_credentials_captcha_error_message);
        // A wrong answer fills the captcha error text and keeps the screen open.
        PassportFixture.waitFor(() -> captchaError.getText().length() > 0);
        assertShown(captchaError);

        type(login, R.id.am_credentials_captcha_input, "7354");
        login.findViewById(R.id.am_credentials_login_button).performClick();
        // The accepted answer finishes the screen with RESULT_OK and stores captcha.user.
        PassportFixture.waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(YandexAccountManager.from(login, config).hasAccount("captcha.user"));
    }

    @Test
    public void reportBuiltAfterTheScreenIsLeftStillNamesTheApp() {
        Intent intent = new Intent("com.yandex.intent.ADD_ACCOUNT");
        ConfigBuilder.putToIntent(config, intent);
        ActivityController<AuthenticatorActivity> screen = Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup();
        // The task is built from the debug logo fragment while the screen is still alive, because
        // the fragment cannot be looked up after destroy.
        CopyReportTask report = new CopyReportTask((DebugLogoFragment) screen.get().getSupportFragmentManager()
                .findFragmentById(R.id.am_credentials_debug_logo));
        // The screen is taken through pause, stop and destroy before the report is built.
        screen.pause().stop().destroy();
        // the report's background build goes on after the user left the screen
        assertTrue(report.doInBackground(new Context[] {screen.get()})
                .contains("\"appPackage\": \"" + screen.get().getPackageName() + "\""));
    }

    @Test
    public void mailServiceAccountSignsInByPassword() throws Exception {
        // The external service id extra of 4 sets up the login screen for an external mail
        // account.
        Intent intent = new Intent("com.yandex.intent.ADD_ACCOUNT").putExtra("com.yandex.auth.EXTRA_EXTERNAL_SERVICE_ID", 4);
        ConfigBuilder.putToIntent(config, intent);
        final AuthenticatorActivity login = loginScreen(intent);
        // For this service the register button is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, login.findViewById(R.id.am_login_credentials_register_button).getVisibility());

        submit(login, "mail.user@rambler.example", "wrong");
        final TextView error = (TextView) login.findViewById(R.id.am_credentials_password_error_message);
        PassportFixture.waitFor(() -> error.getText().length() > 0);
        assertEquals(login.getString(R.string.login_incorrect_password), error.getText().toString());

        submit(login, "mail.user@rambler.example", "secret-4");
        PassportFixture.waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The stored account gets the type "external_mail", not the type of an ordinary login
        // account.
        assertEquals("external_mail",
                YandexAccountManager.from(login, config).getAccount("mail.user@rambler.example").getAccountType());
    }
}
