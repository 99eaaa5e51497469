// Stand-in for the Google Play billing service: prices, the buy screen's answer and owned purchases signed
// with its own key, in memory; unpaid unless a test subclass overrides paid() (plain stand-in, not the real service).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingStandIn extends IInAppBillingService.Stub {

    private final Context context;
    private final Map<String, String> products; // sku -> price text
    private final KeyPair keys;
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>(); // token -> {sku, data, signature}

    public InAppBillingStandIn(Context context, Map<String, String> products) {
        this.context = context;
        this.products = products;
        try {
            // Purchases are signed with a key made fresh for each instance rather than the app's
            // Play key, so signatures verify only against getPublicKey().
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public PublicKey getPublicKey() {
        return keys.getPublic();
    }

    protected boolean paid() {
        return false;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus != null) {
            for (String sku : skus) {
                if (products.containsKey(sku)) {
                    // The type argument is ignored: each entry is typed inapp and carries only
                    // productId and price, without the title, description and price-in-micros
                    // fields the real service returns.
                    details.add(json("productId", sku, "type", "inapp", "price", products.get(sku)));
                }
            }
        }
        Bundle answer = answer(0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // A SKU that is already owned and not consumed still gets a buy intent here, whereas the
        // real service answers 7.
        if (!products.containsKey(sku)) {
            return answer(4);
        }
        Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE")
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle answer = answer(0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyScreen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    // The buy screen's result data: paid, it closes with RESULT_OK; unpaid, with RESULT_CANCELED and RESPONSE_CODE 1.
    public synchronized Intent answerBuyScreen(Intent buyScreenIntent) {
        Intent data = new Intent();
        if (!paid()) {
            return data.putExtra("RESPONSE_CODE", 1);
        }
        String sku = buyScreenIntent.getStringExtra("sku");
        String token = UUID.randomUUID().toString();
        String purchase = json("orderId", "GPA." + UUID.randomUUID(), "packageName", context.getPackageName(),
                "productId", sku, "purchaseTime", System.currentTimeMillis(), "purchaseState", 0,
                "developerPayload", buyScreenIntent.getStringExtra("developerPayload"), "purchaseToken", token);
        String signature;
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keys.getPrivate());
            signer.update(purchase.getBytes(StandardCharsets.UTF_8));
            signature = Base64.getEncoder().encodeToString(signer.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        owned.put(token, new String[] {sku, purchase, signature});
        return data.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        // All owned purchases come back in one answer: type and continuationToken are ignored, and
        // INAPP_CONTINUATION_TOKEN is never set.
        for (String[] purchase : owned.values()) {
            skus.add(purchase[0]);
            data.add(purchase[1]);
            signatures.add(purchase[2]);
        }
        Bundle answer = answer(0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }

    private static Bundle answer(int responseCode) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", responseCode);
        return answer;
    }

    private static String json(Object... pairs) {
        try {
            JSONObject object = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) {
                object.put((String) pairs[i], pairs[i + 1]);
            }
            return object.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
