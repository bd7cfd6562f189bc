package com.yandex.datasync;

public final class R {
    public static final class attr {
        public static final int movable = 2130772191;
        public static final int noninteractive = 2130772192;
    }

    public static final class styleable {
        public static final int[] PlatformView = {2130772191, 2130772192};
        public static final int PlatformView_movable = 0;
        public static final int PlatformView_noninteractive = 1;
    }

    public static final class plurals {
        public static final int i18n_days_full = 2131296257;
        public static final int i18n_meters_full = 2131296265;
        public static final int i18n_centimeters_full = 2131296256;
        public static final int i18n_inches_full = 2131296262;
        public static final int i18n_kilometers_full = 2131296263;
        public static final int i18n_miles = 2131296266;
        public static final int i18n_feet_full = 2131296259;
        public static final int i18n_miles_full = 2131296267;
        public static final int i18n_feet = 2131296258;
        public static final int i18n_inches = 2131296261;
        public static final int i18n_hours_full = 2131296260;
        public static final int i18n_years_full = 2131296273;
        public static final int i18n_minutes_full = 2131296270;
        public static final int i18n_kilometers_per_hour_full = 2131296264;
        public static final int i18n_miles_per_hour_full = 2131296269;
        public static final int i18n_seconds_full = 2131296271;
        public static final int i18n_years = 2131296272;
        public static final int i18n_miles_per_hour = 2131296268;
    }

    public static final class string {
        public static final int i18n_celsiuses = 2131230922;
        public static final int i18n_B = 2131230912;
        public static final int i18n_PB = 2131230917;
        public static final int i18n_days = 2131230924;
        public static final int i18n_GB = 2131230914;
        public static final int i18n_TB = 2131230919;
        public static final int i18n_minutes = 2131230930;
        public static final int i18n_hours = 2131230926;
        public static final int i18n_seconds = 2131230931;
        public static final int i18n_meters = 2131230929;
        public static final int i18n_KB = 2131230915;
        public static final int i18n_fahrenheits = 2131230925;
        public static final int i18n_EUR = 2131230913;
        public static final int i18n_USD = 2131230921;
        public static final int i18n_RUB = 2131230918;
        public static final int i18n_centimeters = 2131230923;
        public static final int i18n_MB = 2131230916;
        public static final int i18n_kilometers_per_hour = 2131230928;
        public static final int i18n_TRY = 2131230920;
        public static final int i18n_kilometers = 2131230927;
    }
}
