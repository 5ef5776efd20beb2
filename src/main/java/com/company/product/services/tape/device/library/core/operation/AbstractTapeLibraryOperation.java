/*
 * Shared steps for tape library operations: attaching a library to its plugin after a best-effort
 * detach, adding, refreshing and detaching it, raising alerts and building error info. Add, attach
 * and refresh get the layout from the plugin, store or rebuild slots, and pass the response to one
 * discovery routine. That routine matches cartridges by barcode and, when tape headers must be
 * read, queues one task per cartridge that moves tapes between locked drives and slots. Tasks
 * share a free-drive queue, a stuck-drive count and the progress listener; the caller waits for
 * all of them and then rethrows the first counted failure.
 */
package com.company.product.services.tape.device.library.core.operation;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.features.tape.library.call.AttachLibraryRequest;
import com.company.product.api.plugin.features.tape.library.call.AttachLibraryResponse;
import com.company.product.api.plugin.features.tape.library.call.DetachLibraryRequest;
import com.company.product.api.plugin.features.tape.library.call.GetDriveInfoResponse;
import com.company.product.api.plugin.features.tape.library.call.GetLibraryInfoRequest;
import com.company.product.api.plugin.features.tape.library.call.GetLibraryInfoResponse;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibrarySlot;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.state.Alert;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.call.DiscoverCartridgesByBarcodeRequest;
import com.company.product.services.tape.cartridge.core.call.DiscoverCartridgesByBarcodeResponse;
import com.company.product.services.tape.cartridge.core.exception.TapeCartridgeDuplicatedException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.core.operation.AbstractTapeDeviceOperation;
import com.company.product.services.tape.device.library.core.TapeLibraryExceptionProcessingService;
import com.company.product.services.tape.device.library.core.TapeLibraryOperationService;
import com.company.product.services.tape.device.library.core.TapeLibraryPluginService;
import com.company.product.services.tape.device.library.core.TapeLibraryService;
import com.company.product.services.tape.device.library.core.call.LoadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.UnloadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.exception.TapeDriveRequireCleaningException;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryDriveEmptyException;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryMoveCartridgeException;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryCartridgeContainer;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Subclasses call the protected entry points; the private discovery helpers run partly on the
 * caller's thread and partly in tasks queued on the task executor, so the fields here are read
 * from several threads at once.
 */
public abstract class AbstractTapeLibraryOperation extends AbstractTapeDeviceOperation {

    /**
     * Monitor held while a cartridge found in a drive is checked for a duplicate UUID, looked up
     * by UUID and merged or updated, so two tasks of this instance reading tapes at the same
     * moment do these steps one after the other.
     */
    private final Object LOCK = new Object();

    /**
     * Runs each per-cartridge discovery task under a system account created for that task.
     */
    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    protected AuthenticationService authenticationService;
    @Autowired
    protected TapeLibraryService tapeLibraryService;
    @Autowired
    protected TapeLibraryOperationService tapeLibraryOperationService;
    @Autowired
    protected TapeLibraryPluginService tapeLibraryPluginService;
    @Autowired
    protected LoadTapeCartridgeOperation loadTapeCartridgeOperation;
    @Autowired
    protected UnloadTapeCartridgeOperation unloadTapeCartridgeOperation;
    @Autowired
    protected ChangeSlotTapeCartridgeOperation changeSlotTapeCartridgeOperation;
    @Autowired
    protected TapeLibraryExceptionProcessingService tapeLibraryExceptionProcessingService;

    /**
     * Picks the title key from the change status, with CREATE_PENDING and RECREATE_PENDING sharing
     * one key, and attaches an alert whose text is the library name, a colon and the localized
     * title. Any status without a case throws FeatureNotSupportedException before an alert is
     * built.
     */
    protected void createAlert(TapeLibrary library, StateInfo.CHANGE_STATUS changeStatus, String reason) {
        String title;
        switch (changeStatus) {
            case CREATE_PENDING:
            case RECREATE_PENDING:
                title = "services.tape.library.alert.title1";
                break;
            case CHANGE_PENDING:
                title = "services.tape.library.alert.title2";
                break;
            case NONE:
                title = "services.tape.library.alert.title3";
                break;
            default:
                throw new FeatureNotSupportedException("unsupported status " + changeStatus);
        }

        Alert alert = new Alert(0L, library.getName() + ": " + Lang.get(title), reason);
        tapeLibraryService.attachAlert(library, alert);
    }

    /**
     * Refresh path. Progress goes to 10 once the plugin service is obtained, 20 after library
     * info, 30 after the slot check, and the cartridge work is reported within the 30 to 100 span.
     * A config change detected on refresh throws a TapeException with reason
     * TAPE_DEVICE_CONFIG_CHANGED before the plugin is asked for anything.
     */
    protected void discoverTapeLibrary(TapeLibrary library, boolean isFullDiscover, ProgressListener progressListener) throws Throwable {
        // The reattached instance replaces the argument and is the one passed on to the plugin
        // lookup and the later steps.
        library = gr.reattach(library);
        boolean useDesiredValues = false;
        com.company.product.api.plugin.features.tape.library.TapeLibraryService pluginService =
            tapeLibraryPluginService.getPluginTapeLibraryService(library.getId(), useDesiredValues, true);

        progressListener.report(10);

        if (tapeService.isConfigChangedOnRefresh(library.getId())) {
            throw new TapeException(Lang.get("services.tape.reason.device.config.changed")).setReason(TapeConstants.REASON.TAPE_DEVICE_CONFIG_CHANGED);
        }

        GetLibraryInfoRequest libraryInfoRequest = new GetLibraryInfoRequest();
        // The plugin reports its own progress straight into the caller's listener while it gathers
        // library info.
        libraryInfoRequest.setProgressListener(progressListener::report);

        alerter.l7info(Options.prefixedBy(library), "services.tape.library.get.info.request", library.toShortString());
        GetLibraryInfoResponse libraryInfoResponse = pluginService.getLibraryInfo(libraryInfoRequest);
        // A failing response stops the refresh here, before any stored slot is touched.
        tapeLibraryExceptionProcessingService.assertResponseOk(libraryInfoResponse);
        alerter.l7info(Options.prefixedBy(library), "services.tape.library.get.info.response", StringUtils.toString(libraryInfoResponse));

        progressListener.report(20);

        // May delete and re-save every slot, which is why the library is reattached again right
        // after.
        handleChangedSlots(library, libraryInfoResponse);

        library = gr.reattach(library);

        progressListener.report(30);

        this.doDiscoverCartridgesInLibrary(
            isFullDiscover, library, libraryInfoResponse, pluginService, progressListener.withSpan(30, 100), useDesiredValues, ErrorInfoRequest.ACTION.REFRESH
        );
    }

