// Stand-in for the VK SDK's VKResponse (plain stand-in, not the real SDK)
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {
    public JSONObject json;

    public VKResponse(JSONObject json) {
        this.json = json;
    }
}
