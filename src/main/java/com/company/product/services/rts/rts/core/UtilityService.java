/*
 * Serves agent sessions whose partitions are mounted on the agent's machine. checkEnvironment
 * rejects a Windows-only application on another OS and a session with no mounted partition.
 * searchFiles turns each path into real folders by listing "*" segments through
 * FileRecoveryService, then walks each folder down to a fixed depth and keeps the files whose
 * names end in a wanted extension. A set of visited folders is shared by all paths, so no folder
 * is listed twice, and each hit's folder is mapped to a session path through the mount mapping.
 */
package com.company.product.services.rts.rts.core;

import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFile;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountPartition;
import com.company.product.api.services.recovery.data.CommonException;
import com.company.product.api.services.recovery.data.ExceptionCode;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.file.recovery.FileRecoveryService;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Work on the partitions of a virtual mount session that runs on the machine of the agent: checking it
 * can serve the application recovered, and looking for the database files of the application.
 */
@Service
public class UtilityService {

    /**
     * How deep under a candidate folder database files are looked for.
     */
    private static final int MAX_SEARCH_DEPTH = 4;
    private static final String ANY_FOLDER = "*";

    @Autowired
    @Qualifier("AlerterFlr")
    private Alerter alerter;

    @Autowired
    private FileRecoveryService fileRecoveryService;

    /**
     * Checks that the agent's machine can work with the application data mounted to it: the
     * applications recovered this way (Exchange, Active Directory, SQL Server) run on Windows, and
     * at least one partition must be mounted.
     */
    public void checkEnvironment(AgentSessionContext agentContext, VirtualMountDisk[] disks, FlrConstants.APP_TYPE applicationType) {
        // Only these three application types need a Windows agent; every other type skips the OS
        // check.
        switch (applicationType) {
            case EXCHANGE:
            case MS_AD:
            case MS_SQL:
                if (!agentContext.isWindows()) {
                    throw new FeatureNotSupportedException(Lang.get("services.rts.error.application.windows.only", applicationType));
                }
                break;
            default:
                break;
        }
        // One non-empty mount path on any partition is enough; a null disks array, or null
        // partition arrays, count as nothing mounted.
        boolean mounted = false;
        if (disks != null) {
            for (VirtualMountDisk disk : disks) {
                if (disk.getPartitions() == null) {
                    continue;
                }
                for (VirtualMountPartition partition : disk.getPartitions()) {
                    // The |= keeps true once it is set; the loop still visits every partition.
                    mounted |= partition.getMountPath() != null && !partition.getMountPath().isEmpty();
                }
            }
        }
        if (!mounted) {
            // Also reached when disks is null or empty.
            throw new CommonException(ExceptionCode.DEFAULT, Lang.get("services.rts.error.disks.not.mount"));
        }
    }

