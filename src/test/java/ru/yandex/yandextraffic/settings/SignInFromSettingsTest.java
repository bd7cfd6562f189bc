/*
 * Drives the sign-in flow from the settings screen under Robolectric by building each screen from
 * a copy of the intent its parent started for result, then handing each result back by hand with
 * receiveResult. openLogin walks the settings screen, the authAlert dialog, the account chooser
 * and the login screen, and keeps the two captured intents in fields so that returnToSettings can
 * route the login result through the chooser to the settings screen. Every test relies on setUp
 * starting the servers and the passport fixture through SettingsTestSupport, and on tearDown
 * draining the serial executor before stopping them.
 */
package ru.yandex.yandextraffic.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.yandex.auth.AccountListActivity;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.AuthenticatorActivity;
import com.yandex.auth.ForwardingResultReceiverShadow;
import com.yandex.auth.PassportFixture;
import com.yandex.auth.YandexAccountManager;
import com.yandex.auth.reg.RegistrationFragmentsActivity;
import com.yandex.auth.reg.RegistrationManager;
import com.yandex.runtime.auth.Account;
import com.yandex.runtime.auth.TokenListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import ru.yandex.account.session.AccountSession;
import ru.yandex.yandextraffic.R;
import standin.passport.RegistrationCalls;
import trafficdata.TrafficDataServer;

