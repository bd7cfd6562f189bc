/*
 * Static helpers for the account code: matching YandexAccount lists by normalized name, comparing
 * AccountRecord lists without regard to order, building uris, and finding a screen's AmConfig. The
 * config lookup falls back from the fragment to the activity to the activity's intent. Several
 * methods are aliases that delegate to one implementation.
 */
package com.yandex.auth.util;

import android.accounts.Account;
import android.app.Activity;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AmTypes;
import com.yandex.auth.ConfigBuilder;
import com.yandex.auth.YandexAccount;
import com.yandex.auth.accountops.AccountRecord;
import com.yandex.auth.base.ConfigProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Helpers over account names, account lists and where a screen's config comes from.
 */
public final class AccountUtils {
    private AccountUtils() {}

    /**
     * Names are compared without case and surrounding blanks.
     */
    public static String normalizeName(String name) {
        // Locale.US keeps lowercasing independent of the device locale; for example, " User.Name "
        // becomes "user.name".
        return name != null ? name.trim().toLowerCase(Locale.US) : null;
    }

    public static String normalizeLogin(String login) {
        return normalizeName(login);
    }

    public static List<YandexAccount> toYandexAccounts(List<? extends YandexAccount> accounts) {
        return new ArrayList<YandexAccount>(accounts);
    }

    public static <T extends YandexAccount> List<T> filterByName(List<T> accounts, String name) {
        // A null name means no filter, and the same list object is returned, not a copy.
        if (name == null) {
            return accounts;
        }
        String normalized = normalizeName(name);
        List<T> result = new ArrayList<T>();
        for (T account : accounts) {
            // The comparison starts from the normalized argument, which is never null here, so
            // equals is safe even when an account's normalized name is null.
            if (normalized.equals(account.getNormalizedName())) {
                result.add(account);
            }
        }
        return result;
    }

    public static YandexAccount findByName(Iterable<? extends YandexAccount> accounts, String name) {
        if (accounts == null || name == null) {
            return null;
        }
        String normalized = normalizeName(name);
        // Returns the first match in iteration order, so later accounts with the same normalized
        // name are never reached.
        for (YandexAccount account : accounts) {
            if (normalized.equals(account.getNormalizedName())) {
                return account;
            }
        }
        return null;
    }

    public static boolean containsAccountName(Collection<? extends Account> accounts, String name) {
        for (Account account : accounts) {
            // Unlike the lookups above, this is an exact, case-sensitive match on the raw name.
            if (account.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same records (name, x-token, type, extra data), in any order.
     */
    public static boolean accountsEqual(List<AccountRecord> first, List<AccountRecord> second) {
        if (first.size() != second.size()) {
            return false;
        }
        // Checks each record of the first list against the whole second list with matches, which
        // costs size times size calls.
        for (AccountRecord account : first) {
            boolean found = false;
            for (AccountRecord other : second) {
                if (account.matches(other)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        // Then requires the names in the second list to be distinct; for example, a second list
        // [a, a] gives a set of one name, not two, so the lists count as unequal.
        Set<String> names = new HashSet<String>();
        for (AccountRecord account : second) {
            names.add(account.name);
        }
        return names.size() == second.size();
    }

    public static String describeAccounts(Collection<? extends Account> accounts) {
        StringBuilder builder = new StringBuilder("[");
        for (Account account : accounts) {
            // A length above 1 means something already follows the opening bracket, so a separator
            // is needed; an empty collection gives "[]".
            if (builder.length() > 1) {
                builder.append(", ");
            }
            builder.append(account.name);
        }
        return builder.append("]").toString();
    }

    /**
     * The service whose client gets the account's tokens. Every account type signs in through the
     * LOGIN service here.
     */
    public static AmTypes.Service getServiceForAccount(String accountName, int accountType) {
        return AmTypes.Service.LOGIN;
    }

    public static Uri buildUri(String authority, String path) {
        return new Uri.Builder().scheme("content").authority(authority).appendPath(path).build();
    }

    public static Uri appendPath(Uri uri, String path) {
        return uri.buildUpon().appendPath(path).build();
    }

    /**
     * The config of a screen: the fragment's own, else its activity's, else the activity's
     * intent.
     */
    public static AmConfig configFromFragment(Fragment fragment) {
        if (fragment == null) {
            return null;
        }
        // A provider whose config is null does not end the search; the next source is tried.
        if (fragment instanceof ConfigProvider) {
            AmConfig config = ((ConfigProvider) fragment).getConfig();
            if (config != null) {
                return config;
            }
        }
        return configFromActivity(fragment.getActivity());
    }

    public static AmConfig configFromActivity(Activity activity) {
        if (activity == null) {
            return null;
        }
        if (activity instanceof ConfigProvider) {
            AmConfig config = ((ConfigProvider) activity).getConfig();
            if (config != null) {
                return config;
            }
        }
        return ConfigBuilder.configFromActivityIntent(activity);
    }

    public static AmConfig fromFragment(Fragment fragment) {
        return configFromFragment(fragment);
    }

    public static AmConfig getAuthOptions(Fragment fragment) {
        return configFromFragment(fragment);
    }
}
