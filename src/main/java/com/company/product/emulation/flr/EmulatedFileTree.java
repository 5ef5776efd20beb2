/*
 * children() is the one source of folder content: it normalizes the path, generates the content on
 * first request, and caches it per path. list, find, search and download all read through it.
 * Every path they touch becomes fixed for the rest of the tree's life, so repeated calls see the
 * same items. find builds root folders on the fly instead of looking them up. download writes
 * either one raw file or a ZIP, and always closes the given stream. The seed, the reference time
 * and the cache are shared by all methods and threads.
 */
package com.company.product.emulation.flr;

import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.flr.model.FlrFolder;
import com.company.product.api.plugin.features.flr.model.FlrFsObject;
import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.utils.DatetimeUtils;
import com.nakivo.nbr.controller.execution.StoppedActionException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The files of a backup as an emulated session shows them. The content of a folder is made up the
 * first time it is asked for and then kept, so the session answers the same for the same path: a
 * few subfolders, down to a fixed depth, and a few files of up to 64 KB. A file's content is
 * generated from its path, so a download gives the same bytes each time. Paths are made of names
 * separated by "/"; the first components, up to the root depth, name the roots of the tree (a disk
 * and a partition, or a share).
 */
public class EmulatedFileTree {

    /**
     * Folders get subfolders only at depths 0 to 2 below a root, so the tree always ends, and
     * folders at depth 3 hold files only.
     */
    private static final int MAX_DEPTH = 3;
    private static final String[] FOLDER_NAMES = {"Documents", "Projects", "Reports", "Archive", "Images", "Finance", "Scripts",
            "Data", "Logs", "Users", "Shared", "Templates"};
    private static final String[] EXTENSIONS = {".txt", ".docx", ".pdf", ".xlsx", ".jpg", ".log", ".csv"};
    /**
     * 86400 seconds. Modified times step back whole days, from 0 to 364.
     */
    private static final long DAY_SECONDS = 24L * 60 * 60;

    private final int rootDepth;
    /**
     * Different per instance, so two trees differ, while one tree stays consistent with itself.
     */
    private final long seed = new Random().nextLong();
    /**
     * Taken once, in seconds, so every modified time in the tree is counted back from the same
     * moment.
     */
    private final long now = DatetimeUtils.getCurrentDatetime().getMillis() / 1000L;
    /**
     * Keyed by normalized path. computeIfAbsent generates each folder once even when threads race.
     * Entries are never removed, so the cache grows with every folder visited.
     */
    private final Map<String, FlrFile[]> folders = new ConcurrentHashMap<>();

    /**
     * @param rootDepth how many path components name a root of the tree
     */
    public EmulatedFileTree(int rootDepth) {
        this.rootDepth = rootDepth;
    }

    /**
     * The folders and files in the folder at the path, in a stable order.
     */
    public FlrFile[] children(String path) {
        // After normalizing, "C\\P1\\" and "/C/P1" share one cache entry.
        String normalized = normalize(path);
        return folders.computeIfAbsent(normalized, this::generate);
    }

    /**
     * The folder's content as a list request asks for it: filtered by kind and by a mask with "*"
     * and "?", then the page from start. The total counts the filtered items.
     */
    public List<FlrFile> list(ListRequest request, int[] total) {
        List<FlrFile> filtered = new ArrayList<>();
        // A null or empty mask matches every name.
        Pattern mask = request.getMask() == null || request.getMask().isEmpty() ? null : toPattern(request.getMask());
        for (FlrFile item : children(request.getPath())) {
            boolean folder = item instanceof FlrFolder;
            if (request.getFilter() == ListRequest.FILTER.CONTAINERS_ONLY && !folder) {
                continue;
            }
            if (request.getFilter() == ListRequest.FILTER.NON_CONTAINERS_ONLY && folder) {
                continue;
            }
            if (mask != null && !mask.matcher(item.getName()).matches()) {
                continue;
            }
            filtered.add(item);
        }
        // The caller passes a one-element array to receive the count before paging.
        total[0] = filtered.size();
        // start is clamped to the filtered range and a negative count becomes 0. With 10 filtered
        // items, start 8 and count 5, end is 10, so items 8 and 9 are returned.
        int start = request.getStart() == null ? 0 : Math.min(Math.max(request.getStart(), 0), filtered.size());
        int end = request.getCount() == null ? filtered.size() : Math.min(filtered.size(), start + Math.max(request.getCount(), 0));
        return new ArrayList<>(filtered.subList(start, end));
    }

