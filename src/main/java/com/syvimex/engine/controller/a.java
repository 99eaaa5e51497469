package com.syvimex.engine.controller;

import android.app.Activity;

/** Holds the game's Activity, b(), and the current one, a(), which a(Activity) sets. */
public class a {

    private final Activity game;
    private Activity current;

    a(Activity game) {
        this.game = game;
    }

    public Activity a() {
        return current;
    }

    public Activity b() {
        return game;
    }

    public void a(Activity activity) {
        current = activity;
    }
}
