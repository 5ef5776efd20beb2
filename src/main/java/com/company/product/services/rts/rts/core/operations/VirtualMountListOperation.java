/*
 * Serves list requests of a virtual mount session by building each listing synchronously and
 * storing it on a new operation of the session; the caller later hands that operation's id to a
 * result operation. Paths are session paths of the form "/disk uuid/partition uuid/folders". The
 * root gives the disks and one segment gives that disk's partitions. Deeper paths become a folder
 * on the agent's machine, listed through the file recovery service. Application modes list
 * databases or Exchange items instead. The session lock guards the operation map, the operation's
 * state and the listing cache, while the listing itself runs outside it; the static disk,
 * partition and path helpers are reused by the search operation.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.olr.exchange.model.ExchangeItem;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenResult;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountPartition;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.call.ListPathRequest;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.exchange.core.ExchangeService;
import com.company.product.services.rts.file.recovery.FileRecoveryService;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.rts.facade.RtsItemRecoveryFacadeListType;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.utils.Utils;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Lists the content of a virtual mount session: the savepoint disks mounted to the machine of an
 * agent, and the application databases on them.
 */
@Component
public class VirtualMountListOperation extends AbstractItemRecoveryOperation {

    /**
     * Lists folders on the agent's machine once a session path has been turned into a local path.
     */
    @Autowired
    private FileRecoveryService fileRecoveryService;

    /**
     * Source of the Exchange databases and of the paged Exchange item listings.
     */
    @Autowired
    private ExchangeService exchangeService;

    /**
     * Lists a path of a virtual mount session and returns the id of the operation holding the
     * listing: the disks at the root, the partitions of a disk, then the folders of a partition as
     * the agent's machine sees them where it is mounted. In the application modes, the databases
     * found and (for Exchange) their items are listed instead. A tree lists folders only.
     * Listings are cached for the session.
     */
    public String run(ListPathRequest request, RtsItemRecoveryFacadeListType listType) throws RtsItemRecoveryServiceException {
        try {
            VirtualMountSessionContext context = ephemeralDataService.get("ITEM_RECOVERY_SERVICE", request.getUuid());
            if (context == null) {
                throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.no.session.state", request.getUuid()));
            }
            // A null or empty path means the root, so the disks are listed.
            String path = request.getPath() == null || request.getPath().isEmpty() ? "/" : request.getPath();
            // Without a mode the request is a plain folder listing.
            FlrConstants.LIST_MODE listMode = request.getListMode() == null ? FlrConstants.LIST_MODE.NORMAL : request.getListMode();
            // Cache key: list type, mode and path joined by colons. Only item listings add start
            // and limit, so a path "/db" with start 0 and limit 50 ends in ":/db:0:50" and each
            // page is cached on its own. The other modes take no start or limit, so one entry
            // serves every page request.
            String cacheKey = listType + ":" + listMode + ":" + path
                    + (listMode == FlrConstants.LIST_MODE.APP_CONTENTS ? ":" + request.getStart() + ":" + request.getLimit() : "");
            ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
            // The state check, registration and cache lookup happen under one lock, so a session
            // closed in the meantime gets no new operation.
            synchronized (context.getLOCK()) {
                if (!AbstractSessionContext.RECOVERY_SESSION_STATE.ACTIVE.equals(context.getState())) {
                    throw new RtsItemRecoveryServiceException(Lang.get("services.flr.error.session.state.is.not.active"));
                }
                // Registered before the cache lookup so that even a cache hit returns an id the
                // result operation can find.
                context.getOperations().put(operation.getId(), operation);
                FlrSessionListResult cached = context.getListResultCache().get(cacheKey);
                if (cached != null) {
                    // A cache hit finishes the operation at once without calling the agent; such
                    // an operation is never marked as started.
                    operation.setResult(cached).setSucceeded();
                    return operation.getId();
                }
                operation.setStarted();
            }
            alerter.l7info("services.rts.before.list", context.getUuid(), path, listMode, listType);
            FlrSessionListResult result;
            try {
                // The listing runs without the lock, so other requests of the session are not
                // blocked while the agent answers. FS_ROOT, NORMAL and any other mode share the
                // folder listing.
                switch (listMode) {
                    case APP_ROOT:
                        result = listDatabases(context, path);
                        break;
                    case APP_CONTENTS:
                        result = listApplicationItems(context, path, request.getStart(), request.getLimit());
                        break;
                    case FS_ROOT:
                    case NORMAL:
                    default:
                        result = listFilesystem(context, path, listType == RtsItemRecoveryFacadeListType.TREE_LIST_TYPE);
                        break;
                }
            } catch (Throwable t) {
                // The failure is recorded on the operation so that a later result request reports
                // its reason, and it is then rethrown to this caller as well.
                synchronized (context.getLOCK()) {
                    operation.setFailed().setReason(Utils.getDescription(t));
                }
                throw t;
            }
            synchronized (context.getLOCK()) {
                // Found is the listing's total, which for item listings is the descriptor's total
                // rather than the page size.
                operation.setResult(result).setSucceeded().setFound(result.getTotal());
                // Only successful listings are cached, so a failed listing is tried again on the
                // next request.
                context.getListResultCache().put(cacheKey, result);
            }
            return operation.getId();
        } catch (RtsItemRecoveryServiceException e) {
            // Service exceptions pass through unchanged. Anything else is wrapped, including
            // FeatureNotSupportedException and the IllegalArgumentException from toLocalPath.
            throw e;
        } catch (Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        }
    }

