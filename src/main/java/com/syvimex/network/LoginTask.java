package com.syvimex.network;

import com.syvimex.engine.controller.EngineController;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Signs in with a third-party account on the game server, or binds it to the signed-in user when
 * isBind is "bind" (then the user's token goes along). The account's bound platforms go to the
 * engine's thirdPlatforms.
 */
public abstract class LoginTask extends ServerTask {

    private final String platform;
    private final String token;
    private final Map<String, String> extras;
    private final String isBind;

    public LoginTask(String platform, String token, Map<String, String> extras, String isBind) {
        super("/login");
        this.platform = platform;
        this.token = token;
        this.extras = extras;
        this.isBind = isBind;
    }

    protected abstract void onLoginSuccess(String userId, String userName, String userToken, String email,
            String picture);

    protected abstract void onLoginFailed(int code, String message);

    /** The platform account is bound to another user, named here. */
    protected abstract void onSwitchBind(String name);

    @Override
    protected Map<String, String> requestParameters() {
        Map<String, String> parameters = new HashMap<String, String>();
        if (extras != null) {
            parameters.putAll(extras);
        }
        parameters.put("platform", platform);
        parameters.put("token", token);
        if ("bind".equals(isBind)) {
            parameters.put("bind", "1");
            parameters.put("user_token", userToken());
        }
        return parameters;
    }

    @Override
    protected void onAnswer(JSONObject answer) {
        int code = answer.optInt("code", 1);
        if (code == 0) {
            EngineController.getInstance().thirdPlatforms = answer.optJSONArray("thirdplatforms");
            onLoginSuccess(answer.optString("user_id"), answer.optString("user_name"),
                    answer.optString("user_token"), answer.optString("email"), answer.optString("picture"));
        } else if (answer.has("bind_name")) {
            onSwitchBind(answer.optString("bind_name"));
        } else {
            onLoginFailed(code, answer.optString("message"));
        }
    }
}
