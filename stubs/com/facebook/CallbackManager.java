// Stand-in for the Facebook SDK's CallbackManager: hands a screen's result to the callback registered for its request code (plain stand-in, not the real SDK)
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;

public class CallbackManager {
    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /** A callback and how to read its result from an OK answer. */
    public abstract static class Registration<T> {
        private final FacebookCallback<T> callback;

        public Registration(FacebookCallback<T> callback) {
            this.callback = callback;
        }

        protected abstract T result(Intent data);
    }

    private final HashMap<Integer, Registration<?>> registrations = new HashMap<Integer, Registration<?>>();

    public void register(int requestCode, Registration<?> registration) {
        registrations.put(requestCode, registration);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Registration<?> r = registrations.get(requestCode);
        if (r != null) {
            deliver(r, resultCode, data == null ? new Intent() : data);
        }
        return r != null;
    }

    private static <T> void deliver(Registration<T> r, int resultCode, Intent data) {
        String error = data.getStringExtra("error");
        if (error != null) {
            r.callback.onError(new FacebookException(error));
        } else if (resultCode == Activity.RESULT_OK) {
            r.callback.onSuccess(r.result(data));
        } else {
            r.callback.onCancel();
        }
    }
}
