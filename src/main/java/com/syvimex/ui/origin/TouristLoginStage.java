package com.syvimex.ui.origin;

public class TouristLoginStage {

    public static class b {

        /** True for a non-empty string. */
        public static boolean a(String value) {
            return value != null && value.length() > 0;
        }
    }
}
