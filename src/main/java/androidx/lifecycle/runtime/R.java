package androidx.lifecycle.runtime;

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
     * IDs in this class.
     */
    public static final class id_2 {

        /**
         * View tag id for the view's lifecycle owner.
         */
        public static final int view_tree_lifecycle_owner = 2131362735;

        private id_2() {

        }

    }

}
