// Stand-in for the Facebook SDK's AccessTokenTracker: tracks nothing (plain stand-in, not the real SDK)
package com.facebook;

public class AccessTokenTracker {
    public void stopTracking() {
    }
}
