/*
 * Fragment base that resolves its config, from saved state or else the hosting activity, builds a
 * UI provider from it, and drives a shared progress overlay found in the activity layout. The
 * config is written out in onSaveInstanceState and read back in onCreate, and getConfig falls back
 * to the activity lazily. showProgress and hideProgress set the loading flag even when the
 * activity has no progress view.
 */
package com.yandex.auth.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.ConfigBuilder;
import com.yandex.auth.R;
import com.yandex.auth.ui.providers.ThemeProvider;
import com.yandex.auth.util.AccountUtils;

public class ProgressFragment extends Fragment implements ConfigProvider {
	private View progressView;
	private AmConfig config;
	public ThemeProvider provider;
	public boolean loading;

	/**
	 * Shows a view by restoring its wrap-content height rather than its visibility, then raises it
	 * and relayouts its parent; the view must already have layout params.
	 */
	public static void showView(final View view) {
		final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		view.setLayoutParams(layoutParams);
		view.bringToFront();
		AuthHelper.requestParentLayout(view);
	}

	public static void hideView(final View view) {
		final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		layoutParams.height = 0;
		view.setLayoutParams(layoutParams);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			config =
					ConfigBuilder.configFromBundle(savedInstanceState
							.getBundle("config"));
		}
		// Needs getConfig to resolve here, using the restored config or else the activity's.
		provider =
				AuthHelper.createUiProvider(getActivity(),
						getConfig());
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final Activity activity = getActivity();
		if (activity != null) {
			progressView = activity.findViewById(R.id.am_progress);
			if (progressView != null) {
				// A layout with am_progress must also contain am_progress_view, because the
				// animation is started on it without a null check.
				final View view = progressView.findViewById(R.id.am_progress_view);
				final Animation animation =
						AnimationUtils.loadAnimation(
								activity, R.anim.ui_kit_progress);
				animation.setRepeatCount(Animation.INFINITE);
				view.startAnimation(animation);
			}
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBundle("config", ConfigBuilder.toBundle(getConfig()));
	}

	@Override
	public final AmConfig getConfig() {
		if (config == null) {
			config = AccountUtils.configFromActivity(getActivity());
		}
		return config;
	}

	public final void showProgress() {
		loading = true;
		if (progressView != null) {
			progressView.setVisibility(View.VISIBLE);
		}
	}

	public void hideProgress() {
		loading = false;
		if (progressView != null) {
			progressView.setVisibility(View.GONE);
		}
	}
}
