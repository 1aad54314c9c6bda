/*
 * Stand-in for the video cache library (obfuscated d.d.a.b_2 in the app): told how far a URL has
 * been cached.
 */
package d.d.a;

import java.io.File;

public interface b_2 {

    /**
     * @param cacheFile the file the URL is cached in (complete when percent is 100)
     * @param url       the original URL
     * @param percent   cached share of the whole, 0 while the size is unknown
     * @param cachedSize bytes cached so far
     * @param totalSize total bytes, -1 while unknown
     */
    void a(File cacheFile, String url, int percent, long cachedSize, long totalSize);
}
