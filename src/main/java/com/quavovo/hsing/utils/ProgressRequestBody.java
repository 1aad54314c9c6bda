/*
 * Wraps another OkHttp RequestBody to report upload progress while passing the content type and
 * length through from it. writeTo routes the delegate's bytes through a CountingSink, which calls
 * onStart when it is created and onProgress after each chunk with the total length and the running
 * byte count.
 */
package com.quavovo.hsing.utils;

import com.quavovo.hsing.utils.http.ApiClient;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class ProgressRequestBody extends RequestBody {

    private RequestBody delegate;
    private long cachedLength;
    private ApiClient.ProgressCallback progressListener;

    public ProgressRequestBody(RequestBody delegate, ApiClient.ProgressCallback progressListener) {
        this.delegate = delegate;
        this.progressListener = progressListener;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() {
        long contentLength = -1;
        try {
            // Zero marks the length as not yet read, so it is fetched once and reused by every
            // per-chunk progress call; a delegate that reports 0 is asked again each time, and an
            // IOException yields -1.
            if (0 == cachedLength)
                cachedLength = delegate.contentLength();
            contentLength = cachedLength;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return contentLength;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // A new CountingSink per call means onStart fires and the count restarts at 0 each time
        // the body is written.
        BufferedSink bufferedSink = Okio.buffer(new CountingSink(sink));
        delegate.writeTo(bufferedSink);
        // Flushing pushes the last buffered bytes through CountingSink, so the final progress
        // report is reached.
        bufferedSink.flush();
    }

    // Reports the number of bytes written so far to the progress callback.
    private final class CountingSink extends ForwardingSink {

        private long bytesWritten = 0;

        CountingSink(Sink delegate) {
            super(delegate);
            progressListener.onStart();
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);
            // With chunks of 8192, 8192 and 3616 bytes for a 20000-byte body, progress reports
            // 8192, 16384, then 20000 of 20000.
            bytesWritten += byteCount;
            progressListener.onProgress(contentLength(), bytesWritten);
        }

    }
}
