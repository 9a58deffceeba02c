package com.Renrivo.android.api.base;

/**
 * Helper class.
 */
public final class R {

    /**
     * Private Constructor.
     */
    private R() {

    }

    /**
     * String resources.
     */
    public static final class string {

        private string() {

        }

        /**
         * Meta-data key for the api version.
         */
        public static final int meta_data_API_VERSION = 2131886297;

        /**
         * Meta-data key for the app version.
         */
        public static final int meta_data_APP_VERSION = 2131886298;

        /**
         * Meta-data key for the LocationID.
         */
        public static final int meta_data_LOCATIONID = 2131886299;

    }

}
