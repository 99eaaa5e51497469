// Stand-in for Google Play services' Games (plain stand-in, not the real SDK)
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Games {
    public static final Api API = new Api("games");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    public static void signOut(GoogleApiClient client) {
        client.disconnect();
    }
}
