/*
 * Lists folders on the agent machine of a virtual mount session and turns the listing script's
 * text entries into RestorableItem objects. run records each listing as an ItemRecoveryOperation
 * in the session's operation map and answers from a per-path cache in the session when it can.
 * Callers get an operation id and read the listing from that operation. toItems, a package-private
 * static method, parses the entries with lastSegment and relative. It also has a relativeTo mode
 * that run never uses.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFile;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFolder;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.call.ListPathRequest;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.file.recovery.FileRecoveryService;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.call.ListItemsResult;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Lists folders of the machine a recovery agent runs on.
 */
@Component
public class ListFileSystemOperation extends AbstractItemRecoveryOperation {

    @Autowired
    private FileRecoveryService fileRecoveryService;

    /**
     * Lists a folder of the machine of the session's agent, e.g. to pick the folder items are
     * recovered to, and returns the id of the operation holding the listing. Listings are cached
     * per folder for the session.
     */
    public String run(ListPathRequest request) throws RtsItemRecoveryServiceException {
        try {
            // The stored object must carry an agent session; otherwise the no-session error is
            // thrown before any operation is created.
            VirtualMountSessionContext context = ephemeralDataService.get("ITEM_RECOVERY_SERVICE", request.getUuid());
            if (context == null || context.getAgentSessionContext() == null) {
                throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.no.session.state", request.getUuid()));
            }
            // A null or empty path means the root "/". This normalized path is the cache key, so
            // "" and "/" share one entry.
            String path = request.getPath() == null || request.getPath().isEmpty() ? "/" : request.getPath();
            ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
            synchronized (context.getLOCK()) {
                // The operation is registered before the cache check, so a cached answer also
                // yields an operation id, already succeeded.
                context.getOperations().put(operation.getId(), operation);
                FlrSessionListResult cached = context.getListFilesystemResultCache().get(path);
                if (cached != null) {
                    operation.setResult(cached).setSucceeded();
                    return operation.getId();
                }
                // Only a cache miss marks the operation started. The listing runs outside the lock
                // so the remote call does not block other users of the session.
                operation.setStarted();
            }
            try {
                AgentSessionContext agentContext = context.getAgentSessionContext();
                // The root is passed to the script as an empty string; any other path is passed as
                // given.
                ListItemsResult listing = fileRecoveryService.listFilesystem(agentContext, "/".equals(path) ? "" : path);
                // Files and folders are both kept, and parent paths stay absolute because
                // relativeTo is null.
                RestorableItem[] items = toItems(listing.getItems(), path, null, false);
                FlrSessionListResult result = new FlrSessionListResult(items, path, false, false,
                        FlrConstants.LIST_RESULT.OK, null, null, items.length);
                synchronized (context.getLOCK()) {
                    operation.setResult(result).setSucceeded().setFound(items.length);
                    // Only successful listings are cached, so after a failure the next request for
                    // the path lists again. Two concurrent misses on one path both list, and the
                    // later put wins.
                    context.getListFilesystemResultCache().put(path, result);
                }
            } catch (Throwable t) {
                synchronized (context.getLOCK()) {
                    operation.setFailed().setReason(Utils.getDescription(t));
                }
                throw t;
            }
            return operation.getId();
        } catch (RtsItemRecoveryServiceException e) {
            // Service exceptions, including the no-session one, pass through unchanged; any other
            // throwable becomes the cause of a new one.
            throw e;
        } catch (Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        }
    }

    /**
     * Turns the entries of a listing script into items. An entry is the path of an item on the
     * machine; a folder ends with a path separator. An item's id is its path under the listed
     * (virtual) folder, and its parent path is that folder.
     *
     * @param parentPath  the folder the items are listed under
     * @param relativeTo  when not null, the parent paths are made relative to this folder (search
     *                    results)
     * @param foldersOnly whether files are left out
     */
    static RestorableItem[] toItems(List<?> entries, String parentPath, String relativeTo, boolean foldersOnly) {
        // A null entry list yields an empty array, never null.
        List<RestorableItem> items = new ArrayList<>(entries == null ? 0 : entries.size());
        if (entries == null) {
            return new RestorableItem[0];
        }
        for (Object entry : entries) {
            if (entry == null) {
                continue;
            }
            String text = entry.toString().trim();
            if (text.isEmpty()) {
                continue;
            }
            // A trailing / or \ marks a folder and is dropped before the name is taken. For
            // example, C:\Data\Logs\ is a folder named Logs, while C:\Data\a.txt is a file named
            // a.txt.
            boolean folder = text.endsWith("/") || text.endsWith("\\");
            if (foldersOnly && !folder) {
                continue;
            }
            String name = lastSegment(folder ? text.substring(0, text.length() - 1) : text);
            // An entry that is only a separator, such as "/", has an empty name and is skipped.
            if (name.isEmpty()) {
                continue;
            }
            // The id joins the listed folder and the name, not the entry's own full path:
            // parentPath "/docs" with name "a.txt" gives "/docs/a.txt", and parentPath "/" gives
            // "/a.txt".
            String id = (parentPath.endsWith("/") ? parentPath : parentPath + "/") + name;
            String path = relativeTo == null ? parentPath : relative(parentPath, relativeTo);
            VirtualMountFile item = folder ? new VirtualMountFolder() : new VirtualMountFile();
            // Size and modified time are always 0 because the entries carry only paths.
            item.setIdentifier(id).setName(name).setPath(path).setSize(0L).setModified(0L);
            items.add(item);
        }
        return items.toArray(new RestorableItem[0]);
    }

    private static String lastSegment(String path) {
        // Whichever separator occurs last wins, so both Windows and Unix paths work; with no
        // separator the whole string is returned.
        int index = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return index < 0 ? path : path.substring(index + 1);
    }

    /**
     * For example, "/docs/x" relative to "/docs" gives "x", the root itself or the root with a
     * trailing slash gives "", and a path outside the root is returned unchanged.
     */
    private static String relative(String path, String root) {
        String prefix = root.endsWith("/") ? root : root + "/";
        if (path.equals(root) || path.equals(prefix)) {
            return "";
        }
        return path.startsWith(prefix) ? path.substring(prefix.length()) : path;
    }
}
