/*
 * Stand-in for the Zalo SDK (renamed com.ralravel.zalo.zalosdk in the app): a plain HTTP request.
 * getResponseCode sends it and answers the status code, or -1 when no answer came.
 */
package com.ralravel.zalo.zalosdk.core.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpClientRequest {

    public enum Type {
        GET
    }

    private final Type type;
    private final String url;

    public HttpClientRequest(Type type, String url) {
        this.type = type;
        this.url = url;
    }

    public int getResponseCode() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(type.name());
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setInstanceFollowRedirects(false);
            return connection.getResponseCode();
        } catch (IOException | RuntimeException e) {
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
