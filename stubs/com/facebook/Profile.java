// Stand-in for the Facebook SDK's Profile: set on login, cleared on logout (plain stand-in, not the real SDK)
package com.facebook;

public class Profile {
    private static Profile current;

    public static Profile getCurrentProfile() {
        return current;
    }

    public static void setCurrentProfile(Profile profile) {
        current = profile;
    }
}
