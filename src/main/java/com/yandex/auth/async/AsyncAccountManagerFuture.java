/*
 * Wraps a Callable in a FutureTask, which AsyncDispatcher runs, and exposes it as an
 * AccountManagerFuture. When the task finishes, fails or is cancelled, done posts the callback to
 * the given handler, or to a main-looper handler built from the context. getResult blocks through
 * FutureTask.get and maps its exceptions to the checked ones AccountManager callers expect.
 */
package com.yandex.auth.async;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * An AccountManagerFuture over a task run by AsyncDispatcher. The callback runs on the handler's
 * thread, or on the main thread when no handler is given.
 */
public class AsyncAccountManagerFuture<T> extends FutureTask<T> implements AccountManagerFuture<T> {
    private final AccountManagerCallback<T> callback;
    private final Handler handler;

    public AsyncAccountManagerFuture(Context context, AccountManagerCallback<T> callback,
            Handler handler, Callable<T> task) {
        super(task);
        this.callback = callback;
        // The context is used only when no handler is given, and in that case it must not be null.
        this.handler = handler != null ? handler : new Handler(context.getMainLooper());
    }

    @Override
    protected void done() {
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.run(AsyncAccountManagerFuture.this);
                }
            });
        }
    }

    private T internalGetResult(Long timeout, TimeUnit unit)
            throws OperationCanceledException, IOException, AuthenticatorException {
        // Blocking the main thread while the callback is posted there could deadlock; a result
        // that is already done may still be read on any thread.
        if (!isDone() && Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("calling this from your main thread can lead to deadlock");
        }
        try {
            return timeout == null ? get() : get(timeout, unit);
        } catch (CancellationException | TimeoutException | InterruptedException e) {
            throw new OperationCanceledException(e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            } else if (cause instanceof AuthenticatorException) {
                throw (AuthenticatorException) cause;
            } else if (cause instanceof OperationCanceledException) {
                throw (OperationCanceledException) cause;
            } else if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new AuthenticatorException(cause);
        }
    }

    @Override
    public T getResult() throws OperationCanceledException, IOException, AuthenticatorException {
        return internalGetResult(null, null);
    }

    @Override
    public T getResult(long timeout, TimeUnit unit)
            throws OperationCanceledException, IOException, AuthenticatorException {
        return internalGetResult(timeout, unit);
    }
}
