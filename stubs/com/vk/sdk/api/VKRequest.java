// Stand-in for the VK SDK's VKRequest: a wall post, answered on the main thread (plain stand-in, not the real SDK)
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.VKAccessToken;

import org.json.JSONException;
import org.json.JSONObject;

public class VKRequest {
    public enum VKProgressType { Download, Upload }

    public abstract static class VKRequestListener {
        public void onComplete(VKResponse response) {}
        public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {}
        public void onError(VKError error) {}
        public void onProgress(VKProgressType progressType, long bytesLoaded, long bytesTotal) {}
    }

    public int attempts;
    private final VKParameters parameters;

    VKRequest(VKParameters parameters) {
        this.parameters = parameters;
    }

    /**
     * Keeps the post in memory, answering with its list position as post_id; the real SDK sends it
     * to the VK API over the network.
     */
    public void executeWithListener(final VKRequestListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (VKAccessToken.currentToken() == null) {
                    listener.onError(new VKError(5, "User authorization failed"));
                    return;
                }
                int postId = VKApiWall.store(parameters);
                try {
                    listener.onComplete(new VKResponse(new JSONObject("{\"response\":{\"post_id\":" + postId + "}}")));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }
}
