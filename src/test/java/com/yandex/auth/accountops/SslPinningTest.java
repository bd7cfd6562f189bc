/*
 * Robolectric tests for the pinning trust-issue dialog and for the platform trust manager. setUp
 * resets the static TrustIssueHandler.dialogState and registers a handler, bound to a fresh
 * activity's fragment manager, with the PinningManager singleton. raise() notifies an issue
 * through the manager's queue and idles the main looper so the dialog fragment is shown. The
 * dialog tests click a button, idle again, check the issue and the remembered state, and then
 * remove the handler from the singleton. The last test checks that PlatformTrustManager refuses
 * the self-signed certificate of the passport server.
 */
package com.yandex.auth.accountops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.yandex.auth.R;
import com.yandex.auth.network.PinningManager;
import com.yandex.auth.util.ContextHolder;
import com.yandex.network.pinning.PinningIssue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.URL;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;

import standin.passport.PassportServer;

/**
 * A trust issue the pinning library raises is put to the user in the pinning dialog; the answer
 * resolves the issue and is remembered for the next ones.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SslPinningTest {
    private FragmentActivity activity;
    private TrustIssueHandler handler;

    @Before
    public void setUp() {
        // ContextHolder gets the application context before the handler is built.
        ContextHolder.setContext(RuntimeEnvironment.getApplication());
        // dialogState is static and so survives between tests; resetting it means each test starts
        // with the question not yet answered.
        TrustIssueHandler.dialogState = 0;
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        handler = new TrustIssueHandler(activity.getSupportFragmentManager());
        // The handler is registered on the singleton, which outlives this test; each dialog test
        // therefore removes it at the end.
        PinningManager.getInstance().addListener(handler);
    }

    private PinningIssue raise() {
        // The issue names the loopback host and carries an empty certificate chain, because only
        // the dialog flow is exercised here.
        PinningIssue issue = new PinningIssue("127.0.0.1", new X509Certificate[0]);
        // The issue is sent straight to the queue's listeners, with no real connection involved.
        PinningManager.getInstance().requestQueue.getTrustIssueListeners().notifyIssue(issue);
        // The dialog is shown through the main looper, so the looper is idled before the fragment
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return issue;
    }

    @Test
    public void userAcceptsTheIssueInTheDialogAndLaterIssuesFollow() {
        PinningIssue issue = raise();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("com.yandex.sslpinning.extended.pinning_dialog");
        dialog.getView().findViewById(R.id.ssl_pinning_button_proceed).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(issue.isAccepted());
        // After the user proceeds, the remembered answer is expected to be 1.
        assertEquals(1, TrustIssueHandler.dialogState);
        // A new issue is accepted without any click, which shows that the remembered answer is
        // applied to later issues.
        assertTrue(raise().isAccepted());
        PinningManager.getInstance().removeListener(handler);
    }

    @Test
    public void cancelRejectsTheIssue() {
        PinningIssue issue = raise();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("com.yandex.sslpinning.extended.pinning_dialog");
        dialog.getView().findViewById(R.id.ssl_pinning_button_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(issue.isResolved());
        assertFalse(issue.isAccepted());
        // Cancelling resolves the issue without accepting it and leaves the remembered answer at
        // 2.
        assertEquals(2, TrustIssueHandler.dialogState);
        PinningManager.getInstance().removeListener(handler);
    }

    @Test
    public void trustManagerRefusesACertificateThePlatformDoesNotTrust() throws Exception {
        // the passport stand-in's certificate is self-signed
        PassportServer server = PassportServer.start(new File("stubs/standin/passport/users.txt"),
                new File("stubs/standin/passport/clients.txt"));
        SSLContext context = SSLContext.getInstance("TLS");
        // The TLS context trusts only PlatformTrustManager, so the handshake result depends on
        // that manager alone.
        context.init(null, new TrustManager[] {PlatformTrustManager.getInstance()}, null);
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://" + server.host() + "/").openConnection();
        connection.setSSLSocketFactory(context.getSocketFactory());
        try {
            // The handshake is expected to fail with SSLHandshakeException; finally stops the
            // server whether or not connect throws.
            connection.connect();
            fail("connected to a server whose certificate the platform does not trust");
        } catch (SSLHandshakeException expected) {
        } finally {
            server.stop();
        }
    }
}
