/*
 * Holds the fixed English messages the library shows; ServerTask uses network_loading_loading for
 * its loading dialog. The two Facebook_friendlist strings form one sentence when a name is placed
 * between them.
 */
package com.syvimex.utils;

/** The messages the library shows. */
public class SyvimexString {

    public static final String network_loading_loading = "Loading...";
    public static final String network_loading_login = "Logging in...";
    public static final String not_suport_googleplay = "This device does not support Google Play.";
    public static final String Facebook_friendlist_before = "Please log in to Facebook as ";
    public static final String Facebook_friendlist_bebind = ", the account bound to this game.";
}
