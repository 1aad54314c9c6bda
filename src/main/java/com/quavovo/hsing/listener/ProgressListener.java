package com.quavovo.hsing.listener;

/**
 * Told how far a long task (such as writing a video) has got.
 */
public interface ProgressListener {
    /**
     * @param progress percent done, 0 to 100
     */
    void onProgress(int progress);
}
