/*
 * Carries an invite's result code and the platform's request id.
 */
package com.syvimex.event;

public class InviteEvent extends BaseEvent<String> {

    public InviteEvent(int code, String requestId) {
        super(code, requestId);
    }
}