    /**
     * Rebuilds the stored slots when the plugin's list differs from them. Example: 26 stored slots
     * and 26 reported, but one reported mail slot has index 3 while the stored mail slots are 1
     * and 2; no stored slot matches it, so all 26 stored slots are removed and the reported ones
     * saved. Order and duplicates in the reported list are not checked beyond this match.
     */
    private void handleChangedSlots(TapeLibrary library, GetLibraryInfoResponse libraryInfoResponse) throws Throwable {
        Collection<PluginTapeLibrarySlot> currentPhysicalSlots = libraryInfoResponse.getSlots();
        List<TapeLibrarySlot> currentSlots = tapeLibraryService.getSlots(library, false);

        // Slots are rebuilt when the counts differ or when any reported slot matches no stored slot
        // by type and index. With no reported slots and none stored, the sizes are equal and
        // anyMatch on an empty stream is false, so no rebuild runs.
        boolean isSlotChanged = currentPhysicalSlots.size() != currentSlots.size() || currentPhysicalSlots.stream().anyMatch(physicalSlot -> {
            // The plugin's slot type is converted to the stored enum so that it can be compared
            // with == against stored slots.
            TapeLibrarySlot.TYPE physicalSlotType = DtoHelperService.convertTo(TapeLibrarySlot.TYPE.class, physicalSlot.getType());

            TapeLibrarySlot slot = currentSlots.stream()
                .filter(currentSlot -> currentSlot.getType() == physicalSlotType && currentSlot.getIndex().intValue() == physicalSlot.getIndex())
                .findFirst()
                .orElse(null);

            return slot == null;
        });

        if (isSlotChanged) {
            // Logs the stored slots before they are deleted, so the old layout stays visible in
            // the log.
            alerter.l7info(Options.prefixedBy(library), "services.tape.library.discover.slots", CollectionUtils.toString(currentSlots));

            gr.write(() -> {
                // Unlink the old slots before removing them and saving the current ones
                currentSlots.forEach(slot -> {
                    slot.setLibrary(null);
                    slot.setInsertedCartridge(null);
                });

                // Skipped when nothing is stored yet, such as a library whose slots were never
                // saved.
                if (currentSlots.size() > 0) {
                    gr.removeAndFlush(currentSlots);
                }

                // Reattached inside the write block so saveSlots links the new slots to an
                // instance bound there.
                TapeLibrary localLibrary = gr.reattach(library);
                tapeLibraryService.saveSlots(libraryInfoResponse.getSlots(), localLibrary, false);
            });
        }
    }

