/*
 * Pulls the text of one entry out of a gzip-compressed tar archive read from a file or a URL. Both
 * public methods open a stream and hand it to the shared scanner. The scanner walks the entries in
 * archive order and returns the first match, read as UTF-8 and trimmed. With quiet set, any
 * IOException becomes null. A null result then doesn't tell a missing entry from an unreadable
 * archive.
 */
package com.company.product.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.IOUtils;

/**
 * Reading entries of .tar.gz archives.
 */
public final class ArchiveUtils {

    private ArchiveUtils() {
    }

    /**
     * The UTF-8 text of the entry whose file name is the one given, trimmed; null when there is
     * none.
     *
     * @param quiet true to give null instead of failing when the archive can't be read
     */
    public static String extractTarGzEntryContentAsString(File archive, String entryName, boolean quiet) throws IOException {
        // A missing file throws an IOException here too, so quiet also covers it.
        try (InputStream in = Files.newInputStream(archive.toPath())) {
            return read(in, entryName);
        } catch (IOException e) {
            // Failures while reading also land here, not only failures while opening.
            if (quiet) {
                return null;
            }
            throw e;
        }
    }

    /**
     * Like the file variant, reading the archive from the URL.
     */
    public static String extractTarGzEntryContentAsString(URL archive, String entryName, boolean quiet) throws IOException {
        try (InputStream in = archive.openStream()) {
            return read(in, entryName);
        } catch (IOException e) {
            if (quiet) {
                return null;
            }
            throw e;
        }
    }

    private static String read(InputStream in, String entryName) throws IOException {
        // Buffered bytes are gunzipped, then split into tar entries. Closing the tar stream closes
        // the chain beneath it.
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(new BufferedInputStream(in)))) {
            TarArchiveEntry entry;
            while ((entry = tar.getNextEntry()) != null) {
                String name = entry.getName();
                // The part after the last slash: "pkg/conf/version.txt" gives "version.txt", and a
                // name without a slash stays whole.
                String fileName = name.substring(name.lastIndexOf('/') + 1);
                // Matches either the full entry path or the bare file name, so "version.txt" finds
                // "pkg/version.txt". Directory entries never match.
                if (!entry.isDirectory() && (name.equals(entryName) || fileName.equals(entryName))) {
                    // The tar stream reads only to the end of the current entry, so this takes
                    // just the matched entry's bytes.
                    return IOUtils.toString(tar, StandardCharsets.UTF_8).trim();
                }
            }
        }
        return null;
    }
}
