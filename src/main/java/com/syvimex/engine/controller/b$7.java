package com.syvimex.engine.controller;

import android.widget.Toast;

/** Shows a message as a toast; b.b(String) runs it on the main thread. */
public class b$7 implements Runnable {

    private final b controller;
    private final String message;

    public b$7(b controller, String message) {
        this.controller = controller;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(controller.h(), message, Toast.LENGTH_SHORT).show();
    }
}
