/*
 * Re-exports the library's resource ids as public constants grouped into styles, layouts and view
 * ids. Code such as SslPinningDialogFragment refers to them through this one class instead of
 * through R directly.
 */
package com.yandex.sslpinning;

@SuppressWarnings("PackageVisibleField")
public final class SslPinningResources {

    public static final class Styles {

        public static final int SslPinningDialog_Window = R.style.SslPinningDialog_Window;

        public static final int ssl_pinning_dialog = R.style.ssl_pinning_dialog;
        public static final int ssl_pinning_dialog_text = R.style.ssl_pinning_dialog_text;
        public static final int ssl_pinning_dialog_btn_negative = R.style.ssl_pinning_dialog_btn_negative;
        public static final int ssl_pinning_dialog_btn = R.style.ssl_pinning_dialog_btn;

    }

    public static final class Layouts {

        public static final int ssl_pinning_dialog = R.layout.ssl_pinning_dialog;

    }

    /**
     * The two button ids are looked up in onCreateView and compared in onClick of
     * SslPinningDialogFragment.
     */
    public static final class Ids {

        public static final int ssl_pinning_dialog_scroll = R.id.ssl_pinning_dialog_scroll;
        public static final int ssl_pinning_dialog_text = R.id.ssl_pinning_dialog_text;

        public static final int ssl_pinning_button_cancel = R.id.ssl_pinning_button_cancel;
        public static final int ssl_pinning_button_proceed = R.id.ssl_pinning_button_proceed;

    }
}
