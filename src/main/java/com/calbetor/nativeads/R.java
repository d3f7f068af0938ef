package com.calbetor.nativeads;

/**
 * Identificadors de recursos del connector d'anuncis natius.
 */
public final class R {

    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ad_badge_bg = 0x7f080050;
        public static int ad_card_bg = 0x7f080051;
        public static int ad_cta_bg = 0x7f080052;
        public static int ad_media_bg = 0x7f080053;
    }

    /** Layouts de l'anunci (native_ad_card / row / mid). */
    public static final class layout {
        private layout() {
        }

        public static int native_ad_card = 0x7f0b003a;
        public static int native_ad_mid = 0x7f0b003b;
        public static int native_ad_row = 0x7f0b003c;
    }

    public static final class id {
        private id() {
        }

        public static int ad_badge = 0x7f09003c;
        public static int ad_body = 0x7f09003d;
        public static int ad_cta = 0x7f09003f;
        public static int ad_headline = 0x7f090040;
        public static int ad_icon = 0x7f090041;
        public static int ad_image = 0x7f090042;
        public static int ad_media = 0x7f090046;
        public static int native_ad_view = 0x7f0900f0;
    }
}
