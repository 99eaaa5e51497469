/*
 * A marker event with no data; handlers match it only by its class.
 */
package com.syvimex.event;

public class PlatformReleaseEvent {
}
