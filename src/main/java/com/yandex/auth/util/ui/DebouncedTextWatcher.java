/*
 * Runs a task once typing pauses. Every text change cancels any pending run, and afterTextChanged
 * schedules the task again 300 ms later on the main looper, so a burst of edits leads to a single
 * run after the last one.
 */
package com.yandex.auth.util.ui;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;

public final class DebouncedTextWatcher implements TextWatcher {
	private final Handler handler;
	private final Runnable task;

	public DebouncedTextWatcher(Runnable task) {
		handler = new Handler(Looper.getMainLooper());
		this.task = task;
	}

	public final void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	public final void onTextChanged(CharSequence s, int start, int before,
			int count) {
		cancelPending();
	}

	public final void afterTextChanged(Editable s) {
		cancelPending();
		handler.postDelayed(task, 300L);
	}

	public final void cancelPending() {
		handler.removeCallbacks(task);
	}
}
