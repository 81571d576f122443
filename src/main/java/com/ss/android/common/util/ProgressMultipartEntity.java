/*
 * Wraps the stream given to writeTo in a counting filter, so the whole multipart body passes
 * through it and the byte count reaches the listener. Reports fire from inside the write calls, on
 * the writing thread, and once more after the body is fully written, so the last value can be sent
 * twice. Without a listener, the body is written straight to the stream.
 */
package com.ss.android.common.util;

import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A multipart body that reports the bytes written so far (capped at {@code total}) each time at
 * least {@code minStep} more bytes went out, and once at the end.
 */
public class ProgressMultipartEntity extends MultipartEntity {

    private final ProgressListener<Long> listener;
    private final long total;
    private final long minStep;

    public ProgressMultipartEntity(ProgressListener<Long> listener, long total, long minStep) {
        this.listener = listener;
        this.total = total;
        this.minStep = minStep;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        if (listener == null) {
            super.writeTo(out);
            return;
        }
        CountingStream counting = new CountingStream(out);
        super.writeTo(counting);
        counting.report();
    }

    private class CountingStream extends FilterOutputStream {
        private long written;
        private long reported;

        CountingStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            written += len;
            // Example with minStep 1000 and 600-byte writes: at 600 there is no report, 1200
            // reports and becomes reported, 1800 is only 600 past that, and 2400 reports again. A
            // minStep of 0 or less reports on every write.
            if (written - reported >= minStep) {
                report();
            }
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            written++;
            if (written - reported >= minStep) {
                report();
            }
        }

        void report() {
            reported = written;
            // With total 0 or less, the raw count is sent uncapped.
            listener.onProgress(total > 0 ? Math.min(written, total) : written);
        }
    }
}