    /**
     * Core discovery. Duplicate barcodes are checked and cartridges matched by barcode first; if
     * no header must be read it returns at once. Otherwise a drive phase reads tapes already in
     * drives, and on full discovery also unloads each into a free normal slot; full discovery then
     * adds a slot phase that loads slot cartridges into freed drives. After all tasks finish, the
     * first counted failure is rethrown; full discovery then loads tapes back into the drives they
     * came from.
     */
    private void doDiscoverCartridgesInLibrary(
        boolean isDiscoverFull, TapeLibrary library, GetLibraryInfoResponse libraryInfoResponse,
        com.company.product.api.plugin.features.tape.library.TapeLibraryService pluginService,
        ProgressListener progressListener, boolean useDesiredValues, ErrorInfoRequest.ACTION errorAction
    ) throws Throwable {
        // The lock owner name differs between full and simple discovery; every lock below uses
        // this owner and the same reason.
        final LockOwner lockOwner = this.getDiscoverLockOwner(isDiscoverFull);
        final LockingConstants.LOCK_REASON lockReason = LockingConstants.LOCK_REASON.DISCOVER_TAPE_DEVICE;

        // Runs before any drive or slot is locked, so a barcode clash stops discovery with nothing
        // held.
        tapeCartridgeDiscoverService.checkDuplicatedBarcode(library, libraryInfoResponse);

        DiscoverCartridgesByBarcodeResponse processResponse = tapeCartridgeDiscoverService
            .discoverCartridgesByBarcodes(new DiscoverCartridgesByBarcodeRequest(library, libraryInfoResponse, useDesiredValues, lockOwner, lockReason));
        tapeCartridgeDiscoverService.cleanCartridgesWithoutStayInContainer(library);

        // not need to read header
        boolean skipReadTapeHeader = !isDiscoverFull && processResponse.getNeedDiscoveredDriveList().size() == 0
            || (isDiscoverFull && (!processResponse.isNeedToDiscoverMore()));
        if (skipReadTapeHeader) {
            return;
        }

        // Drives come from the same desired or actual values as the plugin service, and their
        // count bounds the wait for a free drive below.
        List<TapeLibraryDrive> drives = tapeLibraryService.getDrives(library, useDesiredValues);
        int totalDriveSize = drives.size();

        // Indexes of drives and normal slots the plugin reports as holding a cartridge, copied so
        // the lookups below do not read the response maps.
        Set<Integer> occupiedDrives = new TreeSet<>(libraryInfoResponse.getOccupiedDrives().keySet());
        Set<Integer> occupiedNormalSlots = new TreeSet<>(libraryInfoResponse.getOccupiedNormalSlots().keySet());

        List<TapeCartridge> needDiscoveredDriveList = processResponse.getNeedDiscoveredDriveList();
        List<TapeCartridge> needDiscoveredSlotList = processResponse.getNeedDiscoveredSlotList();
        // Indexes of drives reported empty, in the order of the drive list. The slot phase takes
        // from the head and finished tasks append at the tail, always while holding this list's
        // monitor.
        LinkedList<Integer> freeDrives = new LinkedList<>(drives.stream()
            .filter(d -> !occupiedDrives.contains(d.getIndex()))
            .mapToInt(TapeLibraryDrive::getIndex)
            .boxed()
            .collect(Collectors.toList()));
        // Counts drives that cannot be handed to the slot phase: skipped drive cartridges, busy
        // drives, and drives still holding a tape after their task. The slot phase waits for a
        // drive only while this is below the drive count.
        AtomicInteger countStuckDrive = new AtomicInteger(0);
        // Every normal slot index tried in the drive phase is added, granted or not, so a later
        // drive cartridge never tries the same slot again.
        List<Integer> lockedNormalSlots = new ArrayList<>();

        // One permit per cartridge to handle: drive cartridges, plus slot cartridges on full
        // discovery. Each cartridge takes one permit and there are never more cartridges than
        // permits, so the acquires in the loops do not wait; the semaphore acts as a count of
        // tasks still running.
        int totalThread = isDiscoverFull ? needDiscoveredDriveList.size() + needDiscoveredSlotList.size() : needDiscoveredDriveList.size();
        Semaphore cartridgeDiscoverySemaphore = new Semaphore(totalThread);
        // Kept apart from totalThread, which the loops decrement, so the final wait asks for the
        // number of permits the semaphore was built with.
        final int totalPermits = totalThread;

        // Integer division, so the parts may add up to less than 80: with 3 cartridges each task
        // adds 26 and all three together reach 78. With no cartridges the divisor becomes 1
        // instead of 0.
        int actionWeight = 80 / (totalThread == 0 ? 1 : totalThread); // 80 percent shared by the discover tasks
        AtomicInteger actionTotalWeight = new AtomicInteger(0);
        progressListener.report(actionTotalWeight.get());
        // One-element arrays let the lambdas change the failure count and the first exception; the
        // counter is atomic and the exception slot is set under its own monitor.
        final AtomicInteger[] failed = {new AtomicInteger(0)};
        final Throwable[] firstFoundException = {null};

        for (TapeCartridge cartridge : needDiscoveredDriveList) {
            cartridgeDiscoverySemaphore.acquire();
            TapeCartridge _cartridge = gr.reattach(cartridge);
            TapeLibraryDrive drive = gr.reattach(_cartridge.getLibraryDrive());
            // A cleaning cartridge, or a cartridge whose drive cannot be resolved, gets no task:
            // its drive counts as stuck and its permit is returned at once.
            if (_cartridge.isCleaningCartridge() || drive == null) {
                totalThread--;
                countStuckDrive.incrementAndGet();
                cartridgeDiscoverySemaphore.release();
                continue;
            }

            // The drive is locked on this thread before the task is queued, so two cartridges
            // never get the same drive; a busy drive is logged with its lock reason and skipped
            // like a stuck one.
            LockContainer lockDrive = this.tapeLibraryOperationService.lockExclusiveContainer(drive, lockOwner, lockReason);
            if (lockDrive.notGranted()) {
                alerter.l7info(Options.prefixedBy(library, drive), "services.tape.library.discover.drive.busy", tapeService.getLockedExclusiveReason(drive));

                totalThread--;
                countStuckDrive.incrementAndGet();
                cartridgeDiscoverySemaphore.release();
                continue;
            }

            LockContainer lockSlot = null;
            TapeLibrarySlot slot = null;
            // On full discovery each drive cartridge gets a free normal slot to be unloaded into
            // after its header is read. Indexes from 1 to the number of reported normal slots are
            // scanned for one neither occupied nor tried. Example: 10 normal slots, occupied {1,
            // 2, 3} and 4 already tried, so slot 5 is locked; if that lock is refused, 6 is tried
            // next. If none is found, slot stays null and the tape remains in the drive.
            if (isDiscoverFull) {
                List<PluginTapeLibrarySlot> normalSlots = libraryInfoResponse.getSlots()
                    .stream()
                    .filter(pluginSlot -> pluginSlot.getType() == TapeConstants.TAPE_SLOT_TYPE.NORMAL_SLOT)
                    .collect(Collectors.toList());
                for (int slotIndex = 1; slotIndex <= normalSlots.size(); slotIndex++) {
                    if (!occupiedNormalSlots.contains(slotIndex) && !lockedNormalSlots.contains(slotIndex)) {
                        slot = tapeLibraryService.getSlotByIndex(library, slotIndex, TapeLibrarySlot.TYPE.NORMAL_SLOT);

                        lockSlot = this.tapeLibraryOperationService.lockExclusiveContainer(slot, lockOwner, lockReason);
                        lockedNormalSlots.add(slotIndex);
                        if (lockSlot.notGranted()) {
                            slot = null;
                            continue;
                        }
                        break;
                    }
                }
            }

            final TapeLibrarySlot finalSlot = slot;
            // Drive and slot locks are merged so the task's finally block releases both in a
            // single call.
            final LockContainer finalLocks = LockContainer.mergeSuccessfulLocks(lockDrive, lockSlot);
            final TapeCartridge finalCartridge = _cartridge;

            String taskName = Lang.get("services.tape.cartridge.discover.in.drive.task.name");
            taskExecutorService.queue(
                taskName, BasicAccountInfo.createSystem(), factory -> {
                    try {
                        discoverCartridgeInDrive(pluginService, library, drive, finalSlot, finalCartridge, errorAction, progressListener);
                    } catch (Throwable t) {
                        alerter.error(t);
                        if (shouldBeFailedOnDiscovery(t, isDiscoverFull)) {
                            failed[0].incrementAndGet();
                            // Only the first counted failure is kept, and that is the one rethrown
                            // after all tasks end.
                            synchronized (firstFoundException) {
                                if (firstFoundException[0] == null) {
                                    firstFoundException[0] = t;
                                }
                            }
                            progressListener.stop(Lang.get("services.tape.reason.transporter.connection.failed"));
                        }

                        // Don't throw exception here catch all exception, just don't let thread to die here!!!
                    } finally {
                        // On full discovery a drive that was given a slot and is now empty goes
                        // back into the free queue for the slot phase; a drive with no slot, or
                        // still holding a tape, counts as stuck. Simple discovery has no slot
                        // phase and does neither.
                        if (isDiscoverFull) {
                            if (finalSlot != null) {
                                TapeLibraryDrive _drive = gr.reattach(drive);
                                if (_drive.getInsertedCartridge() == null) {
                                    synchronized (freeDrives) {
                                        freeDrives.add(drive.getIndex());
                                    }
                                } else {
                                    countStuckDrive.incrementAndGet();
                                }
                            } else {
                                countStuckDrive.incrementAndGet();
                            }
                        }

                        // Locks are released before the permit, so when the final wait returns
                        // every task's locks have already been released.
                        this.lockService.unlock(finalLocks);

                        progressListener.report(actionTotalWeight.addAndGet(actionWeight));

                        // Returned last, after the drive bookkeeping, so the final wait sees each
                        // task's changes to the shared drive state.
                        cartridgeDiscoverySemaphore.release();
                    }
                }
            );
        }

        // Slot phase, full discovery only: each slot cartridge is loaded into a free drive, read
        // and unloaded.
        if (isDiscoverFull) {
            for (TapeCartridge cartridge : needDiscoveredSlotList) {
                cartridgeDiscoverySemaphore.acquire();
                TapeCartridge _cartridge = gr.reattach(cartridge);
                // Cleaning cartridges are skipped; no drive is involved, so the stuck count is
                // left unchanged.
                if (_cartridge.isCleaningCartridge()) {
                    totalThread--;
                    cartridgeDiscoverySemaphore.release();
                    continue;
                }

                TapeLibrarySlot slot = gr.reattach(_cartridge.getLibrarySlot());

                // The cartridge's own slot is locked first; a busy slot is logged with its lock
                // reason, the refused lock container is passed to unlock, and the cartridge is
                // skipped.
                LockContainer lockSlot = this.tapeLibraryOperationService.lockExclusiveContainer(slot, lockOwner, lockReason);
                if (lockSlot.notGranted()) {
                    alerter.l7info(
                        Options.prefixedBy(library, slot), "services.tape.library.discover.slot.busy", tapeService.getLockedExclusiveReason(slot)
                    );
                    lockService.unlock(lockSlot);

                    totalThread--;
                    cartridgeDiscoverySemaphore.release();
                    continue;
                }

                TapeLibraryDrive drive = null;
                LockContainer lockDrive = null;

                // Polls for a free drive until one is locked or every drive counts as stuck. The
                // head index is removed whether or not its lock is granted, and a refused one
                // counts as stuck; continue inside the monitor restarts the while loop. Example: 4
                // drives and 3 stuck, so the loop keeps waiting; once the 4th is stuck it ends
                // with drive null, and the task only logs that no drive was found.
                while (countStuckDrive.intValue() < totalDriveSize) {
                    synchronized (freeDrives) {
                        if (freeDrives.size() > 0) {
                            int driveIndex = freeDrives.getFirst();
                            drive = tapeLibraryService.getDriveByIndex(library, driveIndex);
                            lockDrive = this.tapeLibraryOperationService.lockExclusiveContainer(drive, lockOwner, lockReason);
                            freeDrives.removeFirst();
                            if (lockDrive.notGranted()) {
                                countStuckDrive.incrementAndGet();
                                drive = null;
                                lockDrive = null;
                                continue;
                            }
                            break;
                        }
                    }

                    // With no free drive yet, waits 5 seconds for running tasks to append drives,
                    // and leaves early if the listener was stopped meanwhile.
                    if (freeDrives.isEmpty() && drive == null) {
                        Thread.sleep(5_000);
                        if (progressListener.isStopped()) {
                            break;
                        }
                    }
                }

                // After a stop, this cartridge's permit is returned and the remaining slot
                // cartridges are left unhandled.
                if (progressListener.isStopped()) {
                    totalThread--;
                    cartridgeDiscoverySemaphore.release();
                    break;
                }

                TapeLibraryDrive _drive = drive;
                final LockContainer finalLockDrive = lockDrive;
                // Slot and drive locks are merged for a single release; with no drive, only the
                // slot's lock is released there.
                final LockContainer finalLocks = LockContainer.mergeSuccessfulLocks(lockSlot, finalLockDrive);

                String taskName = Lang.get("services.tape.cartridge.discover.in.slot.task.name");
                taskExecutorService.queue(
                    taskName, BasicAccountInfo.createSystem(), factory -> {
                        try {
                            discoverCartridgeInSlot(pluginService, library, slot, _drive, _cartridge, errorAction, progressListener);
                        } catch (Throwable t) {
                            alerter.error(t);
                            if (shouldBeFailedOnDiscovery(t, isDiscoverFull)) {
                                failed[0].incrementAndGet();
                                synchronized (firstFoundException) {
                                    if (firstFoundException[0] == null) {
                                        firstFoundException[0] = t;
                                    }
                                }

                                progressListener.stop(Lang.get("services.tape.reason.transporter.connection.failed"));
                            }

                            // Don't throw exception here catch all exception, just don't let thread to die here!!!
                        } finally {
                            // A drive that ends empty is offered again to later slot cartridges;
                            // one still holding a tape counts as stuck. No drive means no
                            // bookkeeping.
                            if (_drive != null) {
                                TapeLibraryDrive driveObj = gr.reattach(_drive);
                                if (driveObj.getInsertedCartridge() == null) {
                                    synchronized (freeDrives) {
                                        freeDrives.add(_drive.getIndex());
                                    }
                                } else {
                                    countStuckDrive.incrementAndGet();
                                }
                            }

                            this.lockService.unlock(finalLocks);

                            progressListener.report(actionTotalWeight.addAndGet(actionWeight));

                            cartridgeDiscoverySemaphore.release();
                        }
                    }
                );
            }
        }

        // Blocks until all permits are free at the same moment, then hands them back. Any
        // task exception is checked only after this wait.
        cartridgeDiscoverySemaphore.acquire(totalPermits);
        cartridgeDiscoverySemaphore.release(totalPermits);
        // Only after every task has ended is the first counted failure rethrown; the move-back
        // step below is then skipped.
        if (failed[0].get() > 0) {
            throw firstFoundException[0];
        }

        progressListener.report(75);

        // Loads tapes back into the drives they were found in. Only cartridges in a slot whose
        // previous container is a drive qualify. The drive phase records the drive as previous
        // container and the slot phase records the slot, so only tapes first found in drives and
        // then unloaded are picked.
        if (isDiscoverFull) {
            alerter.l7info(Options.prefixedBy(library), "services.tape.library.discover.move.cartridges.to.original.locations");

            List<TapeCartridge> cartridges = tapeCartridgeService.getByDevice(library);
            List<TapeCartridge> loadCartridges = new ArrayList<>();

            // load tape to original order
            for (TapeCartridge cartridge : cartridges) {
                // Cartridges with no slot, such as those left in a drive, or with no previous
                // container are left where they are.
                if (cartridge.getLibrarySlot() == null || cartridge.getPreviousContainerVid() == null) {
                    continue;
                }

                // The previous container is known only by its vid; the type encoded there decides
                // whether it was a drive.
                TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(cartridge.getPreviousContainerVid());
                if (typeInfo.getClazz() != TapeLibraryDrive.class) {
                    continue;
                }

                if (cartridge.isCleaningCartridge()) {
                    alerter.l7info(Options.prefixedBy(library), "services.tape.library.discover.do.not.load.cleaning", cartridge.toString());
                    continue;
                }

                loadCartridges.add(cartridge);
            }
            // Nothing to move back, so progress is completed here and the method returns.
            if (loadCartridges.isEmpty()) {
                progressListener.report(100);
                return;
            }

            for (TapeCartridge cartridge : loadCartridges) {
                // A previous drive that no longer resolves is skipped.
                TapeLibraryDrive drive = InventoryUtils.get(gr, cartridge.getPreviousContainerVid());
                if (drive == null) {
                    continue;
                }

                // Both drive and slot must be locked; if either is refused, whatever was merged is
                // released and this cartridge stays in its slot.
                LockContainer lockDrive = this.tapeLibraryOperationService.lockExclusiveContainer(drive, lockOwner, lockReason);
                LockContainer lockSlot = this.tapeLibraryOperationService.lockExclusiveContainer(cartridge.getLibrarySlot(), lockOwner, lockReason);

                final LockContainer finalLocks = LockContainer.mergeSuccessfulLocks(lockDrive, lockSlot);
                if (lockDrive.notGranted() || lockSlot.notGranted()) {
                    this.lockService.unlock(finalLocks);
                    continue;
                }
                try {
                    // Loads run one at a time on the calling thread; a desired flag of null counts
                    // as false.
                    loadTapeCartridgeOperation.run(
                        LoadTapeCartridgeRequest.createRequestForDiscovery(
                            cartridge, drive.getIndex(), drive.getDesired() != null && drive.getDesired(), errorAction, progressListener
                        )
                    );
                } catch (Throwable t) {
                    // A failure shouldBeFailedOnDiscovery accepts stops the listener and ends the
                    // move-back by rethrowing; any other failure is ignored and the next cartridge
                    // is tried. The locks are released in both cases.
                    if (shouldBeFailedOnDiscovery(t, isDiscoverFull)) {
                        progressListener.stop(Lang.get("services.tape.reason.transporter.connection.failed"));
                        throw t;
                    }
                } finally {
                    this.lockService.unlock(finalLocks);
                }
            }
        }

        progressListener.report(100);
    }

