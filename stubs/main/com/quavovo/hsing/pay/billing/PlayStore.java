/*
 * Stand-in for the Google Play store behind the in-app billing helper: its product catalogue (the
 * titles and prices the Play Console lists), the purchases it made on this device, signed with the
 * store's key as Play signs the purchase data (SHA1withRSA, verified by the app's server with the
 * public key), and their consumption. No payment ever arrives: a purchase keeps purchaseState 4
 * (pending payment). Only code among the tests may set the store to paid (the private field paid,
 * through reflection); no path in the app does.
 */
package com.quavovo.hsing.pay.billing;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PlayStore {

    public static final int PURCHASED = 0;
    public static final int PENDING = 4;

    /** Set only by tests, through reflection: purchases are then paid. */
    private static boolean paid;

    /** sku, title, price. */
    private static final String[][] CATALOGUE = {
            {"hsing.coins.60", "60 Coins", "US$0.99"},
            {"hsing.coins.330", "330 Coins", "US$4.99"},
            {"hsing.coins.700", "700 Coins", "US$9.99"},
    };

    private static final KeyPair KEYS = newKeys();
    /** Purchases not consumed yet, by sku (one per sku, as the store allows). */
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static final Set<String> consumed = new HashSet<>();
    private static int orders;

    private PlayStore() {
    }

    private static KeyPair newKeys() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(1024);
            return g.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The key the app's server verifies purchase signatures with. */
    public static PublicKey publicKey() {
        return KEYS.getPublic();
    }

    /** Whether the purchase with this token was consumed. */
    public static synchronized boolean isConsumed(String token) {
        return consumed.contains(token);
    }

    static SkuDetails details(String sku) throws JSONException {
        for (String[] p : CATALOGUE) {
            if (p[0].equals(sku)) {
                return new SkuDetails(new JSONObject().put("productId", p[0]).put("type", "inapp")
                        .put("title", p[1]).put("price", p[2]).toString());
            }
        }
        return null;
    }

    static synchronized Map<String, Purchase> owned() {
        return new LinkedHashMap<>(owned);
    }

    /** Buys a listed product: the signed purchase, or a failure result. */
    static synchronized Object buy(String packageName, String sku, String payload) throws Exception {
        if (details(sku) == null) return new BillingResult(BillingResult.RESPONSE_ITEM_UNAVAILABLE, "Item unavailable");
        if (owned.containsKey(sku)) return new BillingResult(BillingResult.RESPONSE_ITEM_ALREADY_OWNED, "Item already owned");
        JSONObject o = new JSONObject();
        o.put("orderId", String.format("GPA.3300-%04d-%04d", ++orders, (int) (System.nanoTime() % 10000)));
        o.put("packageName", packageName);
        o.put("productId", sku);
        o.put("purchaseTime", System.currentTimeMillis());
        o.put("purchaseState", paid ? PURCHASED : PENDING);
        // The payload's fields (GooglePurchaseManager's tradeId and account) stand at the purchase's
        // top level, where the app reads them back.
        JSONObject fields = payload == null || payload.isEmpty() ? new JSONObject() : new JSONObject(payload);
        for (Iterator<String> k = fields.keys(); k.hasNext(); ) {
            String key = k.next();
            o.put(key, fields.get(key));
        }
        o.put("purchaseToken", UUID.randomUUID().toString());
        String json = o.toString();
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(KEYS.getPrivate());
        s.update(json.getBytes("UTF-8"));
        Purchase p = new Purchase(json, Base64.getEncoder().encodeToString(s.sign()));
        owned.put(sku, p);
        return p;
    }

    /** Consumes an owned purchase; a pending one cannot be consumed. */
    static synchronized BillingResult consume(Purchase p) throws JSONException {
        Purchase mine = owned.get(p.getProductId());
        if (mine == null || !mine.getToken().equals(p.getToken())) {
            return new BillingResult(BillingResult.RESPONSE_ITEM_NOT_OWNED, "Item not owned");
        }
        if (new JSONObject(mine.getOriginalJson()).optInt("purchaseState") != PURCHASED) {
            return new BillingResult(BillingResult.RESPONSE_ERROR, "Payment pending");
        }
        owned.remove(p.getProductId());
        consumed.add(p.getToken());
        return new BillingResult(BillingResult.RESPONSE_OK, "Successful consume of sku " + p.getProductId());
    }
}
