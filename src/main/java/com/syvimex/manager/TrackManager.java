package com.syvimex.manager;

import java.util.LinkedHashMap;
import java.util.Map;

/** Records tracking events and third-party errors through the log. */
public class TrackManager {

    public void trackEvent(a event) {
        com.syvimex.utils.b.a("TrackManager", event.toString());
    }

    public void notifyThirdplatformErroeInfo(String where, String message) {
        com.syvimex.utils.b.c("TrackManager", where + " : " + message);
    }

    /** A tracking event: its name and values. */
    public static class a {

        private final String name;
        private final Map<String, String> values = new LinkedHashMap<String, String>();

        public a(String name) {
            this.name = name;
        }

        public a a(String key, String value) {
            values.put(key, value);
            return this;
        }

        @Override
        public String toString() {
            return name + " " + values;
        }
    }
}
