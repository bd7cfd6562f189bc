/*
 * Click listener that forwards a click to the activity's onBackPressed, used by AmActivity's back
 * button.
 */
package com.yandex.auth.base;

import android.view.View;

final class BackButtonListener implements View.OnClickListener {
	private AmActivity activity;

	BackButtonListener(final AmActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final View v) {
		activity.onBackPressed();
	}
}
