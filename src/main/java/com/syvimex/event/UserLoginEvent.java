/*
 * Carries a sign-in result code and the kept user's string map.
 */
package com.syvimex.event;

import java.util.Map;

public class UserLoginEvent extends BaseEvent<Map<String, String>> {

    public UserLoginEvent(int code, Map<String, String> user) {
        super(code, user);
    }
}