    /**
     * The file or folder at the path, or null when there is none. A root of the tree is a folder.
     */
    public FlrFile find(String path) {
        String normalized = normalize(path);
        int slash = normalized.lastIndexOf('/');
        // A normalized non-empty path always starts with "/", so only the empty path gets here.
        if (slash < 0) {
            return null;
        }
        // "/C/P1".split("/") gives ["", "C", "P1"], which is 2 components. With rootDepth 2 this
        // path is a root, built fresh each time, of size 0 and modified now.
        if (normalized.split("/").length - 1 == rootDepth) {
            FlrFolder root = new FlrFolder(normalized.substring(slash + 1), 0L, now, new FlrFile[0]);
            root.setPath(normalized);
            return root;
        }
        // Any other path is looked up among its parent's children, which generates the parent if
        // needed. A path above the roots has an empty parent and gives null.
        String parent = normalized.substring(0, slash);
        for (FlrFile item : children(parent)) {
            if (item.getPath().equals(normalized)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Files and folders below the paths whose name holds the token, ignoring case, breadth first.
     * One more than the limit is collected, so the caller can tell that there are more.
     */
    public List<FlrFsObject> search(List<String> paths, String token, int limit, BooleanSupplier stopped) {
        // A null token becomes "", which every name contains.
        String needle = token == null ? "" : token.toLowerCase();
        List<FlrFsObject> found = new ArrayList<>();
        Deque<String> queue = new ArrayDeque<>();
        for (String path : paths) {
            queue.add(normalize(path));
        }
        // The limit is checked only before each folder is read, so a folder's matches are added in
        // full. With limit 10 and 9 found, a folder holding 5 matches leaves 14.
        while (!queue.isEmpty() && found.size() <= limit && !stopped.getAsBoolean()) {
            // Only items below the given paths are matched, never the given folders themselves.
            // Each folder read is generated and cached.
            for (FlrFile item : children(queue.poll())) {
                if (item.getName().toLowerCase().contains(needle)) {
                    found.add(item);
                }
                if (item instanceof FlrFolder) {
                    // Queued folders are read after the current level, which makes the walk
                    // breadth first.
                    queue.add(item.getPath());
                }
            }
        }
        return found;
    }

    /**
     * Writes the file at the path raw, or the files and folders at the paths as a ZIP archive with
     * their folders' content. A stop request ends the download with a GenericException.
     */
    public void download(String[] paths, boolean zip, String comment, OutputStream stream, BooleanSupplier stopped)
            throws GenericException {
        try {
            if (!zip) {
                // A raw download writes bytes with no framing, so it takes exactly one path, and
                // that path must be a file.
                if (paths.length != 1) {
                    throw new GenericException("A raw download takes one file, not " + paths.length);
                }
                FlrFile file = findExisting(paths[0]);
                if (file instanceof FlrFolder) {
                    throw new GenericException(paths[0] + " is a folder");
                }
                writeContent(file, stream, stopped);
            } else {
                ZipOutputStream zipStream = new ZipOutputStream(stream, StandardCharsets.UTF_8);
                if (comment != null) {
                    zipStream.setComment(comment);
                }
                // Entry names are relative to each requested item's name. When two requested items
                // share a name, such as two folders called "Documents", their content merges and
                // the second copy of a file is skipped.
                Set<String> written = new HashSet<>();
                for (String path : paths) {
                    FlrFile item = findExisting(path);
                    addToZip(zipStream, item, item.getName(), written, stopped);
                }
                // finish writes the archive's closing records without closing the stream. The
                // stream is closed in finally.
                zipStream.finish();
            }
            stream.flush();
        } catch (IOException | StoppedActionException e) {
            throw new GenericException(e);
        } finally {
            try {
                // Runs on success and on failure, so this method always closes the caller's
                // stream.
                stream.close();
            } catch (IOException ignored) {
                // the download has already ended
            }
        }
    }

    private FlrFile findExisting(String path) throws GenericException {
        FlrFile item = find(path);
        if (item == null) {
            throw new GenericException("No file or folder " + path);
        }
        return item;
    }

    private void addToZip(ZipOutputStream zipStream, FlrFile item, String entryName, Set<String> written, BooleanSupplier stopped)
            throws IOException, StoppedActionException {
        // Checked before each file or folder, so a stop takes effect between entries as well as
        // during writes.
        if (stopped.getAsBoolean()) {
            throw new StoppedActionException();
        }
        if (item instanceof FlrFolder) {
            String folderEntry = entryName + "/";
            // The folder's own entry, ending in "/", is written once even when it is reached again
            // through another requested item.
            if (written.add(folderEntry)) {
                zipStream.putNextEntry(new ZipEntry(folderEntry));
                zipStream.closeEntry();
            }
            for (FlrFile child : children(item.getPath())) {
                addToZip(zipStream, child, entryName + "/" + child.getName(), written, stopped);
            }
        } else if (written.add(entryName)) {
            ZipEntry entry = new ZipEntry(entryName);
            // Modified times are kept in seconds; ZipEntry takes milliseconds.
            entry.setTime(item.getModified() * 1000L);
            zipStream.putNextEntry(entry);
            writeContent(item, zipStream, stopped);
            zipStream.closeEntry();
        }
    }

    /**
     * The file's bytes: lines naming the file and their number, up to the file's size.
     */
    private void writeContent(FlrFile file, OutputStream stream, BooleanSupplier stopped) throws IOException, StoppedActionException {
        long remaining = file.getSize();
        long line = 0;
        while (remaining > 0) {
            // Checked before each line, so a large file can stop partway through.
            if (stopped.getAsBoolean()) {
                throw new StoppedActionException();
            }
            byte[] bytes = (file.getPath() + " line " + (++line) + "\n").getBytes(StandardCharsets.UTF_8);
            int length = (int) Math.min(bytes.length, remaining);
            stream.write(bytes, 0, length);
            remaining -= length;
        }
    }

    /**
     * Above the roots there are no files: the roots themselves are the session's disks and
     * partitions, or shares.
     */
    private FlrFile[] generate(String path) {
        // Seeded from the tree seed and the path's hash, so the same path always yields the same
        // items within one tree. Paths with equal hash codes get the same random sequence.
        Random random = new Random(seed ^ path.hashCode());
        // Depth is measured from the roots: "/C/P1" with rootDepth 2 has depth 0, and a negative
        // depth lies above the roots.
        int depth = (path.isEmpty() ? 0 : path.split("/").length - 1) - rootDepth;
        if (depth < 0) {
            return new FlrFile[0];
        }
        List<FlrFile> items = new ArrayList<>();
        Set<String> names = new HashSet<>();
        if (depth < MAX_DEPTH) {
            // Between 2 and 4 subfolders, since nextInt(3) gives 0 to 2.
            int folderCount = 2 + random.nextInt(3);
            for (int i = 0; i < folderCount; i++) {
                // Names are drawn from the list with repeats, so unique() may add a counter.
                String name = unique(names, FOLDER_NAMES[random.nextInt(FOLDER_NAMES.length)], "");
                // A folder's size is 0 and its modified time falls 0 to 364 days before now.
                FlrFolder folder = new FlrFolder(name, 0L, now - random.nextInt(365) * DAY_SECONDS, new FlrFile[0]);
                folder.setPath(path + "/" + name);
                items.add(folder);
            }
        }
        // Between 3 and 10 files.
        int fileCount = 3 + random.nextInt(8);
        for (int i = 0; i < fileCount; i++) {
            String extension = EXTENSIONS[random.nextInt(EXTENSIONS.length)];
            String name = unique(names, word(random) + "_" + word(random), extension);
            // 1024 plus 0 to 64511 bytes, so every file is 1 KB up to just under 64 KB.
            FlrFile file = new FlrFile(name, 1024L + random.nextInt(63 * 1024), now - random.nextInt(365) * DAY_SECONDS);
            file.setPath(path + "/" + name);
            items.add(file);
        }
        return items.toArray(new FlrFile[0]);
    }

    private String word(Random random) {
        // 3 to 8 lowercase letters.
        int length = 3 + random.nextInt(6);
        StringBuilder word = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            word.append((char) ('a' + random.nextInt(26)));
        }
        return word.toString();
    }

    /**
     * One name set covers both folders and files of a folder, so no two items in a folder share a
     * name. Repeats get a counter from 2: "Data", "Data (2)", "Data (3)"; a file becomes, for
     * example, "ab_cd (2).txt".
     */
    private String unique(Set<String> names, String base, String extension) {
        String name = base + extension;
        for (int i = 2; !names.add(name); i++) {
            name = base + " (" + i + ")" + extension;
        }
        return name;
    }

    /**
     * null and "/" both become "". "C\\P1\\" becomes "/C/P1". Doubled inner slashes are kept as
     * they are.
     */
    private static String normalize(String path) {
        if (path == null) {
            return "";
        }
        String normalized = path.replace('\\', '/');
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        if (!normalized.isEmpty() && !normalized.startsWith("/")) {
            normalized = "/" + normalized;
        }
        return normalized;
    }

    /**
     * Every character other than "*" and "?" is quoted, so "." or "+" in a mask match only
     * themselves. matches() then requires the whole name to fit, ignoring case, so "*.TXT" matches
     * "a.txt" but not "a.txt.bak".
     */
    private static Pattern toPattern(String mask) {
        StringBuilder regex = new StringBuilder();
        for (char c : mask.toCharArray()) {
            if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
    }
}
