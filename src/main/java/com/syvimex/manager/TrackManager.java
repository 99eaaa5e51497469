package com.syvimex.manager;

import com.syvimex.utils.SyvimexLog;

import java.util.LinkedHashMap;
import java.util.Map;

/** Records tracking events and third-party errors through the log. */
public class TrackManager {

    public void trackEvent(a event) {
        SyvimexLog.info("TrackManager", event.toString());
    }

    public void notifyThirdplatformErroeInfo(String where, String message) {
        SyvimexLog.error("TrackManager", where + " : " + message);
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
