/*
 * Stand-in for the outside SSL-pinning network library: told about each trust issue.
 */
package com.yandex.network.pinning;

public interface TrustIssueListener {
    void onTrustIssue(PinningIssue issue);
}
