/*
 * Sends HTTP requests on pool threads and hands each result to a Callback, normally on the main
 * thread through mainHandler. The main path is doRequest, which request and requestAsync queue: it
 * may sign the parameters, has HttpUtils build an OkHttp call, and runs that call on the current
 * thread. It then posts the callback, plus a runnable that reads the JSON reply code for toasts or
 * dialogs and sends timing to Analytics. submitTask and postForm use the Apache client instead,
 * for uploads with progress and cancellation, and for form or plain POSTs.
 */
package com.quavovo.hsing.utils.http;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.request.ThreadPoolManager;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.Md5Util;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ResponseParser;
import com.quavovo.hsing.utils.SignKeyUtil;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.ToastUtils;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

import org.json.JSONException;
import org.json.JSONObject;

import android.net.Uri;

public class ApiClient {
    /**
     * Bound to the main looper, so every runnable posted here, callbacks included, runs on the UI
     * thread in posting order.
     */
    static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Filled once in the static block from string resources; getErrorMessage reads it by code.
     */
    private static HashMap<Integer, String> errorMessages = new HashMap<>();

    static {
        // The application instance is fetched before ResourceManager is used to load the texts.
        HSingApplication.getInstance();
        errorMessages.put(1062, ResourceManager.getInstance().getString(R.string.error_1062));
        errorMessages.put(10001, ResourceManager.getInstance().getString(R.string.error_10001));
        errorMessages.put(10002, ResourceManager.getInstance().getString(R.string.error_10002));
        errorMessages.put(10003, ResourceManager.getInstance().getString(R.string.error_10003));
        errorMessages.put(10004, ResourceManager.getInstance().getString(R.string.error_10004));
        errorMessages.put(10005, ResourceManager.getInstance().getString(R.string.error_10005));
        errorMessages.put(10006, ResourceManager.getInstance().getString(R.string.error_10006));
        errorMessages.put(10007, ResourceManager.getInstance().getString(R.string.error_10007));
        errorMessages.put(10008, ResourceManager.getInstance().getString(R.string.error_10008));
        errorMessages.put(10009, ResourceManager.getInstance().getString(R.string.error_10009));
        errorMessages.put(10010, ResourceManager.getInstance().getString(R.string.error_10010));
        errorMessages.put(10011, ResourceManager.getInstance().getString(R.string.error_10011));
        errorMessages.put(10012, ResourceManager.getInstance().getString(R.string.error_10012));
        errorMessages.put(10013, ResourceManager.getInstance().getString(R.string.error_10013));
        errorMessages.put(10020, ResourceManager.getInstance().getString(R.string.error_10020));
        errorMessages.put(10021, ResourceManager.getInstance().getString(R.string.error_10021));
        errorMessages.put(10022, ResourceManager.getInstance().getString(R.string.error_10022));
        errorMessages.put(41002, ResourceManager.getInstance().getString(R.string.error_41002));
    }

    /**
     * Sends one timing record to Analytics after a doRequest reply has been handled on the main
     * thread. Empty action names and the action report.interfaceReport are skipped. The duration
     * is elapsed milliseconds since startTime, and the last argument is startTime in whole
     * seconds; for example, a startTime of 5,500 gives 5.
     */
    private static void reportRequest(String action, int responseCode, int code, String response, long startTime) {
        if (TextUtils.isEmpty(action)) {
            return;
        }

        if (action.equals("report.interfaceReport")) {
            return;
        }

        Analytics.writeHttpLog(action, responseCode, code, response, System.currentTimeMillis() - startTime, startTime / 1000);
    }

    /**
     * Each call replaces the static task. The cancellation checks in RequestTask and
     * ResponseRunnable read the task's own future, so each follows its own submission.
     */
    public static Future submitTask(String url, HttpMethod method, String postBody, byte[] uploadBody, Callback callback, int requestId, Object extra, HashMap<String, String> headers) {
        // The future field must be set before the task is submitted, since call() reads it for its
        // cancellation checks.
        RequestTask requestTask = new RequestTask(method, url, postBody, uploadBody, callback, headers, extra, requestId);
        task = new FutureTask<Integer>(requestTask);
        requestTask.future = task;
        return ThreadPoolManager.getInstance().submitUpload(task);
    }

    static FutureTask task;

