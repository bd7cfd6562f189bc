/*
 * Creates the pinning dialog for one issue and listener, and shows it through a new transaction on
 * the given manager under a fixed tag.
 */
package com.yandex.sslpinning;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.yandex.network.pinning.PinningIssue;

public class SslPinningDialogs {

    public static void show(final FragmentManager manager, PinningIssue issue, IssueResolveListener listener) {
        final FragmentTransaction transaction = manager.beginTransaction();

        SslPinningDialogFragment dialog = new SslPinningDialogFragment();
        dialog.setIssue(issue);
        dialog.setListener(listener);
        dialog.show(transaction, SSL_PINNING_DIALOG_FRAGMENT_TAG);
    }

    /**
     * Tag under which the dialog fragment is added.
     */
    private static final String SSL_PINNING_DIALOG_FRAGMENT_TAG = "com.yandex.sslpinning.extended.pinning_dialog";
}
