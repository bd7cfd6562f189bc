package com.yandex.auth.accountops;

import com.yandex.sslpinning.a_2;

final class IssueResolutionListener implements a_2 {

    IssueResolutionListener() {
    }

    @Override
    public void onIssueResolved(boolean wasResolved) {
        TrustIssueHandler.dialogState = wasResolved ? 1 : 2;
    }
}
