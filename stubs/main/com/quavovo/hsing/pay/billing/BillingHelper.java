/*
 * Stand-in for the Google Play in-app billing helper (IAB v3 style), talking to the store stand-in
 * PlayStore: setup succeeds, an inventory query lists the store's details of the skus asked for and
 * the purchases this device owns, the purchase flow buys from the store (which never gets paid, see
 * PlayStore) and consumption asks the store. Answers come on the main thread, as the real helper
 * delivers them; the purchase flow's screen is not shown, its result goes straight to the listener.
 */
package com.quavovo.hsing.pay.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingHelper {

    public interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface OnInventoryQueryListener {
        void onInventoryLoaded(BillingResult result, Inventory inventory);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());

    public BillingHelper(Context context, String publicKey) {
        this.context = context == null ? null : context.getApplicationContext();
    }

    public void startSetup(OnSetupFinishedListener listener) {
        if (listener != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSetupFinished(new BillingResult(BillingResult.RESPONSE_OK, "Setup successful."));
                }
            });
        }
    }

    /** Operations finish at once on the store's side, so none is ever in progress. */
    public boolean isBusy() {
        return false;
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    OnInventoryQueryListener listener) {
        Map<String, SkuDetails> details = new HashMap<>();
        BillingResult result = new BillingResult(BillingResult.RESPONSE_OK, "Inventory refresh successful.");
        try {
            if (querySkuDetails && moreSkus != null) {
                for (String sku : moreSkus) {
                    SkuDetails d = PlayStore.details(sku);
                    if (d != null) details.put(sku, d);
                }
            }
        } catch (Exception e) {
            result = new BillingResult(BillingResult.RESPONSE_ERROR, "Error refreshing inventory: " + e);
        }
        final BillingResult r = result;
        final Inventory inventory = new Inventory(details, PlayStore.owned());
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onInventoryLoaded(r, inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnPurchaseFinishedListener listener, String extraData) {
        Object bought;
        try {
            bought = PlayStore.buy(context.getPackageName(), sku, extraData);
        } catch (Exception e) {
            bought = new BillingResult(BillingResult.RESPONSE_ERROR, "Purchase failed: " + e);
        }
        final Object b = bought;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (b instanceof Purchase) {
                    listener.onPurchaseFinished(new BillingResult(BillingResult.RESPONSE_OK, "Success"), (Purchase) b);
                } else {
                    listener.onPurchaseFinished((BillingResult) b, null);
                }
            }
        });
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        BillingResult result;
        try {
            result = PlayStore.consume(purchase);
        } catch (Exception e) {
            result = new BillingResult(BillingResult.RESPONSE_ERROR, "Error consuming: " + e);
        }
        final BillingResult r = result;
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, r);
            }
        });
    }

    /** The purchase flow hands its result to the listener directly, so no activity result is ours. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
