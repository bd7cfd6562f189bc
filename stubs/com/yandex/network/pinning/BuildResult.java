/*
 * Stand-in for the outside SSL-pinning network library: the outcome of building a request queue.
 */
package com.yandex.network.pinning;

public class BuildResult<T> {
    private final T result;
    private final String error;
    private final TrustIssueListeners listeners;

    BuildResult(T result, String error, TrustIssueListeners listeners) {
        this.result = result;
        this.error = error;
        this.listeners = listeners;
    }

    public boolean isSuccessful() {
        return result != null;
    }

    public String getError() {
        return error;
    }

    public T getResult() {
        return result;
    }

    public TrustIssueListeners getTrustIssueListeners() {
        return listeners;
    }
}
