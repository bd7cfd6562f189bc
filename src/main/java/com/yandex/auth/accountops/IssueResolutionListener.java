/*
 * Records the outcome of a pinning trust-issue prompt in TrustIssueHandler.dialogState: 1 when it
 * was resolved, 2 otherwise.
 */
package com.yandex.auth.accountops;

import com.yandex.sslpinning.IssueResolveListener;

final class IssueResolutionListener implements IssueResolveListener {

    IssueResolutionListener() {
    }

    @Override
    public void onIssueResolved(boolean wasResolved) {
        TrustIssueHandler.dialogState = wasResolved ? 1 : 2;
    }
}