    /**
     * Reads the header of a tape already in a drive and, when a slot was assigned, unloads it
     * there. The finally block runs on every return and exception, recording the drive as the
     * cartridge's previous container and logging the elapsed seconds.
     */
    private void discoverCartridgeInDrive(
        com.company.product.api.plugin.features.tape.library.TapeLibraryService service, TapeLibrary library, TapeLibraryDrive drive,
        @N TapeLibrarySlot slot, TapeCartridge cartridge, ErrorInfoRequest.ACTION errorAction,
        ProgressListener progressListener
    ) throws Throwable {
        DateTime startDate = DatetimeUtils.getCurrentDatetime();
        // The offline location is taken from the passed library before that variable is replaced
        // by the reattached one.
        TapeLocation defaultOfflineLocation = library.getDefaultOfflineLocation() == null ? null : gr.reattach(library.getDefaultOfflineLocation());
        library = gr.reattach(library);

        try {
            alerter.l7info(Options.prefixedBy(library, drive, slot), "services.tape.library.discover.drive.start", StringUtils.toString(cartridge));

            // A stop from another task ends this one before the device is contacted.
            if (progressListener.isStopped()) {
                alerter.l7info(Options.prefixedBy(library, drive, slot), "services.tape.library.discover.drive.stopped", progressListener.getFirstStoppedReason());
                return;
            }

            GetDriveInfoResponse driveInfo;
            try {
                // A drive-info failure is logged with the cartridge and rethrown to the task,
                // which decides whether it counts.
                driveInfo = tapeLibraryService.getDriveInfo(service, library, drive, slot);
            } catch (Throwable t) {
                alerter.l7info(Options.prefixedBy(library, drive, slot), "services.tape.library.discover.drive.getdriveinfo.failed", cartridge.toShortString());
                alerter.error(t);
                throw t;
            }

            // A drive found empty throws TapeLibraryDriveEmptyException, which
            // shouldBeFailedOnDiscovery always counts as a failure.
            if (tapeCartridgeDiscoverService.isEmptyDrive(driveInfo.getCartridge())) {
                alerter.l7info(Options.prefixedBy(library, drive, slot), "services.tape.library.discover.drive.getdriveinfo.empty");
                throw new TapeLibraryDriveEmptyException(Lang.get("services.tape.library.discover.drive.getdriveinfo.empty"));
            }

            // A cartridge in CLEANING status is neither updated nor unloaded.
            if (cartridge.getStatus() == TapeCartridge.TAPE_CARTRIDGE_STATUS.CLEANING) {
                alerter.l7info(Options.prefixedBy(library, drive, slot), "services.tape.library.discover.drive.in.clean.action", drive.getIndex(), library.getName());
                return;
            }

            String cartridgeUuid = driveInfo.getCartridge().getIdentifier().getUuid();
            if (cartridgeUuid != null) {
                alerter.l7info(Options.prefixedBy(library, drive, slot), "services.tape.library.discover.drive.found.cartridge.with.uuid", cartridgeUuid);
                // Duplicate check, lookup and merge hold LOCK together so two tasks reading the
                // same UUID handle it one after the other.
                synchronized (LOCK) {
                    tapeCartridgeDiscoverService.checkDuplicatedItem(TapeCartridgeDuplicatedException.TYPE.UUID, drive, cartridgeUuid, null);

                    TapeCartridge existedCartridge = tapeCartridgeService.getByUuid(cartridgeUuid);
                    if (existedCartridge != null) {
                        alerter.l7info(
                            Options.prefixedBy(library, drive, slot), "services.tape.library.discover.drive.found.cartridge", cartridgeUuid,
                            StringUtils.toString(existedCartridge)
                        );

                        if (!existedCartridge.getId().equals(cartridge.getId())) {
                            // update barcode for other cartridge and remove 'this' one
                            String barcode = cartridge.getBarcode();

                            this.tapeCartridgeService.removeOrMarkAsOffline(cartridge, defaultOfflineLocation);

                            cartridge = tapeCartridgeDiscoverService.insertCartridgeIntoContainer(existedCartridge, barcode, drive, drive);
                        } else {
                            // update cartridge info from driveInfo.getCartridge()
                            cartridge = tapeCartridgeDiscoverService.updateCartridgeHeader(existedCartridge, driveInfo.getCartridge());
                        }
                    } else {
                        alerter.l7info(Options.prefixedBy(library, drive, slot), "services.tape.library.discover.drive.not.found.cartridge", cartridgeUuid);
                        cartridge = tapeCartridgeDiscoverService.updateCartridgeHeader(cartridge, driveInfo.getCartridge());
                    }
                }
            } else {
                // No UUID on the tape: update the header of the known cartridge
                alerter.l7info(Options.prefixedBy(library, drive, slot), "services.tape.library.discover.drive.found.cartride.without.uuid");
                cartridge = tapeCartridgeDiscoverService.updateCartridgeHeader(cartridge, driveInfo.getCartridge());
            }

            // With no slot assigned the tape stays in the drive; the finally block still records
            // the drive.
            if (slot == null) {
                return;
            }

            // The unload is skipped once stopped, leaving the tape in the drive.
            if (!progressListener.isStopped()) {
                this.unloadTapeCartridgeOperation.run(
                    UnloadTapeCartridgeRequest
                        .createRequestForDiscovery(cartridge, slot, slot.getDesired(), errorAction, progressListener));
                // Reattached after the unload so the finally block records the cartridge the
                // unload left behind.
                cartridge = gr.reattach(cartridge);
            } else {
                alerter.l7info(Options.prefixedBy(library, drive, slot), "services.tape.library.discover.drive.stopped", progressListener.getFirstStoppedReason());
            }
        } finally {
            this.tapeCartridgeService.updatePreviousContainer(cartridge, drive);

            DateTime finishDate = DatetimeUtils.getCurrentDatetime();
            alerter.l7info(
                Options.prefixedBy(library, drive, slot), "services.tape.library.discover.drive.finished", Seconds.secondsBetween(startDate, finishDate).getSeconds(),
                StringUtils.toString(cartridge)
            );
        }
    }

