/*
 * Builds OkHttp calls for ApiClient.doRequest from a URL, parameter map, headers, timeout and
 * method, without executing them. GET parameters go into the query string; other methods send them
 * as a multipart form, with File values as file parts that can report upload progress. One shared
 * client is reused unless a timeout above 10 seconds needs a derived one. The user agent string is
 * built once and also used by ApiClient's Apache path.
 */
package com.quavovo.hsing.utils.http;

import android.net.Uri;
import android.os.Build;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.utils.AppUtils;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.ProgressRequestBody;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class HttpUtils {

    /**
     * Created by the field initializer with OkHttp defaults; initClient replaces it with 10-second
     * timeouts only when it is null.
     */
    private static OkHttpClient client = new OkHttpClient();
    static String userAgent = null;

    private static void initClient() {
        OkHttpClient.Builder b = new OkHttpClient.Builder();
        b.connectTimeout(10, TimeUnit.SECONDS);
        b.writeTimeout(10, TimeUnit.SECONDS);
        b.readTimeout(10, TimeUnit.SECONDS);
        client = b.build();
    }

    public static String getUserAgent() {
        if (userAgent == null) {
            // Built on first use and cached for the life of the process.
            userAgent = "Android_version=" + AppUtils.getVersionName(HSingApplication.getInstance()) + ";system=" + Build.VERSION.RELEASE + ",app=" + ApiConfig.appName;
        }

        return userAgent;
    }

    public static Call request(String url, HashMap<String, Object> params, HashMap<String, String> headers, int timeout, ApiClient.HttpMethod method, ApiClient.Callback callback) {
        if (client == null) {
            initClient();
        }

        OkHttpClient client1 = client;

        // Timeouts above 10 seconds get a client derived through newBuilder, which shares the base
        // client's pool. A timeout of 0 or any value up to 10 keeps the shared client.
        if (timeout > 10) {
            OkHttpClient.Builder b = client.newBuilder();
            b.connectTimeout(timeout, TimeUnit.SECONDS);
            b.writeTimeout(timeout, TimeUnit.SECONDS);
            b.readTimeout(timeout, TimeUnit.SECONDS);
            client1 = b.build();
        }

        if (params != null && method.getValue().equals("GET")) {
            StringBuilder urlParam = new StringBuilder();

            if (!url.contains("?")) {
                urlParam.append("?");
            }

            for (Map.Entry<String, Object> p : params.entrySet()) {
                urlParam.append("&");
                urlParam.append(p.getKey() + "=" + Uri.encode(String.valueOf(p.getValue())));
            }

            url = url + urlParam;
        }

        Request.Builder request = new Request.Builder().url(url);
        request.addHeader("User-Agent", getUserAgent());
        if (headers != null) {
            for (String key : headers.keySet()) {
                String value = headers.get(key);
                if (value != null) {
                    request.addHeader(key, value);
                }
            }
        }

        // A null or empty map attaches no body, so the builder keeps its default GET method.
        if (params != null && !method.getValue().equals("GET")) {
            // The tag_empty_body key sends an empty form body and none of the other parameters.
            // request.post is used for PUT too, so any non-GET with parameters goes out as POST.
            if (params.containsKey("tag_empty_body")) {
                FormBody.Builder body = new FormBody.Builder();
                request.post(body.build());
            } else if (!params.isEmpty()) {
                MultipartBody.Builder mpartrequest = new MultipartBody.Builder();
                mpartrequest.setType(MultipartBody.FORM);

                Set<String> keys = params.keySet();
                for (String key : keys) {
                    Object value = params.get(key);
                    // Null values are skipped rather than sent as empty fields.
                    if (value == null) {
                        continue;
                    }

                    if (value instanceof File) {
                        File file = (File) value;

                        RequestBody fileBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);

                        // Files are wrapped in ProgressRequestBody only when the callback is a
                        // ProgressCallback.
                        if (callback != null && callback instanceof ApiClient.ProgressCallback) {
                            fileBody = new ProgressRequestBody(fileBody, (ApiClient.ProgressCallback) callback);
                        }

                        mpartrequest.addFormDataPart(key, file.getName(), fileBody);
                    } else {
                        mpartrequest.addFormDataPart(key, String.valueOf(value));
                    }

                }

                request.post(mpartrequest.build());
            }
        }

        return client1.newCall(request.build());
    }


}
