package com.syvimex.engine.controller;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.syvimex.event.EventBus;
import com.syvimex.event.UserLoginEvent;
import com.syvimex.event.UserUpgradeEvent;
import com.syvimex.manager.TrackManager;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.Map;

/**
 * The engine. getInstance() hands out the one instance; the game starts it once with
 * start(Activity, Map) and its settings, then posts its activity results and life-cycle on eventBus.
 */
public class EngineController {

    /** Setting keys the game passes to start(Activity, Map). */
    public static final String SERVER_URL = "server_url";
    public static final String PICTURE_TYPE = "picture_type";
    public static final String PAYTOKEN_TYPE = "paytoken_type";

    private static final EngineController instance = new EngineController();

    public EventBus eventBus;
    /** The game's Activity and the current one. */
    public ActivityHolder activities;
    /** The Facebook token store. */
    public TokenStore tokenStore;
    public final TrackManager trackManager = new TrackManager();
    /** The Facebook picture type and the paytoken type, from the settings. */
    public String pictureType, payTokenType;
    /** The game server's base address, from the settings. */
    public String serverUrl;
    /** The signed-in user (user_id, user_name, user_token, email, picture, platform, head_portrait). */
    public Map<String, String> user;
    /** The account's bound platforms (tp_name, social_identifier, display_name) as the server reported them. */
    public JSONArray thirdPlatforms;

    private Context context;
    private Handler handler;
    private ProgressDialog dialog;

    public static EngineController getInstance() {
        return instance;
    }

    /** Starts the engine with the game's Activity and its settings. */
    public void start(Activity activity, Map<String, String> settings) {
        context = activity;
        handler = new Handler(Looper.getMainLooper());
        dialog = null;
        eventBus = new EventBus();
        activities = new ActivityHolder(activity);
        tokenStore = new TokenStore(activity);
        serverUrl = settings.get(SERVER_URL);
        pictureType = settings.get(PICTURE_TYPE);
        payTokenType = settings.get(PAYTOKEN_TYPE);
        user = null;
        thirdPlatforms = null;
    }

    public Context getContext() {
        return context;
    }

    public Activity getGameActivity() {
        return activities.getGame();
    }

    /** Shows the loading dialog with the message. */
    public void showLoading(final String message) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (dialog == null) {
                    dialog = new ProgressDialog(context);
                    dialog.setCancelable(false);
                }
                dialog.setMessage(message);
                dialog.show();
            }
        });
    }

    /** Dismisses the loading dialog. */
    public void dismissLoading() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }

    /** Shows the message as a toast. */
    public void showToast(String message) {
        runOnMainThread(new ToastRunnable(this, message));
    }

    public void runOnMainThread(Runnable runnable) {
        handler.post(runnable);
    }

    public void runOnMainThread(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    /** Login success: keeps the user and posts UserLoginEvent(0, user). */
    public void notifyLoginSuccess(String userId, String userName, String userToken, String email, String picture,
            String platform, String headPortrait) {
        eventBus.post(new UserLoginEvent(0, keepUser(userId, userName, userToken, email, picture, platform, headPortrait)));
    }

    /** Bind success: keeps the user and posts UserUpgradeEvent(0, user). */
    public void notifyBindSuccess(String userId, String userName, String userToken, String email, String picture,
            String platform, String headPortrait) {
        eventBus.post(new UserUpgradeEvent(0, keepUser(userId, userName, userToken, email, picture, platform, headPortrait)));
    }

    private Map<String, String> keepUser(String userId, String userName, String userToken, String email,
            String picture, String platform, String headPortrait) {
        user = new HashMap<String, String>();
        user.put("user_id", userId);
        user.put("user_name", userName);
        user.put("user_token", userToken);
        user.put("email", email);
        user.put("picture", picture);
        user.put("platform", platform);
        user.put("head_portrait", headPortrait);
        return user;
    }

    /** Shows a message as a toast; showToast(String) runs it on the main thread. */
    public static class ToastRunnable implements Runnable {

        private final EngineController controller;
        private final String message;

        public ToastRunnable(EngineController controller, String message) {
            this.controller = controller;
            this.message = message;
        }

        @Override
        public void run() {
            Toast.makeText(controller.getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }
}
