/*
 * An empty marker event; a handler matches it by class, not by content.
 */
package com.syvimex.event.exevent;

public class ActivityStopEvent {
}
