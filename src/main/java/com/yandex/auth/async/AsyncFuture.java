package com.yandex.auth.async;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * A task run by AsyncDispatcher; the callback (may be null) is told once the result is there.
 */
public class AsyncFuture<T> extends FutureTask<T> {
    private final YandexAccountManagerCallback<T> callback;

    public AsyncFuture(YandexAccountManagerCallback<T> callback, Callable<T> task) {
        super(task);
        this.callback = callback;
    }

    @Override
    protected void done() {
        if (callback != null) {
            callback.run(this);
        }
    }
}
