/*
 * Gives payment managers a shared front for the game. pay stores the game's PaymentListener and
 * then calls the subclass's doPay. The subclass reports the outcome later through the notify
 * methods, which pass it on to that stored listener.
 */
package com.syvimex.engine.manager;

import android.app.Activity;

import com.syvimex.engine.controller.EngineController;
import com.syvimex.manager.PaymentManager;

/** pay keeps the game's listener and hands the request to doPay; the notify methods reach the game. */
public abstract class AbstractPaymentManager implements PaymentManager {

    /**
     * Only one listener is held, so a new pay call replaces it, and any later result of an earlier
     * payment reaches the new listener. While it is null, each notify method does nothing.
     */
    private PaymentListener listener;

    @Override
    public void pay(PaymentRequest request, PaymentListener listener) {
        this.listener = listener;
        doPay(request);
    }

    protected abstract void doPay(PaymentRequest request);

    protected void notifyPaySuccess(String orderId, String productId) {
        if (listener != null) {
            listener.onPaySuccess(orderId, productId);
        }
    }

    protected void notifyPayFailed(String message) {
        if (listener != null) {
            listener.onPayFailed(message);
        }
    }

    protected void notifyCancelPay() {
        if (listener != null) {
            listener.onPayCancel();
        }
    }

    protected void notifyUserTokenUnavailable() {
        if (listener != null) {
            listener.onUserTokenUnavailable();
        }
    }

    protected Activity getActivityContext() {
        return EngineController.getInstance().getGameActivity();
    }
}
