/*
 * Exercises GooglePaymentManagerImpl against an InAppBillingStandIn bound in place of the Play
 * Store billing service, with the GameServer checking purchases under the billing key. A payment
 * runs as follows: pay starts an intent sender with request code 777, the test sends it and
 * captures the buy screen intent whose developerPayload is the order id, and
 * billing.answerBuyScreen builds the result data. answer then posts that result, after which the
 * manager should have the server verify the order and consume the purchase. owned counts purchases
 * the billing service still holds, so 0 means all were consumed.
 */
package com.syvimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingStandIn;
import com.syvimex.engine.billing.GooglePaymentManagerImpl;
import com.syvimex.engine.controller.EngineController;
import com.syvimex.event.PlatformReleaseEvent;
import com.syvimex.manager.PaymentManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GooglePaymentManagerImplTest extends GameTest {

    /** The billing stand-in, which only a test may set to paid. */
    static class Billing extends InAppBillingStandIn {
        /**
         * Defaults to false; the tests switch it to decide whether a buy screen ends in a
         * purchase.
         */
        boolean paid;

        Billing(Map<String, String> products) {
            super(RuntimeEnvironment.getApplication(), products);
        }

        @Override
        protected boolean paid() {
            return paid;
        }
    }

    private Billing billing;
    /**
     * Requests coins_100 for 0.99 USD with 100 as the last argument.
     */
    private final PaymentManager.PaymentRequest coins = new PaymentManager.PaymentRequest("coins_100", 0.99, "USD", 100);

    @Before
    public void start() throws Exception {
        Map<String, String> products = new HashMap<String, String>();
        products.put("coins_100", "$0.99");
        products.put("coins_500", "$3.99");
        billing = new Billing(products);
        startGame(billing.getPublicKey());
        // Any bindService to this component is handed billing as its binder, so the manager built
        // afterwards connects to it.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);
    }

    private GooglePaymentManagerImpl connected() {
        GooglePaymentManagerImpl payment = new GooglePaymentManagerImpl();
        // The service connection is delivered on the main looper, so idling completes the bind
        // before the manager is used.
        shadowOf(Looper.getMainLooper()).idle();
        return payment;
    }

    private PaymentManager.PaymentListener listener() {
        return new PaymentManager.PaymentListener() {
            public void onPaySuccess(String orderId, String productId) { calls.add("paySuccess " + orderId + " " + productId); }
            public void onPayFailed(String message) { calls.add("payFailed"); }
            public void onPayCancel() { calls.add("payCancel"); }
            public void onUserTokenUnavailable() { calls.add("userTokenUnavailable"); }
        };
    }

    private static JSONObject prices(PaymentManager payment, String... productIds) throws Exception {
        // Only the first entry of the returned list is read; it is a JSON object holding
        // error_code and, on success, a price_info array.
        return new JSONObject(payment.getPriceByProductId(new ArrayList<String>(Arrays.asList(productIds))).get(0));
    }

    /** Pays and returns the buy screen's intent once it is shown. */
    private Intent buyScreen(PaymentManager payment) throws Exception {
        // Kept to compare by reference, so the wait below ends only on a request newer than any
        // earlier test step's.
        final ShadowActivity.IntentSenderRequest before = shadowOf(activity).getLastIntentSenderRequest();
        payment.pay(coins, listener());
        await(() -> shadowOf(activity).getLastIntentSenderRequest() != before);
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(777, request.requestCode);
        // Sending the request starts the buy screen, which the application shadow records as the
        // next started activity.
        request.send();
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    private int owned() throws Exception {
        // Asks with API version 3 for in-app purchases and no continuation token; the size of the
        // purchase data list is the number still owned.
        return billing.getPurchases(3, activity.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size();
    }

    @Test
    public void priceLookup() throws Exception {
        GooglePaymentManagerImpl payment = new GooglePaymentManagerImpl();
        // Before the looper is idled the service is not yet bound, so paying is off and even a
        // known product gives error_code 1.
        assertFalse(payment.getIsPay());
        assertEquals("1", prices(payment, "coins_100").getString("error_code"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(payment.getIsPay());
        JSONObject known = prices(payment, "coins_100", "coins_500");
        assertEquals("0", known.getString("error_code"));
        assertEquals(2, new JSONArray(known.getString("price_info")).length());
        // A product the billing service does not know gives error_code 1 even once connected.
        assertEquals("1", prices(payment, "unknown").getString("error_code"));
    }

    @Test
    public void payVerifiesAndConsumesOrCancels() throws Exception {
        GooglePaymentManagerImpl payment = connected();
        payment.pay(coins, listener());
        // With nobody signed in, pay reports userTokenUnavailable right away and shows no buy
        // screen.
        assertEquals(Arrays.asList("userTokenUnavailable"), calls);

        signIn("vk", "vk-token", "Alice");
        billing.paid = true;
        Intent screen = buyScreen(payment);
        // The order id travels as the buy intent's developerPayload and comes back in paySuccess.
        String orderId = screen.getStringExtra("developerPayload");
        answer(777, Activity.RESULT_OK, billing.answerBuyScreen(screen));
        assertTrue(calls.contains("paySuccess " + orderId + " coins_100"));
        // The server sees the order as paid and the purchase is consumed, so nothing stays owned.
        await(() -> server.isPaid(orderId) && owned() == 0);

        billing.paid = false;
        screen = buyScreen(payment);
        Intent unpaid = billing.answerBuyScreen(screen);
        // The result code follows the answer's RESPONSE_CODE: 0 gives RESULT_OK and anything else
        // RESULT_CANCELED, which here ends in payCancel and no paid order.
        answer(777, unpaid.getIntExtra("RESPONSE_CODE", -1) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, unpaid);
        assertTrue(calls.contains("payCancel"));
        assertFalse(server.isPaid(screen.getStringExtra("developerPayload")));
    }

    @Test
    public void ownedPurchasesAreRestoredWhenBillingConnects() throws Exception {
        signIn("vk", "vk-token", "Alice");
        billing.paid = true;
        String orderId = buyScreen(connected()).getStringExtra("developerPayload");
        // Answering the buy screen directly, with no result posted, leaves the purchase owned but
        // unverified; the second one carries an order the server does not know.
        billing.answerBuyScreen(new Intent().putExtra("sku", "coins_100").putExtra("developerPayload", orderId));
        billing.answerBuyScreen(new Intent().putExtra("sku", "coins_100").putExtra("developerPayload", "no-such-order"));
        // A new manager connecting should restore what is owned: waiting for owned() == 0 requires
        // both purchases to be consumed, the unknown order included.
        connected();
        await(() -> server.isPaid(orderId) && owned() == 0);

        // The server can't be reached: the purchase stays until the retry a minute later.
        String laterId = buyScreen(connected()).getStringExtra("developerPayload");
        billing.answerBuyScreen(new Intent().putExtra("sku", "coins_100").putExtra("developerPayload", laterId));
        String serverUrl = EngineController.getInstance().serverUrl;
        // Closing the socket frees its port, so the engine's next URL points at a port where
        // nothing listens.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        EngineController.getInstance().serverUrl = "http://127.0.0.1:" + closed.getLocalPort();
        connected();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // The purchase stays owned after the failed verification.
        assertEquals(1, owned());
        EngineController.getInstance().serverUrl = serverUrl;
        // The URL is restored first, then the looper clock moves on one minute so the delayed
        // retry runs and succeeds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        await(() -> server.isPaid(laterId) && owned() == 0);
    }

    @Test
    public void releaseUnbindsBilling() throws Exception {
        GooglePaymentManagerImpl payment = connected();
        // PlatformReleaseEvent makes the manager unbind from billing, after which price lookups
        // fail with error_code 1 again.
        EngineController.getInstance().eventBus.post(new PlatformReleaseEvent());
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
        assertEquals("1", prices(payment, "coins_100").getString("error_code"));
    }
}
