package com.Renrivo.android.chayns.api;

public final class R {
    private R() {
    }

    public static final class string {
        public final static int chayns_api_URL;
        public final static int chayns_api_URL_DEBUG;

        public final static int api_version = 2131886111;

        public final static int meta_data_API_VERSION = 2131886297;
        public final static int meta_data_LOCATIONID = 2131886299;

        public final static int meta_data_APP_VERSION = 2131886298;

        public final static int com_renrivo_android_chayns_api_SITEID1 = 2131886146;

        public final static int com_renrivo_android_chayns_api_SITEID2 = 2131886147;

        static {
            chayns_api_URL = 2131886131;
            chayns_api_URL_DEBUG = 2131886132;
        }

        private string() {
        }

    }
}
