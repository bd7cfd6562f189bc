/*
 * Progress fragment paired with a retained presenter of the class given by getPresenterClass,
 * loaded once the activity exists; the presenter's refresh requests arrive at reload.
 */
package com.yandex.auth.base;

import android.os.Bundle;

import com.yandex.auth.util.RetainedFragmentLoader;

public abstract class PresenterFragment<T extends BaseTargetFragment> extends ProgressFragment implements BaseTargetFragment.Refreshable {
	public T presenter;

	public abstract void reload();

	public abstract Class<T> getPresenterClass();

	@Override
	public final void refresh() {
		reload();
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		presenter =
				new RetainedFragmentLoader<T>(getFragmentManager(), this, getPresenterClass())
						.load();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (presenter != null) {
			// The retained presenter outlives this fragment, so its link to this fragment as
			// target is cleared on detach.
			presenter.setTargetFragment(null, 0);
		}
	}
}
