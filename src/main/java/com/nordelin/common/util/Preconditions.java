package com.nordelin.common.util;

public class Preconditions {

    /**
     * Checks that report a failure by their result instead of throwing.
     */
    public static class NoThrow {

        /**
         * Returns false for null rather than throwing, so callers must act on the result
         * themselves.
         */
        public static boolean checkNotNull(Object object) {
            return object != null;
        }
    }
}
