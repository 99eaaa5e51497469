/*
 * A marker event with no fields; posting it alone is the signal.
 */
package com.syvimex.event;

public class UserLogoutEvent {
}
