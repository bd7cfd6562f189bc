/*
 * Groups the enums that describe a configuration: the UI theme, the server affinity and the
 * service a credential set belongs to. Theme and Affinity parse strings and fall back to their
 * DEFAULT.
 */
package com.yandex.auth;

public class AmTypes
{
    public enum Theme
    {
        DARK,
        LIGHT,

        @Deprecated
        KIT,
        
        @Deprecated
        ERIKA_LIGHT,
        
        @Deprecated
        ERIKA,

        MUSIC,
        MUSIC_UA;

        public static final Theme DEFAULT = LIGHT;

        /**
         * Matches the exact constant name, case-sensitively; null or unknown text, e.g. "music",
         * yields LIGHT.
         */
        public static Theme getValue(String value)
        {
            for (Theme theme : Theme.values())
            {
                if (theme.toString().equals(value))
                    return theme;
            }

            return DEFAULT;
        }
    }

    public enum Affinity
    {
        PROD,
        TEST;

        public static final Affinity DEFAULT = Affinity.PROD;

        public static Affinity getValue(String value)
        {
            for (Affinity affinity : Affinity.values())
            {
                if (affinity.toString().equals(value))
                    return affinity;
            }

            return DEFAULT;
        }
    }

    public enum Service
    {
        LOGIN,
        TEAM,
        PAYMENT,
    }
}
