// Stand-in for the VK SDK's VKApi (plain stand-in, not the real SDK)
package com.vk.sdk.api;

public class VKApi {
    public static VKApiWall wall() {
        return new VKApiWall();
    }
}
