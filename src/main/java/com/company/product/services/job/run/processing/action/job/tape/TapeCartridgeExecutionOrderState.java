/*
 * Keeps the tape order of a run in two lists of entries built from the ordered source objects:
 * all, which never changes, and pending, from which finish and remove take objects out. A turn is
 * checked by job object id, while finish and remove work by source vid, so both must name the same
 * object. Every public method is synchronized on the instance, so callers on different threads see
 * consistent values. The resource fields are plain holders that the tape actions set and read.
 */
package com.company.product.services.job.run.processing.action.job.tape;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Run state of a job that reads from or writes to tape. Job objects use the tape one at a time, in
 * the job's execution order: an object's turn comes when it is first among those not done yet.
 * The state also keeps the cartridge, device and drive in use, the locks held on them, the
 * transporter load and bandwidth allocated, and the cartridges erased by this run.
 */
public class TapeCartridgeExecutionOrderState {

    /**
     * An object in the execution order.
     */
    private static final class Entry {
        /**
         * The job object id that isMyTurn and toStringJobObject compare against.
         */
        private final Long id;
        private final String name;
        private final String sourceVid;
        /**
         * A zero-based index in the original order; toString shows it plus one, so position 0
         * reads as "1. vm-a".
         */
        private final int position;

        private Entry(Long id, String name, String sourceVid, int position) {
            this.id = id;
            this.name = name;
            this.sourceVid = sourceVid;
            this.position = position;
        }

        @Override
        public String toString() {
            return (position + 1) + ". " + name;
        }
    }

    // objects not done yet, in execution order
    private final List<Entry> pending = new ArrayList<>();
    /**
     * The full order, kept unchanged, so a finished object keeps its original number in labels.
     */
    private final List<Entry> all = new ArrayList<>();
    /**
     * These two lists record, in order, each vid that left pending through finish and through
     * remove. A vid that was not pending is not recorded.
     */
    private final List<String> finishedSourceVids = new ArrayList<>();
    private final List<String> removedSourceVids = new ArrayList<>();

    private TapeCartridge tapeCartridge;
    private String previousCartridgeUuid;
    private String deviceVid;
    private String driveVid;
    /**
     * Starts as an empty container, so getLocks never returns null.
     */
    private LockContainer locks = new LockContainer();
    private LoadResult loadResult;
    private String bandwidthAllocationRequestUuid;
    private String tapeCartridgeOperationUuid;
    private boolean hasAllResourcesForJob;
    private boolean allFullBackup;
    /**
     * A set, so erasing the same cartridge twice keeps one id.
     */
    private final Set<Long> erasedCartridgeIds = new HashSet<>();

    /**
     * Positions follow the list order: sources [a, b, c] get positions 0, 1 and 2, and all three
     * start as pending.
     */
    public TapeCartridgeExecutionOrderState(List<SourceObject> orderedSourceObjects) {
        int position = 0;
        for (SourceObject sourceObject : orderedSourceObjects) {
            Entry entry = new Entry(sourceObject.getId(), sourceObject.getName(), sourceObject.getSourceVid(), position++);
            pending.add(entry);
            all.add(entry);
        }
    }

    // ------------------------------------------------------------------ execution order

    /**
     * Whether the job object of the id is the first of the objects not done yet.
     */
    public synchronized boolean isMyTurn(Long jobObjectId) {
        // An empty pending list gives false for every id. Objects.equals lets a null id match an
        // entry whose id is null.
        return !pending.isEmpty() && Objects.equals(pending.get(0).id, jobObjectId);
    }

    /**
     * The object of the source vid ran; the next object's turn comes.
     */
    public synchronized void finish(String sourceVid) {
        // takeOut returns false for a vid that is not pending, so a repeated finish records
        // nothing. For example, with pending [a, b, c], finish("b") leaves [a, c], and a keeps its
        // turn.
        if (takeOut(sourceVid)) {
            finishedSourceVids.add(sourceVid);
        }
    }

    /**
     * The object of the source vid does not run (skipped or stopped before its turn).
     */
    public synchronized void remove(String sourceVid) {
        if (takeOut(sourceVid)) {
            removedSourceVids.add(sourceVid);
        }
    }

