/*
 * Turns tracking events and third-party errors into log lines through SyvimexLog, under the tag
 * TrackManager. trackEvent logs at info level; error reports are logged at error level as where,
 * then " : ", then message.
 */
package com.syvimex.manager;

import com.syvimex.utils.SyvimexLog;

import java.util.LinkedHashMap;
import java.util.Map;

/** Records tracking events and third-party errors through the log. */
public class TrackManager {

    public void trackEvent(Event event) {
        SyvimexLog.info("TrackManager", event.toString());
    }

    public void notifyThirdplatformErroeInfo(String where, String message) {
        SyvimexLog.error("TrackManager", where + " : " + message);
    }

    /** A tracking event: its name and values. */
    public static class Event {

        private final String name;
        /**
         * A LinkedHashMap keeps insertion order, so Event("pay").put("a","1").put("b","2") prints
         * as "pay {a=1, b=2}". A repeated key keeps its first place but takes the new value.
         */
        private final Map<String, String> values = new LinkedHashMap<String, String>();

        public Event(String name) {
            this.name = name;
        }

        public Event put(String key, String value) {
            values.put(key, value);
            return this;
        }

        @Override
        public String toString() {
            return name + " " + values;
        }
    }
}
