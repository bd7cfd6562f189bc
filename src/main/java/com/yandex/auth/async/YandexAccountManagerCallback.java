package com.yandex.auth.async;

import java.util.concurrent.Future;

/**
 * Told when an asynchronous library call has finished; the future then holds the result.
 */
public interface YandexAccountManagerCallback<T> {
    void run(Future<T> future);
}
