/*
 * Shows external login services as a column of icon rows, one per ExternalAuthTask, each handled
 * by a ServiceClickListener. The service list comes in through showExternalAccounts, either before
 * or after the view exists: it is stored, and refreshServices rebuilds the rows only once
 * onViewCreated has found the container. Subclasses swap the heading text through getHeadingResId.
 */
package com.yandex.auth.login;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yandex.auth.R;
import com.yandex.auth.external.ExternalAuthTask;
import com.yandex.auth.external.ExternalServiceInfo;
import com.yandex.auth.external.ExternalServiceInfoView;

import java.util.Collections;
import java.util.List;

public class SocialServiceListFragment extends SocialLoginFragment {
    /**
     * Starts empty so a refresh before any accounts arrive draws no rows.
     */
    private List<ExternalAuthTask> services = Collections.emptyList();
    private ViewGroup servicesContainer;

    /**
     * Set by ServiceClickListener when a row is tapped; hideProgress marks it active again.
     */
    ExternalAuthTask selectedService;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.servicesContainer =
                ((ViewGroup) view.findViewById(R.id.amExternalServicesLayout));

        ((TextView) view.findViewById(R.id.amDetailsTextView))
                .setText(getHeadingResId());

        refreshServices();
    }

    @Override
    public final int getLayoutId() {
        return R.layout.am_fragment_social_select;
    }

    protected int getHeadingResId() {
        return R.string.am_social_login_from_list;
    }

    @Override
    public final void showExternalAccounts(List<ExternalAuthTask> accounts) {
        this.services = accounts;
        refreshServices();
    }

    private void refreshServices() {
        // Before onViewCreated there is no container; the stored list is drawn once the view
        // exists.
        if (this.servicesContainer == null) {
            return;
        }

        // Clearing first keeps repeated refreshes from adding duplicate rows.
        this.servicesContainer.removeAllViews();

        for (ExternalAuthTask service : services) {
            ExternalServiceInfoView infoView =
                    new ExternalServiceInfoView(getActivity());

            ExternalServiceInfo serviceInfo = service.info;

            infoView.iconView.setImageResource(serviceInfo.iconResId);
            infoView.setOnClickListener(new ServiceClickListener(this, service));

            this.servicesContainer.addView(infoView);
        }
    }

    @Override
    public final void hideProgress() {
        super.hideProgress();

        // Re-activating the selection lets ServiceClickListener accept taps again once progress
        // ends.
        if (this.selectedService != null)
            this.selectedService.active = true;
    }
}
