/*
 * Adapts a ConfigData record to the AuthAppConfig interface. Getters read its fields, passing
 * every stored client id and secret through Secrets.unwrap, and the per-service getters pick the
 * PAYMENT, TEAM or default set through a switch on AmTypes.Service. The chainable setters write
 * straight into the same ConfigData object held by reference, so any other holder of that object
 * sees the change. getAccountType normalises the stored auth mode in place, and
 * createAccountsPredicate builds an account filter from that mode, the affinity and the uid
 * requirement. equals and hashCode defer entirely to the wrapped ConfigData.
 */
package com.yandex.auth;

import android.text.TextUtils;

import com.yandex.auth.accountops.Secrets;
import com.yandex.auth.config.AuthAppConfig;

public class AmConfig implements AuthAppConfig
{
    public ConfigData config;
    /**
     * Public and false by default; nothing in this class sets it, so
     * internalIsCompatibleConfiguration reports false unless outside code assigns it.
     */
    public boolean compatible = false;

    AmConfig(ConfigData config)
    {
        this.config = config;
    }

    @Override
    public boolean internalIsCompatibleConfiguration()
    {
        return compatible;
    }

    @Override
    public AmTypes.Affinity getAffinity()
    {
        return config.getAffinity();
    }

    @Override
    public boolean isDebugApp()
    {
        return config.mIsDebugApp;
    }

    @Override
    public String getClientId()
    {
        return Secrets.unwrap(config.mClientId);
    }

    @Override
    public String getClientId(AmTypes.Service service)
    {
        String clientId;
    
        // A null service makes this switch throw NullPointerException; LOGIN falls to the default
        // pair, as do any other values.
        switch (service)
        {
        case PAYMENT:
            clientId = getPaymentClientId();
            break;

        case TEAM:
            clientId = getYtClientId();
            break;
        
        default:
            clientId = getClientId();
        }

        return clientId;
    }

    @Override
    public String getClientSecret()
    {
        return Secrets.unwrap(config.mClientSecret);
    }

    @Override
    public String getClientSecret(AmTypes.Service service)
    {
        String clientSecret;
    
        switch (service)
        {
        case PAYMENT:
            clientSecret = getPaymentClientSecret();
            break;

        case TEAM:
            clientSecret = getYtClientSecret();
            break;

        default:
            clientSecret = getClientSecret();
        }

        return clientSecret;
    }

    @Override
    public String getOauthHost(AmTypes.Service service)
    {
        String host;

        switch (service)
        {
        case PAYMENT:
            // TextUtils.isEmpty covers both null and the empty string, so a payment config without
            // its own host reuses the main OAuth host; TEAM returns its own field as stored, with
            // no fallback.
            host = TextUtils.isEmpty(config.mPaymentOauthHost) ? 
                config.mOauthHost : config.mPaymentOauthHost;
            break;

        case TEAM:
            host = config.mYtOauthHost;
            break;

        default:
            host = config.mOauthHost;
        }

        return host;
    }

    @Override
    public boolean isOauthSecure(AmTypes.Service service)
    {
        boolean secure;

        switch (service)
        {
        case PAYMENT:
            // Unlike the host, the payment security flag does not fall back to the main flag.
            secure = config.mPaymentOauthSecure;
            break;

        case TEAM:
            secure = config.mYtOauthSecure;
            break;

        default:
            secure = config.mOauthSecure;
        }

        return secure;
    }

    @Override
    public String getYtClientId()
    {
        return Secrets.unwrap(config.mYtClientId);
    }

    @Override
    public String getYtClientSecret()
    {
        return Secrets.unwrap(config.mYtClientSecret);
    }

    @Override
    public String getPaymentClientId()
    {
        return Secrets.unwrap(config.mPaymentClientId);
    }

    @Override
    public String getPaymentClientSecret()
    {
        return Secrets.unwrap(config.mPaymentClientSecret);
    }
    
    @Override
    public String getRegistratorHost()
    {
        return config.mRegistratorHost;
    }

    @Override
    public int getAccountType()
    {
        // The mask is written back to the stored mode, keeping only bits 1 to 5: for example 17
        // (0x11) becomes 16 and 64 becomes 0, and later calls see the masked value.
        config.mAuthMode &= 0x3e;
        
        // unsupported modes are reported as type 2 without changing the stored mode
        if (!AccountType.VALID_MODES.contains(config.mAuthMode))
            return 2;

        return config.mAuthMode;
    }

    /**
     * Calls getAccountType, so building a predicate also normalises the stored auth mode.
     */
    public final AccountsPredicate createAccountsPredicate()
    {
        AccountsSelector selector = new AccountsSelector();
        selector.setAffinity(getAffinity());
        selector.setAccountType(getAccountType());
        selector.setUidRequired(config.isUidRequired());
        return selector;
    }

    @Override
    public AmTypes.Theme getTheme()
    {
        return config.getTheme();
    }

    @Override
    public String getPackageName()
    {
        return config.mPackageName;
    }
    
    @Override
    public AmTypes.Service[] getServices()
    {
        return config.getServices();
    }

    /**
     * Setters mutate the shared ConfigData in place and return this so calls can be chained, e.g.
     * setDeviceId(id).setUuid(uuid).
     */
    public AmConfig setDeviceId(String value)
    {
        config.mDeviceId = value;
        return this;
    }

    public AmConfig setUuid(String value)
    {
        config.mUuid = value;
        return this;
    }

    public AmConfig setGeoLocation(String value)
    {
        config.mGeoLocation = value;
        return this;
    }
    
    public AmConfig setSkipSingleAccount(boolean value)
    {
        config.mSkipSingleAccount = value;
        return this;
    }

    public AmConfig setShowSelectedAccount(boolean value)
    {
        config.mShowSelectedAccount = value;
        return this;
    }

    public AmConfig setSelectedAccount(String value)
    {
        config.mSelectedAccount = value;
        return this;
    }
    
    public AmConfig setHandleLinksSelf(boolean value)
    {
        config.mHandleLinksSelf = value;
        return this;
    }

    @Override
    public byte[] toBytes()
    {
        return config.toBytes();
    }

    /**
     * Configs with the same values are equal (ConfigHolder keeps one holder per config).
     */
    @Override
    public boolean equals(Object o)
    {
        return o instanceof AmConfig && config.equals(((AmConfig) o).config);
    }

    /**
     * Kept consistent with equals by hashing the same ConfigData.
     */
    @Override
    public int hashCode()
    {
        return config.hashCode();
    }
}
