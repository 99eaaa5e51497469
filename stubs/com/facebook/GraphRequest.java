// Stand-in for the Facebook SDK's GraphRequest: one HTTP call to the graph address, answered on the main thread (plain stand-in, not the real SDK)
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken token;
    private final String graphPath;
    private final Bundle params;
    private final HttpMethod method;
    private final Callback callback;

    public GraphRequest(AccessToken token, String graphPath, Bundle params, HttpMethod method, Callback callback) {
        this.token = token;
        this.graphPath = graphPath;
        this.params = params;
        this.method = method;
        this.callback = callback;
    }

    public void executeAsync() {
        new Thread() {
            @Override
            public void run() {
                final GraphResponse response = execute();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCompleted(response);
                    }
                });
            }
        }.start();
    }

    private GraphResponse execute() {
        int code = -1;
        JSONObject json = null;
        try {
            String query = "access_token=" + URLEncoder.encode(token.getToken(), "UTF-8");
            if (params != null) {
                for (String key : params.keySet()) {
                    query += "&" + key + "=" + URLEncoder.encode(params.getString(key), "UTF-8");
                }
            }
            boolean post = method == HttpMethod.POST;
            // The base address comes from FacebookSdk.setGraphAddress, not the public graph host,
            // and graphPath is appended as given.
            URL url = new URL(FacebookSdk.graphAddress + graphPath + (post ? "" : "?" + query));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            if (post) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.getOutputStream().write(query.getBytes("UTF-8"));
            }
            code = connection.getResponseCode();
            Scanner body = new Scanner(code < 400 ? connection.getInputStream() : connection.getErrorStream(), "UTF-8");
            json = new JSONObject(body.useDelimiter("\\A").next());
        } catch (Exception e) {
            // No connection or no JSON body: the response keeps what was read.
        }
        // Any failure leaves code at -1 or json at null; there is no error object like the SDK's
        // GraphResponse.getError().
        return new GraphResponse(json, code);
    }
}
