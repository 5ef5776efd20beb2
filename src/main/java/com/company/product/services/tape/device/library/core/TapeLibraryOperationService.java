/*
 * Grants, through the lock service, the locks that library actions need, and makes actions that
 * find nothing free wait and retry. A library-wide lock pairs the library with a shared lock on
 * its assigned transporter. A move locks both containers, and optionally a free slot, before it
 * locks the changer last. An action on a cartridge locks the cartridge and its container, then
 * tries the drives with empty ones first. Waiting actions poll every RETRY_DELAY_MS until the tape
 * wait timeout or a stop, and meanwhile their cartridge id sits in queuedOperations, which
 * canDoFullRefresh reads to refuse a full refresh.
 */
package com.company.product.services.tape.device.library.core;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.TapeService;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryCartridgeContainer;
import com.company.product.services.tape.device.library.core.model.TapeLibraryChanger;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Takes the locks that the actions on a library need. One changer moves the cartridges, so every
 * move locks it exclusively; an action on a cartridge also needs a drive (and, when every drive
 * holds a cartridge, a slot to put that cartridge into). Actions that find no free drive wait in
 * the library's queue until one frees up, the action is stopped or the wait times out.
 */
@Service
public class TapeLibraryOperationService {

    /**
     * How long a waiting action sleeps between two attempts to get its resources.
     */
    private static final long RETRY_DELAY_MS = 2_000;

    @Autowired
    @Qualifier("AlerterTape")
    private Alerter alerter;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private LockService lockService;
    @Autowired
    private TapeService tapeService;
    /**
     * Source of the drives, slots and changer that the lock searches walk through.
     */
    @Autowired
    private TapeLibraryService tapeLibraryService;

    /**
     * The actions waiting for resources, by library id: the ids of their cartridges.
     */
    private final Map<Long, Set<Long>> queuedOperations = new ConcurrentHashMap<>();

    /**
     * The owner carries the localized owner text with the action name filled in.
     */
    public LockOwner toLockOwner(String actionName) {
        return LockOwner.create(Lang.get("services.tape.library.lock.owner.base", actionName));
    }

    /**
     * The library exclusively (no other action at all) and its transporter shared.
     */
    public LockContainer lockExclusive(TapeLibrary library, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason) {
        return lockLibrary(library, lockOwner, lockReason, true);
    }

    /**
     * The library shared (other actions go on) and its transporter shared.
     */
    public LockContainer lockShared(TapeLibrary library, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason) {
        return lockLibrary(library, lockOwner, lockReason, false);
    }

    /**
     * Reattached first so the transporter is read from a managed instance. The transporter request
     * is placed before the library request, and a library with no assigned transporter gets the
     * library lock alone.
     */
    private LockContainer lockLibrary(TapeLibrary library, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason, boolean exclusive) {
        library = gr.reattach(library);
        List<LockRequest> requests = new ArrayList<>();
        if (library.getAssignedTransporter() != null) {
            requests.add(LockRequest.shared(library.getAssignedTransporter(), lockOwner, true, lockReason));
        }
        requests.add(exclusive ? LockRequest.exclusive(library, lockOwner, true, lockReason) : LockRequest.shared(library, lockOwner, true, lockReason));
        return lockService.lock(requests, null);
    }

    public LockContainer lockExclusiveContainer(TapeLibraryCartridgeContainer container, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason) {
        // A single exclusive request with no stop listener; the container comes back granted or
        // not, and the caller has to look at it.
        return lockService.lock(CollectionUtils.arl(LockRequest.exclusive(container, lockOwner, true, lockReason)), null);
    }

    /**
     * Waits for the changer while another move holds it, until it is free, the listener stops or
     * the tape wait timeout passes; then the lock must be held.
     */
    public LockContainer lockExclusiveChanger(TapeLibraryChanger changer, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason,
                                              @N StopListener stopListener) throws Exception {
        // The deadline is fixed once from the tape wait timeout. For example, a 60000 ms timeout
        // with the 2000 ms delay allows about 30 attempts, fewer when the lock calls themselves
        // take time.
        long deadline = System.currentTimeMillis() + tapeService.getWaitTimeOutInMilliseconds();
        while (true) {
            LockContainer locks = lockService.lock(CollectionUtils.arl(LockRequest.exclusive(changer, lockOwner, true, lockReason)), stopListener);
            // Success, an expired deadline and a stop all leave through assertLocked, so the last
            // attempt is judged there instead of an ungranted container being handed back
            // unchecked.
            if (locks.areAllGranted() || System.currentTimeMillis() > deadline || (stopListener != null && stopListener.isStopped())) {
                return LockUtils.assertLocked(locks);
            }
            // The failed attempt's container is released before the pause, so each round starts
            // from nothing held.
            lockService.unlock(locks);
            Thread.sleep(RETRY_DELAY_MS);
        }
    }

