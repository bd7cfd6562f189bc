/*
 * Receives the user's decision on a pinning issue; true means allowed.
 */
package com.yandex.sslpinning;

public interface IssueResolveListener {

    void onIssueResolved(boolean allowed);
}