    /**
     * Example: "/d1/p1/Users/a" splits into d1, p1, Users and a. Disk d1 and its partition p1 are
     * resolved, and Users and a are appended to the partition's mount path. An unknown disk or
     * partition, or an unmounted partition, ends in a service exception.
     */
    private FlrSessionListResult listFilesystem(VirtualMountSessionContext context, String path, boolean foldersOnly) throws Exception {
        // Empty segments are dropped, so "//d1/" and "/d1" both give the single segment d1.
        String[] parts = Arrays.stream(path.split("/")).filter(p -> !p.isEmpty()).toArray(String[]::new);
        VirtualMountDisk[] disks = getDisks(context);
        RestorableItem[] items;
        if (parts.length == 0) {
            items = disks;
        } else {
            VirtualMountDisk disk = findDisk(disks, parts[0]);
            if (parts.length == 1) {
                // A disk without partitions lists as empty instead of failing.
                items = disk.getPartitions() == null ? new VirtualMountPartition[0] : disk.getPartitions();
            } else {
                VirtualMountPartition partition = findPartition(disk, parts[1]);
                AgentSessionContext agentContext = context.getAgentSessionContext();
                // The segments after the partition are the folders below its mount path.
                String localPath = toLocalPath(agentContext, partition, Arrays.copyOfRange(parts, 2, parts.length));
                List<?> entries = fileRecoveryService.listFilesystem(agentContext, localPath).getItems();
                items = ListFileSystemOperation.toItems(entries, path, null, foldersOnly);
            }
        }
        // The total is the item count, because folder listings are not paged.
        return new FlrSessionListResult(items, path, false, false, FlrConstants.LIST_RESULT.OK, null, null, items.length);
    }

    /**
     * Unlike getDisks, a missing open result here gives an empty listing, not an error.
     */
    private FlrSessionListResult listDatabases(VirtualMountSessionContext context, String path) throws RtsItemRecoveryServiceException {
        RestorableItem[] items;
        if (FlrConstants.APP_TYPE.EXCHANGE.equals(context.getAgentSessionContext().getApplicationType())) {
            items = exchangeService.getDatabases(context.getAgentSessionContext()).toArray(new RestorableItem[0]);
        } else {
            VirtualMountOpenResult openResult = RtsUtils.findOpenOperationResult(context);
            items = openResult == null || openResult.getDatabases() == null ? new RestorableItem[0] : openResult.getDatabases();
        }
        return new FlrSessionListResult(items, path, true, false, FlrConstants.LIST_RESULT.OK, null, null, items.length);
    }