    /**
     * The changer and both ends of a move. Without a target, a free slot (when toSlot) is found
     * and locked in its place.
     */
    public LockContainer findAndLockResourcesMoving(TapeLibrary library, TapeLibraryCartridgeContainer from, @N TapeLibraryCartridgeContainer to,
                                                    LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason, boolean toSlot) throws Exception {
        // Starts empty so the catch block always has a container to release, even when the first
        // lock call throws.
        LockContainer locks = new LockContainer();
        try {
            // When a target is given it is requested before the source in one call. A null target
            // is dropped by the filter instead of being sent as a request.
            LockContainer containers = lockService.lock(CollectionUtils.arl(to == null ? null : LockRequest.exclusive(to, lockOwner, true, lockReason),
                    LockRequest.exclusive(from, lockOwner, true, lockReason)).stream().filter(r -> r != null).collect(Collectors.toList()), null);
            // Granted locks are merged before the assertion, so that if only one of the two
            // containers was granted, the catch still releases it.
            locks = LockContainer.mergeSuccessfulLocks(locks, containers);
            LockUtils.assertLocked(containers);
            if (to == null && toSlot) {
                // Desired slots are searched only when the source is a slot marked desired; any
                // other source searches the current configuration.
                LockResult slotLock = findAndLockFirstEmptySlot(library, from instanceof TapeLibrarySlot && Boolean.TRUE.equals(from.getDesired()), lockOwner, lockReason);
                // No free slot aborts the move, and the catch releases the containers already
                // held.
                if (slotLock == null) {
                    throw new IllegalStateException(Lang.get("services.tape.library.no.free.slot", library.getName()));
                }
                locks.add(slotLock);
            }
            // The changer comes last, once both ends are held, and waits with no stop listener for
            // up to the tape wait timeout.
            locks = LockContainer.mergeSuccessfulLocks(locks, lockExclusiveChanger(tapeLibraryService.getChanger(library), lockOwner, lockReason, null));
            return locks;
        } catch (Exception e) {
            lockService.unlock(locks);
            throw e;
        }
    }

    /**
     * The free normal slot with the lowest index that could be locked, or null when there is none.
     */
    public LockResult findAndLockFirstEmptySlot(TapeLibrary library, boolean useDesiredValues, LockOwner lockOwner,
                                                LockingConstants.LOCK_REASON lockReason) throws Exception {
        // Only normal slots with no inserted cartridge qualify, tried in index order. For example,
        // free slots 7, 2 and 5 are tried as 2, 5, 7.
        List<TapeLibrarySlot> slots = tapeLibraryService.getSlots(library, useDesiredValues).stream()
                .filter(slot -> slot.getType() == TapeLibrarySlot.TYPE.NORMAL_SLOT && slot.getInsertedCartridge() == null)
                .sorted(Comparator.comparing(TapeLibrarySlot::getIndex))
                .collect(Collectors.toList());
        // Stops at the first slot whose lock is granted; a slot held by another action is passed
        // over and the next one is tried.
        for (TapeLibrarySlot slot : slots) {
            LockResult result = lockEmptySlot(slot, lockOwner, lockReason);
            if (result.granted()) {
                return result;
            }
        }
        // Also null when the library has no free normal slot at all.
        return null;
    }

    public LockResult lockEmptySlot(TapeLibrarySlot slot, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason) {
        // Locks without checking whether the slot is still empty; the callers here only pass slots
        // that were empty when they were listed.
        return lockService.lock(LockRequest.exclusive(slot, lockOwner, true, lockReason));
    }

    /**
     * What an action on a cartridge needs: the cartridge and its container, plus a drive when
     * the cartridge sits in a slot; when every drive holds a cartridge, that cartridge and a free
     * slot for it too. Waits in the library's queue while nothing is free.
     */
    public LockContainer findAndLockResourcesForOperation(TapeLibrary library, TapeCartridgeContainer container, LockOwner lockOwner,
                                                          LockingConstants.LOCK_REASON lockReason, TapeCartridge cartridge, String operationName,
                                                          @N StopListener stopListener) throws Exception {
        // Taken once, before queuing, so the time spent sleeping counts toward it.
        long deadline = System.currentTimeMillis() + tapeService.getWaitTimeOutInMilliseconds();
        // The cartridge is queued before the first attempt, so canDoFullRefresh already refuses
        // while this action waits. computeIfAbsent creates the library's set on first use.
        queuedOperations.computeIfAbsent(library.getId(), id -> ConcurrentHashMap.newKeySet()).add(cartridge.getId());
        try {
            alerter.l7info(Options.prefixedBy(library, cartridge), "services.tape.library.operation.queued", operationName);
            while (true) {
                // Each attempt either returns every lock it needs, or releases all it took and
                // gives null, so nothing is held during the sleep.
                LockContainer locks = tryLockResourcesForOperation(library, container, lockOwner, lockReason, cartridge);
                if (locks != null) {
                    return locks;
                }
                // Checked only after an attempt, so even an expired deadline or an already stopped
                // listener gets one try first.
                if (System.currentTimeMillis() > deadline || (stopListener != null && stopListener.isStopped())) {
                    throw new IllegalStateException(Lang.get("services.tape.library.operation.no.free.drive", library.getName(), operationName));
                }
                Thread.sleep(RETRY_DELAY_MS);
            }
        } finally {
            // Runs on success, timeout, stop and interruption alike, so the cartridge id is
            // removed from the queue whenever this method ends.
            removeFromQueue(library, cartridge);
        }
    }

