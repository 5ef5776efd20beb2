/*
 * Reads, tests, unpacks and writes 7z archives with Commons Compress. Every reading method opens
 * the archive through open, walks its entries in archive order and closes it with
 * try-with-resources. extract and compress each reuse one 64 KiB buffer for all entries of a call.
 * compress walks folders depth-first through add, which writes each entry before the entries of
 * its children.
 */
package com.company.product.utils.sevenZip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.io.IOUtils;

import com.company.product.services.core.progress.ExecutionStoppedException;
import com.company.product.services.core.progress.StopListener;

/**
 * Reading and writing 7-Zip archives. LZMA/LZMA2 compressed archives need the XZ library
 * (org.tukaani:xz) at run time.
 */
public final class SevenZipUtils {

    /** The signature every 7z archive starts with. */
    private static final byte[] SIGNATURE = {'7', 'z', (byte) 0xBC, (byte) 0xAF, 0x27, 0x1C};

    /**
     * Copy buffer size, 64 KiB; one array of this size serves every entry of a single extract or
     * compress call.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    private SevenZipUtils() {
    }

    /**
     * Handles one entry of an archive; the entry's content is read with
     * {@code archiveFile.getInputStream(archiveEntry)}.
     */
    @FunctionalInterface
    public interface EntryProcessor {

        /**
         * Called once per entry while the archive is open. Any exception ends the walk and reaches
         * the caller of processAllEntries after the archive is closed.
         */
        void process(SevenZFile archiveFile, SevenZArchiveEntry archiveEntry) throws Exception;
    }

    /**
     * Hands every entry of the archive, in archive order, to the processor.
     */
    public static void processAllEntries(File archive, EntryProcessor processor) throws Exception {
        try (SevenZFile archiveFile = open(archive)) {
            // Directory and anti-item entries are handed over too, so the processor decides what
            // to skip.
            for (SevenZArchiveEntry entry : archiveFile.getEntries()) {
                processor.process(archiveFile, entry);
            }
        }
    }

    /**
     * True when the file starts with the 7z signature.
     */
    public static boolean is7Zip(File file) throws IOException {
        // Null, folders, missing files and files shorter than the signature count as not 7z, and
        // nothing is read for them.
        if (file == null || !file.isFile() || file.length() < SIGNATURE.length) {
            return false;
        }
        byte[] head = new byte[SIGNATURE.length];
        try (InputStream in = Files.newInputStream(file.toPath())) {
            // IOUtils.read keeps reading until the array is full or the stream ends, so a short
            // count only comes from the end of the file.
            if (IOUtils.read(in, head) != SIGNATURE.length) {
                return false;
            }
        }
        return Arrays.equals(head, SIGNATURE);
    }

    /**
     * The UTF-8 text of the first file entry whose file name is the one given, trimmed; null when
     * there is none.
     */
    public static String extractEntryContentAsString(File archive, String entryName) throws IOException {
        try (SevenZFile archiveFile = open(archive)) {
            for (SevenZArchiveEntry entry : archiveFile.getEntries()) {
                if (entry.isDirectory() || entry.isAntiItem()) {
                    continue;
                }
                // Backslashes become slashes so that names written with Windows separators compare
                // like the others.
                String name = entry.getName().replace('\\', '/');
                // Matches either the whole path or only its last part. Entry conf\app.properties
                // becomes conf/app.properties and matches entryName app.properties or
                // conf/app.properties. With no slash, lastIndexOf gives -1, so the substring
                // starts at 0 and covers the whole name. The first match wins, and later
                // duplicates are never read.
                if (name.equals(entryName) || name.substring(name.lastIndexOf('/') + 1).equals(entryName)) {
                    try (InputStream in = archiveFile.getInputStream(entry)) {
                        return IOUtils.toString(in, StandardCharsets.UTF_8).trim();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Extracts the whole archive into the target folder, keeping the archive's folder layout.
     *
     * @param stopListener checked between entries; may be null
     */
    public static void extract(File archive, File targetFolder, StopListener stopListener) throws IOException, ExecutionStoppedException {
        // Every entry path below is checked against this normalized absolute root.
        Path root = targetFolder.toPath().toAbsolutePath().normalize();
        Files.createDirectories(root);
        try (SevenZFile archiveFile = open(archive)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            for (SevenZArchiveEntry entry : archiveFile.getEntries()) {
                // Checked before each entry, so a stop takes effect between files and never inside
                // one; the files already written stay.
                if (stopListener != null && stopListener.isStopped()) {
                    throw new ExecutionStoppedException();
                }
                if (entry.isAntiItem()) {
                    continue;
                }
                // Normalizing folds .. steps, so an entry named ../x resolves to the root's parent
                // folder. That fails the startsWith test, and the whole extraction ends with an
                // IOException.
                Path target = root.resolve(entry.getName().replace('\\', '/')).normalize();
                if (!target.startsWith(root)) {
                    throw new IOException("Archive entry " + entry.getName() + " points outside " + root);
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                // Parent folders are created even when the archive holds no directory entries for
                // them.
                Files.createDirectories(target.getParent());
                try (InputStream in = archiveFile.getInputStream(entry);
                     OutputStream out = Files.newOutputStream(target)) {
                    IOUtils.copyLarge(in, out, buffer);
                }
                // Only entries that carry a date get one; the other files keep the time they were
                // written.
                if (entry.getHasLastModifiedDate()) {
                    target.toFile().setLastModified(entry.getLastModifiedDate().getTime());
                }
            }
        }
    }

    /**
     * Writes a new 7z archive holding the given files; a folder is added with all it holds.
     * Entry names are relative to each file's parent folder.
     */
    public static void compress(String targetArchive, File[] files) throws IOException {
        File target = new File(targetArchive);
        try (SevenZOutputFile out = new SevenZOutputFile(target)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            if (files != null) {
                for (File file : files) {
                    add(out, file, file.getName(), target, buffer);
                }
            }
        }
    }

    private static void add(SevenZOutputFile out, File file, String entryName, File target, byte[] buffer) throws IOException {
        // Skips the archive being written, which would otherwise be read into itself when a given
        // folder holds it.
        if (file.getAbsoluteFile().equals(target.getAbsoluteFile())) {
            return;
        }
        // Directories get an entry too, with no content, so empty folders are kept. For example,
        // folder docs holding a.txt gives the entries docs and then docs/a.txt.
        SevenZArchiveEntry entry = out.createArchiveEntry(file, entryName);
        out.putArchiveEntry(entry);
        if (file.isFile()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        }
        // Each entry is closed before any child is added, because the output file takes one entry
        // at a time.
        out.closeArchiveEntry();
        if (file.isDirectory()) {
            // listFiles returns null on an I/O error; the folder entry is then kept with no
            // children.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    add(out, child, entryName + "/" + child.getName(), target, buffer);
                }
            }
        }
    }

    private static SevenZFile open(File archive) throws IOException {
        // The caller owns the returned file and must close it.
        return SevenZFile.builder().setFile(archive).get();
    }
}
