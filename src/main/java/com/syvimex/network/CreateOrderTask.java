/*
 * Posts a new order to the server's /order path for the signed-in user and reports the outcome
 * through two abstract callbacks. connect first checks the engine's user token. If there is none,
 * it calls onCreateOrderFailed(-16, ...) at once, on the caller's thread, and sends nothing.
 * Otherwise ServerTask sends the parameters, and onAnswer turns the server's code into success or
 * failure on the main thread.
 */
package com.syvimex.network;

import com.syvimex.manager.PaymentManager;
import com.syvimex.ui.origin.TouristLoginStage;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** Creates an order on the game server for the signed-in user; without one it fails with -16 at once. */
public abstract class CreateOrderTask extends ServerTask {

    private final String platform;
    private final PaymentManager.PaymentRequest request;

    public CreateOrderTask(String platform, PaymentManager.PaymentRequest request) {
        super("/order");
        this.platform = platform;
        this.request = request;
    }

    protected abstract void onCreateOrderSuccess(String orderId, JSONObject extras);

    protected abstract void onCreateOrderFailed(int code, String message);

    @Override
    public void connect() {
        // This check runs before super.connect, so a missing user starts no thread and shows no
        // loading dialog.
        if (!TouristLoginStage.StringUtils.isNotEmpty(userToken())) {
            onCreateOrderFailed(-16, "No user is signed in.");
            return;
        }
        super.connect();
    }

    @Override
    protected Map<String, String> requestParameters() {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("user_token", userToken());
        parameters.put("platform", platform);
        parameters.put("product_id", request.getProductId());
        // The amount is sent as the double's string form: 0.99 becomes "0.99" and 5 becomes "5.0".
        parameters.put("amount", String.valueOf(request.getAmount()));
        parameters.put("currency", request.getCurrency());
        parameters.put("game_coin_amount", String.valueOf(request.getGameCoinAmount()));
        return parameters;
    }

    @Override
    protected void onAnswer(JSONObject answer) {
        // A missing code reads as 1, so an answer without one counts as a failure. The -10 answer
        // for an unreachable server also ends in onCreateOrderFailed.
        int code = answer.optInt("code", 1);
        if (code == 0) {
            onCreateOrderSuccess(answer.optString("order_id"), answer.optJSONObject("extras"));
        } else {
            onCreateOrderFailed(code, answer.optString("message"));
        }
    }
}
