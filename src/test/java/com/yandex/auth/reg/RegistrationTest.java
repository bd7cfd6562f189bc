/*
 * Exercises phone registration end to end under Robolectric: RegistrationFragmentsActivity is
 * driven one fragment at a time, while a RegistrationCalls wrapper over the fixture server records
 * sent SMS codes, captcha answers and created accounts. The helpers share one ActivityController.
 * start builds the activity and waits for a registration track id; enterPhone submits a number and
 * waits for the confirmation fragment; typeAndNext fills a field in the current fragment and taps
 * next; assertAccountReturned checks the finished activity's result against both the server and
 * the local account store. Other tests check single pieces directly: the error localizer, captcha
 * validation, the SMS receiver and the account-info task. pdu and pack build raw SMS PDUs so that
 * a received SMS can be simulated by a broadcast.
 */
package com.yandex.auth.reg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AmTypes;
import com.yandex.auth.AuthCoreTestSupport;
import com.yandex.auth.AuthenticatorActivity;
import com.yandex.auth.YandexAccountManager;
import com.yandex.auth.YandexAccountManagerContract;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.ConfigBuilder;
import com.yandex.auth.ForwardingResultReceiverShadow;
import com.yandex.auth.PassportFixture;
import com.yandex.auth.R;
import com.yandex.auth.accountops.AccountManagerFactory;
import com.yandex.auth.reg.data.AccountResult;
import com.yandex.auth.reg.data.FieldError;
import com.yandex.auth.reg.tasks.BaseTask;
import com.yandex.auth.reg.tasks.ValidateCaptchaTask;
import com.yandex.auth.reg.validation.CaptchaValidation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.passport.RegistrationCalls;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;


@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ForwardingResultReceiverShadow.class)
public class RegistrationTest {
    /**
     * The number most tests register with; the server's sentCode is looked up by this exact
     * string.
     */
    private static final String PHONE = "+79001234567";

    private PassportFixture passport;
    private RegistrationCalls server;
    private AmConfig config;
    /**
     * Stays null until start builds the activity, which lets enterPhone start one lazily; reset in
     * setUp so no test reuses another's activity.
     */
    private ActivityController<RegistrationFragmentsActivity> controller;

    @Before
    public void setUp() throws Exception {
        passport = new PassportFixture();
        // restart gives a fresh configuration bound to this fixture; the server wrapper and the
        // auth mode are set up before any activity is built from it.
        config = AuthCoreTestSupport.restart(passport, RuntimeEnvironment.getApplication());
        server = new RegistrationCalls(passport.server);
        config.config.mAuthMode = 16;
        controller = null;
    }

    @After
    public void tearDown() {
        passport.stop();
    }

    // ---- jobs ----

