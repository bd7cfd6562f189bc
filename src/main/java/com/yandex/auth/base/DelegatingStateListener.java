/*
 * StateListener that forwards each callback to a swappable delegate and silently drops callbacks
 * while the delegate is null, so a listener can be detached and reattached between calls.
 */
package com.yandex.auth.base;

public final class DelegatingStateListener<T, E> implements StateListener<T, E> {
	public StateListener<T, E> delegate;

	@Override
	public final void showLoading() {
		if (delegate != null) {
			delegate.showLoading();
		}
	}

	@Override
	public final void onSuccess(final T object) {
		if (delegate != null) {
			delegate.onSuccess(object);
		}
	}

	@Override
	public final void onError(final E object) {
		if (delegate != null) {
			delegate.onError(object);
		}
	}

	@Override
	public final void hideLoading() {
		if (delegate != null) {
			delegate.hideLoading();
		}
	}
}
