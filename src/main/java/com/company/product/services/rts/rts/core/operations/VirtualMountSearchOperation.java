/*
 * Runs a name search over the folders of a virtual mount session as a background task. run checks
 * the session and the filter, registers a new operation under the session lock and queues the
 * task. The task walks folders breadth first through the agent's file listing and stores the
 * matches on the operation as a search listing. Callers poll that operation through the list
 * result operation. Disk, partition and local path resolution reuse the static helpers of
 * VirtualMountListOperation, so session paths have the same "/disk uuid/partition uuid/folders"
 * form.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenResult;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFile;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFolder;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountPartition;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.file.recovery.FileRecoveryService;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.ui.api.filter.TypedDataFilter;
import com.company.product.utils.Utils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Searches the folders of a virtual mount session for items by name.
 */
@Component
public class VirtualMountSearchOperation extends AbstractItemRecoveryOperation {

    /**
     * Number of matches sought when the filter gives no count, or a count of zero or less.
     */
    private static final int DEFAULT_LIMIT = 100;

    @Autowired
    private FileRecoveryService fileRecoveryService;

    /**
     * Starts a search for items whose name holds the filter's text (case ignored; "*" matches any
     * text) in the folders under the path, and returns the operation id at once. The search walks
     * the folders through the agent until it has found as many items as the filter asks for.
     */
    public String run(String uuid, String path, TypedDataFilter filter) throws RtsItemRecoveryServiceException {
        try {
            VirtualMountSessionContext context = ephemeralDataService.get("ITEM_RECOVERY_SERVICE", uuid);
            if (context == null) {
                throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.no.session.state", uuid));
            }
            String token = getToken(filter);
            // A filter without a criterion value is refused before any operation is registered.
            if (token == null || token.isEmpty()) {
                throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.search.empty"));
            }
            int limit = filter.getCount() == null || filter.getCount() <= 0 ? DEFAULT_LIMIT : filter.getCount();
            String searchPath = path == null || path.isEmpty() ? "/" : path;
            Pattern pattern = toPattern(token);
            ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
            // Registration is refused unless the session is ACTIVE, checked under the same lock
            // that close holds while it sets CLOSED.
            synchronized (context.getLOCK()) {
                if (!AbstractSessionContext.RECOVERY_SESSION_STATE.ACTIVE.equals(context.getState())) {
                    throw new RtsItemRecoveryServiceException(Lang.get("services.flr.error.session.state.is.not.active"));
                }
                context.getOperations().put(operation.getId(), operation);
            }
            alerter.l7info("services.rts.before.search", context.getUuid(), searchPath, token);
            // run returns the id before the search starts, so a result request made at once gets
            // the not-completed error.
            taskExecutorService.queue(Lang.get("services.rts.search.task"), BasicAccountInfo.create(), factory -> {
                try {
                    synchronized (context.getLOCK()) {
                        operation.setStarted();
                    }
                    List<RestorableItem> found = search(context, operation, searchPath, pattern, limit);
                    RestorableItem[] items = found.toArray(new RestorableItem[0]);
                    FlrSessionListResult result = new FlrSessionListResult(items, searchPath, false, false,
                            FlrConstants.LIST_RESULT.OK, null, null, items.length).setSearch(true);
                    synchronized (context.getLOCK()) {
                        operation.setResult(result).setSucceeded().setFound(items.length);
                    }
                } catch (Throwable t) {
                    // Any failure, such as an unknown disk or a rejected folder name met on the
                    // way, is logged and kept as the operation's reason; nothing is thrown back to
                    // the task executor.
                    alerter.error(t);
                    synchronized (context.getLOCK()) {
                        operation.setFailed().setReason(Utils.getDescription(t));
                    }
                }
            });
            return operation.getId();
        } catch (RtsItemRecoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        }
    }

