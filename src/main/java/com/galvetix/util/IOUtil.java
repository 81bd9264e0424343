/*
 * Copies between streams in 2048-byte chunks, reads and writes whole files on top of that copy,
 * and closes or flushes streams while swallowing any failure. The byte-limited inToOut is the core
 * that the array, string and file readers call. Each file method opens its own stream and releases
 * it in a finally block through close or flushAndClose.
 */
package com.galvetix.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers. Nothing here closes a stream it was handed, except close and flushAndClose.
 */
public class IOUtil
{
    // copy

    public static void inToOut(InputStream in, OutputStream out) throws IOException {
        // Integer.MAX_VALUE acts as the limit, so copying runs to EOF unless more than that many
        // bytes arrive.
        inToOut(in, out, Integer.MAX_VALUE);
    }

    /** Copies at most max bytes, fewer at EOF. */
    public static void inToOut(InputStream in, OutputStream out, int max) throws IOException {
        byte[] buffer = new byte[2048];
        while (max > 0) {
            // Each read asks for no more than what remains of max. With max=5000 and full reads,
            // the requests are 2048, 2048, then 904. A zero-byte read just loops again without
            // changing max.
            int len = in.read(buffer, 0, Math.min(buffer.length, max));
            if (len < 0) {
                break;
            }
            out.write(buffer, 0, len);
            max -= len;
        }
    }

    public static byte[] toByteArrayUntilEOF(InputStream is, int max) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream(2048);
        inToOut(is, bo, max);
        return bo.toByteArray();
    }

    public static String readFromInputStreamUntilEOF(InputStream is, String encoding) throws IOException {
        return readFromInputStreamUntilEOF(is, Integer.MAX_VALUE, encoding);
    }

    /** Reads at most max bytes, so a reader of a fixed-size field never reads ahead. */
    public static String readFromInputStreamUntilEOF(InputStream is, int max, String encoding) throws IOException {
        byte[] b = toByteArrayUntilEOF(is, max);
        // A null encoding falls back to the platform default charset.
        return encoding != null ? new String(b, encoding) : new String(b);
    }

    // files

    public static byte[] readFromFile(File file) throws IOException {
        FileInputStream r = new FileInputStream(file);
        try {
            return toByteArrayUntilEOF(r, Integer.MAX_VALUE);
        } finally {
            close(r);
        }
    }

    public static String readStringFromFile(File file, String encoding)
            throws IOException, FileNotFoundException {
        byte[] b = readFromFile(file);
        return encoding != null ? new String(b, encoding) : new String(b);
    }

    public static void writeStringToFile(File file, String value, String encoding)
            throws IOException, FileNotFoundException {
        writeStringToFile(file, value, encoding, false);
    }

    public static void writeStringToFile(File file, String value, String encoding, boolean append)
            throws IOException, FileNotFoundException {
        FileOutputStream w = new FileOutputStream(file, append);
        try {
            // As in the readers, a null encoding uses the platform default charset.
            w.write(encoding == null ? value.getBytes() : value.getBytes(encoding));
        } finally {
            flushAndClose(w);
        }
    }

    public static void writeToFile(File file, InputStream in) throws IOException {
        FileOutputStream w = new FileOutputStream(file);
        try {
            inToOut(in, w);
        } finally {
            flushAndClose(w);
        }
    }

    // close

    public static void close(Closeable o) {
        if (o == null) {
            return;
        }
        // Any Throwable from close, errors included, is swallowed. A call in a finally block
        // therefore never replaces the exception already propagating.
        try {
            o.close();
        } catch (Throwable t) {
        }
    }

    public static void flushAndClose(OutputStream o) {
        if (o == null) {
            return;
        }
        // A flush failure is ignored so that the stream is still closed afterwards.
        try {
            o.flush();
        } catch (Throwable t) {
        }
        close(o);
    }
}
