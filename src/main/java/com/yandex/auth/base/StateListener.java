/*
 * Callbacks for an asynchronous operation: loading start and end, success, and error.
 */
package com.yandex.auth.base;

public interface StateListener<T, E> {
	void showLoading();

	void onSuccess(T result);

	void onError(E error);

	void hideLoading();
}
