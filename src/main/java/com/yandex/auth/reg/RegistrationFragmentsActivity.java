/*
 * Hosts the registration flow. Each onCreate stores any retail token from the config and schedules
 * a cache flush, adds the action bar unless the theme is MUSIC_UA, and reports the launch. Only a
 * fresh launch also clears the saved form and adds the first fragment.
 */
package com.yandex.auth.reg;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;

import com.yandex.auth.AmTypes;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.R;
import com.yandex.auth.analytics.AnalyticsReporter;
import com.yandex.auth.base.AmActivity;
import com.yandex.auth.sync.CacheFlushScheduler;

public class RegistrationFragmentsActivity extends AmActivity {
    private SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this call comes before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // A null state means a fresh start rather than recreation, so the old form data is
        // cleared.
        if (savedInstanceState == null) {
            AuthHelper.clearRegistrationForm();
        }

        preferences = AuthHelper.getRegistrationPreferences();

        String retailToken = config.config.mRetailToken;
        if (retailToken != null) {
            RegistrationManager.storeRetailToken(preferences, retailToken);
            CacheFlushScheduler.schedule(this);
        }

        // actionbar setup
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (!AmTypes.Theme.MUSIC_UA.equals(authProvider.getTheme())) {
            final ViewGroup actionBar = (ViewGroup) findViewById(R.id.reg_fragment_action_bar);
            inflater.inflate(R.layout.am_actionbar, actionBar);
        }

        // On recreation the fragment manager restores the existing fragment, so adding one again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            // first screen: an existing account, account type 16, or the full registration form
            getSupportFragmentManager().beginTransaction().add(R.id.reg_fragment_layout_main,
                    RegistrationManager.findExistingAccount(preferences) != null
                            ? new ExistingAccountFragment()
                            : config.getAccountType() == 16 ? new PhonishFragment() : new FullRegistrationFragment()).commit();
        }

        AnalyticsReporter.reportLaunch(config);
    }

    @Override
    public final int getLayoutId() {
        return authProvider.resolveResId(R.layout.am_reg_main);
    }
}
