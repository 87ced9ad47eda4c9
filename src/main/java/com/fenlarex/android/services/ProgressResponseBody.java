/*
 * Passes a response body through unchanged while counting its bytes. source wraps the delegate's
 * source once in a forwarding source that adds each read's byte count to a running total and calls
 * the listener. That buffered source is cached, so every caller shares one total.
 */
package com.fenlarex.android.services;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Wraps a response body and reports, after each read, the bytes read so far, the body's length
 * and whether the end was reached.
 */
public class ProgressResponseBody extends ResponseBody {

    public interface ProgressListener {
        void update(long bytesRead, long contentLength, boolean done);
    }

    private final ResponseBody mResponseBody;
    private final ProgressListener mProgressListener;
    private BufferedSource mBufferedSource;

    public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
        mResponseBody = responseBody;
        mProgressListener = progressListener;
    }

    @Override
    public MediaType contentType() {
        return mResponseBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return mResponseBody.contentLength();
    }

    @Override
    public BufferedSource source() throws IOException {
        // The wrapper is built on first use and then reused; a second wrapper would start its
        // count again at zero.
        if (mBufferedSource == null) {
            mBufferedSource = Okio.buffer(new ForwardingSource(mResponseBody.source()) {
                long totalBytesRead = 0;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // A result of -1 means end of stream and is not added, so the total stays the
                    // real byte count, and done is true on that call.
                    if (bytesRead != -1) {
                        totalBytesRead += bytesRead;
                    }
                    // Called on every read, including the final -1 read, with the delegate's
                    // length, which can be -1 when the length is unknown.
                    mProgressListener.update(totalBytesRead, mResponseBody.contentLength(), bytesRead == -1);
                    return bytesRead;
                }
            });
        }
        return mBufferedSource;
    }
}
