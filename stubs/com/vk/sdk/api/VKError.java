// Stand-in for the VK SDK's VKError (plain stand-in, not the real SDK)
package com.vk.sdk.api;

public class VKError {
    public int errorCode;
    public String errorMessage;
    public String errorReason;

    public VKError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
