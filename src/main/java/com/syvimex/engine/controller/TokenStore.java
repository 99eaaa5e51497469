package com.syvimex.engine.controller;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the Facebook token and user id in the game's preferences. */
public class TokenStore {

    private final SharedPreferences preferences;

    TokenStore(Context context) {
        preferences = context.getSharedPreferences("syvimex", Context.MODE_PRIVATE);
    }

    public void saveFacebookToken(String token, String userId) {
        preferences.edit().putString("facebook_token", token).putString("facebook_user_id", userId).apply();
    }
}
