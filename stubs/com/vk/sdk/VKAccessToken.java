// Stand-in for the VK SDK's VKAccessToken, with the current token (plain stand-in, not the real SDK)
package com.vk.sdk;

public class VKAccessToken {
    static volatile VKAccessToken current;
    public String accessToken;
    public String userId;

    VKAccessToken(String accessToken, String userId) {
        this.accessToken = accessToken;
        this.userId = userId;
    }

    /** The token of the current session; null before authorization and after logout. */
    public static VKAccessToken currentToken() {
        return current;
    }
}
