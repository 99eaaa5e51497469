package com.syvimex.event;

/** An event with a code (0 success, 1 cancel, 2 failure; 4 cancel for a share) and its data. */
public class BaseEvent<T> {

    private final int code;
    private final T data;

    public BaseEvent(int code, T data) {
        this.code = code;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }
}
