/*
 * Runs a payment web page and bridges it to GooglePurchaseManager in both directions. The page
 * calls onGetProductList or onPayProduct through PaymentJsInterface; these hop to the UI thread
 * and call the manager. The manager's listener callbacks answer by running finishProductList with
 * the product JSON or refreshBean after a purchase. Activity results and permission results are
 * offered to the manager first.
 */
package com.quavovo.hsing.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import androidx.annotation.Nullable;

import com.quavovo.hsing.activity.PaymentWebActivity;
import com.quavovo.hsing.model.CoinProduct;
import com.quavovo.hsing.utils.GooglePurchaseManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 使用web view实现的支付页面
 */
public class PaymentWebFragment extends WebFragment implements GooglePurchaseManager.PurchaseListener {
   private GooglePurchaseManager paymentHelper;

   @Override
   protected JsBridge createJsInterface() {
      return new PaymentJsInterface();
   }

   /**
    * 网页物品列表
    */
   @Override
   public void onProductsLoaded(ArrayList<CoinProduct> products) {
      loadingView.hide();
      // Even with null products the page receives an empty array and the loading view is hidden;
      // if put fails, the partly filled object is still added.
      JSONArray jsonArray = new JSONArray();
      if (products != null) {
         for (CoinProduct product : products) {
            JSONObject jsonObject = new JSONObject();
            try {
               jsonObject.put("productId", product.mProductId);
               jsonObject.put("productName", product.mProductName);
               jsonObject.put("price", product.mProductPrice);
            } catch (JSONException e) {
               e.printStackTrace();
            }
            jsonArray.put(jsonObject);
         }
      }

      if (webView != null) {
         // 转义后放入单引号字符串，避免商品名中的引号破坏脚本
         String escaped = jsonArray.toString().replace("\\", "\\\\").replace("'", "\\'");
         webView.loadUrl("javascript:finishProductList('" + escaped + "')");
      }
   }

   /**
    * 购买成功
    */
   @Override
   public void onPurchaseCompleted() {
      if (webView != null) {
         webView.loadUrl("javascript:refreshBean()");
      }
   }

   @Override
   public void onActivityCreated(@Nullable Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      paymentHelper = new GooglePurchaseManager();
      paymentHelper.addListener(this);

   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // The manager sees the result first; only results it does not handle go to the superclass.
      if (!paymentHelper.handleActivityResult(requestCode, resultCode, data, getActivity())) {
         super.onActivityResult(requestCode, resultCode, data);
      }
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      paymentHelper.removeListener(this);
      paymentHelper.dispose();
   }

   @Override
   public void showLoading() {
      loadingView.show();
   }

   @Override
   public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults, PaymentWebActivity payActivity) {
      if (requestCode == 1) {
         paymentHelper.handlePermissionResult(requestCode, permissions, grantResults, getActivity());
      }
   }

   public class PaymentJsInterface extends JsBridge {

      @JavascriptInterface
      public void onGetProductList() {
         // JavascriptInterface methods run on a WebView background thread, so purchase calls are
         // posted to the UI thread.
         getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
               paymentHelper.loadProducts();
            }
         });
      }

      @JavascriptInterface
      public void onPayProduct(final String productId) {
         getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
               paymentHelper.startPurchase(getActivity(), productId);
            }
         });
      }
   }
}
