// Stand-in for the VK SDK's VKSdk: listener, authorization screen, logout (plain stand-in, not the real SDK)
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.vk.sdk.api.VKError;

public class VKSdk {
    public static final int VK_AUTH_REQUEST_CODE = 30011;
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_USER_ID = "user_id";
    static VKSdkListener listener;
    static String appId;

    public static void initialize(VKSdkListener sdkListener, String vkAppId) {
        listener = sdkListener;
        appId = vkAppId;
    }

    /** Starts the screen "com.vk.sdk.AUTHORIZE" (extras "scope": comma-joined, "app_id"). */
    public static void authorize(String... scope) {
        Activity activity = VKUIHelper.activity;
        if (activity == null) {
            listener.onAccessDenied(new VKError(0, "No activity to show authorization"));
            return;
        }
        Intent intent = new Intent("com.vk.sdk.AUTHORIZE")
                .putExtra("scope", TextUtils.join(",", scope)).putExtra("app_id", appId);
        activity.startActivityForResult(intent, VK_AUTH_REQUEST_CODE);
    }

    public static void logout() {
        VKAccessToken.current = null;
    }
}
