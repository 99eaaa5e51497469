package com.syvimex.event.handler;

/** An event handler: its methods marked with @Handle receive the events posted on the bus. */
public interface EventHandler {
}
