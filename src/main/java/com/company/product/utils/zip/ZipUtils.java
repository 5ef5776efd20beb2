/*
 * Static helpers write zip archives from files, folders and text, and read them back in three
 * ways: by streaming every entry, by picking one entry's text, or by extracting one entry or a
 * folder of entries to disk. Every writer takes an open ZipOutputStream, usually from create,
 * which the caller closes after the last add. Entry names are built by entryName, so a path given
 * with backslashes still yields "/" separators. Writers check an optional Operation before each
 * file and fail with an IOException once it is stopped, which can end a folder walk part-way.
 * Readers either take a File and open and close the archive themselves, or use a ZipFile the
 * caller owns.
 */
package com.company.product.utils.zip;

import com.company.product.services.util.operation.model.Operation;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Writing and reading zip files. Entry paths always use "/"; a path in the zip of null or "" puts
 * the entries at the root.
 */
public final class ZipUtils {

    /**
     * Gets each entry of a zip file with the stream of its content.
     */
    @FunctionalInterface
    public interface EntryProcessor {
        void process(InputStream stream, ZipEntry entry) throws Exception;
    }

    private ZipUtils() {
    }

    /**
     * A new zip file, replacing one that is there.
     */
    public static ZipOutputStream create(File file) throws IOException {
        return new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(file.toPath())));
    }

    /**
     * Joins the path and the name with one "/": path "a\\b" and name "c.txt" give "a/b/c.txt", and
     * "a/" gives "a/c.txt" rather than "a//c.txt". Only the path has its backslashes turned into
     * slashes; the name is used as given.
     */
    private static String entryName(String pathInZip, String name) {
        if (pathInZip == null || pathInZip.isEmpty()) {
            return name;
        }
        String path = pathInZip.replace('\\', '/');
        return path.endsWith("/") ? path + name : path + "/" + name;
    }

    /**
     * Called at the start of each add, so a stopped operation ends the work before the next entry
     * is begun, not in the middle of one.
     */
    private static void assertNotStopped(Operation operation) throws IOException {
        if (operation != null && operation.isStopped()) {
            throw new IOException("stopped");
        }
    }

    /**
     * Adds a file, or a folder with all it holds, under the path in the zip.
     *
     * @param skipErrors true to leave out files that can't be read instead of failing
     */
    public static void addFileToZip(ZipOutputStream zos, File file, String pathInZip, boolean skipErrors) throws IOException {
        addFileToZip(zos, file, pathInZip, null, null, skipErrors);
    }

    /**
     * Adds a file (under its own name, or the one given), or a folder with all it holds, under
     * the path in the zip. The operation, if any, is asked between files whether to stop.
     *
     * @param skipErrors true to leave out files that can't be read instead of failing
     */
    public static void addFileToZip(ZipOutputStream zos, File file, String pathInZip, String nameInZip, Operation operation,
                                    boolean skipErrors) throws IOException {
        // Checked again for each child in the recursion below, so a stop is also noticed between
        // the files of a folder.
        assertNotStopped(operation);
        // A given name applies to this file or folder only; the children of a folder always keep
        // their own names.
        String name = nameInZip == null ? file.getName() : nameInZip;
        if (file.isDirectory()) {
            String folderPath = entryName(pathInZip, name);
            File[] children = file.listFiles();
            // An empty folder, or one whose listing fails (listFiles gives null), still gets an
            // entry ending in "/" so it shows in the archive. A folder with children gets no entry
            // of its own, only its files' paths.
            if (children == null || children.length == 0) {
                zos.putNextEntry(new ZipEntry(folderPath + "/"));
                zos.closeEntry();
                return;
            }
            // Children are added in the order listFiles returns them, which the file system
            // decides, each one level deeper: folder "docs" under path "a" puts its "x.txt" at
            // "a/docs/x.txt".
            for (File child : children) {
                addFileToZip(zos, child, folderPath, null, operation, skipErrors);
            }
            return;
        }
        try (InputStream in = Files.newInputStream(file.toPath())) {
            ZipEntry entry = new ZipEntry(entryName(pathInZip, name));
            // Keeps the file's modification time on the entry; the text variant below sets none.
            entry.setTime(file.lastModified());
            zos.putNextEntry(entry);
            IOUtils.copy(in, zos);
            zos.closeEntry();
        } catch (IOException e) {
            // With skipErrors, any IOException from opening the file, starting the entry or
            // copying is swallowed and the walk goes on. The exception is a stopped operation, so
            // a stop still ends the whole add.
            if (!skipErrors || (operation != null && operation.isStopped())) {
                throw e;
            }
        }
    }

    /**
     * Adds a text, as UTF-8, as the named file under the path in the zip.
     */
    public static void addFileToZip(ZipOutputStream zos, String content, String pathInZip, String fileName, Operation operation)
            throws IOException {
        assertNotStopped(operation);
        zos.putNextEntry(new ZipEntry(entryName(pathInZip, fileName)));
        // A null content is written as an empty entry rather than failing; a null or empty
        // pathInZip puts the file at the root.
        zos.write((content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
        zos.closeEntry();
    }

    /**
     * Adds the files under the path in the zip; folders with all they hold when recursive, else
     * folders are left out.
     *
     * @param skipErrors true to leave out files that can't be read instead of failing
     */
    public static void addFilesToZip(ZipOutputStream zos, Collection<File> files, String pathInZip, Operation operation,
                                     boolean recursive, boolean skipErrors) throws IOException {
        // A null collection adds nothing and is not an error, just like an empty one.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Without recursive, folders are dropped whole, not even kept as empty entries. Every
            // file lands directly under pathInZip, so two files with the same name from different
            // folders map to one entry name, which ZipOutputStream refuses as a duplicate.
            if (file.isDirectory() && !recursive) {
                continue;
            }
            addFileToZip(zos, file, pathInZip, null, operation, skipErrors);
        }
    }

    /**
     * Reads each entry of the zip file in turn.
     */
    public static void processAllEntries(File file, EntryProcessor processor) throws Exception {
        // The processor is handed the ZipInputStream itself, positioned at the entry, and reading
        // it stops at that entry's end. The processor must not close it, since the same stream
        // serves every entry and the try closes it after the last one.
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(file.toPath()))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                processor.process(zis, entry);
                // closeEntry skips whatever the processor left unread, so the next getNextEntry
                // starts at the following entry. An exception from the processor ends the loop and
                // closes the archive.
                zis.closeEntry();
            }
        }
    }

    /**
     * The UTF-8 text of the first entry whose file name is one of the names given; null when there
     * is none.
     */
    public static String extractZipEntryContentAsString(File file, String... names) throws IOException {
        // Names are tried in the order given, each against every entry, so name order wins over
        // entry order. For names ("a.txt", "b.txt") and entries "x/b.txt" then "a.txt", the text
        // of "a.txt" is returned.
        try (ZipFile zipFile = new ZipFile(file)) {
            for (String name : names) {
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String entryName = entry.getName();
                    // The part after the last "/", or the whole name when there is none, because
                    // lastIndexOf gives -1 and substring then starts at 0. A name matches either
                    // this part or the full entry path.
                    String fileName = entryName.substring(entryName.lastIndexOf('/') + 1);
                    if (!entry.isDirectory() && (entryName.equals(name) || fileName.equals(name))) {
                        try (InputStream in = zipFile.getInputStream(entry)) {
                            return IOUtils.toString(in, StandardCharsets.UTF_8);
                        }
                    }
                }
            }
        }
        // Reached when no name matched, when names is empty, or when only folder entries matched.
        return null;
    }

    /**
     * Writes the entry's content to the file, replacing it.
     */
    public static void extractFile(ZipFile zipFile, ZipEntry entry, File target) throws IOException {
        // Missing parent folders are made first; getAbsoluteFile lets a bare relative name like
        // "out.txt" still find its parent.
        if (target.getAbsoluteFile().getParentFile() != null) {
            target.getAbsoluteFile().getParentFile().mkdirs();
        }
        // Files.newOutputStream replaces an existing target. Both streams are closed even when the
        // copy fails, which can leave a partly written file.
        try (InputStream in = zipFile.getInputStream(entry); OutputStream out = Files.newOutputStream(target.toPath())) {
            IOUtils.copy(in, out);
        }
    }

    /**
     * Writes the entries below the folder path of the zip into the folder, keeping their paths
     * below it.
     */
    public static void extractDirectory(ZipFile zipFile, String directoryPath, File folder) throws IOException {
        // The folder path is made to end in "/", so "docs" matches "docs/a.txt" but not
        // "docsold/a.txt". A null or empty path gives "", which takes every entry.
        String prefix = directoryPath == null || directoryPath.isEmpty() ? "" : (directoryPath.endsWith("/") ? directoryPath : directoryPath + "/");
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            // Folder entries are skipped. The folders a file needs are made by extractFile, so
            // empty folders of the zip are not recreated.
            if (!entry.getName().startsWith(prefix) || entry.isDirectory()) {
                continue;
            }
            // The entry path below the prefix: "docs/a/b.txt" with prefix "docs/" is written to
            // folder/a/b.txt.
            String relative = entry.getName().substring(prefix.length());
            File target = new File(folder, relative);
            String base = folder.getCanonicalPath();
            // The canonical target must lie under the canonical folder, and the separator is
            // appended so that a folder "/out" does not accept "/out2/x". An entry that resolves
            // elsewhere, such as one holding "..", ends the extraction with an IOException, after
            // the entries before it were already written.
            if (!target.getCanonicalPath().startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
                throw new IOException("Entry outside the target folder: " + entry.getName());
            }
            extractFile(zipFile, entry, target);
        }
    }
}