    /**
     * Walks the folders breadth first. Stops at the limit or when the operation is removed (its
     * request is then flagged to stop).
     */
    private List<RestorableItem> search(VirtualMountSessionContext context, ItemRecoveryOperation operation, String searchPath,
            Pattern pattern, int limit) throws Exception {
        List<RestorableItem> found = new ArrayList<>();
        // The deque is used as a FIFO queue of session paths, so all folders of one depth are
        // listed before the next depth.
        Deque<String> folders = new ArrayDeque<>(startFolders(context, searchPath));
        AgentSessionContext agentContext = context.getAgentSessionContext();
        // Removing the operation from the session's map stops a running search from outside. The
        // check runs once per folder, so the current folder listing still finishes.
        while (!folders.isEmpty() && found.size() < limit && !context.getOperations().isEmpty()
                && context.getOperations().containsKey(operation.getId())) {
            String folder = folders.poll();
            String[] parts = Arrays.stream(folder.split("/")).filter(p -> !p.isEmpty()).toArray(String[]::new);
            // Each folder is resolved again from the session's open result. parts[0] and parts[1]
            // must be the disk and partition uuids, so every queued identifier has to be a full
            // session path.
            VirtualMountPartition partition = VirtualMountListOperation.findPartition(
                    VirtualMountListOperation.findDisk(VirtualMountListOperation.getDisks(context), parts[0]), parts[1]);
            String localPath = VirtualMountListOperation.toLocalPath(agentContext, partition, Arrays.copyOfRange(parts, 2, parts.length));
            List<?> entries = fileRecoveryService.listFilesystem(agentContext, localPath).getItems();
            for (RestorableItem item : ListFileSystemOperation.toItems(entries, folder, searchPath, false)) {
                VirtualMountFile file = (VirtualMountFile) item;
                if (item instanceof VirtualMountFolder) {
                    // Subfolders are still queued after the limit is reached, but the loop
                    // condition then ends the walk after this folder.
                    folders.add(file.getIdentifier());
                }
                // find() matches anywhere in the name, so the token "log" also matches
                // "syslog.txt".
                if (found.size() < limit && pattern.matcher(file.getName()).find()) {
                    found.add(item);
                    // The running count is published on the operation while the walk goes on.
                    operation.setFound(found.size());
                }
            }
        }
        return found;
    }

    /**
     * The partitions under the path (all of them at the root, those of a disk under a disk), or
     * the folder itself.
     */
    private List<String> startFolders(VirtualMountSessionContext context, String searchPath) throws RtsItemRecoveryServiceException {
        String[] parts = Arrays.stream(searchPath.split("/")).filter(p -> !p.isEmpty()).toArray(String[]::new);
        List<String> result = new ArrayList<>();
        // A path with a disk and a partition is searched as given, even if that partition is
        // unmounted; toLocalPath then fails inside the task.
        if (parts.length >= 2) {
            result.add(searchPath);
            return result;
        }
        for (VirtualMountDisk disk : VirtualMountListOperation.getDisks(context)) {
            // At the root every disk qualifies, and with one segment only the disk with that uuid
            // does. An unknown disk uuid therefore yields no start folders and an empty result,
            // not an error.
            if ((parts.length == 0 || parts[0].equals(disk.getUuid())) && disk.getPartitions() != null) {
                for (VirtualMountPartition partition : disk.getPartitions()) {
                    // Unmounted partitions are skipped, because toLocalPath cannot build a local
                    // path for them.
                    if (partition.getMountPath() != null && !partition.getMountPath().isEmpty()) {
                        result.add("/" + disk.getUuid() + "/" + partition.getUuid());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Splits the token at "*" with limit -1 so that leading and trailing empty pieces are kept,
     * quotes each piece and joins the pieces with ".*". For example, "a*b" gives \Qa\E.*\Qb\E, and
     * "*a" gives .*\Q\E.*\Qa\E. A lone "*" matches every name.
     */
    private static Pattern toPattern(String token) {
        StringBuilder regex = new StringBuilder();
        for (String piece : token.split("\\*", -1)) {
            // The first piece gets a leading ".*" only when the token starts with "*", which is
            // exactly when that piece is empty.
            if (regex.length() > 0 || token.startsWith("*")) {
                regex.append(".*");
            }
            regex.append(Pattern.quote(piece));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
    }

    /**
     * The text of the filter: the value of its first criterion (criteria may come by item type).
     */
    private static String getToken(TypedDataFilter filter) {
        // Criteria can be a map of lists keyed by item type or a plain collection. Anything else
        // gives null and so the empty-search error.
        Object criteria = filter.getCriteria();
        Collection<?> list = criteria instanceof Map ? firstList((Map<?, ?>) criteria)
                : criteria instanceof Collection ? (Collection<?>) criteria : null;
        if (list != null) {
            for (Object criterion : list) {
                // The first criterion with a non-null value wins, and its value becomes text
                // through String.valueOf.
                if (criterion instanceof DataFilterCriterion && ((DataFilterCriterion) criterion).getValue() != null) {
                    return String.valueOf(((DataFilterCriterion) criterion).getValue());
                }
            }
        }
        return null;
    }

    private static Collection<?> firstList(Map<?, ?> criteria) {
        // The DEFAULT_TYPE list is preferred. Otherwise the first value in the map's iteration
        // order is used, and an empty map or a value that is not a collection gives null.
        Object list = criteria.containsKey("DEFAULT_TYPE") ? criteria.get("DEFAULT_TYPE")
                : criteria.isEmpty() ? null : criteria.values().iterator().next();
        return list instanceof Collection ? (Collection<?>) list : null;
    }
}
