// Stand-in base for the Facebook SDK's dialogs: a screen started for result with its own request code (plain stand-in, not the real SDK)
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

abstract class ScreenDialog<R> {
    private final Activity activity;
    private final int requestCode;

    ScreenDialog(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    public void registerCallback(CallbackManager manager, FacebookCallback<R> callback) {
        manager.register(requestCode, new CallbackManager.Registration<R>(callback) {
            @Override
            protected R result(Intent data) {
                return makeResult(data);
            }
        });
    }

    abstract R makeResult(Intent data);

    void start(String action, Bundle content) {
        activity.startActivityForResult(new Intent(action).putExtras(content), requestCode);
    }
}
