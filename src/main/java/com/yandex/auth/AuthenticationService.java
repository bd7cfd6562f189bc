/*
 * Android service that hosts the account authenticator. onCreate builds the Authenticator, starts
 * the service on itself so it keeps running after clients unbind, registers the package and
 * account-change receivers and looks up the master package. onBind returns the
 * remote-authentication binder for its dedicated action and the authenticator's binder for any
 * other action. A STOP_AUTH_SERVICE start command stops the service, and onDestroy unregisters and
 * forgets every registered receiver.
 */
package com.yandex.auth;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;

import com.yandex.auth.authenticator.Authenticator;
import com.yandex.auth.receivers.AccountChangedReceiver;
import com.yandex.auth.receivers.AuthenticationServiceReceiver;
import com.yandex.auth.receivers.PackageActionReceiver;
import com.yandex.auth.receivers.ReceiverRegistry;
import com.yandex.auth.sync.AuthenticatorProviderLookup;
import com.yandex.auth.util.AndroidUtils;

public class AuthenticationService extends Service
{
    
    /**
     * Created during construction, so it is tied to the looper of the thread that instantiates the
     * service.
     */
    protected final Handler handler = new Handler();

    static {
        AndroidUtils.init(AuthenticationService.class);
    }

    private Authenticator authenticator;
    
    private ReceiverRegistry receiverRegistry = new ReceiverRegistry();
    private RemoteAuthenticationService.Stub binder =
            new RemoteAuthenticationBinder(AuthenticationService.this);

    @Override
    public void onCreate()
    {
        super.onCreate();
        // throws if the own package cannot be resolved
        getAppUid();
        authenticator = new Authenticator(this);
        Intent i = new Intent(this, getClass());
        startService(i);
        receiverRegistry.register(this, new PackageActionReceiver());
        receiverRegistry.register(this, new AccountChangedReceiver());
        new AuthenticatorProviderLookup(this).getMasterPackage();
    }
    
    /**
     * Callers here ignore the uid; the call only turns an unresolvable own package into an
     * AssertionError.
     */
    private int getAppUid()
    {
        try
        {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pi.applicationInfo.uid;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Another app took over as account master and asks this one to stop.
        if (intent != null && "com.yandex.action.STOP_AUTH_SERVICE".equals(intent.getAction()))
        {
            stopSelf();
            // START_NOT_STICKY keeps the system from recreating the stopped service on its own.
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Literal-first equals tolerates a null action, which then gets the authenticator binder.
        if ("com.yandex.accounts.RemoteAuthenticationService".equals(intent.getAction()))
        {
            return binder;
        }
    
        return authenticator.getIBinder();
    }

    @Override
    public void onDestroy()
    {
        ReceiverRegistry registry = this.receiverRegistry;
        for (AuthenticationServiceReceiver receiver : registry.receivers)
        {
            unregisterReceiver(receiver);
        }
        registry.receivers.clear();
        // throws if the own package cannot be resolved
        getAppUid();
        super.onDestroy();
    }
}