/**
 * Sign-in as the user runs it from the settings screen: the login dialog, the account chooser, the
 * login (or registration) screen, each result handed back to the screen that started it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ForwardingResultReceiverShadow.class)
public class SignInFromSettingsTest {
    /**
     * Set by setUp and handed to tearDown, which lets the screen's fetches finish before the
     * server stops.
     */
    private TrafficDataServer server;
    private SettingsActivity settings;
    private AccountListActivity chooser;
    /**
     * The intents that settings and the chooser started, captured in openLogin; returnToSettings
     * passes them back as the request intents so that receiveResult matches each result to its
     * request.
     */
    private ShadowActivity.IntentForResult toChooser;
    private ShadowActivity.IntentForResult toLogin;

    @Before
    public void setUp() throws Exception {
        server = SettingsTestSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        SettingsTestSupport.stop(server);
    }

    @Test
    public void signsInByPasswordGetsATokenAndLogsOut() throws Exception {
        AuthenticatorActivity login = openLogin();
        type(login.findViewById(R.id.am_credentials_login_input), "test.user");
        type(login.findViewById(R.id.am_credentials_password_input), "secret-1");
        login.findViewById(R.id.am_credentials_login_button).performClick();
        returnToSettings(login);
        assertEquals("test.user", text(R.id.username));

        // Slot 0 receives the token and slot 1 any failure message. The wait ends on whichever
        // arrives first, and the test passes only if slot 1 stayed empty.
        final String[] token = new String[2];
        Account account = AccountSession.getRuntimeAccount();
        assertNotNull(account);
        account.requestToken(new TokenListener() {
            @Override public void onTokenReceived(String t) { token[0] = t; }
            @Override public void onTokenRefreshFailed(String message) { token[1] = message; }
            @Override public void onPasswordRequired(Intent intent) { token[1] = "password required"; }
        });
        PassportFixture.waitFor(() -> token[0] != null || token[1] != null);
        assertNull(token[1]);
        assertTrue(token[0].startsWith("at-"));

        // Logout goes through the logoutAlert dialog. Only its yes button signs out, clears the
        // library's current account and hides auth_block.
        settings.findViewById(R.id.logout).performClick();
        dialog("logoutAlert").findViewById(R.id.yes).performClick();
        assertFalse(AccountSession.isSignedIn());
        assertNull(YandexAccountManager.from(settings).getCurrentAccount());
        assertEquals(View.GONE, settings.findViewById(R.id.auth_block).getVisibility());
    }

    @Test
    public void registersByPhoneFromTheLoginScreenAndIsSignedIn() throws Exception {
        // Reads back, from the passport fixture's server, the codes it sent to each phone and the
        // accounts that registration created.
        RegistrationCalls registration = new RegistrationCalls(SettingsTestSupport.passport.server);
        AuthenticatorActivity login = openLogin();
        login.findViewById(R.id.am_login_credentials_register_button).performClick();
        // The register button starts registration for result from the login screen, so its result
        // is later delivered to that screen.
        ShadowActivity.IntentForResult toReg = shadowOf(login).getNextStartedActivityForResult();
        RegistrationFragmentsActivity reg = Robolectric.buildActivity(RegistrationFragmentsActivity.class, new Intent(toReg.intent))
                .setup().get();
        // Waits for the track id that registration stores in its preferences before the phone
        // number is entered.
        PassportFixture.waitFor(() -> RegistrationManager.getTrackId(AuthHelper.getRegistrationPreferences()) != null);
        next(reg, R.id.am_phonish_phone, "+79001234567");
        // The code is taken from the server's record of sent codes. The wait also needs the
        // confirmation field on screen, because next looks the field up in the current fragment.
        PassportFixture.waitFor(() -> registration.sentCode("+79001234567") != null
                && current(reg).getView().findViewById(R.id.am_phone_confirmation) != null);
        next(reg, R.id.am_phone_confirmation, registration.sentCode("+79001234567"));
        PassportFixture.waitFor(reg::isFinishing);
        // Once it has the registration result, the login screen finishes as it does after a
        // password sign-in, so returnToSettings can be used unchanged.
        shadowOf(login).receiveResult(toReg.intent, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());

        returnToSettings(login);
        String name = AccountSession.getCurrentAccountName();
        // The signed-in name must be one of the accounts that this registration created.
        assertTrue(registration.accounts.containsKey(name));
        assertEquals(name, text(R.id.username));
        assertNotNull(AccountSession.getRuntimeAccount());
    }

    /**
     * Settings for a placed widget → login dialog → the chooser (no account: the login screen).
     * Each screen gets a copy of the intent, as a started activity does.
     */
    private AuthenticatorActivity openLogin() {
        settings = SettingsTestSupport.open(SettingsTestSupport.placeWidget(), null).get();
        // Tapping places_work while nobody is signed in shows authAlert. Its yes button starts the
        // chooser for result.
        settings.findViewById(R.id.places_work).performClick();
        dialog("authAlert").findViewById(R.id.yes).performClick();
        toChooser = shadowOf(settings).getNextStartedActivityForResult();
        chooser = Robolectric.buildActivity(AccountListActivity.class, new Intent(toChooser.intent)).setup().get();
        // With no account in the library, the chooser starts the login screen straight away.
        toLogin = shadowOf(chooser).getNextStartedActivityForResult();
        return Robolectric.buildActivity(AuthenticatorActivity.class, new Intent(toLogin.intent)).setup().get();
    }

    /** The login screen's result goes to the chooser, the chooser's to the settings screen. */
    private void returnToSettings(AuthenticatorActivity login) throws Exception {
        PassportFixture.waitFor(login::isFinishing);
        shadowOf(chooser).receiveResult(toLogin.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        PassportFixture.waitFor(chooser::isFinishing);
        // The settings screen is then sent RESULT_OK explicitly, so this check is what proves that
        // the chooser succeeded.
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        shadowOf(settings).receiveResult(toChooser.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        // auth_block turning visible shows that the settings screen has handled the chooser's
        // result.
        PassportFixture.waitFor(() -> settings.findViewById(R.id.auth_block).getVisibility() == View.VISIBLE);
        assertTrue(AccountSession.isSignedIn());
    }

    private android.app.Dialog dialog(String tag) {
        // Idling the main looper runs the pending fragment transaction that shows the dialog.
        // Without it, findFragmentByTag can return null.
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) settings.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    private static void type(View field, String text) {
        ((EditText) field).setText(text);
    }

    private static Fragment current(RegistrationFragmentsActivity reg) {
        // The step fragment is looked up again on every call, because each registration step
        // replaces it.
        return reg.getSupportFragmentManager().findFragmentById(R.id.reg_fragment_layout_main);
    }

    /**
     * Types into a field of the current step and presses its next button. It then idles the main
     * looper so that the work posted by the click runs.
     */
    private static void next(RegistrationFragmentsActivity reg, int fieldId, String text) {
        type(current(reg).getView().findViewById(fieldId), text);
        current(reg).getView().findViewById(R.id.am_actionbar_button_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
