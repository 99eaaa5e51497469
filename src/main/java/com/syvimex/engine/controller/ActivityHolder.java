package com.syvimex.engine.controller;

import android.app.Activity;

/** Holds the game's Activity, getGame(), and the current one, getCurrent(), which setCurrent(Activity) sets. */
public class ActivityHolder {

    private final Activity game;
    private Activity current;

    ActivityHolder(Activity game) {
        this.game = game;
    }

    public Activity getCurrent() {
        return current;
    }

    public Activity getGame() {
        return game;
    }

    public void setCurrent(Activity activity) {
        current = activity;
    }
}