    private LockContainer tryLockResourcesForOperation(TapeLibrary library, TapeCartridgeContainer container, LockOwner lockOwner,
                                                       LockingConstants.LOCK_REASON lockReason, TapeCartridge cartridge) throws Exception {
        // The cartridge and its current container are asked for together. If either is held
        // elsewhere, whatever was granted is released and the attempt gives null.
        LockContainer locks = lockService.lock(CollectionUtils.arl(LockRequest.exclusive(cartridge, lockOwner, true, lockReason),
                LockRequest.exclusive(container, lockOwner, true, lockReason)), null);
        if (!locks.areAllGranted()) {
            lockService.unlock(locks);
            return null;
        }
        // A cartridge that is already in a drive needs nothing more.
        if (container instanceof TapeLibraryDrive) {
            return locks;
        }
        // Drives of the desired configuration are used only when the container is a library
        // container marked desired.
        boolean desired = container instanceof TapeLibraryCartridgeContainer
                && Boolean.TRUE.equals(((TapeLibraryCartridgeContainer) container).getDesired());
        List<TapeLibraryDrive> drives = tapeLibraryService.getDrives(library, desired);
        // Empty drives first, then by index: drives 0 (occupied), 1 (empty) and 2 (empty) are
        // tried as 1, 2, 0.
        drives.sort(Comparator.comparing((TapeLibraryDrive d) -> d.getInsertedCartridge() != null).thenComparing(TapeLibraryDrive::getIndex));
        for (TapeLibraryDrive drive : drives) {
            LockContainer driveLocks;
            if (drive.getInsertedCartridge() == null) {
                driveLocks = lockExclusiveContainer(drive, lockOwner, lockReason);
            } else {
                // An occupied drive needs its cartridge too, and a free slot to take that
                // cartridge out to.
                driveLocks = lockService.lock(CollectionUtils.arl(LockRequest.exclusive(drive, lockOwner, true, lockReason),
                        LockRequest.exclusive(drive.getInsertedCartridge(), lockOwner, true, lockReason)), null);
                if (driveLocks.areAllGranted()) {
                    LockResult slotLock = findAndLockFirstEmptySlot(library, desired, lockOwner, lockReason);
                    // Without a free slot this drive cannot be used, so its locks are released and
                    // the next drive is tried.
                    if (slotLock == null) {
                        lockService.unlock(driveLocks);
                        continue;
                    }
                    driveLocks.add(slotLock);
                }
            }
            // The first fully granted drive wins and its locks join the cartridge's; partial
            // grants on a drive are released and the loop moves on.
            if (driveLocks.areAllGranted()) {
                return LockContainer.mergeSuccessfulLocks(locks, driveLocks);
            }
            lockService.unlock(driveLocks);
        }
        // No drive could be taken, so the cartridge and container locks are given back as well.
        lockService.unlock(locks);
        return null;
    }

    /**
     * A full refresh moves every cartridge, so it runs only when no drive, slot or cartridge of
     * the library is in use.
     */
    public boolean canDoFullRefresh(TapeLibrary library) throws Exception {
        // Any waiting action refuses the refresh, even one that holds no lock yet.
        if (queuedOperations.getOrDefault(library.getId(), java.util.Collections.emptySet()).size() > 0) {
            return false;
        }
        // Only the current configuration is checked; for a drive, a lock on its inserted cartridge
        // also counts as in use.
        for (TapeLibraryDrive drive : tapeLibraryService.getDrives(library, false)) {
            if (lockService.isLocked(drive) || (drive.getInsertedCartridge() != null && lockService.isLocked(drive.getInsertedCartridge()))) {
                return false;
            }
        }
        // Slots are judged by their own lock only.
        for (TapeLibrarySlot slot : tapeLibraryService.getSlots(library, false)) {
            if (lockService.isLocked(slot)) {
                return false;
            }
        }
        return true;
    }

    /**
     * An action on the cartridge ended: it leaves the queue and its locks are released.
     */
    public void clearOperationInQueue(TapeLibrary library, TapeCartridge cartridge, @N LockContainer locks, String operationName) {
        // Removing the cartridge id a second time does nothing, because a set is used; the locks
        // are then released and the end is logged.
        removeFromQueue(library, cartridge);
        lockService.unlock(locks);
        alerter.l7info(Options.prefixedBy(library, cartridge), "services.tape.library.operation.dequeued", operationName);
    }

    /**
     * The library went away or was detached: no action waits for it any more.
     */
    public void removeQueueOperation(TapeLibrary library) {
        // Drops the whole set. Actions still polling for this library stop showing in
        // canDoFullRefresh, though their loops keep going until their deadline.
        queuedOperations.remove(library.getId());
    }

    private void removeFromQueue(TapeLibrary library, TapeCartridge cartridge) {
        // A set dropped by removeQueueOperation makes this a no-op; an emptied set stays in the
        // map.
        Set<Long> queued = queuedOperations.get(library.getId());
        if (queued != null) {
            queued.remove(cartridge.getId());
        }
    }
}
