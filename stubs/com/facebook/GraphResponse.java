// Stand-in for the Facebook SDK's GraphResponse: HTTP status and JSON body (plain stand-in, not the real SDK)
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject json;
    private final int code;

    GraphResponse(JSONObject json, int code) {
        this.json = json;
        this.code = code;
    }

    public JSONObject getJSONObject() {
        return json;
    }

    public String getResponseCode() {
        return String.valueOf(code);
    }
}