    /**
     * Only Exchange databases are browsed item by item here.
     */
    private FlrSessionListResult listApplicationItems(VirtualMountSessionContext context, String path, Integer start, Integer limit) {
        FlrConstants.APP_TYPE applicationType = context.getAgentSessionContext().getApplicationType();
        // FeatureNotSupportedException is not a service exception, so run wraps it before it
        // reaches the caller.
        if (!FlrConstants.APP_TYPE.EXCHANGE.equals(applicationType)) {
            throw new FeatureNotSupportedException(Lang.get("services.rts.error.unknown.type"));
        }
        // The descriptor carries one page for start and limit. Its total, not the page size,
        // becomes the listing's total so that a client can page through.
        ItemListDescriptor<? extends ExchangeItem> descriptor = exchangeService.getItemListDescriptor(context, path, start, limit, null);
        RestorableItem[] items = descriptor.getItems().toArray(new RestorableItem[0]);
        return new FlrSessionListResult(items, path, true, true, FlrConstants.LIST_RESULT.OK, start, limit, descriptor.getTotal());
    }

    /**
     * Reads the disks from the result of the session's open operation. It fails when there is no
     * such result and gives an empty array when the result has no disks. It is called on every
     * folder listing and for every folder a search visits.
     */
    static VirtualMountDisk[] getDisks(VirtualMountSessionContext context) throws RtsItemRecoveryServiceException {
        VirtualMountOpenResult openResult = RtsUtils.findOpenOperationResult(context);
        if (openResult == null) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.no.open.result"));
        }
        return openResult.getDisks() == null ? new VirtualMountDisk[0] : openResult.getDisks();
    }

    /**
     * Linear scan for the first disk whose uuid equals the path segment. A disk with a null uuid
     * never matches, and no match throws a service exception naming the uuid.
     */
    static VirtualMountDisk findDisk(VirtualMountDisk[] disks, String uuid) throws RtsItemRecoveryServiceException {
        for (VirtualMountDisk disk : disks) {
            if (uuid.equals(disk.getUuid())) {
                return disk;
            }
        }
        throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.no.disk", uuid));
    }

    /**
     * Same lookup among the disk's partitions; a disk whose partitions are null always throws.
     */
    static VirtualMountPartition findPartition(VirtualMountDisk disk, String uuid) throws RtsItemRecoveryServiceException {
        if (disk.getPartitions() != null) {
            for (VirtualMountPartition partition : disk.getPartitions()) {
                if (uuid.equals(partition.getUuid())) {
                    return partition;
                }
            }
        }
        throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.no.partition", uuid));
    }

    /**
     * The path on the agent's machine: the partition's mount path followed by the folders, with
     * the machine's separator.
     */
    static String toLocalPath(AgentSessionContext agentContext, VirtualMountPartition partition, String[] folders)
            throws RtsItemRecoveryServiceException {
        String mountPath = partition.getMountPath();
        if (mountPath == null || mountPath.isEmpty()) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.partition.not.mounted", partition.getName()));
        }
        // The separator follows the agent's platform; without an agent context "/" is used.
        String separator = agentContext != null && agentContext.isWindows() ? "\\" : "/";
        StringBuilder sb = new StringBuilder(mountPath);
        for (String folder : folders) {
            // A folder is rejected when any piece between slashes or backslashes is "..", e.g.
            // "a\..\b". The IllegalArgumentException is wrapped by run, and inside a search task
            // it becomes the operation's failure reason.
            if (Arrays.asList(folder.split("[\\\\/]")).contains("..")) {
                throw new IllegalArgumentException("Invalid folder name: " + folder);
            }
            // A separator is added only when the text so far does not already end in one. A mount
            // path "E:\" with folders Users and a gives "E:\Users\a" on Windows, and "/mnt/x"
            // gives "/mnt/x/Users/a" elsewhere. With no folders, the mount path comes back
            // unchanged.
            if (sb.length() > 0 && !(sb.charAt(sb.length() - 1) == '/' || sb.charAt(sb.length() - 1) == '\\')) {
                sb.append(separator);
            }
            sb.append(folder);
        }
        return sb.toString();
    }
}
