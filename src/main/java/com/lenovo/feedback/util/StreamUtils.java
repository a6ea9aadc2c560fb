/*
 * Reads a stream to its end as UTF-8 text, and closes streams while ignoring errors.
 */
package com.lenovo.feedback.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public class StreamUtils {

    /**
     * Reads the whole stream as UTF-8 text.
     */
    public static String readAsString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len;
        // Bytes are collected first and decoded once at the end, so a multi-byte character split
        // across two reads stays whole.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        return out.toString("UTF-8");
    }

    /**
     * Accepts null, and drops any IOException from close.
     */
    static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
