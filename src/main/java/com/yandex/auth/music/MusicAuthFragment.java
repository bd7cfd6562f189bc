/*
 * Login screen that shows one button for each external provider it has a mapping for, plus a
 * button that removes this fragment from the auth activity. The provider list can arrive through
 * showExternalAccounts before or after the view exists; it is stored, and it is applied at once or
 * later in onViewCreated. selectedProvider is shared with MusicProviderClickListener: a click
 * deactivates the chosen provider, and hideProgress sets it active again, which lets clicks
 * through again.
 */
package com.yandex.auth.music;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.yandex.auth.R;
import com.yandex.auth.external.ExternalAuthTask;
import com.yandex.auth.login.SocialLoginFragment;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MusicAuthFragment extends SocialLoginFragment implements View.OnClickListener {
    /**
     * Maps button view ids to provider ids; updateUi searches it in reverse, from a provider id to
     * its button.
     */
    private static final Map<Integer, Integer> providerButtons = new HashMap<Integer, Integer>();

    static {
        providerButtons.put(R.id.btn_music_vk, Integer.valueOf(6));
        providerButtons.put(R.id.btn_music_fb, Integer.valueOf(7));
        providerButtons.put(R.id.btn_music_gp, Integer.valueOf(1));
    }

    ExternalAuthTask selectedProvider;

    private View rootView;
    private List<ExternalAuthTask> providers = Collections.emptyList();

    @Override
    public final int getLayoutId() {
        return R.layout.am_fragment_music_auth;
    }

    @Override
    public final void showExternalAccounts(List<ExternalAuthTask> providers) {
        this.providers = providers;
        // Before onViewCreated there is no view to update, so the list is only kept for later.
        if (rootView != null) {
            updateUi();
        }
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        updateUi();

        view.findViewById(R.id.btn_music_ynd).setOnClickListener(this);

        // An intent extra named music_extra_reg, whatever its value, switches the title from the
        // sign-in text to the sign-up text.
        boolean useSignupTitle = getActivity().getIntent().hasExtra("music_extra_reg");
        ((TextView) view.findViewById(R.id.am_create_account_music)).setText(useSignupTitle ?
                R.string.am_signup_music : R.string.am_signin_music);
    }

    @Override
    public final void hideProgress() {
        super.hideProgress();
        if (selectedProvider != null) {
            selectedProvider.active = true;
        }
    }

    @Override
    public final void onClick(View v) {
        if (v.getId() == R.id.btn_music_ynd) {
            getAuthActivity().removeMusicFragment();
        }
    }

    private void updateUi() {
        // All mapped buttons are hidden first, so a provider missing from a newer list does not
        // keep a visible button.
        for (int providerButtonId : providerButtons.keySet()) {
            rootView.findViewById(providerButtonId).setVisibility(View.GONE);
        }
        for (ExternalAuthTask provider : providers) {
            int button = provider.info.providerId;
            // Providers whose id is not in the map, such as 3, get no button, while id 7 finds
            // R.id.btn_music_fb.
            if (providerButtons.containsValue(button)) {
                // look up the button id mapped to this provider
                Integer buttonId = null;
                for (Map.Entry<Integer, Integer> entry : providerButtons.entrySet()) {
                    if (Integer.valueOf(button).equals(entry.getValue())) {
                        buttonId = entry.getKey();
                        break;
                    }
                }
                View view = rootView.findViewById(buttonId);
                view.setVisibility(View.VISIBLE);
                view.setOnClickListener(new MusicProviderClickListener(this, provider));
            }
        }
    }

}