    /**
     * Looks for files with the extensions in the folders (and their subfolders) of the mounted
     * partitions, through the agent. A "*" folder in a path stands for every folder there. The
     * files found are given by their session paths: their parent's path under
     * "/disk uuid/partition uuid".
     */
    public VirtualMountFile[] searchFiles(AgentSessionContext agentContext, Map<String, String> mountMapping,
            List<String> paths, List<String> extensions) {
        // seen is shared across every path, so overlapping expansions list each folder once; files
        // are deduplicated only through their folders.
        List<VirtualMountFile> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String path : paths) {
            try {
                // A failure in one path's expansion or walk stops the rest of that path, but the
                // files already added from it stay in the result.
                for (String folder : expand(agentContext, path)) {
                    collect(agentContext, folder, mountMapping, extensions, 0, result, seen);
                }
            } catch (Throwable t) {
                // a folder that is not there is no error: the application may live elsewhere
                alerter.l7info("services.rts.search.files.skipped", path, Utils.getDescription(t));
            }
        }
        return result.toArray(new VirtualMountFile[0]);
    }

    /**
     * The folders a path stands for, with each "*" replaced by the folders found there.
     */
    private List<String> expand(AgentSessionContext agentContext, String path) throws Exception {
        List<String> folders = new ArrayList<>();
        folders.add("");
        for (String segment : path.split("/", -1)) {
            List<String> next = new ArrayList<>();
            for (String folder : folders) {
                if (ANY_FOLDER.equals(segment)) {
                    // Each "*" costs one listing per folder found so far, and only entries ending
                    // in a separator are kept as folders.
                    for (String entry : list(agentContext, folder)) {
                        if (isFolder(entry)) {
                            next.add(join(folder, name(entry)));
                        }
                    }
                } else {
                    next.add(folder.isEmpty() ? segment : join(folder, segment));
                }
            }
            folders = next;
        }
        return folders;
    }

    private void collect(AgentSessionContext agentContext, String folder, Map<String, String> mountMapping, List<String> extensions,
            int depth, List<VirtualMountFile> result, Set<String> seen) throws Exception {
        // Depth counts levels below the starting folder: with MAX_SEARCH_DEPTH 4 the start folder
        // and four levels beneath it are listed. seen.add returns false for a folder already
        // walked, so it is skipped.
        if (depth > MAX_SEARCH_DEPTH || !seen.add(folder)) {
            return;
        }
        for (String entry : list(agentContext, folder)) {
            String name = name(entry);
            if (isFolder(entry)) {
                collect(agentContext, join(folder, name), mountMapping, extensions, depth + 1, result, seen);
            } else if (hasExtension(name, extensions)) {
                // All matching files in one folder share that folder's session path; a folder
                // outside every mount is dropped without notice.
                String sessionPath = toSessionPath(folder, mountMapping);
                if (sessionPath != null) {
                    // Only the name and the session path are filled; both numeric fields are 0.
                    result.add(new VirtualMountFile(name, 0L, sessionPath, 0L));
                }
            }
        }
    }

    private List<String> list(AgentSessionContext agentContext, String folder) throws Exception {
        // The walk keeps forward slashes internally and converts them only when the path is handed
        // to a Windows agent.
        String localPath = agentContext.isWindows() ? folder.replace('/', '\\') : folder;
        List<?> items = fileRecoveryService.listFilesystem(agentContext, localPath).getItems();
        List<String> entries = new ArrayList<>(items.size());
        for (Object item : items) {
            // Items are reduced to their trimmed string form; null and blank items are dropped.
            if (item != null && !item.toString().trim().isEmpty()) {
                entries.add(item.toString().trim());
            }
        }
        return entries;
    }

    /**
     * The session path of a folder of the agent's machine: the partition it is mounted in, and
     * the folders below its mount path. Null for a folder outside the mounted partitions.
     */
    static String toSessionPath(String folder, Map<String, String> mountMapping) {
        // The comparison ignores case and one trailing slash on the mount path, and the longest
        // mount path wins. E.g. folder "D:\Mnt\P1\db" with "d:\mnt\p1\" mapped to "/d1/p1" becomes
        // "D:/Mnt/P1/db", leaves "/db" after the trimmed mount, and gives "/d1/p1/db".
        String normalized = folder.replace('\\', '/');
        String bestMount = null;
        for (String mountPath : mountMapping.keySet()) {
            if (mountPath == null || mountPath.isEmpty()) {
                continue;
            }
            String mount = trimEnd(mountPath.replace('\\', '/'));
            if ((normalized.equalsIgnoreCase(mount) || normalized.toLowerCase().startsWith(mount.toLowerCase() + "/"))
                    && (bestMount == null || mountPath.length() > bestMount.length())) {
                bestMount = mountPath;
            }
        }
        if (bestMount == null) {
            return null;
        }
        // A folder equal to its mount point leaves an empty rest, so the mapped value alone is
        // returned.
        String rest = normalized.substring(trimEnd(bestMount.replace('\\', '/')).length());
        return mountMapping.get(bestMount) + trimEnd(rest);
    }

    /**
     * Removes at most one trailing slash.
     */
    private static String trimEnd(String path) {
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    /**
     * Case-insensitive suffix match on the extensions as given, so "mdb" without a dot also
     * matches "xmdb".
     */
    private static boolean hasExtension(String name, List<String> extensions) {
        String lower = name.toLowerCase();
        for (String extension : extensions) {
            if (lower.endsWith(extension.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    private static boolean isFolder(String entry) {
        return entry.endsWith("/") || entry.endsWith("\\");
    }

    /**
     * One trailing separator is dropped first, then the text after the last slash or backslash is
     * taken, e.g. "C:\a\b\" gives "b".
     */
    private static String name(String entry) {
        String path = isFolder(entry) ? entry.substring(0, entry.length() - 1) : entry;
        int index = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return index < 0 ? path : path.substring(index + 1);
    }

    /**
     * Adds a slash only when the folder does not already end with a separator, so no separator is
     * doubled.
     */
    private static String join(String folder, String name) {
        return folder.endsWith("/") || folder.endsWith("\\") ? folder + name : folder + "/" + name;
    }
}
