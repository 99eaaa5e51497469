package com.syvimex.engine.controller;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.syvimex.event.EventBus;
import com.syvimex.event.UserLoginEvent;
import com.syvimex.event.UserUpgradeEvent;
import com.syvimex.manager.TrackManager;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.Map;

/**
 * The engine. b.a() hands out the one instance; the game starts it once with
 * a(Activity, Map) and its settings, then posts its activity results and life-cycle on eventBus.
 */
public class b {

    /** Setting keys the game passes to a(Activity, Map). */
    public static final String SERVER_URL = "server_url";
    public static final String PICTURE_TYPE = "picture_type";
    public static final String PAYTOKEN_TYPE = "paytoken_type";

    private static final b instance = new b();

    public EventBus eventBus;
    /** The game's Activity and the current one. */
    public a t;
    /** The Facebook token store. */
    public c s;
    public final TrackManager x = new TrackManager();
    public final TrackManager p = x;
    /** The Facebook picture type and the paytoken type, from the settings. */
    public String y, k;
    /** The game server's base address, from the settings. */
    public String v;
    /** The signed-in user (user_id, user_name, user_token, email, picture, platform, head_portrait). */
    public Map<String, String> u;
    /** The account's bound platforms (tp_name, social_identifier, display_name) as the server reported them. */
    public JSONArray z;

    private Context context;
    private Handler handler;
    private ProgressDialog dialog;

    public static b a() {
        return instance;
    }

    /** Starts the engine with the game's Activity and its settings. */
    public void a(Activity activity, Map<String, String> settings) {
        context = activity;
        handler = new Handler(Looper.getMainLooper());
        dialog = null;
        eventBus = new EventBus();
        t = new a(activity);
        s = new c(activity);
        v = settings.get(SERVER_URL);
        y = settings.get(PICTURE_TYPE);
        k = settings.get(PAYTOKEN_TYPE);
        u = null;
        z = null;
    }

    public Context h() {
        return context;
    }

    public Activity f() {
        return t.b();
    }

    public Activity g() {
        return t.b();
    }

    /** Shows the loading dialog with the message. */
    public void a(final String message) {
        a(new Runnable() {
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
    public void d() {
        a(new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }

    /** Shows the message as a toast. */
    public void b(String message) {
        a(new b$7(this, message));
    }

    public void a(Runnable runnable) {
        handler.post(runnable);
    }

    public void a(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    /** Login success: keeps the user and posts UserLoginEvent(0, user). */
    public void a(String userId, String userName, String userToken, String email, String picture,
            String platform, String headPortrait) {
        eventBus.post(new UserLoginEvent(0, e(userId, userName, userToken, email, picture, platform, headPortrait)));
    }

    /** Bind success: keeps the user and posts UserUpgradeEvent(0, user). */
    public void b(String userId, String userName, String userToken, String email, String picture,
            String platform, String headPortrait) {
        eventBus.post(new UserUpgradeEvent(0, e(userId, userName, userToken, email, picture, platform, headPortrait)));
    }

    private Map<String, String> e(String userId, String userName, String userToken, String email,
            String picture, String platform, String headPortrait) {
        u = new HashMap<String, String>();
        u.put("user_id", userId);
        u.put("user_name", userName);
        u.put("user_token", userToken);
        u.put("email", email);
        u.put("picture", picture);
        u.put("platform", platform);
        u.put("head_portrait", headPortrait);
        return u;
    }
}
