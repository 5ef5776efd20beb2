/*
 * Opens class-path resources through the thread's context class loader, either as streams the
 * caller must close or read fully into bytes or UTF-8 text. It also copies streams in 64 KiB
 * blocks. Both copy methods share one loop: read a block, ask the listener whether to stop, write
 * the block, add to the count; the progress variant also turns the count into a percentage.
 * Opening and closing the copied streams is left to the caller.
 */
package com.company.product.utils;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.progress.StopListener;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Reading the resources that ship with the product, and copying streams.
 */
public final class StreamUtils {

    private static final int BUFFER_SIZE = 64 * 1024;

    private StreamUtils() {
    }

    private static ClassLoader classLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // Some threads have no context class loader; the loader of this class then serves.
        return loader == null ? StreamUtils.class.getClassLoader() : loader;
    }

    /**
     * A resource of the class path, by its path (a leading "/" is ignored). A resource that the
     * program does not hold fails with an UncheckedIOException over a FileNotFoundException.
     */
    public static InputStream getResourceAsStream(String path) {
        // ClassLoader names have no leading slash, so "/a/b.txt" and "a/b.txt" find the same
        // resource.
        String name = path.startsWith("/") ? path.substring(1) : path;
        InputStream in = classLoader().getResourceAsStream(name);
        if (in == null) {
            throw new UncheckedIOException(new FileNotFoundException("Resource not found: " + path));
        }
        return in;
    }

    /**
     * A resource of the class path read whole into memory, so that its size is known before it is
     * uploaded.
     */
    public static InputStream getUploadResourceStream(String path) throws IOException {
        try (InputStream in = getResourceAsStream(path)) {
            // The resource stream is closed when the try block ends; the returned copy holds every
            // byte in memory.
            return new ByteArrayInputStream(IOUtils.toByteArray(in));
        }
    }

    /**
     * A resource of the class path as UTF-8 text.
     */
    public static String readResourceAsString(String path) throws IOException {
        try (InputStream in = getResourceAsStream(path)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    /**
     * Copies the stream to the other, and returns the bytes copied; neither stream is closed.
     */
    public static long copyStream(InputStream in, OutputStream out) throws IOException {
        return copyStream(in, out, null);
    }

    /**
     * Like copyStream, reporting to the listener how much of the expected size is copied (0 to
     * 100) and stopping when it asks to.
     *
     * @throws InterruptedIOException when the listener asks to stop
     */
    public static long copyStream(InputStream in, OutputStream out, long expectedSize, ProgressListener progressListener)
            throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long total = 0;
        int lastReported = -1;
        int read;
        while ((read = in.read(buffer)) != -1) {
            // The stop check comes after a read and before its write, so a stop drops that block:
            // the count in the message is what was written.
            if (progressListener != null && progressListener.isStopped()) {
                throw new InterruptedIOException("Copying stopped after " + total + " bytes");
            }
            out.write(buffer, 0, read);
            total += read;
            if (progressListener != null && expectedSize > 0) {
                // This is the percent of the expected size, capped at 100 when the stream runs
                // longer: 64 KiB of 256 KiB gives 25. Only changes are reported, so there are at
                // most 101 calls and none before the first block; an expected size of 0 or less
                // reports nothing.
                int progress = (int) Math.min(100, total * 100 / expectedSize);
                if (progress != lastReported) {
                    progressListener.report(progress);
                    lastReported = progress;
                }
            }
        }
        return total;
    }

    /**
     * Like copyStream, asking the stop listener between blocks.
     *
     * @throws InterruptedIOException when the listener asks to stop
     */
    public static long copyStream(InputStream in, OutputStream out, StopListener stopListener) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            if (stopListener != null && stopListener.isStopped()) {
                throw new InterruptedIOException("Copying stopped after " + total + " bytes");
            }
            out.write(buffer, 0, read);
            total += read;
        }
        return total;
    }
}