    private boolean takeOut(String sourceVid) {
        // A linear scan that removes only the first entry with the vid; with duplicate vids, the
        // later entries stay pending.
        for (Iterator<Entry> iterator = pending.iterator(); iterator.hasNext(); ) {
            if (Objects.equals(iterator.next().sourceVid, sourceVid)) {
                iterator.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * For example "2. vm-b" for the second object of the order.
     */
    public synchronized String toStringJobObject(SourceObject sourceObject) {
        // All entries are searched, so an object that is already done still gets its number. An id
        // outside the order falls back to the plain name.
        for (Entry entry : all) {
            if (Objects.equals(entry.id, sourceObject.getId())) {
                return entry.toString();
            }
        }
        return sourceObject.getName();
    }

    /**
     * The objects not done yet, in order.
     */
    public synchronized String toStringJobObjects() {
        // Uses Entry.toString and keeps the original numbers, so after vm-b finishes the result
        // reads "[1. vm-a, 3. vm-c]".
        return pending.toString();
    }

    public synchronized String toOrderedSourceVidsString() {
        List<String> vids = new ArrayList<>(pending.size());
        for (Entry entry : pending) {
            vids.add(entry.sourceVid);
        }
        return vids.toString();
    }

    /**
     * Where the job reads or writes now: cartridge, device and drive.
     */
    public synchronized String toBackupLocationString() {
        // A missing cartridge, device or drive prints as null.
        return "cartridge=" + (tapeCartridge == null ? null : tapeCartridge.getName()) + ", device=" + deviceVid + ", drive=" + driveVid;
    }

    // ------------------------------------------------------------------ resources

    public synchronized TapeCartridge getTapeCartridge() {
        return tapeCartridge;
    }

    public synchronized TapeCartridgeExecutionOrderState setTapeCartridge(TapeCartridge tapeCartridge) {
        this.tapeCartridge = tapeCartridge;
        return this;
    }

    public synchronized String getPreviousCartridgeUuid() {
        return previousCartridgeUuid;
    }

    public synchronized TapeCartridgeExecutionOrderState setPreviousCartridgeUuid(String previousCartridgeUuid) {
        this.previousCartridgeUuid = previousCartridgeUuid;
        return this;
    }

    public synchronized String getDeviceVid() {
        return deviceVid;
    }

    public synchronized TapeCartridgeExecutionOrderState setDeviceVid(String deviceVid) {
        this.deviceVid = deviceVid;
        return this;
    }

    public synchronized String getDriveVid() {
        return driveVid;
    }

    public synchronized TapeCartridgeExecutionOrderState setDriveVid(String driveVid) {
        this.driveVid = driveVid;
        return this;
    }

    /**
     * All locks the job holds on tape resources; empty, never null.
     */
    public synchronized LockContainer getLocks() {
        return locks;
    }

    /**
     * Adds the given locks to those held.
     */
    public synchronized TapeCartridgeExecutionOrderState setLocks(LockContainer newLocks) {
        // setLocks merges instead of replacing: each given lock is added to the held container,
        // and a null argument changes nothing. clearLocks drops them all.
        if (newLocks != null) {
            for (LockResult lock : newLocks.getLocks()) {
                locks.add(lock);
            }
        }
        return this;
    }

    public synchronized void clearLocks() {
        // A fresh container is assigned, so a container handed out earlier by getLocks keeps its
        // locks.
        locks = new LockContainer();
    }

    /**
     * The held lock on the item of the type and id, or null.
     */
    public synchronized LockResult getLockResult(HasTypeId type, Long id) {
        // A match needs an equal id and an equal type uuid. A null type on either side never
        // matches, while a null id matches a lock whose id is null.
        for (LockResult lock : locks.getLocks()) {
            if (Objects.equals(lock.getId(), id) && lock.getType() != null && type != null
                    && Objects.equals(lock.getType().getTypeUuid(), type.getTypeUuid())) {
                return lock;
            }
        }
        return null;
    }

    public synchronized LockResult getLockResult(Identifiable item) {
        // The type comes from the item's inventory type info, and lookup then goes through the
        // type-and-id overload.
        return getLockResult(InventoryTypeService.getTypeInfoFromInstance(item).getType(), item.getId());
    }

    public synchronized LoadResult getLoadResult() {
        return loadResult;
    }

    public synchronized TapeCartridgeExecutionOrderState setLoadResult(LoadResult loadResult) {
        this.loadResult = loadResult;
        return this;
    }

    public synchronized String getBandwidthAllocationRequestUuid() {
        return bandwidthAllocationRequestUuid;
    }

    public synchronized TapeCartridgeExecutionOrderState setBandwidthAllocationRequestUuid(String bandwidthAllocationRequestUuid) {
        this.bandwidthAllocationRequestUuid = bandwidthAllocationRequestUuid;
        return this;
    }

    /**
     * The operation the current cartridge's activity events belong to.
     */
    public synchronized String getTapeCartridgeOperationUuid() {
        return tapeCartridgeOperationUuid;
    }

    public synchronized TapeCartridgeExecutionOrderState setTapeCartridgeOperationUuid(String tapeCartridgeOperationUuid) {
        this.tapeCartridgeOperationUuid = tapeCartridgeOperationUuid;
        return this;
    }

    public synchronized boolean isHasAllResourcesForJob() {
        return hasAllResourcesForJob;
    }

    public synchronized TapeCartridgeExecutionOrderState setHasAllResourcesForJob(boolean hasAllResourcesForJob) {
        this.hasAllResourcesForJob = hasAllResourcesForJob;
        return this;
    }

    /**
     * Whether every savepoint the job copies to tape is a full backup.
     */
    public synchronized boolean isAllFullBackup() {
        return allFullBackup;
    }

    public synchronized TapeCartridgeExecutionOrderState setAllFullBackup(boolean allFullBackup) {
        this.allFullBackup = allFullBackup;
        return this;
    }

    public synchronized void eraseCartridge(Long cartridgeId) {
        erasedCartridgeIds.add(cartridgeId);
    }

    /**
     * Whether this run already erased the cartridge, so it is not erased again.
     */
    public synchronized boolean isErasedCartridge(Long cartridgeId) {
        return erasedCartridgeIds.contains(cartridgeId);
    }
}
