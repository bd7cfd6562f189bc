/*
 * Login screen used by the account authenticator and by registration. onCreate picks one of three
 * setups from the config: account type 16 goes straight to RegistrationFragmentsActivity, the
 * MUSIC theme stacks a music fragment over the credentials form, and other configs show the
 * credentials form with an optional social or mail provider list. A successful login
 * (handleLoginSuccess) or a registration result fills resultBundle and calls finish. finish then
 * hands that bundle, or a cancel error when none is set, to the AccountAuthenticatorResponse taken
 * from the intent. showProgress hides the provider list and the debug logo while work runs.
 */
package com.yandex.auth;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.yandex.auth.accountops.AccountManagerFactory;
import com.yandex.auth.analytics.AnalyticsReporter;
import com.yandex.auth.base.AmActivity;
import com.yandex.auth.external.ExternalProviders;
import com.yandex.auth.external.ExternalServiceInfo;
import com.yandex.auth.login.CredentialsFragment;
import com.yandex.auth.login.DebugLogoFragment;
import com.yandex.auth.login.MailServiceListFragment;
import com.yandex.auth.login.SocialServiceListFragment;
import com.yandex.auth.music.MusicAuthFragment;
import com.yandex.auth.reg.RegistrationController;
import com.yandex.auth.reg.RegistrationFragmentsActivity;
import com.yandex.auth.util.AndroidUtils;
import com.yandex.auth.util.ProgressListener;

public class AuthenticatorActivity extends AmActivity implements ProgressListener
{
    /**
     * Request code that onActivityResult matches to the registration activity's result.
     */
    private static final int REQUEST_REGISTRATION = 2;

    static
    {
        AndroidUtils.init(AuthenticatorActivity.class);
    }

    private RegistrationController regController;
    private AccountAuthenticatorResponse authenticatorResponse = null;
    private Bundle resultBundle = null;
    private ViewGroup socialListContainer;
    public ExternalServiceInfo externalService;
    private View debugLogoView;
    private MusicAuthFragment musicFragment;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        socialListContainer = (ViewGroup) findViewById(R.id.am_social_list_fragment_container);

