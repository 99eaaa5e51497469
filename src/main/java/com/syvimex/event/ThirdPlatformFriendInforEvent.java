/*
 * Carries a friend-list result code and the friends as a JSON array.
 */
package com.syvimex.event;

import org.json.JSONArray;

public class ThirdPlatformFriendInforEvent extends BaseEvent<JSONArray> {

    public ThirdPlatformFriendInforEvent(int code, JSONArray friends) {
        super(code, friends);
    }
}
