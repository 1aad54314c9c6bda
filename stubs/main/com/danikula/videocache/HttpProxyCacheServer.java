/*
 * Stand-in for the AndroidVideoCache library's HttpProxyCacheServer: a small working cache.
 * getProxyUrl(url) answers the "file://" URL of the cached copy once a URL has been fully cached,
 * and otherwise answers the original URL and caches it in the background (one download per URL, in
 * the directory "video-cache" under the app's cache directory).
 * Listeners registered for a URL hear its progress on the main thread; stopCaching(url) stops its
 * download.
 */
package com.danikula.videocache;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HttpProxyCacheServer {

    private static HttpProxyCacheServer instance;

    private final File cacheDir = new File(android.app.ActivityThread.currentApplication().getCacheDir(), "video-cache");
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Listener and the URL it listens to. */
    private final List<Map.Entry<CacheListener, String>> listeners = new ArrayList<>();
    private final Map<String, Download> downloads = new HashMap<>();

    public static synchronized HttpProxyCacheServer getInstance() {
        if (instance == null) {
            instance = new HttpProxyCacheServer();
        }
        return instance;
    }

    /** Stops telling this listener about any URL. */
    public synchronized void unregisterCacheListener(CacheListener listener) {
        Iterator<Map.Entry<CacheListener, String>> it = listeners.iterator();
        while (it.hasNext()) {
            if (it.next().getKey() == listener) {
                it.remove();
            }
        }
    }

    /** Tells this listener how far the URL is cached. */
    public synchronized void registerCacheListener(CacheListener listener, String url) {
        listeners.add(new HashMap.SimpleEntry<>(listener, url));
    }

    /** The URL to play: the cached copy when complete, else the original URL while it is cached. */
    public synchronized String getProxyUrl(String url) {
        File file = cacheFile(url);
        if (file.isFile()) {
            return Uri.fromFile(file).toString();
        }
        if (!downloads.containsKey(url) && url.startsWith("http")) {
            Download download = new Download(url, file);
            downloads.put(url, download);
            download.start();
        }
        return url;
    }

    /** Stops caching the URL; what was cached so far is dropped. */
    public synchronized void stopCaching(String url) {
        Download download = downloads.remove(url);
        if (download != null) {
            download.interrupt();
        }
    }

    private File cacheFile(String url) {
        return new File(cacheDir, md5(url));
    }

    private static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(text.hashCode());
        }
    }

    private void report(final File file, final String url, final int percent, final long cached, final long total) {
        final List<CacheListener> targets = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<CacheListener, String> entry : listeners) {
                if (url.equals(entry.getValue())) {
                    targets.add(entry.getKey());
                }
            }
        }
        if (targets.isEmpty()) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CacheListener listener : targets) {
                    listener.onCacheAvailable(file, url, percent, cached, total);
                }
            }
        });
    }

    private synchronized void finished(String url, Download download) {
        if (downloads.get(url) == download) {
            downloads.remove(url);
        }
    }

    private class Download extends Thread {
        private final String url;
        private final File file;

        Download(String url, File file) {
            super("video-cache");
            this.url = url;
            this.file = file;
            setDaemon(true);
        }

        @Override
        public void run() {
            File partial = new File(file.getPath() + ".download");
            HttpURLConnection connection = null;
            try {
                if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
                    return;
                }
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                if (connection.getResponseCode() / 100 != 2) {
                    return;
                }
                long total = connection.getContentLengthLong();
                long cached = 0;
                int lastPercent = -1;
                byte[] buffer = new byte[16 * 1024];
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(partial)) {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        if (isInterrupted()) {
                            return;
                        }
                        out.write(buffer, 0, n);
                        cached += n;
                        int percent = total > 0 ? (int) Math.min(99, cached * 100 / total) : 0;
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            report(file, url, percent, cached, total);
                        }
                    }
                }
                if (isInterrupted() || (total > 0 && cached != total) || !partial.renameTo(file)) {
                    return;
                }
                report(file, url, 100, cached, cached);
            } catch (IOException e) {
                // Not cached this time; the next request for the URL tries again.
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                if (partial.exists() && !file.isFile()) {
                    partial.delete();
                }
                finished(url, this);
            }
        }
    }
}
