/*
 * Builds a one-line text of the JVM's heap figures and one disk's space, each written through
 * RenderingUtils.prettyBytes.
 */
package com.company.product.utils;

import java.io.File;

/**
 * A short report of the machine's resources, for error logs.
 */
public final class SystemUtils {

    private SystemUtils() {
    }

    /**
     * The JVM's memory and the space of the disk that holds the folder.
     */
    public static String getSystemInfo(String folder) {
        Runtime runtime = Runtime.getRuntime();
        File file = new File(folder);
        // Free here is the unused part of the heap already allocated, not of the maximum; for a
        // path that names no partition, File reports 0 space.
        return "memory: max " + RenderingUtils.prettyBytes(runtime.maxMemory())
                + ", total " + RenderingUtils.prettyBytes(runtime.totalMemory())
                + ", free " + RenderingUtils.prettyBytes(runtime.freeMemory())
                + "; disk of " + file.getAbsolutePath() + ": usable " + RenderingUtils.prettyBytes(file.getUsableSpace())
                + " of " + RenderingUtils.prettyBytes(file.getTotalSpace());
    }
}
