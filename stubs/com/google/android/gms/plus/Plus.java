// Stand-in for Google Play services' Plus (plain stand-in, not the real SDK)
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;

public final class Plus {
    public static final Api API = new Api("plus");
}
