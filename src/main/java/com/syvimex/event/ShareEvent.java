/*
 * Carries a share's result code and the platform's response string.
 */
package com.syvimex.event;

public class ShareEvent extends BaseEvent<String> {

    public ShareEvent(int code, String response) {
        super(code, response);
    }
}
