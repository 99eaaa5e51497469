// Stand-in for the VK SDK's VKUIHelper: holds the activity, turns the authorization answer into callbacks (plain stand-in, not the real SDK)
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.vk.sdk.api.VKError;

public class VKUIHelper {
    static Activity activity;

    public static void onCreate(Activity a) {
        onResume(a);
    }

    public static void onResume(Activity a) {
        if (a != null) activity = a;
    }

    public static void onDestroy(Activity a) {
        activity = null;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != VKSdk.VK_AUTH_REQUEST_CODE) return;
        String token = data == null ? null : data.getStringExtra(VKSdk.EXTRA_ACCESS_TOKEN);
        String userId = data == null ? null : data.getStringExtra(VKSdk.EXTRA_USER_ID);
        if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(token) && !TextUtils.isEmpty(userId)) {
            VKAccessToken.current = new VKAccessToken(token, userId);
            VKSdk.listener.onReceiveNewToken(VKAccessToken.current);
        } else {
            VKSdk.listener.onAccessDenied(new VKError(0, resultCode == Activity.RESULT_CANCELED
                    ? "User canceled authorization" : "Authorization failed"));
        }
    }
}
