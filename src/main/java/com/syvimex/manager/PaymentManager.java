package com.syvimex.manager;

import java.util.ArrayList;

/** The calls a game makes to pay. */
public interface PaymentManager {

    /** One JSON string: error_code ("0" or "1"), error_message and price_info. */
    ArrayList<String> getPriceByProductId(ArrayList<String> productIds);

    /** True once the payment service is connected. */
    boolean getIsPay();

    void pay(PaymentRequest request, PaymentListener listener);

    /** How the game hears a payment's result. */
    interface PaymentListener {

        void onPaySuccess(String orderId, String productId);

        void onPayFailed(String message);

        void onPayCancel();

        void onUserTokenUnavailable();
    }

    class PaymentRequest {

        private final String productId;
        private final double amount;
        private final String currency;
        private final int gameCoinAmount;

        public PaymentRequest(String productId, double amount, String currency, int gameCoinAmount) {
            this.productId = productId;
            this.amount = amount;
            this.currency = currency;
            this.gameCoinAmount = gameCoinAmount;
        }

        public String getProductId() {
            return productId;
        }

        public double getAmount() {
            return amount;
        }

        public String getCurrency() {
            return currency;
        }

        public int getGameCoinAmount() {
            return gameCoinAmount;
        }
    }
}
