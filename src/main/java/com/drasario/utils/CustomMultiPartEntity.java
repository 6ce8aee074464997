/*
 * Counts the bytes of a multipart upload body as it is written out, calling the listener after
 * each write with the running total sent so far.
 */
package com.drasario.utils;

import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A multipart upload body that reports, as it is written out, how many bytes have gone so far.
 */
public class CustomMultiPartEntity extends MultipartEntity {

    public interface ProgressListener {
        void transferred(long num);
    }

    private final ProgressListener mListener;

    public CustomMultiPartEntity(ProgressListener listener) {
        super();
        mListener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // Each call wraps the stream in a fresh counter, so a second writeTo reports again from 0.
        super.writeTo(new CountingOutputStream(outstream, mListener));
    }

    private static class CountingOutputStream extends FilterOutputStream {
        private final ProgressListener mListener;
        /**
         * Running total for one writeTo call.
         */
        private long mTransferred = 0;

        CountingOutputStream(OutputStream out, ProgressListener listener) {
            super(out);
            mListener = listener;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            mTransferred += len;
            // The listener is told after the write, so the total counts only bytes the stream
            // accepted: writes of 4096 and then 100 report 4096 and then 4196.
            mListener.transferred(mTransferred);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            mTransferred++;
            mListener.transferred(mTransferred);
        }
    }
}
