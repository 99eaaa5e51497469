// Stand-in for Google Play services' GoogleAuthException (plain stand-in, not the real SDK)
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
