/*
 * Holds one string helper: isNotEmpty is false for null and for zero-length strings.
 */
package com.syvimex.ui.origin;

public class TouristLoginStage {

    public static class StringUtils {

        /** True for a non-empty string. */
        public static boolean isNotEmpty(String value) {
            return value != null && value.length() > 0;
        }
    }
}
