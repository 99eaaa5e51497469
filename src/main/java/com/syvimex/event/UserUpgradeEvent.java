/*
 * Carries a bind result code and the user map kept on success.
 */
package com.syvimex.event;

import java.util.Map;

public class UserUpgradeEvent extends BaseEvent<Map<String, String>> {

    public UserUpgradeEvent(int code, Map<String, String> user) {
        super(code, user);
    }
}