    /**
     * Loads a slot cartridge into the locked drive, reads its header, and sends it out again: to
     * its own slot for a normal slot, otherwise with no target slot. The listener is checked
     * before the load, after it and after the header update, so a stop leaves the tape wherever it
     * is at that moment. The finally block records the slot as the previous container.
     */
    private void discoverCartridgeInSlot(
        com.company.product.api.plugin.features.tape.library.TapeLibraryService service, TapeLibrary library, TapeLibrarySlot slot,
        @N TapeLibraryDrive drive, TapeCartridge cartridge, ErrorInfoRequest.ACTION errorAction,
        ProgressListener progressListener
    ) throws Throwable {
        DateTime startDate = DatetimeUtils.getCurrentDatetime();
        TapeLocation defaultOfflineLocation = library.getDefaultOfflineLocation() == null ? null : gr.reattach(library.getDefaultOfflineLocation());

        try {
            alerter.l7info(Options.prefixedBy(library, drive, slot), "services.tape.library.discover.slot.start", StringUtils.toString(cartridge));

            if (progressListener.isStopped()) {
                alerter.l7info(Options.prefixedBy(library, drive, slot), "services.tape.library.discover.slot.stopped", progressListener.getFirstStoppedReason());
                return;
            }

            // Reached when every drive counted as stuck before one became free.
            if (drive == null) {
                alerter.l7info(Options.prefixedBy(library, slot), "services.tape.library.discover.slot.no.drive");
                return;
            }

            this.loadTapeCartridgeOperation.run(
                LoadTapeCartridgeRequest.createRequestForDiscovery(
                    cartridge, drive.getIndex(), drive.getDesired() != null && drive.getDesired(), errorAction, progressListener
                )
            );
            // Reattached after the load so the header update works on the cartridge as the load
            // left it.
            cartridge = gr.reattach(cartridge);

            if (progressListener.isStopped()) {
                alerter.l7info(Options.prefixedBy(library, drive, slot), "services.tape.library.discover.slot.stopped", progressListener.getFirstStoppedReason());
                return;
            }

            GetDriveInfoResponse driveInfoRes;
            try {
                driveInfoRes = tapeLibraryService.getDriveInfo(service, library, drive, slot);
            } catch (Throwable t) {
                alerter.l7info(
                    Options.prefixedBy(library, drive, slot), "services.tape.library.discover.drive.getdriveinfo.failed", cartridge.toShortString()
                );
                alerter.error(t);
                throw t;
            }

            if (tapeCartridgeDiscoverService.isEmptyDrive(driveInfoRes.getCartridge())) {
                alerter.l7info(Options.prefixedBy(library, slot, drive), "services.tape.library.discover.slot.getdriveinfo.empty");
                throw new TapeLibraryDriveEmptyException(Lang.get("services.tape.library.discover.drive.getdriveinfo.empty"));
            }

            String uuid = driveInfoRes.getCartridge().getIdentifier().getUuid();
            // isNotEmpty treats both null and an empty string as no UUID.
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(uuid)) {
                alerter.l7info(Options.prefixedBy(library, slot, drive), "services.tape.library.discover.slot.getdriveinfo.found.cartridge.with.uuid", uuid);
                synchronized (LOCK) {
                    tapeCartridgeDiscoverService.checkDuplicatedItem(TapeCartridgeDuplicatedException.TYPE.UUID, drive, uuid, null);

                    TapeCartridge existedCartridge = tapeCartridgeService.getByUuid(uuid);
                    if (existedCartridge != null) {
                        alerter.l7info(
                            Options.prefixedBy(library, slot, drive), "services.tape.library.discover.slot.getdriveinfo.found.cartridge", uuid,
                            StringUtils.toString(existedCartridge)
                        );

                        if (!existedCartridge.getId().equals(cartridge.getId())) {
                            // update barcode for other cartridge and remove 'this' one
                            String barcode = cartridge.getBarcode();

                            this.tapeCartridgeService.removeOrMarkAsOffline(cartridge, defaultOfflineLocation);

                            cartridge = tapeCartridgeDiscoverService.insertCartridgeIntoContainer(existedCartridge, barcode, drive, drive);
                        } else {
                            cartridge = tapeCartridgeDiscoverService.updateCartridgeHeader(existedCartridge, driveInfoRes.getCartridge());
                        }
                    } else {
                        alerter.l7info(Options.prefixedBy(library, drive, slot), "services.tape.library.discover.drive.not.found.cartridge", uuid);
                        cartridge = tapeCartridgeDiscoverService.updateCartridgeHeader(cartridge, driveInfoRes.getCartridge());
                    }
                }
            } else {
                // No UUID on the tape: update the header of the known cartridge
                alerter.l7info(Options.prefixedBy(library, slot, drive), "services.tape.library.discover.slot.getdriveinfo.found.cartridge.without.uuid");
                cartridge = tapeCartridgeDiscoverService.updateCartridgeHeader(cartridge, driveInfoRes.getCartridge());
            }

            if (progressListener.isStopped()) {
                alerter.l7info(Options.prefixedBy(library, drive, slot), "services.tape.library.discover.slot.stopped", progressListener.getFirstStoppedReason());
                return;
            }

            if (TapeLibrarySlot.TYPE.NORMAL_SLOT == slot.getType()) {
                this.unloadTapeCartridgeOperation.run(UnloadTapeCartridgeRequest
                    .createRequestForDiscovery(cartridge, slot, slot.getDesired(), errorAction, progressListener));
            } else {
                alerter.l7info(Options.prefixedBy(library, slot, drive), "services.tape.library.discover.slot.mail");
                // Cartridges from mail slots are not returned to that slot
                this.unloadTapeCartridgeOperation.run(UnloadTapeCartridgeRequest
                    .createRequestForDiscovery(cartridge, null, slot.getDesired(), errorAction, progressListener));
            }
            cartridge = gr.reattach(cartridge);
        } finally {
            // Recording the slot here keeps these cartridges out of the move-back step, which only
            // picks cartridges whose previous container is a drive.
            tapeCartridgeService.updatePreviousContainer(cartridge, slot);

            DateTime finishDate = DatetimeUtils.getCurrentDatetime();
            alerter.l7info(
                Options.prefixedBy(library, slot, drive), "services.tape.library.discover.slot.finished", Seconds.secondsBetween(startDate, finishDate).getSeconds(),
                StringUtils.toString(cartridge)
            );
        }
    }

    /**
     * Add path: attach, save the slots from the attach response as actual values, then a full
     * discovery with the CREATE error action. Progress goes to 20 after saving, and discovery is
     * reported within the 20 to 100 span. No slot comparison runs here; the slots are saved as
     * reported.
     */
    protected void addTapeLibrary(TapeLibrary library, ProgressListener progressListener) throws Throwable {
        library = gr.reattach(library);
        boolean desiredValue = false;
        com.company.product.api.plugin.features.tape.library.TapeLibraryService pluginService =
            tapeLibraryPluginService.getPluginTapeLibraryService(library.getId(), desiredValue, true);

        AttachLibraryResponse response = this.attach(library, progressListener, pluginService);
        tapeLibraryService.saveSlots(response.getSlots(), library, desiredValue);

        library = gr.reattach(library);

        progressListener.report(20);

        // The attach response is passed where library info is expected, so AttachLibraryResponse
        // must be a GetLibraryInfoResponse.
        doDiscoverCartridgesInLibrary(true, library, response, pluginService, progressListener.withSpan(20, 100), desiredValue, ErrorInfoRequest.ACTION.CREATE);
    }

    /**
     * Attach path, always a full discovery with the ATTACH error action. With desired values the
     * reported slots are saved as desired first; in both cases handleChangedSlots then compares
     * the report with the stored slots and rebuilds them when they differ.
     */
    protected void attachTapeLibrary(TapeLibrary library, ProgressListener progressListener, boolean useDesiredValues) throws Throwable {
        library = gr.reattach(library);
        com.company.product.api.plugin.features.tape.library.TapeLibraryService pluginService =
            tapeLibraryPluginService.getPluginTapeLibraryService(library.getId(), useDesiredValues, true);

        AttachLibraryResponse response = this.attach(library, progressListener, pluginService);
        if (useDesiredValues) {
            tapeLibraryService.saveSlots(response.getSlots(), library, true);
            library = gr.reattach(library);
        }

        progressListener.report(20);

        handleChangedSlots(library, response);

        library = gr.reattach(library);
        doDiscoverCartridgesInLibrary(true, library, response, pluginService, progressListener.withSpan(20, 100), useDesiredValues, ErrorInfoRequest.ACTION.ATTACH);
    }

    /**
     * Best-effort detach before attaching: any Throwable is logged with its description and
     * swallowed, so the attach goes ahead. A null listener is allowed here.
     */
    private void detachBeforeAttach(TapeLibrary library, ProgressListener progressListener,
        com.company.product.api.plugin.features.tape.library.TapeLibraryService pluginService) {
        try {
            DetachLibraryRequest detachRequest = new DetachLibraryRequest();
            if (progressListener != null) {
                detachRequest.setProgressListener(progressListener::report);
            }

            alerter.l7info(Options.prefixedBy(library), "services.tape.library.detach.before.attach.requests");
            pluginService.detach(detachRequest);
            alerter.l7info(Options.prefixedBy(library), "services.tape.library.detached");
        } catch (Throwable t2) {
            alerter.l7info(Options.prefixedBy(library), "services.tape.library.detach.failed", Utils.getDescription(t2));
        }
    }

    /**
     * progressListener must not be null here, since the method reference progressListener::report
     * throws NullPointerException on a null receiver. A failing response throws from
     * assertResponseOk before it is logged or returned.
     */
    private AttachLibraryResponse attach(TapeLibrary library, ProgressListener progressListener,
        com.company.product.api.plugin.features.tape.library.TapeLibraryService pluginService) throws TapeException {
        detachBeforeAttach(library, progressListener, pluginService);

        AttachLibraryRequest request = new AttachLibraryRequest();
        request.setProgressListener(progressListener::report);
        alerter.l7info(Options.prefixedBy(library), "services.tape.library.attach.request", StringUtils.toString(request));
        AttachLibraryResponse response = pluginService.attach(request);
        this.tapeLibraryExceptionProcessingService.assertResponseOk(response);
        alerter.l7info(Options.prefixedBy(library), "services.tape.library.attach.response", StringUtils.toString(response));
        return response;
    }

    /**
     * If the physical detach throws, the cartridge update below is not reached.
     */
    protected void detachTapeLibrary(TapeLibrary library, ProgressListener progressListener) throws Throwable {
        this.doDetachPhysicalTapeLibrary(library, progressListener);
        this.tapeCartridgeService.updateCartridgesOnDeviceDetachedOrRemoved(library);
    }

    /**
     * Unlike detachBeforeAttach, a failure here propagates to the caller. The plugin service is
     * fetched with actual values, and a null listener is allowed.
     */
    protected void doDetachPhysicalTapeLibrary(TapeLibrary library, ProgressListener progressListener) throws Throwable {
        DetachLibraryRequest detachRequest = new DetachLibraryRequest();
        if (progressListener != null) {
            detachRequest.setProgressListener(progressListener::report);
        }

        this.tapeLibraryPluginService.getPluginTapeLibraryService(library.getId(), false, true).detach(detachRequest);
        alerter.l7info(Options.prefixedBy(library), "services.tape.library.detached");
    }

    /**
     * The library's assigned transporter is added to the request so the exception processing
     * service can work from library, containers, cartridge and action together.
     */
    protected ErrorInfoResponse getErrorInfo(
        Throwable t, @N Job job, TapeLibrary library, @N TapeLibraryCartridgeContainer fromContainer, @N TapeLibraryCartridgeContainer toContainer,
        @N TapeCartridge cartridge, ErrorInfoRequest.ACTION action
    ) {
        ErrorInfoRequest request =
            new ErrorInfoRequest(t, job, library, library.getAssignedTransporter(), fromContainer, toContainer, cartridge, action);
        return tapeLibraryExceptionProcessingService.getErrorInfo(request);
    }

    private LockOwner getDiscoverLockOwner(boolean isFullDiscover) {
        return tapeLibraryOperationService.toLockOwner(
            isFullDiscover ? Lang.get("services.tape.library.discover.full.lock.owner") : Lang.get("services.tape.library.discover.simple.lock.owner")
        );
    }

    /**
     * Sorts failures: a TapeException is judged by its reason; a move exception whose cause is a
     * TapeException is judged by that cause's reason; cleaning-required, empty-drive and
     * duplicated-cartridge exceptions always count. Anything else, including a move exception with
     * any other cause, returns false and is only logged.
     */
    protected boolean shouldBeFailedOnDiscovery(Throwable t, boolean isDiscoverFull) {
        if (t instanceof TapeException) {
            // The cast makes Java pick the TapeException overload, so this is not a recursive
            // call.
            return this.shouldBeFailedOnDiscovery((TapeException) t, isDiscoverFull);
        }

        if (t instanceof TapeLibraryMoveCartridgeException && t.getCause() instanceof TapeException) {
            return this.shouldBeFailedOnDiscovery((TapeException) t.getCause(), isDiscoverFull);
        }

        if (t instanceof TapeDriveRequireCleaningException || t instanceof TapeLibraryDriveEmptyException) {
            return true;
        }

        if (t instanceof TapeCartridgeDuplicatedException) {
            return true;
        }

        return false;
    }

    /**
     * Counts a TapeException only when its reason is in this set, built anew on each call.
     * TAPE_DRIVE_BUSY is added for full discovery alone, so a busy drive fails a full discovery
     * but is only logged during a simple one.
     */
    protected boolean shouldBeFailedOnDiscovery(TapeException te, boolean isDiscoverFull) {
        Set<TapeConstants.REASON> failedReasons = CollectionUtils.set(
            TapeConstants.REASON.GENERIC_ERROR, TapeConstants.REASON.INCORRECT_ARGUMENT, TapeConstants.REASON.TRANSPORTER_UNAVAILABLE,
            TapeConstants.REASON.TAPE_DEVICE_IO_ERROR, TapeConstants.REASON.TAPE_DEVICE_NOT_OPENED,
            TapeConstants.REASON.ACCESS_DENIED, TapeConstants.REASON.TAPE_BAD_MEDIA_CHANGER, TapeConstants.REASON.DEVICE_REQUIRES_CLEANING,
            TapeConstants.REASON.TAPE_MEDIA_DEVICE_BUSY, TapeConstants.REASON.UNABLE_TO_REWIND,
            TapeConstants.REASON.INTERNAL_ERROR
        );

        if (isDiscoverFull) {
            failedReasons.add(TapeConstants.REASON.TAPE_DRIVE_BUSY);
        }

        return failedReasons.contains(te.getReason());
    }
}
