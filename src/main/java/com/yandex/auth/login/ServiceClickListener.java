/*
 * Handles a tap on one row of the social service list by recording that row's service as the
 * fragment's selection and calling its deactivate method.
 */
package com.yandex.auth.login;

import android.view.View;

import com.yandex.auth.external.ExternalAuthTask;

final class ServiceClickListener implements View.OnClickListener {
    private SocialServiceListFragment owner;
    private ExternalAuthTask service;

    ServiceClickListener(SocialServiceListFragment fragment,
            ExternalAuthTask externalService) {
        this.owner = fragment;
        this.service = externalService;
    }

    @Override
    public final void onClick(View v) {
        // Taps are ignored while the previous selection is inactive;
        // SocialServiceListFragment.hideProgress sets active back to true.
        if ((owner.selectedService != null)
                && (!owner.selectedService.active))
            return;
        owner.selectedService = service;
        ExternalAuthTask selected = owner.selectedService;
        owner.getActivity();
        selected.deactivate();
    }
}