    /**
     * Callable run by the upload pool. It executes one POST or PUT with the Apache client, reports
     * upload progress through UploadProgressListener, and posts a ResponseRunnable with the
     * status, body and extra. It returns 0 when it stops on cancellation, with no callback, and 1
     * once a result is posted.
     */
    static final class RequestTask implements Callable<Integer> {
        final HttpMethod method;
        final String url;
        final String body;
        final byte[] bytes;
        final Callback callback;
        final HashMap<String, String> headers;
        final Object extra;
        final int requestId;
        /**
         * Assigned by submitTask after construction; read by call(), ProgressHttpEntity and
         * ResponseRunnable to notice cancellation.
         */
        FutureTask future;

        RequestTask(HttpMethod method, String url, String postBody, byte[] uploadBody, Callback callback, HashMap<String, String> headers, Object extra, int requestId) {
            this.method = method;
            this.url = url;
            this.body = postBody;
            this.bytes = uploadBody;
            this.callback = callback;
            this.headers = headers;
            this.extra = extra;
            this.requestId = requestId;
        }

        @Override
        public Integer call() throws IOException {
            HttpResponse response = null;
            String resultString = null;
            DefaultHttpClient client = null;
            try {
                HttpRequestBase httpRequestBase = null;

                // Only POST maps to HttpPost; any other method, GET included, is sent as PUT so
                // the request can carry an entity.
                if (method.getValue().equals(HttpMethod.POST.getValue())) {
                    httpRequestBase = new HttpPost(url);
                } else {
                    httpRequestBase = new HttpPut(url);
                }

                HttpEntity entity = null;

                if (body != null) {
                    entity = new StringEntity(body);
                }

                // When both a string body and bytes are given, the bytes win because this
                // assignment comes second.
                if (bytes != null) {
                    entity = new ByteArrayEntity(bytes);
                }

                ((HttpEntityEnclosingRequestBase) httpRequestBase).setEntity(
                        new ProgressHttpEntity(
                                future, entity, new UploadProgressListener(RequestTask.this, entity.getContentLength())
                        )
                );

                HttpParams params = new BasicHttpParams();
                // Connect and socket timeouts are 5 minutes (60 * 5 * 1000 = 300,000 ms), far
                // longer than the 30 seconds used by FormPostTask.
                HttpConnectionParams.setConnectionTimeout(params, 60 * 5 * 1000);
                HttpConnectionParams.setSoTimeout(params, 60 * 5 * 1000);

                client = new DefaultHttpClient(params);

                // The user agent string is the same one HttpUtils sends on the OkHttp path.
                HttpProtocolParams.setUserAgent(client.getParams(), HttpUtils.getUserAgent());

                if (headers != null) {
                    for (String key : headers.keySet()) {
                        String value = headers.get(key);
                        if (value != null) {
                            ((HttpEntityEnclosingRequestBase) httpRequestBase).addHeader(key, value);
                        }
                    }
                }

                // Checked before and after execute: a task cancelled at either point returns 0 and
                // never posts a result.
                if (future.isCancelled()) {
                    return 0;
                }

                response = client.execute(httpRequestBase);

                if (future.isCancelled()) {
                    return 0;
                }

            } catch (Exception t) {
                t.printStackTrace();
                // Any failure before a response exists leaves response null, so the code below
                // becomes 0 and the body is the exception message.
                resultString = t.getMessage();
            }
            int code = response == null ? 0 : response.getStatusLine().getStatusCode();

            if (response != null) {
                // A failed read is delivered with code 0 and the exception message as the body.
                try {
                    resultString = EntityUtils.toString(response.getEntity());
                } catch (IOException e) {
                    e.printStackTrace();
                    resultString = e.getMessage();
                    code = 0;
                }
            }
            // Shutdown comes after the entity has been read into resultString, because closing the
            // connections first would end the stream being read.
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
            Object outExtra = extra;

            // When the caller passes the String ETag as extra, the callback receives the
            // response's ETag header array instead. The cast requires any non-null extra to be a
            // String.
            if (response != null) {
                if (extra != null) {
                    String key = (String) extra;
                    if (key.equals("ETag")) {
                        outExtra = response.getHeaders("ETag");
                    }
                }
            }

            // The result crosses to the main thread, and ResponseRunnable checks cancellation
            // again there because a cancel may land after this post.
            mainHandler.post(new ResponseRunnable(RequestTask.this, code, resultString, outExtra));
            return 1;
        }


        static class ResponseRunnable implements Runnable {
            final int code;
            final String body;
            final Object extra;

            final RequestTask requestTask;

            ResponseRunnable(RequestTask requestTask, int code, String body, Object extra) {
                this.requestTask = requestTask;
                this.code = code;
                this.body = body;
                this.extra = extra;
            }

            @Override
            public void run() {
                if (requestTask.future.isCancelled()) {
                    return;
                }

                if (requestTask.callback != null) {
                    requestTask.callback.onResult(code, body, requestTask.requestId, extra);
                }

            }
        }