        // RegistrationController keeps the config that startRegistration and the cancel check in
        // onActivityResult read.
        regController = new RegistrationController(config);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("com.yandex.auth.EXTRA_EXTERNAL_SERVICE_ID"))
        {
            int id = bundle.getInt("com.yandex.auth.EXTRA_EXTERNAL_SERVICE_ID");
            // An id of 0 is treated as no external provider.
            if (id != 0)
                externalService = ExternalProviders.getProvider(id);
        }

        authenticatorResponse = (AccountAuthenticatorResponse) getIntent().getParcelableExtra(
                AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);

        if (authenticatorResponse != null)
        {
            // Tells the calling AccountManager request that this activity is now handling it,
            // before any fragment work.
            authenticatorResponse.onRequestContinued();
        }

        // Account type 16 is registration only: no credentials fragments are added, and the
        // registration activity is started only on the first create, so a recreated activity does
        // not launch it again.
        if (config.getAccountType() == 16)
        {
            if (savedInstanceState == null)
                startRegistration();
        }
        else if(config.getTheme() == AmTypes.Theme.MUSIC) {
            inflateMainFragment();

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction tr = fm.beginTransaction();

            attachFragment(R.id.am_credentials_debug_logo, new DebugLogoFragment(), fm, tr);
            CredentialsFragment credentialsFragment = new CredentialsFragment();
            attachFragment(R.id.am_credentials_main_content, credentialsFragment, fm, tr);
            musicFragment = new MusicAuthFragment();
            attachFragment(R.id.music_root, musicFragment, fm, tr);
            // This transaction must be committed before removeMusicFragment, which works on the
            // music fragment added here.
            tr.commit();

            socialListContainer.setVisibility(View.GONE);
            // A relogin removes the music fragment at once, leaving the credentials form in view.
            if ("com.yandex.auth.intent.RELOGIN".equals(getIntent().getAction())) {
                removeMusicFragment();
            }
        } else
        {
            inflateMainFragment();

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction tr = fm.beginTransaction();

            DebugLogoFragment debugFragment = new DebugLogoFragment();
            attachFragment(R.id.am_credentials_debug_logo, debugFragment, fm, tr);

            CredentialsFragment credentialsFragment = new CredentialsFragment();
            attachFragment(R.id.am_credentials_main_content, credentialsFragment, fm, tr);

            if (shouldShowSocialList())
            {
                // When flag 8 is reported the social list is used; with only flag 32 the
                // mail-service list takes the same container.
                SocialServiceListFragment df = isSocialAuthAllowed() ? new SocialServiceListFragment()
                        : new MailServiceListFragment();
                attachFragment(R.id.am_social_list_fragment_container, df, fm, tr);
                socialListContainer.setVisibility(View.VISIBLE);
            }
            else
            {
                socialListContainer.setVisibility(View.GONE);
            }
            tr.commit();
        }
        registerSyncCommands();

        // The header, when the layout has one, gets the phonish text resolved through
        // authProvider.
        String headerText = getString(authProvider.resolveResId(R.string.reg_phonish_header));

        if (header != null)
        {
            header.setText(headerText);
        }
    }
    

    @Override
    public final int getLayoutId()
    {
        return authProvider.resolveResId(R.layout.am_credentials);
    }

    public final void removeMusicFragment() {

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tr = fm.beginTransaction();
        tr.remove(musicFragment);
        tr.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // The back stack entry lets Back undo the removal and show the music fragment again.
        tr.addToBackStack(null);
        tr.commit();
    }

    private void inflateMainFragment()
    {
        // Fills the am_credentials_wrapper container and caches the debug logo view; showProgress
        // reads debugLogoView, so it expects this method to have run first.
        ViewGroup parent = (ViewGroup) findViewById(R.id.am_credentials_wrapper);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int mainLayoutId = authProvider.resolveResId(R.layout.am_credentials_main_fragment);
        inflater.inflate(mainLayoutId, parent);
        debugLogoView = findViewById(R.id.am_credentials_debug_logo);
    }

    public final void startRegistration()
    {
        RegistrationTracker.onRegistrationStarted();
        Intent intent = new Intent(this, RegistrationFragmentsActivity.class);
        // The registration activity receives the same config through the intent, and its result
        // arrives in onActivityResult under REQUEST_REGISTRATION.
        ConfigBuilder.putToIntent(regController.config, intent);
        startActivityForResult(intent, REQUEST_REGISTRATION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_REGISTRATION)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                if ("com.yandex.auth.intent.RETURN_NEW_ACCOUNT".equals(data.getAction()))
                {
                    Bundle extras = data.getExtras();
                    if (extras != null)
                    {
                        // Only the account type and name are forwarded, the same two keys
                        // handleLoginSuccess returns; all other extras are dropped.
                        String[] keys = {AccountManager.KEY_ACCOUNT_TYPE, AccountManager.KEY_ACCOUNT_NAME};
                        Bundle bundle = new Bundle();
                        for (String key : keys)
                        {
                            if (extras.containsKey(key))
                                bundle.putString(key, extras.getString(key));
                        }
                        // Must be set before finish(), or finish() would report a cancel.
                        resultBundle = bundle;
                        setResult(Activity.RESULT_OK, new Intent().putExtras(bundle));
                        finish();
                    }
                }
            }
            else if (resultCode == Activity.RESULT_CANCELED && regController.config.getAccountType() == 16)
            {
                // In registration-only mode no login form was built to return to, so a cancelled
                // registration closes the activity and finish reports a cancel.
                finish();
            }
        }
    }

    @Override
    public void finish()
    {
        // The response is answered at most once: it is cleared after use, so a repeated finish
        // only closes the activity.
        if (authenticatorResponse != null)
        {
            if (resultBundle != null)
            {
                authenticatorResponse.onResult(resultBundle);
            }
            else
            {
                authenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            authenticatorResponse = null;
        }
        super.finish();
    }
    
    public final void handleLoginSuccess(YandexAccount account)
    {
        // The account is stored before the uid check, so an account lacking a required uid stays
        // added even though the activity then shows an error and stays open.
        AccountManagerFactory.create(this, config).addAccount(account);
        
        AnalyticsReporter.reportAccountAdded(account, "xtoken");

        // The account is invalid only when the config requires a uid and the account has none.
        boolean validAccount = (config.config.isUidRequired() && account.getUid() == null) ? false
            : true;
    
        if (!validAccount)
        {
            AnalyticsReporter.reportEvent("onLoginSuccess");
            Toast.makeText(AuthenticatorActivity.this, R.string.am_error_try_again, Toast.LENGTH_LONG).show();
            return;
        }

        String yandexAccount = account.name;
        String yandexType = account.type;

        Bundle bundle = new Bundle();
        bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, yandexType);
        bundle.putString(AccountManager.KEY_ACCOUNT_NAME, yandexAccount);
        
        resultBundle = bundle;
        
        setResult(Activity.RESULT_OK, new Intent().putExtras(bundle));
        finish();
        // finish does not end this method, so the login success is still reported after the result
        // has been sent.
        AnalyticsReporter.reportLoginSuccess(account.type);
    }

    private boolean isSocialAuthAllowed()
    {
        return AccountType.hasFlag(config.getAccountType(), 8);
    }

    /**
     * An external provider from the intent always hides the list; otherwise flag 8 or flag 32
     * shows it.
     */
    private boolean shouldShowSocialList()
    {
        return !hasExternalService() &&
            (isSocialAuthAllowed() ||
                AccountType.hasFlag(config.getAccountType(), 32));
    }
    
    public final boolean hasExternalService()
    {
        return (externalService != null);
    }

    @Override
    public final void showProgress(boolean showProgress)
    {
        // The MUSIC theme keeps the list hidden whatever the progress state.
        if (shouldShowSocialList() && config.getTheme() != AmTypes.Theme.MUSIC)
            socialListContainer.setVisibility(showProgress ? View.GONE : View.VISIBLE);
        debugLogoView.setVisibility(showProgress ? View.GONE : View.VISIBLE);
    }

    @Override
    public final boolean isProgressEnabled()
    {
        return true;
    }

}
