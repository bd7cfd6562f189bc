/*
 * Holds an AmConfig together with the OAuth client id and secret that go with it. initialize
 * builds one shared holder from a LOGIN ConfigBuilder, while getInstance(AmConfig) lazily builds
 * and caches one holder per AmConfig in a concurrent map. Both paths end in applyConfig, which
 * picks prod credentials only for PROD affinity and test credentials for any other. getClientId
 * and getClientSecret then send TEAM to the team pair, PAYMENT to the config's payment values and
 * every other service to that choice.
 */
package com.yandex.auth.config;

import android.content.Context;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AmTypes;
import com.yandex.auth.ConfigBuilder;
import com.yandex.auth.accountops.StringCodec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ConfigHolder
{
  // Credentials whose values are stored encoded and decoded on construction
  public static final class DecodedCredentials extends ClientCredentials
  {
    /**
     * Each argument goes through StringCodec.decode before the superclass stores it.
     */
    public DecodedCredentials(String first, String second)
    {
      super(StringCodec.decode(first), StringCodec.decode(second));
    }
  }

  public static class ClientCredentials
  {
    public String clientId;
    public String clientSecret;

    public ClientCredentials(String clientId, String clientSecret)
    {
      this.clientId = clientId;
      this.clientSecret = clientSecret;
    }
  }

    /**
     * Stored encoded; DecodedCredentials decodes each once when the class loads.
     */
    private static ClientCredentials prodConfig = new DecodedCredentials("ixnjN8BEmi9OU0ifuyHE/ZiAlm37wI/2TrjUvOxE+sKGbcEOyOL9IxAvw7CWru/K", "iU22HYpAkbcAJLV6lf7Rn88TkDyl3p75/4+lBDT44hOpil36erxpPGmkTrRmttym");
    private static ClientCredentials testConfig = new DecodedCredentials("30ijQ8HRkf8fOch+o6dM+So9Fehlk2+ASN3yODd9zekCziVhTFSM/dTo7s0CpQTV", "3xG+FMWbiixHYFg0z0/I+1BkFIKCfkpwGRwL0uuZ7sxAc2I+CTGo7OY80zvM16j0");
    private static ClientCredentials teamConfig = new DecodedCredentials("0Bq4TcSQfi2iF7Q2fwSBcKVWvhJCWwWCPHzavJBIRW+btGnEjNb8eqFhetj3JYs6", "jUy+IriOzS5qErnojdoK+lapyugOeQuGoh3b76HNNo/1abMto/z0mHWAAwZn8JIH");

    /**
     * These plain ClientCredentials keep the strings as given; the private four-argument
     * constructor hands them to the LOGIN builder.
     */
    private static ClientCredentials prodLoginConfig = new ClientCredentials("2Eq+NwnU3T5sP2E3liSXa/gGTUlQMRxRNwsii+E2qES2bvE3sECknZIFqT5U5AmD", "2h68Y2TA2kiADFN5oibNzMboS4AVzD+WI5wPxcOqmTt28xMT0iK8Jvt0KNjX3vMO");
    private static ClientCredentials testLoginConfig = new ClientCredentials("30iiD4SZcg0iOnc+f7iM+Qv1Pdtpn3+LAL2cNVy2nwlLRj9jZFAYcApE0GBmABV0", "3xG+UVAgbkoIQSx5g8/S+0PlQFFXggiuEPrD3itN8hsXzmaiGUCI7RXB30QP3XyE");

    /**
     * Set only in applyConfig from the config's affinity, so it can differ from the client id and
     * secret placed in amConfig.
     */
    public ClientCredentials credentials;
    public AmConfig amConfig;
    /**
     * Keys are matched with AmConfig's equals and hashCode, so equal configs share one holder.
     */
    private static Map<AmConfig, ConfigHolder> instances;
    /**
     * Stays null until initialize runs, so getInstance() and getInstance(null) return null before
     * then.
     */
    private static ConfigHolder instance;
    /**
     * Assigned once in the static initializer and used only to guard the creation of cached
     * holders.
     */
    private static volatile Object lock;

    static 
    {
        instances = new ConcurrentHashMap<>();
        lock = new Object();
    }

    private ConfigHolder(AmConfig config)
    {
        applyConfig(config);
    }

    /**
     * isProd picks the prod or test LOGIN builder and its login credentials, and uidRequired sets
     * uid-required. The credentials field is still chosen from the built config's affinity.
     */
    private ConfigHolder(Context context, boolean forceRelease, boolean isProd, boolean uidRequired)
    {
        ConfigBuilder configBuilder;
        ClientCredentials loginCredentials;
        if(isProd)
        {
            configBuilder = ConfigBuilder.getProdBuilder(context, forceRelease, AmTypes.Service.LOGIN);
            loginCredentials = prodLoginConfig;
        } else
        {
            configBuilder = ConfigBuilder.getTestBuilder(context, forceRelease, AmTypes.Service.LOGIN);
            loginCredentials = testLoginConfig;
        }
        configBuilder.setClientId(loginCredentials.clientId);
        configBuilder.setClientSecret(loginCredentials.clientSecret);
        configBuilder.setUidRequired(uidRequired);
        // The setters must run before build so that the LOGIN client id, secret and uid-required
        // flag end up in the built AmConfig.
        applyConfig(configBuilder.build());
    }

    private void applyConfig(AmConfig authConfig)
    {
        amConfig = authConfig;
        // For example, a config with PROD affinity gets prodConfig; any other affinity gets
        // testConfig.
        credentials = authConfig.getAffinity() != AmTypes.Affinity.PROD ? testConfig : prodConfig;
    }

    public static void initialize(Context context, boolean forceRelease, boolean isProd, boolean uidRequired)
    {
        // Each call replaces the shared holder, while holders already cached by
        // getInstance(AmConfig) stay as they were.
        instance = new ConfigHolder(context, forceRelease, isProd, uidRequired);
    }

    public static ConfigHolder getInstance()
    {
        return instance;
    }

    public static ConfigHolder getInstance(AmConfig authConfig)
    {
        if(authConfig != null)
        {
            // The unlocked check keeps the common cache-hit path lock-free; the second check under
            // the lock stops two racing threads from each building a holder for the same config.
            if(!containsConfig(authConfig))
            {
                synchronized(lock)
                {
                    if(!containsConfig(authConfig))
                    {
                        ConfigHolder configHolder = new ConfigHolder(authConfig);
                        instances.put(authConfig, configHolder);
                    }
                }
            }
            // Reading again from the map returns the stored holder even when another thread
            // inserted it.
            return instances.get(authConfig);
        } else
        {
            // A null config falls back to the shared holder from initialize.
            return instance;
        }
    }

    private static boolean containsConfig(AmConfig authConfig)
    {
        return instances.containsKey(authConfig);
    }

    public final String getClientId(AmTypes.Service service)
    {
        String s;
        // Switching on a null service throws NullPointerException.
        switch (service)
        {
        case TEAM:
            s = teamConfig.clientId;
            break;
        // For example, getClientId(PAYMENT) returns amConfig.getPaymentClientId(), whereas LOGIN
        // falls to the default and returns credentials.clientId.
        case PAYMENT: 
            s = amConfig.getPaymentClientId();
            break;
        default:
            s = credentials.clientId;
            break;
        }
        return s;
    }

    public final String getClientSecret(AmTypes.Service service)
    {
        String s;
        // Follows the same routing as getClientId, so the id and secret for a service always come
        // from the same source.
        switch (service)
        {
        case TEAM:
            s = teamConfig.clientSecret;

        break;
        case PAYMENT: 
            s = amConfig.getPaymentClientSecret();
            break;
        default:
            s = credentials.clientSecret;
        break;
        }
        return s;
    }

}