        /**
         * Created with the entity's full content length so each report can pair uploaded bytes
         * with the total.
         */
        static class UploadProgressListener implements ProgressHttpEntity.ProgressListener {
            final RequestTask requestTask;
            final long completeLength;

            UploadProgressListener(RequestTask requestTask, long completeLength) {
                this.requestTask = requestTask;
                this.completeLength = completeLength;
            }

            @Override
            public void onProgress(long uploadedBytes) {
                // Each report is posted to mainHandler so ProgressCallback.onProgress runs on the
                // main thread.
                mainHandler.post(new ProgressRunnable(UploadProgressListener.this, uploadedBytes));
            }


            static class ProgressRunnable implements Runnable {
                final UploadProgressListener listener;
                final long uploadedBytes;

                ProgressRunnable(UploadProgressListener listener, long uploadedBytes) {
                    this.listener = listener;
                    this.uploadedBytes = uploadedBytes;
                }

                @Override
                public void run() {
                    // Only callbacks that implement ProgressCallback receive progress; onProgress
                    // gets the total length first, then the bytes sent.
                    if (listener.requestTask.callback != null && listener.requestTask.callback instanceof ProgressCallback) {
                        ((ProgressCallback) listener.requestTask.callback).onProgress(listener.completeLength, uploadedBytes);
                    }
                }
            }

        }
    }


