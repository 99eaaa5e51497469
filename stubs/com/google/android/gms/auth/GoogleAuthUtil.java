// Stand-in for Google Play services' GoogleAuthUtil: token from the AccountManager (plain stand-in, not the real SDK)
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;

public final class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS) {
            throw new GooglePlayServicesAvailabilityException(status, "Google Play services needed", null);
        }
        // Only a token already cached by AccountManager is returned; none is fetched from Google's
        // servers as the library does.
        String token = AccountManager.get(context).peekAuthToken(new Account(accountName, "com.google"), scope);
        if (token == null) {
            Intent grant = new Intent("com.google.android.gms.auth.GRANT_PERMISSION")
                    .putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName).putExtra("scope", scope);
            throw new UserRecoverableAuthException("Permission needed for " + scope, grant);
        }
        return token;
    }
}
