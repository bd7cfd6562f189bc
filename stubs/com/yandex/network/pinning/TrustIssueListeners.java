/*
 * Stand-in for the outside SSL-pinning network library: the listeners of one request queue.
 */
package com.yandex.network.pinning;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrustIssueListeners {
    private final List<TrustIssueListener> listeners = new CopyOnWriteArrayList<TrustIssueListener>();

    public void add(TrustIssueListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void remove(TrustIssueListener listener) {
        listeners.remove(listener);
    }

    /** Tells every listener; false when nobody listens (then nobody can decide). */
    public boolean notifyIssue(PinningIssue issue) {
        List<TrustIssueListener> copy = new ArrayList<TrustIssueListener>(listeners);
        for (TrustIssueListener listener : copy) {
            listener.onTrustIssue(issue);
        }
        return !copy.isEmpty();
    }
}
