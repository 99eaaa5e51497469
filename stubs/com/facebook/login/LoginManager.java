// Stand-in for the Facebook SDK's LoginManager: starts the login screen; its answer becomes the current token and profile (plain stand-in, not the real SDK)
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class LoginManager {
    public static final int LOGIN_REQUEST_CODE = 30001;
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_USER_ID = "user_id";
    /** An ArrayList<String> extra, both in the request and in the answer. */
    public static final String EXTRA_PERMISSIONS = "permissions";
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) {
        manager.register(LOGIN_REQUEST_CODE, new CallbackManager.Registration<LoginResult>(callback) {
            @Override
            protected LoginResult result(Intent data) {
                ArrayList<String> granted = data.getStringArrayListExtra(EXTRA_PERMISSIONS);
                AccessToken token = new AccessToken(data.getStringExtra(EXTRA_ACCESS_TOKEN),
                        data.getStringExtra(EXTRA_USER_ID),
                        granted == null ? new HashSet<String>() : new HashSet<String>(granted));
                AccessToken.setCurrentAccessToken(token);
                // The profile set here is empty, with no name or id, unlike the SDK's profile for
                // the logged-in user.
                Profile.setCurrentProfile(new Profile());
                return new LoginResult(token);
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent("com.facebook.LOGIN")
                .putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions)), LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
