// Stand-in for the Facebook SDK's ShareApi: posts the link to "/me/feed" with the current token (plain stand-in, not the real SDK)
package com.facebook.share;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.share.model.ShareLinkContent;

public class ShareApi {
    public static void share(ShareLinkContent content, final FacebookCallback<Sharer.Result> callback) {
        new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/feed", content.toBundle(), HttpMethod.POST,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        // Success needs status 200 and a JSON body; anything else, including -1
                        // when nothing was read, reaches onError as "HTTP <code>".
                        if ("200".equals(response.getResponseCode()) && response.getJSONObject() != null) {
                            callback.onSuccess(new Sharer.Result(response.getJSONObject().optString("id")));
                        } else {
                            callback.onError(new FacebookException("HTTP " + response.getResponseCode()));
                        }
                    }
                }).executeAsync();
    }
}
