/*
 * Placeholder AccountManagerFuture that is handed out before the real one exists. setFuture binds
 * it and opens a one-time latch that getResult waits on. Before binding, cancel only marks it
 * cancelled and releases any waiters, who then get OperationCanceledException. After binding,
 * cancel, state queries and results all go to the bound future.
 */
package com.yandex.auth.async;

import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An AccountManagerFuture whose result comes later from another future, bound with setFuture.
 */
public class ResultFuture<T> implements AccountManagerFuture<T> {
    private final CountDownLatch bound = new CountDownLatch(1);
    private volatile AccountManagerFuture<T> future;
    private volatile boolean cancelled;

    public void setFuture(AccountManagerFuture<T> future) {
        this.future = future;
        bound.countDown();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // After binding, the outcome of cancel is the bound future's; before binding, cancel
        // reports true.
        if (future != null) {
            return future.cancel(mayInterruptIfRunning);
        }
        cancelled = true;
        bound.countDown();
        return true;
    }

    @Override
    public boolean isCancelled() {
        return future != null ? future.isCancelled() : cancelled;
    }

    @Override
    public boolean isDone() {
        return future != null ? future.isDone() : cancelled;
    }

    @Override
    public T getResult() throws OperationCanceledException, IOException, AuthenticatorException {
        try {
            bound.await();
        } catch (InterruptedException e) {
            throw new OperationCanceledException(e);
        }
        if (future == null) {
            throw new OperationCanceledException();
        }
        return future.getResult();
    }

    @Override
    public T getResult(long timeout, TimeUnit unit)
            throws OperationCanceledException, IOException, AuthenticatorException {
        long start = System.nanoTime();
        try {
            if (!bound.await(timeout, unit)) {
                throw new OperationCanceledException("no result yet");
            }
        } catch (InterruptedException e) {
            throw new OperationCanceledException(e);
        }
        if (future == null) {
            throw new OperationCanceledException();
        }
        // The bound future gets only the time left after waiting for the binding. Example: timeout
        // 5 s, bound after 2 s, so about 3 s remain; the value is clamped at 0, never negative.
        long left = unit.toNanos(timeout) - (System.nanoTime() - start);
        return future.getResult(Math.max(0, left), TimeUnit.NANOSECONDS);
    }
}
