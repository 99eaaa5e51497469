// Stand-in for the Facebook SDK's FacebookSdk: app id and graph address in memory (plain stand-in, not the real SDK)
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static String applicationId;
    static String graphAddress;

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static void sdkInitialize(Context context) {
    }

    public static void setGraphAddress(String baseUrl) {
        graphAddress = baseUrl;
    }
}
