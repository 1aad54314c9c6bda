package com.quavovo.hsing.utils.http;

import android.os.Build;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.utils.AppUtils;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.ProgressRequestBody;

import e.a0;
import e.b0;
import e.e_2;
import e.q;
import e.v;
import e.w;
import e.x;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Builds a request on the shared client from a URL, a parameter map and headers, and returns it
 * for the caller to run; the parameters go in the query string for GET and in a form body
 * otherwise.
 */
public class HttpUtils {

    private static x client = new x();
    static String userAgent = null;

    private static void initClient() {
        x.b_2 b = new x.b_2();
        b.a(10, TimeUnit.SECONDS);
        b.c(10, TimeUnit.SECONDS);
        b.b(10, TimeUnit.SECONDS);
        client = b.a();
    }

    /**
     * Built once and then cached, so the version name and OS release are read only on the first
     * call.
     */
    public static String getUserAgent() {
        if (userAgent == null) {
            userAgent = "Android_version=" + AppUtils.getVersionName(HSingApplication.getInstance()) + ";system=" + Build.VERSION.RELEASE + ",app=" + ApiConfig.appName;
        }

        return userAgent;
    }

    public static e_2 request(String url, HashMap<String, Object> params, HashMap<String, String> headers, int timeout, ApiClient.HttpMethod method, ApiClient.Callback callback) {
        if (client == null) {
            initClient();
        }

        x client1 = client;

        // Only timeouts above 10 seconds build a separate client with that value on all three
        // settings. Values of 10 or less, including the 0 passed by ApiClient.request, use the
        // shared client unchanged.
        if (timeout > 10) {
            x.b_2 b = client.q();
            b.a(timeout, TimeUnit.SECONDS);
            b.c(timeout, TimeUnit.SECONDS);
            b.b(timeout, TimeUnit.SECONDS);
            client1 = b.a();
        }

        if (params != null && method.getValue().equals("GET")) {
            StringBuilder urlParam = new StringBuilder();

            if (!url.contains("?")) {
                urlParam.append("?");
            }

            for (Map.Entry<String, Object> p : params.entrySet()) {
                urlParam.append("&");
                urlParam.append(p.getKey() + "=" + p.getValue());
            }

            url = url + urlParam;
        }

        a0.a_2 request = new a0.a_2().b(url);
        request.a("User-Agent", getUserAgent());
        if (headers != null) {
            for (String key : headers.keySet()) {
                String value = headers.get(key);
                // Headers with null values are skipped, not sent empty.
                if (value != null) {
                    request.a(key, value);
                }
            }
        }

        // A non-GET request with null params is built with no body.
        if (params != null && !method.getValue().equals("GET")) {
            // The key's presence alone selects an empty form body; every other parameter in the
            // map is then dropped.
            if (params.containsKey("tag_empty_body")) {
                q.a_2 body = new q.a_2();
                request.a(body.a());
            } else if (!params.isEmpty()) {
                w.a_2 mpartrequest = new w.a_2();
                mpartrequest.a(w.f_3);

                Set<String> keys = params.keySet();
                for (String key : keys) {
                    Object value = params.get(key);
                    // Null values are left out of the multipart body.
                    if (value == null) {
                        continue;
                    }

                    // A File becomes a file part named after the file. Only a ProgressCallback
                    // gets upload progress, through the wrapper. All other values are sent as
                    // String.valueOf text.
                    if (value instanceof File) {
                        File file = (File) value;

                        b0 fileBody = b0.a(v.a("multipart/form-data"), file);

                        if (callback != null && callback instanceof ApiClient.ProgressCallback) {
                            fileBody = new ProgressRequestBody(fileBody, (ApiClient.ProgressCallback) callback);
                        }

                        mpartrequest.a(key, file.getName(), fileBody);
                    } else {
                        mpartrequest.a(key, String.valueOf(value));
                    }

                }

                request.a(mpartrequest.a());
            }
        }

        return client1.a(request.a());
    }


}