    // post ,Object 是文件或者其他参数
    private static void signParams(HashMap<String, Object> params) {
        // A null map gets no timestamp and no signature.
        if (params == null) {
            return;
        }

        // _t is added before the keys are collected, so the timestamp is covered by the signature.
        params.put("_t", String.valueOf(System.currentTimeMillis()));

        ArrayList<String> values = new ArrayList<String>();

        for (String key : params.keySet()) {
            values.add(key);
        }

        // Keys are sorted in String natural order, each key is followed by its value's toString,
        // and the shared sign key is appended. For example, {b=2, a=1} with _t=123 sorts to _t, a,
        // b (the underscore sorts before lowercase letters) and gives _t123a1b2 plus the key.
        Collections.sort(values);

        String sign = "";

        for (String key : values) {
            sign += (key + params.get(key));
        }

        sign = sign + SignKeyUtil.getSignKey();
        try {
            // The MD5 digest goes under skey for the wekara app and under sign otherwise. It is
            // put after hashing, so it never covers itself. If hashing throws, the map keeps _t
            // but gets no signature.
            if (ApiConfig.appName.equals("wekara"))
                params.put("skey", Md5Util.md5(sign));
            else
                params.put("sign", Md5Util.md5(sign));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a POST on a pool thread. The raw body is sent as UTF-8 when form is null; otherwise
     * the form is URL-encoded. Status 200 delivers the body, other codes deliver a null body, and
     * an exception delivers code 0 with a null body.
     */
    final static class FormPostTask implements Runnable {
        final String url;
        final String body;
        final HashMap<String, String> form;
        final Callback callback;
        final int requestId;
        final Object extra;

        FormPostTask(String url, String body, HashMap<String, String> form, Callback callback, int requestId, Object extra) {
            this.url = url;
            this.body = body;
            this.form = form;
            this.callback = callback;
            this.requestId = requestId;
            this.extra = extra;
        }

        @Override
        public void run() {
            DefaultHttpClient client = null;
            try {
                AppLogger.info("HttpsUtils", "sendRequestEntity");
                if (url != null && body != null) {
                    AppLogger.info("HttpsUtils", "sendRequestEntity " + url + " ---> " + body);
                }
                HttpPost httpPost = new HttpPost(url);

                // The Host header is replaced with the URL's host when one parses; a URL without a
                // host keeps the client's default.
                String host = Uri.parse(url).getHost();
                if (!TextUtils.isEmpty(host)) {
                    httpPost.removeHeaders("Host");
                    httpPost.addHeader("Host", host);
                }

                Log.i("HttpsUtils", "sendRequestEntity " + url + " ---> " + (host == null ? "null" : host));

                // With no form map the raw body is used as UTF-8; a null body throws here and ends
                // in the catch as code 0.
                if (form == null) {
                    StringEntity entity = new StringEntity(body, "UTF-8");
                    httpPost.setEntity(entity);
                } else {
                    List<NameValuePair> pairs = new ArrayList<NameValuePair>();

                    for (Map.Entry<String, String> e : form.entrySet()) {
                        pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
                    }

                    httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
                }

                HttpParams params = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
                HttpConnectionParams.setSoTimeout(params, 30 * 1000);

                client = new DefaultHttpClient(params);

                HttpProtocolParams.setUserAgent(client.getParams(), HttpUtils.getUserAgent());

                HttpResponse response = client.execute(httpPost);

                int code = response.getStatusLine().getStatusCode();

                // Only exactly 200 counts as success; any other status, other 2xx codes included,
                // goes to ErrorRunnable with a null body.
                if (code == 200) {
                    String resultString = EntityUtils.toString(response.getEntity());

                    mainHandler.post(new SuccessRunnable(FormPostTask.this, resultString));
                } else {
                    mainHandler.post(new ErrorRunnable(FormPostTask.this, code));
                }

            } catch (Exception t) {
                // Exceptions are printed and delivered to the callback with code 0.
                t.printStackTrace();
                mainHandler.post(new ErrorRunnable(FormPostTask.this, 0));
            } finally {
                // Runs on success and failure alike, after the success branch has read the body.
                if (client != null) {
                    client.getConnectionManager().shutdown();
                }
            }
        }


        static class SuccessRunnable implements Runnable {
            final String responseString;
            final FormPostTask formTask;

            SuccessRunnable(FormPostTask formTask, String string) {
                this.formTask = formTask;
                this.responseString = string;
            }

            @Override
            public void run() {
                if (formTask.callback != null) {
                    // Always reports 200, since only that status reaches this runnable.
                    formTask.callback.onResult(200, responseString, formTask.requestId, formTask.extra);
                }
            }
        }

        static class ErrorRunnable implements Runnable {
            final int code;
            final FormPostTask formTask;

            ErrorRunnable(FormPostTask formTask, int code) {
                this.formTask = formTask;
                this.code = code;
            }

            @Override
            public void run() {
                if (formTask.callback != null) {
                    formTask.callback.onResult(code, null, formTask.requestId, formTask.extra);
                }
            }
        }
    }

    public static void postForm(String url, String body, HashMap<String, String> form, Callback callback, int requestId, Object extra) {
        // Runs on the long-task pool; the callback comes back on the main thread.
        ThreadPoolManager.getInstance().executeLong(new FormPostTask(url, body, form, callback, requestId, extra));
    }

    /**
     * Appends the code in parentheses to its mapped text, so 10001 gives the error_10001 string
     * followed by (10001). Codes not loaded in the static block have no entry, and the lookup's
     * null is concatenated as the text null.
     */
    public static String getErrorMessage(int responseCode) {
        return errorMessages.get(responseCode) + "(" + responseCode + ")";
    }

    /**
     * Receives the HTTP or reply code, the body (null or an exception message on failure,
     * depending on the path), and the caller's requestId and extra.
     */
    public interface Callback {
        void onResult(int code, String body, int requestId, Object extra);
    }

    /**
     * When a request's callback implements this, both the OkHttp and the Apache upload paths
     * report progress through onProgress.
     */
    public interface ProgressCallback extends Callback {
        void onStart();

        void onProgress(long totalSize, long uploadedSize);
    }

    /**
     * Runs on the main thread because it may show a toast or dialog. It returns the code
     * ResponseParser reads from the JSON reply, or 0 for a null or empty body or one the
     * JSONObject constructor rejects. Codes 20000 and 30001 show the error text as a toast. Code
     * 30000 shows it in a single-button dialog on the top activity. Nothing is shown when the
     * error or that activity is null.
     */
    private static int handleResponse(String response) {

        int code = 0;

        if (response == null || response.isEmpty()) {
            return code;
        }
        try {
            JSONObject json = new JSONObject(response);
            code = ResponseParser.getResponseCode(json);
            String error = ResponseParser.getResponseError(json);

            if (code == 20000 || code == 30001) {
                if (error != null) {
                    ToastUtils.showText(HSingApplication.getInstance(), error);
                }
            } else if (code == 30000) {
                if (error != null) {
                    Activity activity = ActivityNavigator.getTopActivity();
                    if (activity != null) {
                        ConfirmDialog confirmDialog = new ConfirmDialog(activity);
                        confirmDialog.setContentGravity(Gravity.CENTER);
                        confirmDialog.setSingleButton();
                        confirmDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.i_know), new ItemSelectListener() {
                            @Override
                            public void onItemSelected(DialogHandle dialog, int position) {
                                // The single button only dismisses the dialog.
                                dialog.cancel();
                            }
                        });
                        confirmDialog.setContent(error);
                        confirmDialog.show();
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return code;
    }


    /**
     * Shortcut with no extra headers, timeout 0 (so HttpUtils keeps its shared client) and no
     * signing; the callback arrives on the main thread.
     */
    public static void request(String url, String actionName, HttpMethod method, HashMap<String, Object> params, Callback callback, int requestId, Object extra) {
        requestAsync(url, actionName, method, params, callback, requestId, extra, null, 0, false);
    }

    /**
     * Runs doRequest on the long-task pool with every setting given; sync picks the callback
     * thread as in doRequest (the pool thread instead of the main thread).
     */
    public static void request(final String url, final String actionName, final HttpMethod method, final HashMap<String, Object> params, final Callback callback, final int requestId, final Object extra, final HashMap<String, String> headers, final int timeout, final boolean signed, final boolean sync) {
        ThreadPoolManager.getInstance().executeLong(
                new Runnable() {

                    @Override
                    public void run() {
                        doRequest(url, actionName, method, params, callback, requestId, extra, headers, timeout, signed, sync);
                    }
                }
        );
    }

    /**
     * Same as the full request overload with sync fixed to false, so the callback is posted to the
     * main thread.
     */
    public static void requestAsync(final String url, final String actionName, final HttpMethod method, final HashMap<String, Object> params, final Callback callback, final int requestId, final Object extra, final HashMap<String, String> headers, final int timeout, final boolean signed) {
        ThreadPoolManager.getInstance().executeLong(
                new Runnable() {

                    @Override
                    public void run() {
                        doRequest(url, actionName, method, params, callback, requestId, extra, headers, timeout, signed, false);
                    }
                }
        );
    }

    /**
     * Runs on a pool thread, since it blocks on call.execute(). An empty url returns without any
     * callback. For the wekara app outside test mode, the act. and pay. hosts are switched to
     * https and signing is forced on, whatever the caller passed. The callback runs either inline
     * (sync) or through mainHandler, and a second main-thread runnable then parses the reply and
     * reports timing.
     */
    public static void doRequest(String url, final String actionName, HttpMethod method, HashMap<String, Object> params, final Callback callback, final int requestId, final Object extra, HashMap<String, String> headers, int timeout, boolean signed, boolean sync) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (ApiConfig.appName.equals("wekara") && !ApiConfig.isTest) {
            String httpsUrl = url.replaceAll("http://act.", "https://act.").replaceAll("http://pay.", "https://pay.");
            url = httpsUrl;
            signed = true;
        }

        if (signed) {
            // Signing changes the caller's map in place, adding _t and the signature, before both
            // the log line and HttpUtils read it.
            signParams(params);
        }

        // This query string only feeds the log line below; HttpUtils builds the URL and body that
        // are actually sent.
        StringBuilder urlParam = new StringBuilder();

        if (!url.endsWith("?")) {
            urlParam.append("?");
        }

        urlParam.append("xxx=" + "a");

        if (params != null) {
            for (Map.Entry<String, Object> p : params.entrySet()) {
                urlParam.append("&");
                urlParam.append(p.getKey() + "=" + p.getValue());
            }
        }

        String logstring = url + urlParam;

        Log.i("HttpsUtils", logstring);

        Call call = HttpUtils.request(url, params, headers, timeout, method, callback);

        // Timing starts after the call is built, so it covers only execution and reading the body.
        long startTime = System.currentTimeMillis();
        String result = null;
        int code = 0;
        try {
            Response response = call.execute();
            code = response.code();
            result = response.body().string();

            // Any 2xx status becomes 200, so 201 or 204 reach the callback as 200; other statuses
            // pass through unchanged.
            if (response.isSuccessful()) {
                code = HttpURLConnection.HTTP_OK;
            }

        } catch (IOException e) {
            e.printStackTrace();
            // Network or read failures report code 0 with the exception message as the body, as
            // RequestTask does.
            result = e.getMessage();
            code = 0;
        }

        final int _code = code;
        final String _result = result;
        Runnable call2 = new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onResult(_code, _result, requestId, extra);
                }
            }
        };

        // With sync, the callback runs on this pool thread before the analytics runnable is even
        // posted; otherwise both are queued on mainHandler, callback first.
        if (sync) {
            call2.run();
        } else {
            mainHandler.post(call2);
        }

        final String body = result;
        final int preCode = code;

        // handleResponse yields the JSON reply code, which reportRequest logs next to the
        // HTTP-level code kept in preCode.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int responseCode = handleResponse(body);
                reportRequest(actionName, responseCode, preCode, body, startTime);
            }
        });
    }

    /**
     * RequestTask and HttpUtils choose behaviour by comparing these string values, not the
     * constants.
     */
    public enum HttpMethod {
        GET("GET"), POST("POST"), PUT("PUT");

        private String value;

        private HttpMethod(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
