/*
 * Sends an order's verification data to the server's /order/update path and reports success, or
 * the server's failure code and message. The parameter map is built once in the constructor, and
 * every call to requestParameters returns that same map.
 */
package com.syvimex.network;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** Has the game server verify an order's receipt (the verification map) and mark the order paid. */
public abstract class UpdateOrderTask extends ServerTask {

    private final Map<String, String> parameters;

    public UpdateOrderTask(String orderId, int apiVersion, Map<String, String> verification) {
        super("/order/update");
        // Copies the caller's verification map so it is never changed. order_id and api_version
        // are added after the copy, so they replace any verification keys with the same names. A
        // null map throws here.
        parameters = new HashMap<String, String>(verification);
        parameters.put("order_id", orderId);
        parameters.put("api_version", String.valueOf(apiVersion));
    }

    protected abstract void onUpdateOrderSuccess();

    protected abstract void onUpdateOrderFailed(int code, String message);

    @Override
    protected Map<String, String> requestParameters() {
        return parameters;
    }

    @Override
    protected void onAnswer(JSONObject answer) {
        int code = answer.optInt("code", 1);
        if (code == 0) {
            onUpdateOrderSuccess();
        } else {
            onUpdateOrderFailed(code, answer.optString("message"));
        }
    }
}
