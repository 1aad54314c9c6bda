/*
 * Wraps an HTTP entity so that sending its body reports progress and stops early once a given
 * FutureTask is cancelled. writeTo copies the content in 4096-byte chunks through a
 * CountingOutputStream. That stream forwards each chunk to the real stream and hands the running
 * byte total to the listener.
 */
package com.quavovo.hsing.utils.http;

import android.util.Log;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.FutureTask;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

public class ProgressHttpEntity extends HttpEntityWrapper {
    private final ProgressListener listener;
    private InputStream content;
    private FutureTask task;

    public ProgressHttpEntity(FutureTask task, final HttpEntity entity, final ProgressListener listener) {
        super(entity);
        this.listener = listener;
        this.task = task;
        try {
            // The content stream is taken once here (or in writeTo if that fails), and writeTo
            // closes it, so a second write would read a closed stream.
            this.content = entity.getContent();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void writeTo(final OutputStream out) throws IOException {
        OutputStream output = new CountingOutputStream(out, listener);
        // Null here means getContent threw in the constructor; the wrapper's getContent asks the
        // wrapped entity again.
        if (content == null) {
            content = getContent();
        }

        try {
            int l;
            byte[] tmp = new byte[4096];

            while ((l = content.read(tmp)) != -1) {
                // Cancellation is checked after each read and before the write, so the chunk just
                // read is dropped, while flush and close still run.
                if (task.isCancelled()) {
                    Log.i("UploadManager", "cancelled when writeTo ");
                    break;
                }

                output.write(tmp, 0, l);
            }

            output.flush();

        } finally {
            content.close();
        }
    }

    public interface ProgressListener {
        void onProgress(long bytesWritten);
    }

    public static class CountingOutputStream extends FilterOutputStream {
        private final ProgressListener listener;
        private long count;

        CountingOutputStream(final OutputStream out, final ProgressListener listener) {
            super(out);
            this.listener = listener;
            this.count = 0;
        }

        /**
         * Overridden so that an array goes to the wrapped stream in one call; FilterOutputStream's
         * own version writes byte by byte through write(int), which would also count each byte.
         * For a 10000-byte body the listener sees 4096, 8192 and then 10000.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            count += len;
            listener.onProgress(this.count);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            count++;
            listener.onProgress(count);
        }
    }
}
