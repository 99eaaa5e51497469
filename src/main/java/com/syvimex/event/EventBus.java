package com.syvimex.event;

import com.syvimex.event.handler.EventHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The event bus: register(EventHandler) registers a handler, post(Object) hands the event to every
 * handler method marked @Handle with the event's class, on the poster's thread.
 */
public class EventBus {

    private final List<EventHandler> handlers = new CopyOnWriteArrayList<EventHandler>();

    public void register(EventHandler handler) {
        handlers.add(handler);
    }

    public void post(Object event) {
        for (EventHandler handler : handlers) {
            for (Method method : handler.getClass().getDeclaredMethods()) {
                Handle handle = method.getAnnotation(Handle.class);
                if (handle != null && handle.value().isInstance(event)) {
                    try {
                        method.setAccessible(true);
                        method.invoke(handler, event);
                    } catch (InvocationTargetException e) {
                        throw new RuntimeException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }
}
