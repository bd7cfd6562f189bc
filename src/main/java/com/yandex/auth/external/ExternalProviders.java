/*
 * Static registry mapping integer provider ids to ExternalServiceInfo entries, built once at class
 * load, plus builders for the mail and social task lists. getProvider falls back to the entry for
 * id 0 on unknown ids. getSocialProviders picks the longer or shorter id list from a numeric code
 * and the locale's country. It then wraps each id in a SocialProvider that carries its short name
 * from providerNames.
 */
package com.yandex.auth.external;

import com.yandex.auth.R;
import com.yandex.auth.external.mail.GenericMailProvider;
import com.yandex.auth.external.mail.GoogleMailProvider;
import com.yandex.auth.external.mail.MailruMailProvider;
import com.yandex.auth.external.mail.OutlookMailProvider;
import com.yandex.auth.external.mail.YahooMailProvider;
import com.yandex.auth.external.social.SocialProvider;
import com.yandex.auth.social.SocialAuthFlow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ExternalProviders {

    private static final Map<Integer, ExternalServiceInfo> providers;

    /**
     * Codes that force the full social list in getSocialProviders; copied into knownCodes at class
     * load.
     */
    private static final int[] codes_ = new int[]{400, 283, 257, 282, 401, 437, 259, 250, 436, 434, 255};

    private static final Set<String> priorityCountries = new HashSet<>();
    private static final Set<Integer> knownCodes = new HashSet<>();
    private static final Map<Integer, String> providerNames = new HashMap<>();

    /**
     * Full social list in display order; each id has a short name in providerNames.
     */
    private static final int[] primaryIds = {1, 6, 3, 9, 7, 8};

    /**
     * Shorter list, used when neither the code nor the country qualifies.
     */
    private static final int[] defaultIds = {1, 7, 8};

    static {
        providers = new HashMap<>();
        register(0, R.drawable.ui_kit_logo_light_en);
        register(1, R.drawable.am_ic_social_google);
        register(3, R.drawable.am_ic_social_mailru);
        register(6, R.drawable.am_ic_social_vk);
        register(7, R.drawable.am_ic_social_fb);
        register(8, R.drawable.am_ic_social_twitter);
        register(9, R.drawable.am_ic_social_ok);
        register(5, R.drawable.am_ic_mail_outlook);
        // Id 4 alone gets a second drawable, so it is built directly instead of through register.
        providers.put(4, new ExternalServiceInfo(4, R.drawable.am_ic_mail_rambler, R.drawable
                .am_ic_mail_rambler_title));
        register(2, R.drawable.am_ic_mail_yahoo);
        register(10, R.drawable.am_ic_mail_mailru);
        register(11, R.drawable.am_ic_mail_gmail);
        register(12, R.drawable.am_ic_mail_more);
        // Static fields are assigned in text order, so the sets and maps declared above already
        // exist when this fills them.
        initLookups();
    }

    private static void initLookups() {
        providerNames.put(9, "ok");
        providerNames.put(8, "tw");
        providerNames.put(7, "fb");
        providerNames.put(6, "vk");
        providerNames.put(3, "mr");
        providerNames.put(1, "gg");
        priorityCountries.add("ru");
        priorityCountries.add("kz");
        priorityCountries.add("be");
        priorityCountries.add("ua");

        for(int i = 0; i < codes_.length; ++i) {
            knownCodes.add(Integer.valueOf(codes_[i]));
        }

    }

    private static final void register(int id, int iconId) {
        providers.put(Integer.valueOf(id), new ExternalServiceInfo(id, iconId));
    }

    /**
     * Unknown ids return the entry for id 0 instead of null, for example getProvider(42).
     */
    public static ExternalServiceInfo getProvider(int providerId) {
        return providers.containsKey(Integer.valueOf(providerId)) ? providers.get(Integer
                .valueOf(providerId)) : providers.get(Integer.valueOf(0));
    }

    public static List<ExternalAuthTask> getMailProviders(SocialAuthFlow authFlow) {
        List<ExternalAuthTask> tasks = new ArrayList<>();
        // Fixed order of six tasks; ids 4 and 12 both use GenericMailProvider, which starts the
        // flow from the entry's subtype instead of from a service URL.
        tasks.add(new GoogleMailProvider(getProvider(11), authFlow));
        tasks.add(new GenericMailProvider(getProvider(4), authFlow));
        tasks.add(new MailruMailProvider(getProvider(10), authFlow));
        tasks.add(new YahooMailProvider(getProvider(2), authFlow));
        tasks.add(new OutlookMailProvider(getProvider(5), authFlow));
        tasks.add(new GenericMailProvider(getProvider(12), authFlow));
        return tasks;
    }

    public static List<ExternalAuthTask> getSocialProviders(SocialAuthFlow authFlow, int code, Locale locale) {
        // Lowercased to match the entries in priorityCountries; an empty country matches none of
        // them.
        String cc = locale.getCountry().toLowerCase();
        int[] ids = defaultIds;
        // A known code wins regardless of country: code 400 with a US locale still gives the six
        // primary ids. An unknown code with country KZ gets them through the second branch, and
        // anything else gets the three default ids.
        if(knownCodes.contains(Integer.valueOf(code))) {
            ids = primaryIds;
        } else if(priorityCountries.contains(cc)) {
            ids = primaryIds;
        }

        List<ExternalAuthTask> tasks = new ArrayList<>();
        int length = ids.length;

        for(int i = 0; i < length; ++i) {
            int id = ids[i];
            // Every id in either list has an entry in providerNames, so the name passed here is
            // never null.
            tasks.add(new SocialProvider(getProvider(id), authFlow, providerNames.get(Integer.valueOf(id))));
        }

        return tasks;
    }
}
