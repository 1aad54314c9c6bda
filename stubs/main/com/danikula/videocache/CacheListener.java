/*
 * Stand-in for the AndroidVideoCache library's CacheListener: told how far a URL has been cached.
 */
package com.danikula.videocache;

import java.io.File;

public interface CacheListener {

    /**
     * @param cacheFile the file the URL is cached in (complete when percent is 100)
     * @param url       the original URL
     * @param percent   cached share of the whole, 0 while the size is unknown
     * @param cachedSize bytes cached so far
     * @param totalSize total bytes, -1 while unknown
     */
    void onCacheAvailable(File cacheFile, String url, int percent, long cachedSize, long totalSize);
}
