/*
 * Click handler for one provider button. It acts only when no provider is selected or the selected
 * one is active. It then records this provider as selected and deactivates it, so later clicks on
 * any button are ignored until hideProgress reactivates it.
 */
package com.yandex.auth.music;

import android.view.View;

import com.yandex.auth.external.ExternalAuthTask;

final class MusicProviderClickListener implements View.OnClickListener {
    private final MusicAuthFragment fragment;
    private final ExternalAuthTask provider;

    MusicProviderClickListener(MusicAuthFragment fragment, ExternalAuthTask provider) {
        this.fragment = fragment;
        this.provider = provider;
    }

    @Override
    public final void onClick(View v) {
        if (fragment.selectedProvider == null || fragment.selectedProvider.active) {
            fragment.selectedProvider = this.provider;
            fragment.getActivity();
            fragment.selectedProvider.deactivate();
        }
    }
}