    @Test
    public void registersByPhoneFromTheLoginScreenAndSignsIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent login = new Intent(app, AuthenticatorActivity.class);
        ConfigBuilder.putToIntent(config, login);
        // opened by the system's account manager for an app, whose request this screen answers
        final Bundle[] answer = new Bundle[1];
        // The one-element array lets the anonymous response hand its bundle back to the test; an
        // error stores Bundle.EMPTY, which then fails the name comparison below.
        login.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, new AccountAuthenticatorResponse(
                new IAccountAuthenticatorResponse.Stub() {
                    @Override
                    public void onResult(Bundle value) {
                        answer[0] = value;
                    }

                    @Override
                    public void onRequestContinued() {
                    }

                    @Override
                    public void onError(int code, String message) {
                        answer[0] = Bundle.EMPTY;
                    }
                }));
        AuthenticatorActivity auth = Robolectric.buildActivity(AuthenticatorActivity.class, login).setup().get();
        // With this auth mode the login screen goes straight to registration, so the first
        // activity it starts must be RegistrationFragmentsActivity.
        Intent registration = shadowOf(auth).getNextStartedActivity();
        assertEquals(RegistrationFragmentsActivity.class.getName(), registration.getComponent().getClassName());

        start(registration);
        enterPhone(PHONE);
        typeAndNext(R.id.am_phone_confirmation, server.sentCode(PHONE));
        // assertAccountReturned runs first and waits for registration to finish; its result intent
        // is then fed back to the login screen as that screen's activity result.
        shadowOf(auth).receiveResult(registration, Activity.RESULT_OK, assertAccountReturned());

        assertTrue(auth.isFinishing());
        String name = shadowOf(auth).getResultIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        // The name the login screen returns must equal the one passed to the system's response, so
        // the requesting app is told about the same account.
        assertEquals(name, answer[0].getString(AccountManager.KEY_ACCOUNT_NAME));
        YandexAccountManagerContract manager = YandexAccountManager.from(app);
        // A token request for the new account shows that its stored credentials work; getResult is
        // read only after the future reports done.
        AccountManagerFuture<Bundle> token = manager.getAuthToken(manager.getAccount(name), null, config);
        waitFor(token::isDone);
        assertNotNull(token.getResult().getString(AccountManager.KEY_AUTHTOKEN));
    }

    @Test
    public void codeFromSmsFillsFieldAndRegisters() throws Exception {
        enterPhone(PHONE);
        // The SMS carries the code the server sent to this number;
        // smsFromOtherSenderOrWithoutCodeIsIgnored covers messages that the receiver drops.
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {pdu("Yandex", "Your code: " + server.sentCode(PHONE))});
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        // Running the queued main-looper work delivers the broadcast and lets the fragment put the
        // code into its field.
        shadowOf(Looper.getMainLooper()).idle();
        EditText code = (EditText) find(R.id.am_phone_confirmation);
        assertEquals(server.sentCode(PHONE), code.getText().toString());
        // The field's own text is submitted, so the server has to accept the code that the SMS
        // filled in.
        typeAndNext(R.id.am_phone_confirmation, code.getText().toString());
        assertAccountReturned();
    }

    @Test
    public void answersCaptchaWhenServerAsks() throws Exception {
        server.captchaRequired = true;
        enterPhone(PHONE);
        typeAndNext(R.id.am_phone_confirmation, server.sentCode(PHONE));
        // Both must hold: the captcha fragment is showing, and a captcha key is stored in the
        // registration preferences, since captchaAnswer is looked up by that key.
        waitFor(() -> current() instanceof CaptchaFragment
                && RegistrationManager.getCaptchaKey(AuthHelper.getRegistrationPreferences()) != null);
        String key = RegistrationManager.getCaptchaKey(AuthHelper.getRegistrationPreferences());
        typeAndNext(R.id.am_captcha_text, server.captchaAnswer(key));
        assertAccountReturned();
    }

    @Test
    public void validCaptchaAnswerGoesOnToTheAccount() throws Exception {
        server.captchaRequired = true;
        enterPhone(PHONE);
        typeAndNext(R.id.am_phone_confirmation, server.sentCode(PHONE));
        final SharedPreferences prefs = AuthHelper.getRegistrationPreferences();
        waitFor(() -> current() instanceof CaptchaFragment && RegistrationManager.getCaptchaKey(prefs) != null);
        // Puts the answer straight into the preferences and runs the task without the fragment's
        // UI, using the fragment found by its "Reg.Captcha" tag as the task's callbacks.
        RegistrationManager.setCaptchaAnswer(prefs, server.captchaAnswer(RegistrationManager.getCaptchaKey(prefs)));
        new ValidateCaptchaTask((CaptchaFragment.CaptchaTasks) activity().getSupportFragmentManager()
                .findFragmentByTag("Reg.Captcha"), activity()).execute();
        assertAccountReturned();
    }

    @Test
    public void ukrainianMusicThemeRegistersThePhoneWithTheChosenOperatorCode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A production builder with the Ukrainian music theme, given the fixture's client
        // credentials and fixed device and uuid values; the auth mode is set as on the default
        // config.
        AmConfig ukrainianMusic = ConfigBuilder.getProdBuilder(app, false, AmTypes.Service.LOGIN)
                .setTheme(AmTypes.Theme.MUSIC_UA).setClientId(PassportFixture.CLIENT_ID)
                .setClientSecret(PassportFixture.CLIENT_SECRET).build().setDeviceId("test-device").setUuid("test-uuid");
        ukrainianMusic.config.mAuthMode = 16;
        Intent intent = new Intent(app, RegistrationFragmentsActivity.class);
        ConfigBuilder.putToIntent(ukrainianMusic, intent);
        start(intent);
        typeAndNext(R.id.am_phonish_phone, "1234567");
        // The code is expected for +380671234567: the theme adds the country and operator prefix
        // in front of the seven typed digits.
        waitFor(() -> current() instanceof PhoneConfirmFragment && server.sentCode("+380671234567") != null);
        typeAndNext(R.id.am_phone_confirmation, server.sentCode("+380671234567"));
        assertAccountReturned();
    }

    // ---- errors ----

    @Test
    public void wrongCodeShowsItsError() throws Exception {
        enterPhone(PHONE);
        // Picks a code that always differs from the real one: 222222 when the server sent 111111,
        // otherwise 111111.
        String wrong = server.sentCode(PHONE).equals("111111") ? "222222" : "111111";
        typeAndNext(R.id.am_phone_confirmation, wrong);
        TextView error = (TextView) find(R.id.am_phone_confirmation_error);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(activity().getString(R.string.reg_phone_confirmation_invalid_code), error.getText().toString());
        // A rejected code must leave the activity open.
        assertFalse(activity().isFinishing());
    }

    @Test
    public void emptyAndInvalidPhoneShowTheirErrors() throws Exception {
        start(null);
        typeAndNext(R.id.am_phonish_phone, "");
        TextView error = (TextView) find(R.id.am_phonish_phone_error);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        // An empty number only marks the field: the error view turns visible and the field
        // activated, while the error text stays empty.
        assertTrue(find(R.id.am_phonish_phone).isActivated());
        assertEquals("", error.getText().toString());

        typeAndNext(R.id.am_phonish_phone, "12");
        // The error view is already visible from the empty step, so this waits on its text
        // instead.
        waitFor(() -> error.getText().length() > 0);
        assertEquals(activity().getString(R.string.reg_error_phone_bad_number), error.getText().toString());
        // A bad number keeps the user on the phone entry fragment.
        assertTrue(current() instanceof PhonishFragment);
    }

    @Test
    public void localizerMapsServerCodesAndFieldCodes() {
        ErrorLocalizer localizer = new ErrorLocalizer(RuntimeEnvironment.getApplication().getResources());
        // A server error code maps to its localized message.
        FieldError limit = FieldError.fromServerCode("sms_limit.exceeded");
        localizer.localize(limit);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.reg_error_sms_send_limit_exceeded),
                limit.getMessage());
        FieldError suppressed = FieldError.fromServerCode("phone_number.empty");
        // Some server codes are marked suppressed instead of being given a message.
        localizer.localize(suppressed);
        assertTrue(suppressed.suppressed);
        // Client-side validation errors are keyed by field name and code.
        FieldError login = FieldError.fromValidation("login", "notavailable");
        localizer.localize(login);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.reg_error_login_occupied), login.getMessage());
        FieldError cleared = FieldError.fromValidation("code", "empty");
        // A preset message does not survive: for an empty code the localizer leaves getMessage
        // null.
        cleared.message = "x";
        localizer.localize(cleared);
        assertNull(cleared.getMessage());
    }

    @Test
    public void captchaValidationFollowsTheCaptchaField() {
        // Not valid until the "captcha" field state is set to 1.
        CaptchaValidation validation = new CaptchaValidation(null);
        assertFalse(validation.isValid(null));
        validation.setState("captcha", 1);
        assertTrue(validation.isValid(null));
    }

    @Test
    public void smsFromOtherSenderOrWithoutCodeIsIgnored() throws Exception {
        final String[] got = new String[1];
        // The callback stores any code it is given; both messages below must leave it null, one
        // from another sender and one whose body has only three digits.
        YandexSmsReceiver receiver = new YandexSmsReceiver(code -> got[0] = code);
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {pdu("Other", "Code 123456")}));
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {pdu("Yandex", "Code 123")}));
        assertNull(got[0]);
    }

    @Test
    public void accountInfoIsReadForXToken() throws Exception {
        // addUser registers login, uid and phone on the server and returns the x-token that the
        // task reads account info with.
        String xToken = passport.server.addUser("phne-test", "42", PHONE);
        final AccountResult[] result = new AccountResult[1];
        // onFailure leaves result unset, so the wait below is never satisfied if the task fails.
        new BaseTask(config, xToken) {
            @Override
            public void onResult(AccountResult r) {
                result[0] = r;
            }

            @Override
            public void onFailure() {
            }
        }.execute();
        waitFor(() -> result[0] != null);
        assertEquals("42", result[0].uid);
        assertEquals("phne-test", result[0].login);
    }

    // ---- helpers ----

    private void start(Intent intent) throws Exception {
        // A null intent means the default config; callers that need a different config pass an
        // intent they built.
        if (intent == null) {
            intent = new Intent(RuntimeEnvironment.getApplication(), RegistrationFragmentsActivity.class);
            ConfigBuilder.putToIntent(config, intent);
        }
        controller = Robolectric.buildActivity(RegistrationFragmentsActivity.class, intent).setup();
        // The activity is ready for input once a registration track id has been stored in the
        // preferences.
        waitFor(() -> RegistrationManager.getTrackId(AuthHelper.getRegistrationPreferences()) != null);
    }

    private void enterPhone(String phone) throws Exception {
        if (controller == null) {
            start(null);
        }
        typeAndNext(R.id.am_phonish_phone, phone);
        // The phone step is done when the confirmation fragment is current and the server holds a
        // code for this exact number.
        waitFor(() -> current() instanceof PhoneConfirmFragment && server.sentCode(phone) != null);
    }

    private void typeAndNext(int fieldId, String text) {
        ((EditText) find(fieldId)).setText(text);
        find(R.id.am_actionbar_button_next).performClick();
        // The click posts work to the main looper; idling runs it before the caller checks the
        // next state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the result intent so the login-screen test can forward it as an activity result.
     */
    private Intent assertAccountReturned() throws Exception {
        waitFor(() -> activity().isFinishing());
        Intent result = shadowOf(activity()).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity()).getResultCode());
        assertEquals("com.yandex.auth.intent.RETURN_NEW_ACCOUNT", result.getAction());
        String name = result.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        // The account must exist both among the server's accounts and in the local account
        // records, under the same name.
        assertTrue(server.accounts.containsKey(name));
        assertNotNull(AccountManagerFactory.create(activity(), config).getAccountRecord(name));
        return result;
    }

    private RegistrationFragmentsActivity activity() {
        return controller.get();
    }

    private Fragment current() {
        // Whichever registration fragment currently fills the main container; find and the waits
        // look only inside it.
        return activity().getSupportFragmentManager().findFragmentById(R.id.reg_fragment_layout_main);
    }

    private View find(int id) {
        return current().getView().findViewById(id);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        PassportFixture.waitFor(condition);
    }

    /** A GSM SMS-DELIVER PDU from an alphanumeric sender with a 7-bit body. */
    private static byte[] pdu(String sender, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);                                  // no SMSC
        out.write(0x04);                               // SMS-DELIVER
        byte[] address = pack(sender);
        // The address length counts semi-octets of the packed 7-bit name: (n*7+3)/4 rounds 7n bits
        // up to whole 4-bit units, so "Other", with 5 characters, gives (35+3)/4 = 9.
        out.write((sender.length() * 7 + 3) / 4);      // useful semi-octets
        out.write(0xD0);                               // alphanumeric
        out.write(address, 0, address.length);
        out.write(0);                                  // protocol id
        out.write(0);                                  // 7-bit default alphabet
        // The seven-octet service-centre timestamp, the same for every PDU built here.
        out.write(new byte[] {0x52, 0x10, 0x10, 0x10, 0x10, 0x10, 0x00}, 0, 7);
        // With the 7-bit alphabet the user-data length counts characters, not octets.
        out.write(body.length());
        byte[] text = pack(body);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }

    private static byte[] pack(String text) {
        // Each character takes 7 bits and the array is rounded up to whole octets: 5 characters
        // give (35+7)/8 = 5 bytes.
        byte[] out = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            int bit = i * 7;
            int c = text.charAt(i) & 0x7f;
            // The character's low bits go into the octet where its bit offset falls.
            out[bit / 8] |= (byte) (c << (bit % 8));
            // A character spills into the next octet only when its offset within the octet is
            // above 1, since at 0 or 1 all 7 bits fit. For "ab", 'a' (0x61) fills bits 0-6 of
            // out[0]; 'b' (0x62) starts at bit 7, puts its lowest bit (0) there and 0x62>>1 = 0x31
            // into out[1], giving {0x61, 0x31}.
            if (bit % 8 > 1 && bit / 8 + 1 < out.length) {
                out[bit / 8 + 1] |= (byte) (c >> (8 - bit % 8));
            }
        }
        return out;
    }
}
