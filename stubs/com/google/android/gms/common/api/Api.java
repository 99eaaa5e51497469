// Stand-in for Google Play services' Api (plain stand-in, not the real SDK)
package com.google.android.gms.common.api;

public final class Api {
    public final String name;

    public Api(String name) {
        this.name = name;
    }
}
