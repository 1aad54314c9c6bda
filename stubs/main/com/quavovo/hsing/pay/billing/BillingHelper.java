/*
 * Stand-in for the Google Play in-app billing helper (IAB v3 style). The Play billing service is
 * not reachable from this build, so setup always finishes with "billing unavailable", and like any
 * helper whose setup failed it refuses the inventory query, the purchase flow and consumption with
 * an IllegalStateException. No purchase ever succeeds.
 */
package com.quavovo.hsing.pay.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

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
    private final String publicKey;
    private boolean setupDone;
    private boolean disposed;

    public BillingHelper(Context context, String publicKey) {
        this.context = context == null ? null : context.getApplicationContext();
        this.publicKey = publicKey;
    }

    public void startSetup(OnSetupFinishedListener listener) {
        checkNotDisposed();
        if (listener != null) {
            listener.onSetupFinished(new BillingResult(BillingResult.RESPONSE_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device"));
        }
    }

    /** No asynchronous operation is ever in progress. */
    public boolean isBusy() {
        return false;
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    OnInventoryQueryListener listener) {
        checkSetupDone("queryInventory");
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
    }

    /** No purchase flow is ever started, so no activity result belongs to this helper. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        setupDone = false;
        disposed = true;
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("billing helper was disposed");
        }
    }

    private void checkSetupDone(String operation) {
        checkNotDisposed();
        if (!setupDone) {
            throw new IllegalStateException("billing helper is not set up, cannot " + operation);
        }
    }
}
