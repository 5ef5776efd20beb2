/*
 * File-name filter that accepts only plain files whose last-modified time lies within an optional
 * range. Both bounds are inclusive.
 */
package com.company.product.utils;

import java.io.File;
import java.io.FilenameFilter;

import org.joda.time.DateTime;

/**
 * Accepts the files last changed within a time range; a missing bound leaves that side open.
 */
public class CustomFilenameFilter implements FilenameFilter {

    private final DateTime start;
    private final DateTime end;

    public CustomFilenameFilter(DateTime start, DateTime end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public boolean accept(File dir, String name) {
        File file = new File(dir, name);
        // Rejects folders and names that don't exist, so their modified time is never read.
        if (!file.isFile()) {
            return false;
        }
        long modified = file.lastModified();
        // A null bound leaves that side open: with only an end, every file changed up to that
        // instant passes.
        return (start == null || modified >= start.getMillis()) && (end == null || modified <= end.getMillis());
    }
}
