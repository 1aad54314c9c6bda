/*
 * Sells coin products through Google Play in-app billing, with the app's server owning the
 * catalog, the orders and receipt checks. loadProducts fetches the catalog and sorts it by coin
 * count, then initBilling sets up the billing helper and queries inventory. The inventory callback
 * sends any owned purchases to the server and fills in store names and prices before notifying
 * every PurchaseListener. startPurchase makes sure a Google account can be read, asks the server
 * for an order, and launches the purchase flow with a payload holding tradeId, uid and account. A
 * finished purchase is verified by the server and consumed only when it reports complete_status 1;
 * the host activity must forward activity and permission results here.
 */
package com.quavovo.hsing.utils;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.zip.CryptoUtils;
import com.quavovo.hsing.pay.billing.BillingHelper;
import com.quavovo.hsing.pay.billing.BillingResult;
import com.quavovo.hsing.pay.billing.Inventory;
import com.quavovo.hsing.pay.billing.Purchase;
import com.quavovo.hsing.pay.billing.SkuDetails;
import com.quavovo.hsing.model.CoinProduct;
import com.quavovo.hsing.model.TransactionInfo;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.ToastUtils;
import com.quavovo.hsing.dialog.ItemSelectListener;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePurchaseManager {
    /**
     * Created in initBilling and set to null in dispose; callbacks check for null so late results
     * after dispose are dropped.
     */
    private BillingHelper billingHelper;
    /**
     * Prefixed to the account name before SHA-1 hashing to form account_key, both when ordering
     * and when verifying, so the two requests send the same key for the same account.
     */
    private String hashSalt = "ACCOUNT_KEY_SALT";
    /**
     * Kept index-aligned with productIds: entry i of each describes the same product, which the
     * inventory handler relies on when filling names and prices.
     */
    private ArrayList<CoinProduct> products = new ArrayList<>();
    private ArrayList<String> productIds = new ArrayList<>();
    private ArrayList<PurchaseListener> listeners = new ArrayList<>();

    /**
     * The three handlers are built once and reused for every billing call, so each call reports to
     * the same shared state.
     */
    private BillingHelper.OnInventoryQueryListener inventoryListener = new InventoryLoadedHandler();
    private BillingHelper.OnPurchaseFinishedListener purchaseFinishedListener = new PurchaseFinishedHandler();
    private BillingHelper.OnConsumeFinishedListener consumeFinishedListener = new ConsumeFinishedHandler();
    private ConfirmDialog requestPermissionDialog;
    private ConfirmDialog rejectPermissionDialog;
    /**
     * Product the user tried to buy while the account check was pending; read back when the
     * chooser or permission result arrives so the purchase resumes.
     */
    private String pendingProductId;

    /**
     * Returns the name of the first account whose type is "com.google", or an empty string when
     * none is visible, which startPurchase treats as "no account available".
     */
    private String getGoogleAccountName() {
        AccountManager accountManager = (AccountManager) HSingApplication.getInstance().getSystemService(Context.ACCOUNT_SERVICE);
        Account accounts[] = accountManager.getAccounts();
        for (Account account : accounts) {
            if (account.type.equals("com.google")) {
                return account.name;
            }
        }

        return "";
    }

    /**
     * Listeners are held strongly until removed, so a screen that adds itself should remove itself
     * before it goes away.
     */
    public void removeListener(PurchaseListener listener) {
        listeners.remove(listener);
    }

    /**
     * Duplicate adds are ignored, so each listener gets each callback once.
     */
    public void addListener(PurchaseListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Each step checks for null first, so calling this twice or before initBilling is harmless.
     */
    public void dispose() {
        if (billingHelper != null) {
            try {
                // A failure while releasing the billing connection is only logged, so the dialogs
                // below are still dismissed and the helper is still cleared.
                billingHelper.dispose();
            } catch (Exception e) {
                e.printStackTrace();
            }
            billingHelper = null;
        }
        if (requestPermissionDialog != null) {
            requestPermissionDialog.dismiss();
            requestPermissionDialog = null;
        }
        if (rejectPermissionDialog != null) {
            rejectPermissionDialog.dismiss();
            rejectPermissionDialog = null;
        }
    }

    public void refreshInventory() {
        try {
            // Skipped when the helper is not set up yet or another billing operation is running,
            // so listeners see no loading state in those cases.
            if (billingHelper != null && !billingHelper.isBusy()) {
                billingHelper.queryInventoryAsync(true, productIds, inventoryListener);

                for (PurchaseListener listener : listeners) {
                    listener.showLoading();
                }
            }
        } catch (Exception e) {
            // Listeners get a null product list on failure, which lets them leave the loading
            // state they may have entered.
            ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.connect_google_play_failed));
            for (PurchaseListener listener : listeners) {
                listener.onProductsLoaded(null);
            }
            e.printStackTrace();
        }
    }

    /**
     * Requires uid and token from the application; the server answer is a JSON object keyed by
     * product id whose values carry a "coins" count.
     */
    public void loadProducts() { // 从服务器上获取产品列表
        HashMap<String, Object> requestParams = new HashMap<>();
        requestParams.put("uid", HSingApplication.getInstance().getUid());
        requestParams.put("token", HSingApplication.getInstance().getToken());

        ApiClient.request(ApiConfig.productListUrl, "loadProducts", ApiClient.HttpMethod.POST, requestParams, new ApiClient.Callback() {
            @Override
            public void onResult(int responseCode, String response, int totalLength, Object extra) {
                if (responseCode == 200) {
                    JSONObject jsonProduces = null;
                    try {
                        jsonProduces = new JSONObject(response);
                        // Holds only the coin counts, sorted below and used as the order in which
                        // products are placed.
                        ArrayList<Integer> id = new ArrayList<>();
                        ArrayList<CoinProduct> products = new ArrayList<>();
                        Iterator<String> iterator = jsonProduces.keys();
                        while (iterator.hasNext()) {
                            CoinProduct product = new CoinProduct();
                            String key = iterator.next();
                            product.mProductId = key;
                            // Entries whose value is not an object, or that lack "coins", add no
                            // count to id.
                            if (jsonProduces.get(key) instanceof JSONObject) {
                                JSONObject jsonProduct = (JSONObject) jsonProduces.get(key);
                                if (jsonProduct.has("coins")) {
                                    product.mCount = jsonProduct.getInt("coins");
                                    id.add(product.mCount);
                                }
                            }
                            products.add(product);
                        }

                        // 按照coinCount由小到大排序
                        Collections.sort(id);
                        GooglePurchaseManager.this.products.clear();
                        productIds.clear();
                        // For each sorted count, the first remaining product with that count is
                        // moved over and removed, and setting j to the size ends the inner loop.
                        // With two 100-coin products, id is [100,100]: the first pass takes one
                        // and the second pass takes the other, so duplicate counts are kept.
                        for (int i = 0; i < id.size(); i++) {
                            for (int j = 0; j < products.size(); j++) {
                                if (products.get(j).mCount == id.get(i)) {
                                    GooglePurchaseManager.this.products.add(products.get(j));
                                    productIds.add(products.get(j).mProductId);
                                    products.remove(j);
                                    j = products.size();
                                }
                            }
                        }

                        // 初始化google支付
                        initBilling();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 0, null);
    }

    /**
     * Returns true when the result was handled here; the caller should fall back to its own
     * handling when false.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
        // Request code 1 is the code used by showRequestPermissionDialog for the account chooser;
        // a cancelled chooser ends the flow silently.
        if (requestCode == 1) { // 是requestPermissionDialog的newChooseAccountIntent
            if (resultCode == Activity.RESULT_OK) {
                startPurchase(activity, pendingProductId);
            }

            return true;
        }

        if (billingHelper == null) {
            return false;
        }

        // Other codes, such as the 10001 used by requestOrder, go to the billing helper to finish
        // the purchase flow.
        return billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads "tradeId", the key buildTradeJson writes into the purchase payload; returns -1 when
     * the JSON cannot be parsed or the key is missing.
     */
    private int parseTradeId(String originalJson) {
        int result = -1;
        try {
            JSONObject jsonObject = new JSONObject(originalJson);
            result = jsonObject.getInt("tradeId");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * requestCode is not checked, so the caller should route only the GET_ACCOUNTS request from
     * showRequestPermissionDialog here. An empty grantResults, which happens when the request is
     * interrupted, counts as a refusal.
     */
    public void handlePermissionResult(int requestCode, String permissions[], int[] grantResults, Activity activity) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startPurchase(activity, pendingProductId);
        } else {
            showRejectPermissionDialog(activity);
        }
    }

    /**
     * Failures show the billing message and send a pay_fail report; successful purchases go on to
     * server verification.
     */
    private class PurchaseFinishedHandler implements BillingHelper.OnPurchaseFinishedListener {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            String msg = "Purchase finished: " + result + ", purchase: " + purchase;
            if (result.isFailure()) {
                ToastUtils.showText(HSingApplication.getInstance(), result.getMessage());
                Analytics.sendLogReport("pay_fail", "google play, result failed, msg " + result.getMessage());
                return;
            }

            handlePurchase(purchase);
        }
    }

    /**
     * Runs after both initBilling and refreshInventory queries.
     */
    private class InventoryLoadedHandler implements BillingHelper.OnInventoryQueryListener {
        @Override
        public void onInventoryLoaded(BillingResult result, Inventory inv) {
            if (billingHelper == null) {
                return;
            }

            // On failure listeners are not notified, so a screen that showed loading stays in that
            // state.
            if (result.isFailure()) {
                return;
            }

            // Owned purchases are sent for verification here too, so a purchase that was paid but
            // never verified or consumed is retried on each inventory load.
            ArrayList<String> ownedSkuList = inv.getAllOwnedSkus();
            if (ownedSkuList != null) {
                for (int i = 0; i < ownedSkuList.size(); i++) {
                    Purchase purchase = inv.getPurchase(ownedSkuList.get(i));
                    handlePurchase(purchase);
                }
            }

            // Indexes products with the same i as productIds, which depends on loadProducts
            // filling both lists in step. A product the store does not know keeps its server
            // fields without a name or price.
            for (int i = 0; i < productIds.size(); i++) {
                String productId = productIds.get(i); // productId
                SkuDetails skuDetails = inv.getSkuDetails(productId);
                if (skuDetails != null) {
                    products.get(i).mProductName = skuDetails.getTitle();
                    products.get(i).mProductPrice = skuDetails.getPrice();
                }
            }

            for (PurchaseListener listener : listeners) {
                listener.onProductsLoaded(products);
            }
        }
    }

    /**
     * The consume outcome is not passed on to listeners; they are already told of success before
     * consumption starts.
     */
    private class ConsumeFinishedHandler implements BillingHelper.OnConsumeFinishedListener {
        @Override
        public void onConsumeFinished(Purchase purchase, BillingResult result) {
            result.isSuccess();
        }
    }

    /**
     * Shows a blocking loading dialog until the server answers, and launches the billing flow only
     * if the answer checks out.
     */
    private void requestOrder(final Activity activity, final String productId, final String account) {
        LoadingDialog2.show(activity);

        HashMap<String, Object> requestParams = new HashMap<>();
        requestParams.put("uid", HSingApplication.getInstance().getUid());
        requestParams.put("token", HSingApplication.getInstance().getToken());
        requestParams.put("product_id", productId);
        requestParams.put("account", account);
        // The same salted SHA-1 hash is sent again in verifyPurchase, where it is computed from
        // the account read back from the purchase.
        requestParams.put("account_key", CryptoUtils.hash(hashSalt + account, "SHA-1"));
        ApiClient.request(ApiConfig.getOrderUrl, "getOrder", ApiClient.HttpMethod.GET, requestParams, new ApiClient.Callback() {
            @Override
            public void onResult(int responseCode, String response, int totalLength, Object extra) {
                LoadingDialog2.dismiss();
                // The order is dropped if the activity closed while waiting, because the purchase
                // flow needs a live activity.
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                if (responseCode == 200) {
                    JSONObject tradeJson;
                    try {
                        JSONObject jsonObject = ResponseParser.getResponseData(new JSONObject(response));
                        int uid = jsonObject.optInt("uid");
                        int tradeId = jsonObject.optInt("tradeId");
                        // Returns without launching when no valid uid can be found.
                        tradeJson = buildTradeJson(tradeId, account);
                        if (tradeJson == null) return;

                        int thisUid = HSingApplication.getInstance().getUid();
                        // Proceeds only when the order belongs to the logged-in user; a missing
                        // uid reads as 0 and so does not match a real user.
                        if (uid != thisUid) return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        // If another billing operation is running, the order is silently not
                        // launched.
                        if (!billingHelper.isBusy()) {
                            // The payload goes into the purchase, so parseTradeId and parseAccount
                            // can later recover tradeId and account from the purchase JSON.
                            billingHelper.launchPurchaseFlow(activity, productId, 10001, purchaseFinishedListener, tradeJson.toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.connect_google_play_failed));
                    }
                } else {
                    ToastUtils.showText(HSingApplication.getInstance(), "net error("+responseCode+")");
                    Analytics.sendLogReport("pay_fail", "getOrder, net error, code " + responseCode);
                }
            }
        }, 0, null);
    }

    /**
     * Null purchases are ignored, which covers owned SKUs for which the inventory returns no
     * purchase.
     */
    private void handlePurchase(final Purchase purchase) {
        if (purchase != null) {
            String originalJson = purchase.getOriginalJson();

            long currentTime = System.currentTimeMillis();
            Timestamp timestamp = new Timestamp(currentTime);

            TransactionInfo transactionInfo = new TransactionInfo();
            transactionInfo.setOrderId(purchase.getOrderId());
            transactionInfo.setProductId(purchase.getProductId());
            transactionInfo.setSingnatureData(purchase.getSignatureData());
            transactionInfo.setSignature(purchase.getSignature());
            transactionInfo.setTradeId(parseTradeId(originalJson));
            transactionInfo.setAccount(parseAccount(originalJson));
            // -1 means the server has not confirmed the transaction yet.
            transactionInfo.setCompleteStatus(-1);
            // The time recorded is when the device handles the purchase, not when it was bought,
            // formatted by Timestamp as "yyyy-mm-dd hh:mm:ss.fffffffff".
            transactionInfo.setPurchaseTime(timestamp.toString());

            verifyPurchase(transactionInfo, purchase);
        }
    }

    /**
     * Returns an empty string when the JSON cannot be parsed or has no "account", which then gets
     * hashed as the salt alone.
     */
    private String parseAccount(String originalJson) {
        String result = "";
        try {
            JSONObject jsonObject = new JSONObject(originalJson);
            result = jsonObject.getString("account");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * The dialog is built once and reused; its settings button opens this app's system settings
     * page so the user can grant the account permission.
     */
    public void showRejectPermissionDialog(Activity activity) {
        if (rejectPermissionDialog == null) {
            rejectPermissionDialog = new ConfirmDialog(activity);
            rejectPermissionDialog.setCancelable(false);
            rejectPermissionDialog.setCanceledOnTouchOutside(false);
            rejectPermissionDialog.setNegativeEnabled(false);
            rejectPermissionDialog.setTitle(ResourceManager.getInstance().getString(R.string.tip));
            rejectPermissionDialog.setMessage(ResourceManager.getInstance().getString(R.string.reject_account_permission_tip));

            rejectPermissionDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.allow_permission), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialog, int position) {
                    ActivityNavigator.openAppSettings(activity.getApplicationContext(), activity.getPackageName());
                }
            });

            rejectPermissionDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.cancel), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialog, int position) {
                    dialog.cancel();
                }
            });
        }

        rejectPermissionDialog.show();
    }

    /**
     * From Android O the app can see the account without a runtime permission once the user picks
     * it, so it checks for an account directly. On M to N it checks the GET_ACCOUNTS runtime
     * permission. Below M the permission is granted at install, so it goes straight to the order.
     */
    public void startPurchase(Activity activity, String productId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (TextUtils.isEmpty(getGoogleAccountName())) {
                showRequestPermissionDialog(activity);
                // Saved so handleActivityResult or handlePermissionResult can restart this
                // purchase with the same product.
                pendingProductId = productId;

                return ;
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                    showRequestPermissionDialog(activity);
                    pendingProductId = productId;

                    return;
                }
            }
        }

        // Read again after the checks; on older versions this can still be empty if no Google
        // account exists.
        String account = getGoogleAccountName();
        requestOrder(activity, productId, account);
    }

    /**
     * The dialog is built once with the first activity it was shown for, and its button keeps
     * using that activity even if a later call passes another one.
     */
    private void showRequestPermissionDialog(final Activity activity) {
        if (requestPermissionDialog == null) {
            requestPermissionDialog = new ConfirmDialog(activity);
            requestPermissionDialog.setCancelable(false);
            requestPermissionDialog.setCanceledOnTouchOutside(false);
            requestPermissionDialog.setTitle(ResourceManager.getInstance().getString(R.string.tip));
            requestPermissionDialog.setMessage(ResourceManager.getInstance().getString(R.string.request_account_permission_tip));
            requestPermissionDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.i_know), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialog, int position) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // The chooser is limited to Google accounts; picking one lets
                        // getGoogleAccountName see it on the next startPurchase.
                        Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, null, null, null, null);
                        // Code 1 must match the code checked first in handleActivityResult.
                        activity.startActivityForResult(intent, 1);
                    } else {
                        String permissions[] = new String[1];
                        permissions[0] = Manifest.permission.GET_ACCOUNTS;
                        // Uses code 1 as well; the answer arrives through handlePermissionResult.
                        ActivityCompat.requestPermissions(activity, permissions, 1);
                    }
                }
            });
            requestPermissionDialog.create();
        }
        requestPermissionDialog.show();
    }

    /**
     * Returns null when neither the application nor the current user gives a uid above zero. On a
     * JSON error it returns whatever keys were already put.
     */
    private JSONObject buildTradeJson(int tradeId, String account) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tradeId", tradeId);
            int uid = HSingApplication.getInstance().getUid();
            // Falls back to the stored current user when the application holds no uid, for example
            // 0 before login state is restored.
            if (uid <= 0) {
                uid = UserInfoManager.getInstance().getCurrentUser().uid;
            }
            if (uid <= 0) return null;
            jsonObject.put("uid", uid);
            jsonObject.put("account", account);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * The server decides the outcome through response_data.complete_status, and only status 1
     * returns early as a success.
     */
    private void verifyPurchase(final TransactionInfo transactionInfo, final Purchase purchase) {
        HashMap<String, Object> requestParams = new HashMap<>();
        requestParams.put("uid", HSingApplication.getInstance().getUid());
        requestParams.put("token", HSingApplication.getInstance().getToken());
        requestParams.put("signture", transactionInfo.getSignature());
        requestParams.put("signture_data", transactionInfo.getSingnatureData());
        requestParams.put("transaction_id", transactionInfo.getOrderId());
        requestParams.put("product_id", transactionInfo.getProductId());
        requestParams.put("tradeId", transactionInfo.getTradeId());
        requestParams.put("account", transactionInfo.getAccount());
        requestParams.put("account_key", CryptoUtils.hash(hashSalt + transactionInfo.getAccount(), "SHA-1"));

        ApiClient.request(ApiConfig.receiptUrl, "verifyPurchase", ApiClient.HttpMethod.POST, requestParams, new ApiClient.Callback() {
            @Override
            public void onResult(int responseCode, String response, int totalLength, Object extra) {
                String errMsg = response;
                // Error codes for the report: 1 means no HTTP status (responseCode 0), 2 a non-200
                // status, 3 a 200 answer that was not a success.
                int errCode = 1;

                if (responseCode == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.has("response_data")) {
                            JSONObject payload = jsonObject.getJSONObject("response_data");
                            int completeStatus = -1;
                            if (payload.has("complete_status")) {
                                completeStatus = payload.getInt("complete_status");
                            }

                            String tip = null;

                            switch(completeStatus) {
                                case 1:
                                    tip = ResourceManager.getInstance().getString(R.string.buy_in_success);
                                    // Listeners are told of success before the purchase is
                                    // consumed, and consumption is skipped if the helper is busy,
                                    // leaving the purchase owned until a later inventory load
                                    // verifies it again.
                                    ToastUtils.showWithIcon(HSingApplication.getInstance(), HSingApplication.getInstance().getResources().getDrawable(R.drawable.ic_), tip);

                                    for (PurchaseListener listener : listeners) {
                                        listener.onPurchaseCompleted();
                                    }

                                    if (!billingHelper.isBusy()) {
                                        billingHelper.consumeAsync(purchase, consumeFinishedListener);
                                    }

                                    return;
                                case 2:
                                    tip = ResourceManager.getInstance().getString(R.string.buy_no_product);
                                    ToastUtils.showText(HSingApplication.getInstance(), tip);
                                    break;
                                case 4:
                                    tip = ResourceManager.getInstance().getString(R.string.buy_no_price);
                                    ToastUtils.showText(HSingApplication.getInstance(), tip);
                                    break;
                                // Statuses 2, 4 and 0 show their own tip and then fall through to
                                // the generic failure toast below, so the user sees two messages.
                                // Unknown statuses show only the generic one.
                                case 0:
                                    tip = ResourceManager.getInstance().getString(R.string.buy_in_failure);
                                    ToastUtils.showText(HSingApplication.getInstance(), tip);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Any 200 answer that reaches this point, whether parsed or not, is reported
                    // as a server failure with the raw response.
                    errCode = 3;
                    errMsg = "server(" + response + ")";
                } else if (responseCode != 0) {
                    errCode = 2;
                    errMsg = "http(" + responseCode + ")";
                }
                ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.buy_in_failure));


                // Mirrors the verification request without account fields, so the failure report
                // can identify the transaction.
                JSONObject info = new JSONObject();
                try {
                    info.put("uid", HSingApplication.getInstance().getUid());
                    info.put("token", HSingApplication.getInstance().getToken());
                    info.put("signture", transactionInfo.getSignature());
                    info.put("signture_data", transactionInfo.getSingnatureData());
                    info.put("transaction_id", transactionInfo.getOrderId());
                    info.put("product_id", transactionInfo.getProductId());
                    info.put("tradeId", transactionInfo.getTradeId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Analytics.sendLogReport("receipt_verify_fail_android", "getReceipt, errorCode:" + errCode + ", errMsg:"+errMsg+", info:" + info.toString());
            }
        }, 0, null);
    }

    /**
     * Builds a new helper each time it is called and needs productIds already filled by
     * loadProducts so the query has SKUs to price.
     */
    public void initBilling() {
        String publicKey = ResourceManager.getInstance().getString(R.string.google_public_key);
        billingHelper = new BillingHelper(HSingApplication.getInstance(), publicKey);
        billingHelper.startSetup(new BillingHelper.OnSetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                // Listeners get null on setup failure, the same signal refreshInventory uses for a
                // failed connection.
                if (!result.isSuccess()) { // 失败
                    for (PurchaseListener listener : listeners) {
                        listener.onProductsLoaded(null);
                    }
                    return;
                }

                // Covers dispose being called while setup was still running.
                if (billingHelper == null || billingHelper.isBusy()) return;

                billingHelper.queryInventoryAsync(true, productIds, inventoryListener);

                for (PurchaseListener listener : listeners) {
                    listener.showLoading();
                }
            }
        });
    }

    /**
     * Callbacks are made from billing and network results. onProductsLoaded gets null on
     * connection failure and the sorted product list on success.
     */
    public interface PurchaseListener {
        void onProductsLoaded(ArrayList<CoinProduct> products);

        void showLoading();

        void onPurchaseCompleted();
    }
}
