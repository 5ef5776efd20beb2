/*
 * Adds listing, naming, lookup, deletion and copying helpers to Apache Commons IO's FileUtils.
 * listFiles handles two sources: for a "jar:" URL it scans the jar's entry names under the URL's
 * entry prefix; otherwise it walks a real folder depth-first, sorted by name. Both branches return
 * ResultingFile records, so callers check inJar to know whether absPath is a file path or an entry
 * name. copyFileWithNioAndOldIo copies through a file channel and redoes the copy with streams if
 * that fails.
 */
package com.company.product.utils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * File helpers: those of Apache Commons IO, and the product's own.
 */
public class FileUtils extends org.apache.commons.io.FileUtils {

    /**
     * A file found by listFiles: in a folder (its absolute path) or in a jar (its entry name).
     */
    @Getter
    @AllArgsConstructor
    public static class ResultingFile {
        /**
         * The last part of the name, without any folders.
         */
        private final String name;
        private final String absPath;
        /**
         * True when absPath is a jar entry name rather than a file-system path.
         */
        private final boolean inJar;

        @Override
        public String toString() {
            return absPath;
        }
    }

    /**
     * The files in the folder that the URL names, or in the folder of a jar that a "jar:" URL
     * names, whose names the filter accepts; with recursive, those of the subfolders too. A folder
     * that does not exist gives no files.
     */
    public static List<ResultingFile> listFiles(URL location, FilenameFilter filter, boolean recursive) throws IOException {
        List<ResultingFile> result = new ArrayList<>();
        if ("jar".equals(location.getProtocol())) {
            JarURLConnection connection = (JarURLConnection) location.openConnection();
            // For "jar:file:/app.jar!/scripts" the entry name is "scripts". A URL naming the jar
            // root gives null and so scans every entry.
            String prefix = connection.getEntryName() == null ? "" : connection.getEntryName();
            if (!prefix.isEmpty() && !prefix.endsWith("/")) {
                // The trailing slash stops "scripts" from also matching entries under "scripts2/".
                prefix += "/";
            }
            try (JarFile jar = connection.getJarFile()) {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    String entryName = entry.getName();
                    if (entry.isDirectory() || !entryName.startsWith(prefix)) {
                        continue;
                    }
                    String relative = entryName.substring(prefix.length());
                    // Without recursive, anything in a subfolder has a slash left after the prefix
                    // and is skipped.
                    if (!recursive && relative.contains("/")) {
                        continue;
                    }
                    String name = relative.substring(relative.lastIndexOf('/') + 1);
                    // Jar entries have no folder, so the filter gets null and must decide from the
                    // name alone.
                    if (filter == null || filter.accept(null, name)) {
                        result.add(new ResultingFile(name, entryName, true));
                    }
                }
            }
            // Jar results come in the jar's own entry order and are not sorted.
            return result;
        }
        File folder;
        try {
            folder = new File(location.toURI());
        } catch (URISyntaxException | IllegalArgumentException e) {
            // If the URL can't become a file URI, the raw path of the URL is used.
            folder = new File(location.getPath());
        }
        collect(folder, filter, recursive, result);
        return result;
    }

    private static void collect(File folder, FilenameFilter filter, boolean recursive, List<ResultingFile> result) {
        File[] files = folder.listFiles();
        // listFiles gives null for something that is not a readable folder, so a missing folder
        // yields no results.
        if (files == null) {
            return;
        }
        // Sorting makes the order stable across platforms. A subfolder's files are added at the
        // subfolder's place in this name order.
        Arrays.sort(files, Comparator.comparing(File::getName));
        for (File file : files) {
            // Folders themselves are never added and never passed to the filter.
            if (file.isDirectory()) {
                if (recursive) {
                    collect(file, filter, true, result);
                }
            } else if (filter == null || filter.accept(folder, file.getName())) {
                result.add(new ResultingFile(file.getName(), file.getAbsolutePath(), false));
            }
        }
    }

    /**
     * The last part of a path, after its last "/" or "\".
     */
    public static String getFilename(String path) {
        if (path == null) {
            return null;
        }
        // Whichever separator comes last wins: "a/b\c.txt" gives "c.txt". With no separator the
        // index is -1, so the whole path comes back, and a trailing separator gives "".
        int separator = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(separator + 1);
    }

    /**
     * The first file of the folder, by name, with the extension; null when there is none.
     */
    public static File getFirstFile(File folder, String extension) {
        // The extension is given without its dot: "txt" matches "a.txt". listFiles gives null when
        // folder isn't a readable directory.
        File[] files = folder.listFiles((dir, name) -> name.endsWith("." + extension));
        if (files == null || files.length == 0) {
            return null;
        }
        // Plain String order, case-sensitive, so "B.txt" comes before "a.txt".
        Arrays.sort(files, Comparator.comparing(File::getName));
        return files[0];
    }

    /**
     * Deletes the files, quietly.
     */
    public static void deleteFiles(Collection<File> files) {
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Commons IO's deleteQuietly also removes folders with their content and swallows
            // failures, so this never throws on a file it can't delete.
            deleteQuietly(file);
        }
    }

    /**
     * Copies a file through a file channel, falling back to plain streams when the channel copy
     * fails.
     */
    public static void copyFileWithNioAndOldIo(File source, File target) throws IOException {
        // The target is created or truncated, so it ends up with exactly the source's bytes.
        try (FileChannel in = FileChannel.open(source.toPath(), StandardOpenOption.READ);
             FileChannel out = FileChannel.open(target.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                     StandardOpenOption.TRUNCATE_EXISTING)) {
            long position = 0;
            long size = in.size();
            // transferTo may move fewer bytes than asked, so the loop continues from the new
            // position until everything is copied.
            while (position < size) {
                position += in.transferTo(position, size - position, out);
            }
        } catch (IOException e) {
            // Files.newOutputStream truncates the target by default, so bytes left by a failed
            // channel copy are overwritten. An IOException here propagates to the caller.
            try (InputStream in = Files.newInputStream(source.toPath()); OutputStream out = Files.newOutputStream(target.toPath())) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        }
    }
}
