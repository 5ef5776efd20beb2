/*
 * Keeps stored tape cartridge records in line with cartridge actions: user edits, moves between
 * library slots and drives, ejection, initialization, scanning, erasing, marking as free, and
 * removal when a device is detached. Most mutating methods do their work inside a gr.write
 * callback, fill a one-element event array there, and send that event, carrying the logged-in
 * user's name, only after the callback returns. Erase, mark-as-free and remove share one cleanup:
 * the cartridge's tape backups are detached, then each backup object left with no savepoint
 * holding a tape backup is deleted. Selection methods build ordered candidate lists and lock the
 * first cartridge granted an exclusive lock.
 */
package com.company.product.services.tape.cartridge.core;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridge;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridgeIdentifier;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.call.CreateOrUpdateBackupObjectResponse;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.mining.EventDataMiningService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.backup.core.TapeBackupServiceException;
import com.company.product.services.tape.backup.core.model.TapeBackup;
import com.company.product.services.tape.backup.core.response.CheckEraseCartridgeResponse;
import com.company.product.services.tape.cartridge.core.call.CreateTapeCartridgesReportRequest;
import com.company.product.services.tape.cartridge.core.call.CreateTapeCartridgesReportResponse;
import com.company.product.services.tape.cartridge.core.call.UpdateTapeCartridgesRequest;
import com.company.product.services.tape.cartridge.core.event.TapeCartridgeEditedEvent;
import com.company.product.services.tape.cartridge.core.event.TapeCartridgeMarkedAsCleaningEvent;
import com.company.product.services.tape.cartridge.core.event.TapeCartridgeMarkedAsFreeEvent;
import com.company.product.services.tape.cartridge.core.event.TapeCartridgeMovedEvent;
import com.company.product.services.tape.cartridge.core.event.TapeCartridgeProtectedEvent;
import com.company.product.services.tape.cartridge.core.event.TapeCartridgeRemovedEvent;
import com.company.product.services.tape.cartridge.core.event.TapeCartridgeRetiredEvent;
import com.company.product.services.tape.cartridge.core.event.TapeCartridgeScannedEvent;
import com.company.product.services.tape.cartridge.core.event.TapeCartridgeUnknownBackupsEvent;
import com.company.product.services.tape.cartridge.core.exception.TapeCartridgeBusyException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge.TAPE_CARTRIDGE_CONTENTS;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge.TAPE_CARTRIDGE_STATE;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge.TAPE_CARTRIDGE_STATE_INFO;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge.TAPE_CARTRIDGE_STATUS;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge.TAPE_CARTRIDGE_TYPE;
import com.company.product.services.tape.cartridge.core.operations.CreateTapeCartridgesReportOperation;
import com.company.product.services.tape.core.TapeService;
import com.company.product.services.tape.core.model.TargetTapeBackupStorage;
import com.company.product.services.tape.device.core.model.Drive;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.drive.core.TapeDriveService;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.library.core.TapeLibraryService;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryCartridgeContainer;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.company.product.services.core.dao.FilterCriterion.TYPE.EQ;
import static com.company.product.services.core.dao.FilterCriterion.TYPE.LT;
import static com.company.product.services.core.dao.FilterCriterion.TYPE.NULL;
import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;
import static com.company.product.services.tape.cartridge.core.model.TapeCartridge.TAPE_CARTRIDGE_CONTENTS.SUPPORTED;
import static com.company.product.services.tape.cartridge.core.model.TapeCartridge.TAPE_CARTRIDGE_STATE.AVAILABLE;
import static com.company.product.services.tape.cartridge.core.model.TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP;
import static com.company.product.services.tape.cartridge.core.model.TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP_EMPTY;
import static com.company.product.services.tape.cartridge.core.model.TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP_FULL;
import static com.company.product.services.tape.cartridge.core.model.TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP_OLD;
import static com.company.product.services.tape.cartridge.core.model.TapeCartridge.TAPE_CARTRIDGE_STATE.MARKED_AS_FREE;
import static com.company.product.services.tape.cartridge.core.model.TapeCartridge.TAPE_CARTRIDGE_STATUS.ERASING;
import static com.company.product.services.tape.cartridge.core.model.TapeCartridge.TAPE_CARTRIDGE_STATUS.ERROR;
import static com.company.product.services.tape.cartridge.core.model.TapeCartridge.TAPE_CARTRIDGE_STATUS.MOVING;
import static com.company.product.services.tape.cartridge.core.model.TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE;
import static com.company.product.services.tape.cartridge.core.model.TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE;
import static com.company.product.services.tape.cartridge.core.model.TapeCartridge.TAPE_CARTRIDGE_STATUS.READING;
import static com.company.product.services.tape.cartridge.core.model.TapeCartridge.TAPE_CARTRIDGE_STATUS.SCANNING;
import static com.company.product.services.tape.cartridge.core.model.TapeCartridge.TAPE_CARTRIDGE_STATUS.WRITING;
import static com.company.product.services.tape.cartridge.core.model.TapeCartridge.TAPE_CARTRIDGE_TYPE.RW;
import static com.company.product.services.util.logging.Options.prefixedBy;
import static com.company.product.utils.CollectionUtils.arl;
import static com.company.product.utils.CollectionUtils.isNotNullAndNotEmpty;
import static com.company.product.utils.CollectionUtils.isNullOrEmpty;
import static java.util.Comparator.comparing;
import static org.apache.commons.lang3.StringUtils.isEmpty;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;

/**
 * Service for TapeCartridge
 */
@Service
public class TapeCartridgeService {

    /**
     * Main channel for this class: cartridge events, alarm raising and clearing, l7info log lines
     * and error logging all go through it.
     */
    @Autowired
    @Qualifier (value = "AlerterTape")
    private Alerter alerter;

    /**
     * Used only by eraseCartridge, to log which backup objects and savepoints an erase touched.
     */
    @Autowired
    @Qualifier (value = "AlerterBackupLifecycle")
    private Alerter alerterBackupLifecycle;

    /**
     * Read only in selectAndLockNewEmptyCartridge, for the flag that turns on reuse of cartridges
     * whose overwritable date has passed.
     */
    @Autowired
    @Qualifier (value = "SettingsService")
    private SettingsService settingsService;

    @Autowired
    private GenericResolver gr;

    /**
     * Supplies the logged-in user's name carried by each cartridge event built here; the
     * unknown-backups alarm is the one event without it.
     */
    @Autowired
    private AuthenticationService authenticationService;

    /**
     * Used while finishing a scan, to create or update backup objects from plugin data, and in
     * getListByBo to list a backup object's savepoint ids.
     */
    @Autowired
    private BackupObjectService backupObjectService;

    /**
     * Asked by canRemove which jobs depend on a cartridge; any blocking job keeps the cartridge
     * from being deleted.
     */
    @Autowired
    private JobService jobService;

    /**
     * Holds the exclusive locks taken during cartridge selection and reports lock reasons for
     * isLocked and lockGrantedExclusive.
     */
    @Autowired
    private LockService lockService;

    @Autowired
    protected TransporterService transporterService;

    /**
     * Answers whether a storage target or device is a media pool, a device, a library or a
     * standalone drive; sorting, selection and lock lookup branch on those answers.
     */
    @Autowired
    protected TapeService tapeService;

    @Autowired
    protected TapeDriveService tapeDriveService;

    /**
     * Finds the slot or drive that currently holds a cartridge, so ejectCartridgeOutContainer can
     * empty them.
     */
    @Autowired
    protected TapeLibraryService tapeLibraryService;

    /**
     * Supplies erase checks, overwritable dates, backup state updates, and the per-cartridge list
     * of backup objects used to count backups.
     */
    @Autowired
    protected TapeBackupService tapeBackupService;

    /**
     * Looked up by cartridge vid in stopScanCartridge to find a running scan.
     */
    @Autowired
    protected OperationService operationService;

    /**
     * Gives the cartridge ids that still have alarms, for resolveUnclearedAlarms.
     */
    @Autowired
    protected EventDataMiningService eventDataMiningService;

    @Autowired
    protected CreateTapeCartridgesReportOperation createTapeCartridgesReportOperation;

    /**
     * Unlike getById, a bad id is not turned into null: ValidationUtils is asked to reject an
     * invalid id and then a missing row, each with its own message key, before the cartridge is
     * returned.
     */
    public TapeCartridge getExistingCartridge(Long id) {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        TapeCartridge cartridge = gr.get(TapeCartridge.class, id);
        ValidationUtils.assertNotNull(cartridge, "common.no.item");
        return cartridge;
    }

    /**
     * Applies one location and one media pool to every id in the request; a null media pool id
     * clears the pool. One edited event per cartridge is queued inside the write callback and sent
     * only after it returns, so if gr.write throws, the catch below wraps the failure and no event
     * goes out.
     */
    public void updateInfo(final UpdateTapeCartridgesRequest request) throws TapeCartridgeServiceException {
        try {
            final List<BasicEvent> events = new ArrayList<>();
            gr.write(() -> {
                for (Long id : request.getIds()) {
                    TapeCartridge tapeCartridge = gr.get(TapeCartridge.class, id);
                    tapeCartridge.setLocation(gr.get(TapeLocation.class, request.getLocationId()))
                        .setMediaPool(request.getMediaPoolId() != null
                            ? gr.get(TapeMediaPool.class, request.getMediaPoolId())
                            : null)
                        .setUpdated(DatetimeUtils.getCurrentDatetime());
                    // The label is applied only when exactly one cartridge is edited, so a bulk
                    // edit never stamps the same label on many cartridges. Example: ids [5] sets
                    // the label on cartridge 5; ids [5, 6] leaves both labels as they were.
                    if (request.getIds().size() == 1) {
                        tapeCartridge.setLabel(request.getLabel());
                    }

                    gr.save(tapeCartridge);
                    events.add(new TapeCartridgeEditedEvent(tapeCartridge, authenticationService.getLoggedUser()
                        .getName()));
                }
            });
            // Events go out one per cartridge, in the order the ids were iterated, after every
            // cartridge was saved.
            events.forEach(
                event -> alerter.eventInfo(EventConstants.SOURCE.TAPE, event));
        } catch (Throwable t) {
            // Catching Throwable means even errors reach callers as TapeCartridgeServiceException;
            // most methods below follow this pattern.
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Update online cartridges of an edited device with the device location
     *
     * @param device
     * @throws TapeCartridgeServiceException
     */
    public void updateInfoOnEditDeviceWithoutRefresh(TapeDevice device)
            throws TapeCartridgeServiceException {
        try {

            // Only cartridges of this device whose status is ONLINE take the device's new
            // location; offline cartridges keep the location they were given when they left the
            // device.
            List<TapeCartridge> cartridges = gr.getMultipleByAttribute(TapeCartridge.class, null, new Object[]{
                "device", device, "status", TAPE_CARTRIDGE_STATUS.ONLINE,
            });
            for (TapeCartridge cartridge : cartridges) {
                cartridge.setLocation(device.getLocation());
                cartridge.setUpdated(new DateTime());
            }

            // The whole list is saved in one call after every location has been set; an empty
            // result reaches this call too.
            gr.save(cartridges);
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * @param tapeCartridge
     * @param status
     * @return TapeCartridge
     * @throws TapeCartridgeServiceException
     */
    @Transactional (readOnly = false)
    public TapeCartridge updateStatus(TapeCartridge tapeCartridge, TAPE_CARTRIDGE_STATUS status)
            throws TapeCartridgeServiceException {
        // Reattaches, sets the status and updated time, and returns what save returns rather than
        // the argument, so callers should keep using the returned cartridge. No event is sent and
        // alarms are left alone.
        try {
            tapeCartridge = gr.reattach(tapeCartridge);
            tapeCartridge.setStatus(status).setUpdated(DatetimeUtils.getCurrentDatetime());
            return gr.save(tapeCartridge);
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * @param tapeCartridge
     * @param state
     * @return TapeCartridge
     * @throws TapeCartridgeServiceException
     */
    @Transactional (readOnly = false)
    public TapeCartridge updateState(TapeCartridge tapeCartridge, TAPE_CARTRIDGE_STATE state)
            throws TapeCartridgeServiceException {
        // Same pattern as updateStatus but for the backup state; state info, alarms and events are
        // not touched.
        try {
            tapeCartridge = gr.reattach(tapeCartridge);
            DateTime now = DatetimeUtils.getCurrentDatetime();
            tapeCartridge.setState(state)
                .setUpdated(now);
            return gr.save(tapeCartridge);
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * protect true stamps the protected date with the current time; false sets it to null. A
     * protected date matters in selection: getSortedByMarkedAsFree and
     * getSortedCartridgesNotBelongMediaPool skip marked-as-free cartridges that carry one. The
     * event lives in a one-element array because the lambda can only assign through an effectively
     * final reference.
     */
    public void updateProtect(final Long id, final boolean protect) throws TapeCartridgeServiceException {
        try {
            final TapeCartridgeProtectedEvent[] event = new TapeCartridgeProtectedEvent[1];
            gr.write(() -> {
                TapeCartridge tapeCartridge = gr.get(TapeCartridge.class, id);
                tapeCartridge.setProtectedDate(protect ? DatetimeUtils.getCurrentDatetime() : null)
                    .setUpdated(DatetimeUtils.getCurrentDatetime());
                gr.save(tapeCartridge);
                event[0] = new TapeCartridgeProtectedEvent(tapeCartridge,
                    authenticationService.getLoggedUser().getName());
            });
            alerter.eventInfo(EventConstants.SOURCE.TAPE, event[0]);
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Stamps the retired date; in this class only eraseCartridge clears it again. Every selection
     * query here requires retiredDate to be null, so the selection methods never pick a retired
     * cartridge. Unlike the other edits, the updated time is not set.
     */
    public void updateRetire(final Long id) throws TapeCartridgeServiceException {
        try {
            final TapeCartridgeRetiredEvent[] event = new TapeCartridgeRetiredEvent[1];
            gr.write(() -> {
                TapeCartridge tapeCartridge = gr.get(TapeCartridge.class, id);
                tapeCartridge.setRetiredDate(new DateTime());
                tapeCartridge = gr.save(tapeCartridge);
                event[0] = new TapeCartridgeRetiredEvent(tapeCartridge, authenticationService.getLoggedUser()
                    .getName());
            });
            alerter.eventInfo(EventConstants.SOURCE.TAPE, event[0]);
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Frees a cartridge for reuse without erasing it: its tape backups are detached, state becomes
     * MARKED_AS_FREE with the free date stamped, and backup objects left without any tape-held
     * savepoint are deleted. Unlike eraseCartridge, job objects targeting a deleted backup object
     * are not reset, and the cartridge keeps its uuid, contents and protected date.
     */
    public void markAsFree(final Long id) throws TapeCartridgeServiceException {
        try {
            final TapeCartridgeMarkedAsFreeEvent[] event = new TapeCartridgeMarkedAsFreeEvent[1];
            gr.write(() -> {
                TapeCartridge localCartridge = gr.get(TapeCartridge.class, id);
                //Get list id of backup object contains tape backup in this cartridge
                //remove tape backup, savepoint and backupObject relationship in the memory
                Set<Long> boIds = new HashSet<>();
                // Records the backup object id of each tape backup before dropping it with
                // Iterator.remove, the way to delete elements while looping over a collection
                // without a ConcurrentModificationException. The set keeps each id once even when
                // several tape backups share a backup object.
                Iterator<TapeBackup> iterator = localCartridge.getTapeBackups().iterator();
                while (iterator.hasNext()) {
                    TapeBackup tapeBackup = iterator.next();

                    boIds.add(tapeBackup.getSavepoint().getBackupObjectSavepointId());
                    iterator.remove();
                }

                localCartridge.setState(TAPE_CARTRIDGE_STATE.MARKED_AS_FREE);
                localCartridge
                    .setMarkedAsFreeDate(new DateTime());
                // The cartridge is saved and flushed before any backup object is examined, so its
                // changed tape backups are written first.
                localCartridge = gr.saveAndFlush(localCartridge);

                //Remove list bo from db if it has not associated any cartridges
                if (!boIds.isEmpty()) {
                    List<BackupObject> backupObjects = gr.get(BackupObject.class, boIds);
                    for (BackupObject bo : backupObjects) {
                        // total is taken before removal so removeCount can be compared with it.
                        // Example: a backup object with 3 savepoints, one still held by a tape
                        // backup on another cartridge, gets 2 removed; 2 is not 3, so it is saved
                        // with its last savepoint. Had all 3 lost their tape backups, it would be
                        // deleted.
                        int total = bo.getSavepoints().size();
                        int removeCount = 0;
                        Iterator<Savepoint> spIterator = bo.getSavepoints().iterator();
                        while (spIterator.hasNext()) {
                            Savepoint sp = spIterator.next();
                            if (sp.getTapeBackups().isEmpty()) {
                                spIterator.remove();
                                removeCount++;
                            }
                        }

                        if (removeCount == total) {
                            gr.remove(bo);
                        } else {
                            gr.save(bo);
                        }
                    }
                }
                event[0] = new TapeCartridgeMarkedAsFreeEvent(localCartridge, authenticationService
                    .getLoggedUser().getName());
            });

            alerter.eventInfo(EventConstants.SOURCE.TAPE, event[0]);
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Same shape as updateProtect: true stamps the cleaning date with the current time, false sets
     * it to null, and the event follows the write callback.
     */
    public void markAsCleaningTape(final Long id, final boolean isCleaningTape)
            throws TapeCartridgeServiceException {
        try {
            final TapeCartridgeMarkedAsCleaningEvent[] event = new TapeCartridgeMarkedAsCleaningEvent[1];
            gr.write(() -> {
                TapeCartridge tapeCartridge = gr.get(TapeCartridge.class, id);
                tapeCartridge.setMarkedAsCleaningDate(
                    isCleaningTape ? DatetimeUtils.getCurrentDatetime() : null)
                    .setUpdated(DatetimeUtils.getCurrentDatetime());
                gr.save(tapeCartridge);
                event[0] = new TapeCartridgeMarkedAsCleaningEvent(tapeCartridge,
                    authenticationService.getLoggedUser().getName());
            });
            alerter.eventInfo(EventConstants.SOURCE.TAPE, event[0]);
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Passing null clears the media pool. The cartridge is flushed at once; no event is sent and
     * alarms are not touched.
     */
    @Transactional (readOnly = false)
    public TapeCartridge updateMediapool(Long id, TapeMediaPool mediaPool)
            throws TapeCartridgeServiceException {
        try {
            TapeCartridge cartridge = gr.get(TapeCartridge.class, id);
            cartridge.setMediaPool(mediaPool);
            cartridge.setUpdated(DatetimeUtils.getCurrentDatetime());
            return gr.saveAndFlush(cartridge);
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Update cartridge's previousContainer
     *
     * @param tapeCartridge
     * @param container
     * @return
     * @throws TapeCartridgeServiceException
     */
    @Transactional (readOnly = false)
    public TapeCartridge updatePreviousContainer(
        TapeCartridge tapeCartridge, TapeLibraryCartridgeContainer container
    )
            throws TapeCartridgeServiceException {
        // Stores the container the cartridge is leaving as its vid; a null container stores null.
        try {
            tapeCartridge = gr.reattach(tapeCartridge);
            tapeCartridge.setPreviousContainerVid(container != null ? toVid(container) : null)
                .setUpdated(DatetimeUtils.getCurrentDatetime());
            return gr.save(tapeCartridge);
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Update cartridge's previousContainer
     *
     * @param tapeCartridge
     * @param containerVid
     * @return
     * @throws TapeCartridgeServiceException
     */
    @Transactional (readOnly = false)
    public TapeCartridge updatePreviousContainerVid(
        TapeCartridge tapeCartridge, String containerVid
    )
            throws TapeCartridgeServiceException {
        // Variant of updatePreviousContainer that takes an already built vid string, stored as
        // given, null included.
        try {
            tapeCartridge = gr.reattach(tapeCartridge);
            tapeCartridge.setPreviousContainerVid(containerVid)
                .setUpdated(DatetimeUtils.getCurrentDatetime());
            return gr.save(tapeCartridge);
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Update cartridge after a failed action: change status to ONLINE and state info to stateInfo
     *
     * @param tapeCartridge
     * @throws TapeCartridgeServiceException
     */
    @Transactional (readOnly = false)
    public TapeCartridge updateOnFailedAction(
        TapeCartridge tapeCartridge, TAPE_CARTRIDGE_STATE_INFO stateInfo
    )
            throws TapeCartridgeServiceException {
        // Puts the cartridge back ONLINE with the given state info and leaves its backup state
        // alone. Alarms are not cleared here even when OK is passed; updateStateInfo is the
        // variant that calls checkAndClearAlarms.
        try {
            tapeCartridge = gr.reattach(tapeCartridge);
            tapeCartridge
                .setStatus(TAPE_CARTRIDGE_STATUS.ONLINE)
                .setStateInfo(stateInfo)
                .setUpdated(DatetimeUtils.getCurrentDatetime());
            return gr.save(tapeCartridge);
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Move cartridge to a library slot
     *
     * @param tapeCartridge
     * @param toSlot
     * @param clearAlarms
     * @throws TapeCartridgeServiceException
     */
    public void changeSlot(TapeCartridge tapeCartridge, TapeLibrarySlot toSlot, boolean clearAlarms)
            throws TapeCartridgeServiceException {
        // Moves the cartridge into another slot in three saves: old slot emptied, new slot filled,
        // then the cartridge set ONLINE and pointed at the new slot. The cartridge's library drive
        // reference is not touched here; unloadCartridge is the path that clears it.
        try {
            final TapeCartridgeMovedEvent[] event = new TapeCartridgeMovedEvent[1];
            gr.write(() -> {

                TapeCartridge localTapeCartridge = gr.reattach(tapeCartridge);
                TapeLibrarySlot localToSlot = gr.reattach(toSlot);

                // Remove inserted cartridge from old slot (if exists)
                if (localTapeCartridge.getLibrarySlot() != null) {
                    // The old slot is cleared before the new one is filled. When source and
                    // destination are the same slot, this order still leaves the cartridge
                    // inserted, because the next step sets it back.
                    TapeLibrarySlot oldSlot = gr.get(TapeLibrarySlot.class,
                        localTapeCartridge.getLibrarySlot().getId());
                    oldSlot.setInsertedCartridge(null);
                    gr.saveAndFlush(oldSlot);
                }

                // Set inserted cartridge of destination slot
                localToSlot.setInsertedCartridge(localTapeCartridge);
                gr.saveAndFlush(localToSlot);

                // Finally update cartridge
                if (clearAlarms) {
                    // With clearAlarms the state info becomes OK before the save, so
                    // checkAndClearAlarms after the save sees OK and clears the cartridge's
                    // alarms. Without it the state info stays as it was and no clearing is tried.
                    localTapeCartridge.setStateInfo(TAPE_CARTRIDGE_STATE_INFO.OK);
                }

                localTapeCartridge.setStatus(TAPE_CARTRIDGE_STATUS.ONLINE)
                    .setUpdated(DatetimeUtils.getCurrentDatetime());
                localTapeCartridge.setLibrarySlot(localToSlot);
                localTapeCartridge = gr.saveAndFlush(localTapeCartridge);
                if (clearAlarms) {
                    checkAndClearAlarms(localTapeCartridge);
                }

                // false marks a move into a slot, with the slot index as the destination text;
                // loadCartridge passes true and the drive path.
                event[0] = new TapeCartridgeMovedEvent(localTapeCartridge,
                    authenticationService.getLoggedUser().getName(), false,
                    String.valueOf(localToSlot.getIndex()));
            });

            alerter.eventInfo(EventConstants.SOURCE.TAPE, event[0]);

        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Unload cartridge from drive in autochanger to slot
     *
     * @param tapeCartridge
     * @param tapeLibraryDrive
     * @param librarySlot
     * @param clearAlarms
     * @return cartridge
     * @throws TapeCartridgeServiceException
     */
    public TapeCartridge unloadCartridge(
        TapeCartridge tapeCartridge, @N TapeLibraryDrive tapeLibraryDrive,
        TapeLibrarySlot librarySlot, boolean clearAlarms
    )
            throws TapeCartridgeServiceException {
        // Moves a cartridge from a drive into a slot; the drive may be null, in which case only
        // the slot and cartridge change. The previous container is built from the drive argument.
        // The returned cartridge is reattached from the argument after the event, not taken from
        // inside the write callback.
        try {
            final TapeCartridgeMovedEvent[] event = new TapeCartridgeMovedEvent[1];
            gr.write(() -> {

                TapeCartridge localTapeCartridge = gr.reattach(tapeCartridge);

                TapeLibrarySlot localLibrarySlot = gr.reattach(librarySlot);

                // With a null drive no drive record is changed.
                if (tapeLibraryDrive != null) {
                    // Remove inserted cartridge from old drive
                    TapeLibraryDrive localTapeLibraryDrive = gr.reattach(tapeLibraryDrive);
                    localTapeLibraryDrive.setInsertedCartridge(null);
                    gr.saveAndFlush(localTapeLibraryDrive);
                }
                // Set inserted cartridge of destination slot
                localLibrarySlot.setInsertedCartridge(localTapeCartridge);
                gr.saveAndFlush(localLibrarySlot);
                if (clearAlarms) {
                    localTapeCartridge.setStateInfo(TAPE_CARTRIDGE_STATE_INFO.OK);
                }

                // The cartridge gets the slot and loses the drive, so slot and cartridge point at
                // each other after the save.
                localTapeCartridge.setStatus(TAPE_CARTRIDGE_STATUS.ONLINE)
                    .setLibrarySlot(localLibrarySlot)
                    .setLibraryDrive(null)
                    .setPreviousContainerVid(toVid(tapeLibraryDrive))
                    .setUpdated(DatetimeUtils.getCurrentDatetime());
                localTapeCartridge = gr.save(localTapeCartridge);
                if (clearAlarms) {
                    checkAndClearAlarms(localTapeCartridge);
                }

                event[0] = new TapeCartridgeMovedEvent(localTapeCartridge,
                    authenticationService.getLoggedUser().getName(), false,
                    localLibrarySlot.getIndex().toString());
            });

            alerter.eventInfo(EventConstants.SOURCE.TAPE, event[0]);

            return gr.reattach(tapeCartridge);
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Load cartridge from slot to drive in autochanger
     *
     * @param tapeCartridge
     * @param tapeLibrarySlot
     * @param tapeLibraryDrive
     * @param clearAlarms
     * @return cartridge
     * @throws TapeCartridgeServiceException
     */
    public TapeCartridge loadCartridge(
        TapeCartridge tapeCartridge, @N TapeLibrarySlot tapeLibrarySlot,
        TapeLibraryDrive tapeLibraryDrive, boolean clearAlarms
    )
            throws TapeCartridgeServiceException {
        // Mirror of unloadCartridge: the source slot is optional, the destination drive is
        // required, and the event reports a drive move with the drive's path.
        try {
            final TapeCartridgeMovedEvent[] event = new TapeCartridgeMovedEvent[1];
            gr.write(() -> {
                TapeCartridge localTapeCartridge = gr.reattach(tapeCartridge);

                TapeLibrarySlot localTapeLibrarySlot = null;
                // Without a source slot, no slot is emptied and the previous container set below
                // becomes null.
                if (tapeLibrarySlot != null) {
                    localTapeLibrarySlot = gr.reattach(tapeLibrarySlot);
                    // Remove inserted cartridge from old slot (if exists)
                    localTapeLibrarySlot.setInsertedCartridge(null);
                    gr.saveAndFlush(localTapeLibrarySlot);
                }

                TapeLibraryDrive localLibraryDrive = gr.reattach(tapeLibraryDrive);
                // Set inserted cartridge of destination drive
                localLibraryDrive.setInsertedCartridge(localTapeCartridge);
                gr.saveAndFlush(localLibraryDrive);

                if (clearAlarms) {
                    localTapeCartridge.setStateInfo(TAPE_CARTRIDGE_STATE_INFO.OK);
                }

                // The library slot is set to null, so after loading only the drive references the
                // cartridge.
                localTapeCartridge.setStatus(TAPE_CARTRIDGE_STATUS.ONLINE)
                    .setLibraryDrive(localLibraryDrive)
                    .setLibrarySlot(null)
                    .setPreviousContainerVid(
                        localTapeLibrarySlot != null ? toVid(localTapeLibrarySlot) : null)
                    .setUpdated(DatetimeUtils.getCurrentDatetime());
                localTapeCartridge = gr.saveAndFlush(localTapeCartridge);
                if (clearAlarms) {
                    checkAndClearAlarms(localTapeCartridge);
                }
                event[0] = new TapeCartridgeMovedEvent(localTapeCartridge,
                    authenticationService.getLoggedUser().getName(), true,
                    localLibraryDrive.getPath());
            });
            alerter.eventInfo(EventConstants.SOURCE.TAPE, event[0]);
            return gr.reattach(tapeCartridge);

        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Eject cartridge to offline location
     *
     * @param tapeCartridge
     * @return
     * @throws TapeCartridgeServiceException
     */
    @Transactional (readOnly = false)
    public TapeCartridge ejectCartridge(TapeCartridge tapeCartridge)
            throws TapeCartridgeServiceException {
        // Takes the cartridge offline to its device's default offline location. The cartridge must
        // still have a device, because the location is read from it before setOfflineCartridge
        // sets the device to null. Slot and drive records are not emptied here, unlike
        // markCartridgeAsOffline, which calls ejectCartridgeOutContainer first. Alarms are cleared
        // only if the state info was already OK.
        try {
            gr.write(
                () -> {
                    TapeCartridge localTapeCartridge = gr.reattach(tapeCartridge);
                    // setOfflineCartridge uses this location when it is not null, otherwise the
                    // media pool's default offline location.
                    TapeLocation offlineLocation = gr.reattach(
                        localTapeCartridge.getDevice().getDefaultOfflineLocation());
                    setOfflineCartridge(localTapeCartridge, offlineLocation);

                    localTapeCartridge = gr.save(localTapeCartridge);
                    checkAndClearAlarms(localTapeCartridge);
                });
            return gr.reattach(tapeCartridge);

        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Empties whatever slot and drive the library service reports as holding the cartridge, each
     * saved and flushed on its own. The cartridge's own slot, drive and status fields are not
     * changed; markCartridgeAsOffline runs this before it updates the cartridge. Library service
     * errors reach the caller unwrapped.
     */
    @Transactional (readOnly = false)
    public void ejectCartridgeOutContainer(@NN TapeCartridge cartridge)
            throws TapeLibraryServiceException {
        // Remove cartridge from its slot and drive
        TapeLibrarySlot slot = tapeLibraryService
            .getSlotByInsertedCartridge(cartridge);
        if (slot != null) {
            slot.setInsertedCartridge(null);
            gr.saveAndFlush(slot);
        }
        TapeLibraryDrive drive = tapeLibraryService
            .getDriveByInsertedCartridge(cartridge);
        if (drive != null) {
            drive.setInsertedCartridge(null);
            gr.saveAndFlush(drive);
        }
    }

    /**
     * Update Cartridge after InitializeTapeCartridge successfully
     *
     * @param tapeCartridge
     * @param newUuid
     * @param newPreviousUuid
     * @param blockSize
     * @return TapeCartridge
     * @throws TapeCartridgeServiceException
     */
    @Transactional (readOnly = false)
    public TapeCartridge updateOnSucceededInitialize(
        TapeCartridge tapeCartridge, final String newUuid,
        final String newPreviousUuid, final int blockSize
    )
            throws TapeCartridgeServiceException {
        // Records a successful initialize: new uuid and previous uuid, BACKUP_EMPTY state, OK
        // state info, SUPPORTED contents, the block size and ONLINE status. Alarms are checked
        // after the write callback, and the return value is reattached from the argument.
        try {
            gr.write(() -> {
                TapeCartridge cartridge = gr.reattach(tapeCartridge);
                cartridge.setUuid(newUuid)
                    .setPreviousUuid(newPreviousUuid)
                    .setState(TAPE_CARTRIDGE_STATE.BACKUP_EMPTY)
                    .setStateInfo(TAPE_CARTRIDGE_STATE_INFO.OK)
                    .setContents(TAPE_CARTRIDGE_CONTENTS.SUPPORTED)
                    .setBlockSize(blockSize)
                    .setStatus(TAPE_CARTRIDGE_STATUS.ONLINE)
                    .setUpdated(DatetimeUtils.getCurrentDatetime());

                // Only a null name is replaced by the new uuid; an empty name is kept, whereas
                // updateOnScanFinished also fills empty names.
                if (Objects.isNull(cartridge.getName())) {
                    cartridge.setName(newUuid);
                }

                gr.save(cartridge);
            });

            checkAndClearAlarms(tapeCartridge);

            return gr.reattach(tapeCartridge);
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * @param tapeCartridge
     * @param stateInfo
     *     Update Cartridge on failed initialize
     * @param isWriteProtected
     * @return TapeCartridge
     * @throws TapeCartridgeServiceException
     */
    @Transactional (readOnly = false)
    public TapeCartridge updateOnFailedInitialize(
        TapeCartridge tapeCartridge, TAPE_CARTRIDGE_STATE_INFO stateInfo,
        boolean isWriteProtected
    )
            throws TapeCartridgeServiceException {
        // Two separate steps: updateOnFailedAction sets ONLINE and the failure state info, then,
        // for a write-protected tape, updateProtect loads the cartridge by id, stamps its
        // protected date and sends a protected event. No alarms are cleared on this path.
        try {
            tapeCartridge = updateOnFailedAction(tapeCartridge, stateInfo);
            if (isWriteProtected) {
                updateProtect(tapeCartridge.getId(), true);
            }
            return gr.reattach(tapeCartridge);

        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Erase Cartridge
     *
     * @param cartridge
     * @return TapeCartridge
     * @throws TapeCartridgeServiceException
     */
    @Transactional (readOnly = false)
    public TapeCartridge eraseCartridge(TapeCartridge cartridge)
            throws TapeCartridgeServiceException {
        // Resets a cartridge to a blank, reusable record and drops the backup data that pointed to
        // it. The reset, the backup object cleanup and both log messages run inside one write
        // callback; alarm clearing and the unscanned count refresh follow it. Any failure is
        // logged through alerter.error before being wrapped, unlike most methods here.
        try {
            gr.write(
                () -> {

                    TapeCartridge localCartridge = gr.reattach(cartridge);

                    //Get list id of backup object contains tape backup in this cartridge
                    //remove tape backup, savepoint and backupObject relationship in the memory
                    Set<Long> boIds = new HashSet<>();
                    // Same detach loop as markAsFree: backup object ids are collected, then each
                    // tape backup is dropped from the cartridge.
                    Iterator<TapeBackup> iterator = localCartridge.getTapeBackups().iterator();
                    while (iterator.hasNext()) {
                        TapeBackup tapeBackup = iterator.next();
                        boIds.add(tapeBackup.getSavepoint().getBackupObjectSavepointId());
                        iterator.remove();
                    }

                    // Identity, protection, free and retired marks, block size, last written and
                    // overwritable dates are all cleared; type becomes RW, contents EMPTY, state
                    // AVAILABLE, and free space is set to the full capacity.
                    localCartridge.setUuid(null)
                        .setPreviousUuid(null)
                        .setStatus(TAPE_CARTRIDGE_STATUS.ONLINE)
                        .setState(TAPE_CARTRIDGE_STATE.AVAILABLE)
                        .setStateInfo(TAPE_CARTRIDGE_STATE_INFO.OK)
                        .setType(TAPE_CARTRIDGE_TYPE.RW)
                        .setContents(TAPE_CARTRIDGE_CONTENTS.EMPTY)
                        .setFreeSpace(localCartridge.getCapacity())
                        .setBlockSize(null)
                        .setProtectedDate(null)
                        .setMarkedAsFreeDate(null)
                        .setRetiredDate(null)
                        .setLastWritten(null)
                        .setOverwritableAfter(null)
                        .setUpdated(DatetimeUtils.getCurrentDatetime());
                    // A cartridge for which isIdentified() is false also loses its media pool; an
                    // identified one stays in its pool.
                    if (!localCartridge.isIdentified()) {
                        // Remove the non-identified cartridge from its media pool
                        localCartridge.setMediaPool(null);
                    }

                    gr.saveAndFlush(localCartridge);

                    //Remove list bo from db if it has not associated any cartridges
                    StringBuilder logBuilder = new StringBuilder("[");
                    List<String> removeBoList = new ArrayList<>();
                    List<String> resetJoList = new ArrayList<>();
                    if (!boIds.isEmpty()) {
                        List<BackupObject> backupObjects = gr.get(BackupObject.class, boIds);

                        for (BackupObject bo : backupObjects) {
                            // The builder lists each examined backup object uuid with all its
                            // savepoint uuids, kept or removed. Example: one backup object B
                            // holding savepoints s1 and s2 gives an opening bracket, then a
                            // newline, a tab and B["s1", "s2"], then a newline and a closing
                            // bracket. With no backup objects only the two brackets and a newline
                            // remain.
                            logBuilder.append("\n\t" + bo.getUuid() + "[");
                            int total = bo.getSavepoints().size();
                            int removeCount = 0;
                            Iterator<Savepoint> spIterator = bo.getSavepoints().iterator();
                            while (spIterator.hasNext()) {
                                Savepoint sp = spIterator.next();
                                logBuilder.append("\"" + sp.getUuid() + "\"");
                                // The comma is decided before the current savepoint may be
                                // removed, so every savepoint is listed with separators even when
                                // it is dropped right after.
                                if (spIterator.hasNext()) {
                                    logBuilder.append(", ");
                                }
                                if (sp.getTapeBackups().size() == 0) {
                                    spIterator.remove();
                                    removeCount++;
                                }
                            }
                            logBuilder.append("]");

                            // When every savepoint of the backup object is gone, job objects whose
                            // targetVid is that object's vid first get targetVid and customState
                            // set to null, then the backup object is removed. Their vids and the
                            // removed object's vid are collected for the log below. Example: 2
                            // savepoints, both without tape backups, give removeCount 2 equal to
                            // total 2, so this branch runs.
                            if (removeCount == total) {
                                // If all savepoints of a Backup Object are removed, reset the job objects targeting it
                                // and remove the Backup Object
                                List<JobObject> jobObjects = gr.getMultipleByAttribute(
                                    JobObject.class, null,
                                    new Object[]{
                                        "targetVid", toVid(bo)
                                    });
                                if (!jobObjects.isEmpty()) {
                                    for (JobObject jo : jobObjects) {
                                        jo.setTargetVid(null);
                                        jo.setCustomState(null);
                                        resetJoList.add(toVid(jo));
                                    }
                                    gr.save(jobObjects);
                                }

                                removeBoList.add(toVid(bo));
                                gr.remove(bo);
                            } else {
                                gr.save(bo);
                            }
                        }
                    }
                    logBuilder.append("\n]");

                    // Written on every erase, even when no backup object was touched.
                    alerterBackupLifecycle
                        .l7info(Options.prefixedBy(localCartridge),
                            "services.tape.bo.sp.lifecycle.erased", logBuilder);

                    // Logged only when some job object was reset; removed backup objects with no
                    // targeting job object appear only in the lifecycle log above.
                    if (!resetJoList.isEmpty()) {
                        alerter.l7info(Options.prefixedBy(localCartridge),
                            "services.tape.cartridge.erase.backups.reset.jo",
                            CollectionUtils.toString(removeBoList), CollectionUtils.toString(resetJoList));
                    }
                });

            // The state info was set to OK inside the callback, so this clears the cartridge's
            // alarms. The unscanned count is refreshed because the erase changed state and
            // contents, the two fields listUnscannedCartridgeIds filters on.
            TapeCartridge newCartridge = gr.reattach(cartridge);
            checkAndClearAlarms(newCartridge);
            // Refresh unscanned cartridges count
            checkUnscannedCartridges();

            return gr.reattach(newCartridge);

        } catch (Throwable t) {
            alerter.error(t);
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Update cartridges when device detached or removed
     *
     * @param device
     * @throws TapeCartridgeServiceException
     */
    @Transactional (readOnly = false)
    public void updateCartridgesOnDeviceDetachedOrRemoved(TapeDevice device)
            throws TapeCartridgeServiceException {
        // Splits the device's cartridges by canIdentify: one with a uuid or barcode is kept as an
        // offline record, and one with neither goes through removeOrMarkAsOffline, which also
        // marks it offline but deletes it when no job blocks it. Example: uuid null and barcode
        // null take the removal path. The offline location comes from the device, or is null when
        // it has none.
        try {
            //Location will be update depending on cartridge media pool location or default offline location.
            // It can empty if default offline location is empty and media pool is null
            TapeLocation defaultOfflineLocation =
                device.getDefaultOfflineLocation() == null ? null
                    : gr.reattach(device.getDefaultOfflineLocation());
            List<TapeCartridge> cartridges = getByDevice(device);
            List<TapeCartridge> offlineCartridges = new ArrayList<>();
            List<TapeCartridge> removedCartridges = new ArrayList<>();
            for (TapeCartridge cartridge : cartridges) {
                if (canIdentify(cartridge)) {
                    offlineCartridges.add(cartridge);
                } else {
                    removedCartridges.add(cartridge);
                }
            }

            if (!offlineCartridges.isEmpty()) {
                markCartridgesAsOffline(offlineCartridges, defaultOfflineLocation);
            }

            if (!removedCartridges.isEmpty()) {
                removeCartridges(removedCartridges, defaultOfflineLocation);
            }

        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Applies scan results to a cartridge. pluginCartridge and backupObjects are read only when
     * scanned is true. Whether scanned or not, status becomes ONLINE, the backup count is
     * recomputed, a missing name is filled, the unscanned alarm is refreshed, the overwritable
     * date is recalculated, and a scanned event is sent after the write callback.
     */
    public TapeCartridge updateOnScanFinished(
        TapeCartridge cartridge, @N PluginTapeCartridge pluginCartridge,
        @N Collection<AbstractPluginBackupObject> backupObjects, boolean scanned
    )
            throws TapeCartridgeServiceException {
        try {

            final TapeCartridgeScannedEvent[] event = new TapeCartridgeScannedEvent[1];
            gr.write(
                () -> {
                    TapeCartridge localCartridge = gr.reattach(cartridge);
                    // Update the content supported state if exists
                    if (scanned) {
                        if (pluginCartridge.getSupportedState() != null) {
                            TAPE_CARTRIDGE_STATE state;
                            // Maps plugin contents to backup state: EMPTY gives BACKUP_EMPTY,
                            // NOT_EMPTY gives BACKUP, FULL gives BACKUP_FULL. Any other value
                            // throws FeatureNotSupportedException, which ends the whole update. A
                            // null supported state leaves the state unchanged.
                            switch (pluginCartridge.getSupportedState()) {
                                case EMPTY:
                                    state = TAPE_CARTRIDGE_STATE.BACKUP_EMPTY;
                                    break;
                                case NOT_EMPTY:
                                    state = TAPE_CARTRIDGE_STATE.BACKUP;
                                    break;
                                case FULL:
                                    state = TAPE_CARTRIDGE_STATE.BACKUP_FULL;
                                    break;
                                default:
                                    throw new FeatureNotSupportedException(
                                        "Tape content supported state unsupported");
                            }
                            localCartridge.setState(state);
                        }

                        if (backupObjects != null && !backupObjects.isEmpty()) {
                            // Each plugin backup object is created or updated as a tape backup of
                            // this cartridge, the cartridge is reattached after each call, and the
                            // returned backup object is passed to decryptHashByKms.
                            for (AbstractPluginBackupObject pbo : backupObjects) {
                                CreateOrUpdateBackupObjectResponse updateResponse = backupObjectService
                                    .createOrUpdateTapeBackup(
                                        localCartridge, pbo);

                                localCartridge = gr.reattach(localCartridge);
                                //decrypt hash
                                backupObjectService.decryptHashByKms(
                                    updateResponse.getBackupObject());
                            }
                        }

                        tapeBackupService.updateBackupState(cartridge, Hierarchical.CONDITION.NORMAL);
                    }

                    // Clear the state info unless the contents are unknown
                    if (localCartridge.getContents() != TAPE_CARTRIDGE_CONTENTS.UNKNOWN) {
                        // With UNKNOWN contents the state info keeps its value, so unless it was
                        // already OK, the alarm check after the save leaves this cartridge's
                        // alarms in place.
                        localCartridge.setStateInfo(TAPE_CARTRIDGE_STATE_INFO.OK);
                    }

                    localCartridge.setStatus(TAPE_CARTRIDGE_STATUS.ONLINE)
                        .setNumberOfBackups(
                            tapeBackupService.getListBoByTapeCartridge(cartridge).size())
                        .setUpdated(DatetimeUtils.getCurrentDatetime());

                    // If the cartridge has no name yet (from scanning) then assign it use barcode or uuid
                    if (isEmpty(localCartridge.getName())) {
                        // The name comes from the argument cartridge's barcode, or its uuid when
                        // the barcode is null or empty. Example: no barcode and uuid U give the
                        // name U.
                        localCartridge
                            .setName(!isEmpty(cartridge.getBarcode()) ? cartridge.getBarcode()
                                : cartridge.getUuid());
                    }

                    // Order: save, clear alarms if OK, refresh the unscanned alarm, then
                    // recalculate the overwritable date, which saves the cartridge again.
                    localCartridge = gr.save(localCartridge);
                    checkAndClearAlarms(localCartridge);
                    // Refresh unscanned cartridges count
                    checkUnscannedCartridges();
                    updateOverWritable(localCartridge);

                    event[0] = new TapeCartridgeScannedEvent(localCartridge, authenticationService
                        .getLoggedUser().getName());
                });

            alerter.eventInfo(EventConstants.SOURCE.TAPE, event[0]);
            return gr.reattach(cartridge);
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Change all online cartridges without a device to OFFLINE.
     */
    @Transactional
    public void resolveNonDeviceRef() {
        // Sets OFFLINE on every cartridge whose status is among ONLINE_STATUSES but which has no
        // device. Returning early when there are none means the count is logged only when at least
        // one cartridge changes. Failures are logged, never thrown.
        try {
            List<TapeCartridge> cartridges = gr.getMultipleByAttribute(TapeCartridge.class, null,
                new Object[]{
                    "status", TapeCartridge.ONLINE_STATUSES, "device", null
                });
            if (cartridges.size() == 0) {
                return;
            }
            for (TapeCartridge cartridge : cartridges) {
                cartridge.setStatus(TAPE_CARTRIDGE_STATUS.OFFLINE);
            }
            gr.save(cartridges);
            alerter.l7info("services.tape.cartridge.resolve.offline.cartridges",
                cartridges.size());
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Moves every cartridge whose status is among OPERATING_STATUSES to ERROR and logs how many;
     * with none it returns before logging. Errors are logged, not thrown. ERROR is one of the
     * statuses needToRefresh reacts to.
     */
    @Transactional
    public void resolveCartridgeByOperationWasBroken() {
        try {
            List<TapeCartridge> cartridges = gr.getMultipleByAttribute(TapeCartridge.class, null,
                new Object[]{
                    "status", TapeCartridge.OPERATING_STATUSES
                });
            if (cartridges.size() == 0) {
                return;
            }
            for (TapeCartridge cartridge : cartridges) {
                cartridge.setStatus(TAPE_CARTRIDGE_STATUS.ERROR);
            }
            gr.save(cartridges);

            alerter.l7info("services.tape.cartridge.resolve.operation.were.broken", cartridges.size());

        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Find all alert which has R_Param = Tape Cartridge and L_Param is not exist in
     * DB, then clear them
     */
    @Transactional
    public void resolveUnclearedAlarms() {
        // For each cartridge id the event data reports as having alarms, alarms are cleared and
        // the id logged only when no TapeCartridge row has that id. A null or empty id list does
        // nothing.
        try {
            alerter.l7info("services.tape.cartridge.resolve.uncleared.alarms");
            List<Long> lParams = eventDataMiningService
                .getAlarmLParamsByRParam(ResourceConstants.TYPE.TAPE_CARTRIDGE);
            if (lParams != null && lParams.size() > 0) {
                for (Long lParam : lParams) {
                    if (!gr.exists(TapeCartridge.class, lParam)) {
                        alerter.clearAlarmsByLRParam(lParam,
                            ResourceConstants.TYPE.TAPE_CARTRIDGE.getTypeUuid());
                        alerter.l7info(
                            "services.tape.cartridge.resolve.uncleared.alarms.cartridge.id",
                            lParam);
                    }
                }
            }

        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Recalculate the overwritable date of all cartridges in a backup state
     */
    @Transactional
    public void resolveOverwritableDate() {
        // Recalculates the overwritable date of every cartridge in one of BACKUP_STATES, one save
        // per cartridge. An exception from any cartridge leaves the loop and is logged, so the
        // cartridges after it keep their old date and the finished message is not logged in that
        // run.
        try {
            alerter.l7info("services.tape.cartridge.resolve.tape.overwritable.start");
            List<TapeCartridge> cartridges = gr.getMultipleByAttribute(TapeCartridge.class, null,
                new Object[]{
                    "state", TapeCartridge.BACKUP_STATES
                });
            for (TapeCartridge cartridge : cartridges) {
                updateOverWritable(cartridge);
            }
            alerter.l7info("services.tape.cartridge.resolve.tape.overwritable.finished");
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Finds a running operation keyed by the cartridge vid and asks its progress listener to stop
     * with the reason; when there is no such operation it only logs.
     */
    public void stopScanCartridge(String cartridgeVid, String reason)
            throws TapeCartridgeServiceException {
        try {
            Operation scanCartridgeOperation = operationService.getUnique(cartridgeVid);
            if (scanCartridgeOperation != null) {
                scanCartridgeOperation.getProgressListener().stop(reason);
            } else {
                alerter.l7info("services.tape.cartridge.scan.operation.not.existed", cartridgeVid);
            }
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Check the cartridge can be removed, that is when no job blocks it
     *
     * @param tapeCartridge
     * @return
     * @throws TapeCartridgeServiceException
     */
    public OperationCheckResponse canRemove(TapeCartridge tapeCartridge)
            throws TapeCartridgeServiceException {
        // Asks the job service for every job depending on the cartridge under all filter types;
        // the cartridge can be removed only when the blocking list is empty. The blocking jobs are
        // returned too, so a caller can show them.
        try {
            GetDependentJobsResponse response = jobService
                .getDependentJobs(GetDependentJobsRequest.create(tapeCartridge, Job.FILTER_TYPE.ALL));
            return new OperationCheckResponse(response.getBlockingJobs(), null,
                response.getBlockingJobs().isEmpty());
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Erase check with no job time, unlike selectAndLockByOverwritableDate, which passes the job's
     * datetime to the same tapeBackupService call.
     */
    public OperationCheckResponse canErase(TapeCartridge tapeCartridge)
            throws TapeCartridgeServiceException {
        try {
            CheckEraseCartridgeResponse response = tapeBackupService
                .canEraseCartridge(tapeCartridge, null);
            return new OperationCheckResponse(response.getBlockingJobs(), null,
                response.isCanErase());
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    @Transactional (readOnly = true)
    public boolean validToContinueWriteDataToPreviousCartridge(TapeCartridge cartridge) {
        // True only for an ONLINE, RW cartridge with SUPPORTED contents in state BACKUP or
        // BACKUP_EMPTY that is not marked as free, read-only, a cleaning tape or retired. Example:
        // a cartridge in BACKUP_FULL fails, and so does an otherwise fitting one with a retired
        // date.
        return cartridge.getStatus() == ONLINE
            && cartridge.getType() == RW && cartridge.getContents() == SUPPORTED
            && (cartridge.getState() == BACKUP || cartridge.getState() == BACKUP_EMPTY)
            && !cartridge.isMarkedAsFree() && !cartridge.isReadOnlyCartridge()
            && !cartridge.isCleaningCartridge() && cartridge.getRetiredDate() == null;
    }

    @Transactional (readOnly = true)
    public boolean isOutsideTargetStorage(
        TapeCartridge cartridge, TargetTapeBackupStorage tapeBackupStorage
    ) {
        // OFFLINE cartridges are always outside. For a device target the cartridge's device id is
        // compared with the target id; for any other target the media pool id is compared, and a
        // cartridge with no media pool counts as outside. Example: target pool id 4 with the
        // cartridge in pool 4 gives false, in pool 9 gives true. A non-offline cartridge checked
        // against a device target must have a device.
        cartridge = gr.reattach(cartridge);
        tapeBackupStorage =
            gr.reattach(tapeBackupStorage);
        if (OFFLINE == cartridge.getStatus()) {
            return true;
        } else if (tapeService.isDevice(tapeBackupStorage)) {
            TapeDevice targetTapeDevice = gr.reattach(cartridge.getDevice());
            return targetTapeDevice.getId().longValue() != tapeBackupStorage.getId().longValue();
        } else {
            TapeMediaPool cartridgeMediapool = gr.reattach(cartridge.getMediaPool());
            if (cartridgeMediapool != null) {
                return cartridgeMediapool.getId().longValue() != tapeBackupStorage.getId().longValue();
            } else {
                return true;
            }
        }
    }

    /**
     * Return true if the device need to refresh to get the new cartridge's status
     *
     * @param tapeDevice
     * @return
     * @throws TapeCartridgeServiceException
     */
    @Transactional (readOnly = true)
    public boolean needToRefresh(TapeDevice tapeDevice)
            throws TapeCartridgeServiceException {
        try {
            // True when any cartridge of the device is scanning, erasing, reading, writing, moving
            // or in ERROR; a device with no cartridges gives false.
            List<TapeCartridge> cartridges = getByDevice(tapeDevice);
            List<TAPE_CARTRIDGE_STATUS> refreshStatuses = arl(SCANNING, ERASING, READING, WRITING, MOVING, ERROR);
            return cartridges.stream().anyMatch(c ->
                refreshStatuses.contains(c.getStatus()));
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    @Transactional (readOnly = true)
    public LockingConstants.LOCK_REASON isLocked(TapeCartridge cartridge) {
        // Returns the first lock reason on the cartridge itself. Only when it has none does it
        // look further: for a standalone drive device, at the device's lock; otherwise at the
        // library drive holding the cartridge, if any. Example: an unlocked cartridge in a locked
        // library drive returns the drive's reason. Null means no reason was found on any checked
        // object.
        cartridge = gr.reattach(cartridge);

        LockedStatus lockedStatus = lockService.getLockedStatus(cartridge);

        if (isNullOrEmpty(lockedStatus.getLockReasons())) {

            TapeDevice tapeDevice = cartridge.getDevice();

            if (tapeService.isStandaloneDrive(tapeDevice)) {
                lockedStatus = lockService.getLockedStatus(tapeDevice);
            } else {
                TapeLibraryDrive drive = cartridge.getLibraryDrive();
                if (drive != null) {
                    lockedStatus = lockService.getLockedStatus(drive);
                }
            }
        }

        if (isNotNullAndNotEmpty(lockedStatus.getLockReasons())) {
            return lockedStatus.getLockReasons().iterator().next();
        }

        return null;
    }


    /**
     * @param tapeCartridge
     * @param lockOwner
     * @param lockReason
     * @return LockContainer
     * @throws TapeCartridgeServiceException
     */
    public LockContainer lockExclusive(
        TapeCartridge tapeCartridge, LockOwner lockOwner,
        LockingConstants.LOCK_REASON lockReason
    )
            throws TapeCartridgeServiceException {
        // Requests an exclusive lock bound to the thread and returns the container whether or not
        // it was granted; callers must check the grant themselves.
        try {
            LockRequest lockRequest = LockRequest.exclusive(tapeCartridge, lockOwner
                , true, lockReason);
            return lockService.lock(arl(lockRequest), null);
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }


    /**
     * Not bound to the thread. A granted lock is logged and returned; a refused one returns null
     * after logging the first reason the cartridge is locked for. The inner try keeps a failure
     * while reading that reason from turning a refusal into an exception.
     */
    public LockResult lockGrantedExclusive(
        TapeCartridge cartridge, LockOwner lockOwner,
        LockingConstants.LOCK_REASON lockReason
    )
            throws TapeCartridgeServiceException {
        try {
            LockResult lockResult = lockService
                .lock(LockRequest.exclusive(cartridge, lockOwner, false, lockReason));

            if (lockResult.granted()) {
                alerter.l7info(Options.prefixedBy(cartridge),
                    "services.tape.cartridge.locking.locked", lockOwner, lockReason);
                return lockResult;
            }
            try {
                LockedStatus lockedStatus = lockService.getLockedStatus(cartridge);
                if (!lockedStatus.getLockReasons().isEmpty()) {
                    alerter.l7info(prefixedBy(cartridge),
                        "services.tape.cartridge.locking.reject",
                        lockedStatus.getLockReasons().iterator().next());
                }
            } catch (Throwable t) {
                alerter.error(t);
            }

            return null;
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * @param tapeCartridge
     * @param lockOwner
     * @param lockReason
     * @param bindToThread
     * @return LockContainer
     * @throws TapeCartridgeServiceException
     */
    public LockContainer lockExclusiveAndExceptionIfNotGranted(
        TapeCartridge tapeCartridge, LockOwner lockOwner,
        LockingConstants.LOCK_REASON lockReason, boolean bindToThread
    ) throws TapeCartridgeServiceException, TapeCartridgeBusyException {
        // Like lockExclusive but with caller-chosen thread binding, and a refusal becomes an
        // exception instead of a container to check.
        LockContainer lockContainer;
        try {
            LockRequest lockRequest = LockRequest.exclusive(tapeCartridge, lockOwner, bindToThread, lockReason);
            lockContainer = lockService.lock(arl(lockRequest), null);
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }

        // Thrown after the try, so it reaches the caller as TapeCartridgeBusyException instead of
        // being wrapped as lock failures are.
        if (lockContainer.notGranted()) {
            throw new TapeCartridgeBusyException(Lang.get("services.tape.lock.cartridge.not.granted"));
        }

        return lockContainer;
    }

    /**
     * Select and lock one cartridge in list
     *
     * @param cartridges
     * @param lockOwner
     * @param lockReason
     * @return LockResult
     */
    private LockResult lockGrantedExclusiveOneToUse(
        List<TapeCartridge> cartridges, LockOwner lockOwner,
        LockingConstants.LOCK_REASON lockReason
    ) {
        // List order is the priority: cartridges already locked are skipped, each remaining one is
        // tried with lockGrantedExclusive, and the first granted result wins. An exception on one
        // cartridge is logged and the next is tried. Null or empty input, or no grant at all,
        // gives null.
        if (cartridges == null || cartridges.isEmpty()) {
            return null;
        }

        for (TapeCartridge cartridge : cartridges) {
            if (lockService.isLocked(cartridge)) {
                continue;
            }
            try {
                LockResult lockResult =
                    lockGrantedExclusive(cartridge, lockOwner, lockReason);
                if (lockResult != null) {
                    return lockResult;
                }
            } catch (Throwable t) {
                alerter.error(t);
            }
        }

        return null;
    }

    /**
     * Counts all cartridges on the device, in any status.
     */
    public int countCartridges(TapeDevice device) throws TapeCartridgeServiceException {
        try {
            return gr.getInstanceCount(TapeCartridge.class, null,
                new Object[]{
                    "device", device,
                });
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Counts all cartridges in the media pool, in any status.
     */
    public int countCartridges(TapeMediaPool mediaPool) throws TapeCartridgeServiceException {
        try {
            return gr.getInstanceCount(TapeCartridge.class, null,
                new Object[]{
                    "mediaPool", mediaPool,
                });
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * The count is taken in a read callback and kept in a one-element array, since the lambda
     * can't assign a local. Existing unknown-backup alarms are always dismissed first, then a
     * warning is raised only for a positive count. Example: 3 unscanned cartridges give one new
     * warning carrying 3; 0 leaves no such alarm.
     */
    public void checkUnscannedCartridges()
            throws TapeCartridgeServiceException {
        try {
            int[] count = new int[]{0};
            gr.read(() -> {
                count[0] = listUnscannedCartridgeIds().size();
            });
            alerter.dismissAlarmsWithName(TapeCartridgeUnknownBackupsEvent.class);
            if (count[0] > 0) {
                alerter.alarmWarning(EventConstants.SOURCE.TAPE,
                    new TapeCartridgeUnknownBackupsEvent(count[0]));
            }
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Lists cartridges holding SUPPORTED contents in BACKUP_OLD state, keeping only those not
     * OFFLINE whose device is attached, not updating, and in state OK or WARNING;
     * checkUnscannedCartridges counts these. A non-offline cartridge here must have a device.
     */
    @Transactional (readOnly = true)
    public List<Long> listUnscannedCartridgeIds()
            throws TapeCartridgeServiceException {
        try {
            List<TapeCartridge> cartridgeList = gr.getMultipleByAttribute(TapeCartridge.class,
                null,
                new Object[]{
                    "contents", SUPPORTED, "state", BACKUP_OLD
                });

            return cartridgeList.stream()
                .filter(cartridge -> {
                    boolean filtered = OFFLINE != cartridge.getStatus();
                    if (filtered) {
                        filtered = (cartridge.getDevice().getStateInfo().getState() == Stateful.STATE.OK
                            || cartridge.getDevice().getStateInfo().getState() == Stateful.STATE.WARNING)
                            && cartridge.getDevice().getStateInfo().getStatus() != StateInfo.STATUS.UPDATING
                            && cartridge.getDevice().getStateInfo().getAttached();
                    }

                    return filtered;
                })
                .map(TapeCartridge::getId)
                .collect(Collectors.toList());
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * A null id gives null instead of an error, unlike getExistingCartridge.
     */
    public TapeCartridge getById(@N Long id) throws TapeCartridgeServiceException {
        try {
            if (id == null) {
                return null;
            }
            return gr.get(TapeCartridge.class, id);
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    public List<TapeCartridge> getByDevice(TapeDevice device)
            throws TapeCartridgeServiceException {
        try {
            return gr.getMultipleByAttribute(TapeCartridge.class, null, new Object[]{
                "device", device
            });
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Get list TapeCartridge object contains on backupObject
     *
     * @param backupObject
     * @return
     */
    public Set<TapeCartridge> getListByBo(BackupObject backupObject) {
        // Collects the cartridge of every tape backup whose savepoint id belongs to the backup
        // object; the set keeps each cartridge once. Any failure is logged and an empty set
        // returned, so updateOverWritableByBo then recalculates nothing.
        try {
            List<Long> spIdList = backupObjectService.getSavepointIds(backupObject);
            Set<TapeCartridge> cartridgeSet = new HashSet<>();
            gr.iterateMultipleByAttribute(TapeBackup.class,
                item -> cartridgeSet.add(item.getTapeCartridge()),
                Restriction.withAlias("savepoint"), new Object[]{
                    "savepoint.id", spIdList
                });
            return cartridgeSet;
        } catch (Throwable t) {
            alerter.error(t);
            return new HashSet<>();
        }
    }

    /**
     * Get last tape cartridge contains backup object
     *
     * @param bo
     * @return
     */
    @Transactional (readOnly = true)
    public TapeCartridge getLastCartridgeByBo(BackupObject bo) {
        // The last savepoint must have at least one tape backup; the first one's cartridge is
        // returned.
        return gr.reattach(
            gr.reattach(bo).getLastSavepoint()
                .getTapeBackups().get(0).getTapeCartridge());
    }

    /**
     * Return first cartridge of a given savepoint
     *
     * @param sp
     * @return cartridge
     * @throws TapeCartridgeServiceException
     */
    public TapeCartridge getFirstCartridgeBySavepoint(final Savepoint sp)
            throws TapeCartridgeServiceException {
        // A non-cross-tape savepoint takes its first tape backup; otherwise the first linked tape
        // backup is used, and that list must be non-empty. The unchecked cast to T matches the
        // closure's generic result.
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    Savepoint localSp = gr.reattach(sp);
                    if (localSp.isNonCrossTape()) {
                        return (T) gr.reattach(localSp.getTapeBackups().get(0).getTapeCartridge());
                    } else {
                        return (T) gr
                            .reattach(localSp.getLinkedTapeBackups().get(0).getTapeCartridge());
                    }
                }
            });
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Select cartridge for backup in tape target storage
     *
     * @return LockResult
     * @throws TapeCartridgeServiceException
     */
    @Transactional (readOnly = true)
    public LockResult selectAndLockNewEmptyCartridge(
        TargetTapeBackupStorage targetStorage, LockOwner lockOwner
        , LockingConstants.LOCK_REASON lockReason, DateTime jobDatetime
    ) throws TapeCartridgeServiceException {
        // Tries sources in a fixed order and stops at the first granted lock: expired-overwritable
        // cartridges when the setting is on, then empty or full-but-erasable cartridges of the
        // target, then its marked-as-free ones, then its AVAILABLE ones, and finally, for a media
        // pool, cartridges in no pool. The chosen result, or n/a, is logged.
        try {
            LockResult lockResult = null;
            alerter.l7info("services.tape.cartridge.selecting.empty", targetStorage.getName());

            // Find cartridges with expired overwritable for eraseable
            String autoErase =
                settingsService.getValue("system.tape.auto.erase.expired");
            // Boolean.parseBoolean gives true only for the text true in any letter case; a missing
            // setting or any other value skips this source.
            if (Boolean.parseBoolean(autoErase)) {
                lockResult = selectAndLockByOverwritableDate(targetStorage, jobDatetime,
                    lockOwner, lockReason);
            }

            if (lockResult == null) {
                // Find cartridges contain incomplete backups and can be erased
                lockResult = selectAndLockCartridgeWithIncompleteBackups(targetStorage, lockOwner,
                    lockReason);
            }

            if (lockResult == null) {
                // Find cartridges marked as free
                List<TapeCartridge> cartridges = getSortedByMarkedAsFree(targetStorage);

                lockResult = lockGrantedExclusiveOneToUse(cartridges, lockOwner, lockReason);
            }

            if (lockResult == null) {
                // Find cartridges empty, containing no backup
                List<TapeCartridge> cartridges = getSortedOnlineCartridgesBy(targetStorage,
                    arl(AVAILABLE));

                lockResult = lockGrantedExclusiveOneToUse(cartridges, lockOwner, lockReason);
            }

            // If mediapool => find other cartridges belong to other mediapool or devices
            if (lockResult == null && tapeService.isMediaPool(targetStorage)) {
                lockResult = selectAndLockEmptyCartridgeFromNonMediaPool(
                    (TapeMediaPool) targetStorage, lockOwner, lockReason);
            }

            alerter.l7info("services.tape.cartridge.selected.empty", targetStorage.getName(),
                lockResult == null ? Lang.get("common.na") : lockResult);
            return lockResult;

        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Runs only for a media pool with auto-add of free tapes on. Among online RW unretired
     * cartridges in no media pool it tries BACKUP_EMPTY, then MARKED_AS_FREE, then AVAILABLE,
     * returning the first granted lock. With auto-add off it returns null without a query.
     */
    private LockResult selectAndLockEmptyCartridgeFromNonMediaPool(
        TapeMediaPool mediaPool, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason
    )
            throws TapeCartridgeServiceException {

        LockResult lockResult = null;
        if (mediaPool.getAutoAddFreeTapes()) {
            List<TapeCartridge> cartridges = getSortedCartridgesNotBelongMediaPool(
                BACKUP_EMPTY);
            lockResult = lockGrantedExclusiveOneToUse(cartridges, lockOwner, lockReason);
            if (lockResult != null) {
                return lockResult;
            }

            cartridges = getSortedCartridgesNotBelongMediaPool(MARKED_AS_FREE);
            lockResult = lockGrantedExclusiveOneToUse(cartridges, lockOwner, lockReason);
            if (lockResult != null) {
                return lockResult;
            }

            cartridges = getSortedCartridgesNotBelongMediaPool(AVAILABLE);
            lockResult = lockGrantedExclusiveOneToUse(cartridges, lockOwner, lockReason);
        }

        return lockResult;
    }

    /**
     * Queries online, RW, unretired cartridges in the given state that belong to no media pool.
     * For MARKED_AS_FREE only protected ones are dropped; for other states filterEmptyCartridges
     * is used, and a result of zero or one cartridge is returned unsorted. Longer lists are
     * ordered by sortByMultipleDevices.
     */
    private List<TapeCartridge> getSortedCartridgesNotBelongMediaPool(@NN TAPE_CARTRIDGE_STATE state)
            throws TapeCartridgeServiceException {
        try {

            List<TapeCartridge> cartridges = gr.getMultipleByAttribute(TapeCartridge.class, null,
                new Object[]{
                    "status", ONLINE, "type", RW,
                    "retiredDate", null, "state", state, "mediaPool", null
                });
            List<TapeCartridge> filteredCartridges = new ArrayList<>();

            if (state == MARKED_AS_FREE) {
                for (TapeCartridge cartridge : cartridges) {
                    // If the cartridge has protected date not null, remove it from list
                    if (cartridge.getProtectedDate() != null) {
                        continue;
                    }
                    filteredCartridges.add(cartridge);
                }
            } else {
                filteredCartridges = filterEmptyCartridges(cartridges);

                // If cartridges is empty or has only one item, then return itself
                if (filteredCartridges.isEmpty() || filteredCartridges.size() == 1) {
                    return filteredCartridges;
                }
            }

            return sortByMultipleDevices(filteredCartridges);
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Picks a cartridge already holding backups to keep writing to. BACKUP or BACKUP_EMPTY
     * candidates are kept only when their block size equals the device's: each cartridge's own
     * device for a media pool, the target itself for a device. Newer last written dates come
     * first, then the first lockable cartridge is locked. Each candidate needs a block size, since
     * equals is called on it.
     */
    @Transactional (readOnly = true)
    public LockResult selectAndLockCartridgeHasBackupState(
        TargetTapeBackupStorage targetStorage, LockOwner lockOwner
        , LockingConstants.LOCK_REASON lockReason
    ) throws TapeCartridgeServiceException {

        List<TapeCartridge> cartridges = getSortedOnlineCartridgesBy(targetStorage,
            arl(BACKUP, BACKUP_EMPTY));

        if (tapeService.isMediaPool(targetStorage)) {
            // If has cartridges, filter out all cartridges that has different block size
            cartridges = cartridges.stream().filter(
                item -> item.getBlockSize()
                    .equals(gr.reattach(item.getDevice()).getBlockSize()))
                .collect(Collectors.toList());
        } else if (tapeService.isDevice(targetStorage)) {
            // If storge is a device: filter out all cartridges that different block size from this device
            cartridges = cartridges.stream().filter(
                item -> item.getBlockSize()
                    .equals(((TapeDevice) targetStorage).getBlockSize()))
                .collect(Collectors.toList());
        }

        // Sorted by last written
        cartridges = sortByLastWritten(cartridges);

        return lockGrantedExclusiveOneToUse(cartridges, lockOwner, lockReason);
    }

    /**
     * Candidates are unretired cartridges of the target whose overwritable date is before the job
     * time, oldest date first. Each must pass canEraseCartridge for that job time before locking.
     * Example: dates day 1 and day 3 with the job on day 5: the day 1 cartridge is tried first,
     * the other only if it can't be erased or locked. A null target gives null.
     */
    private LockResult selectAndLockByOverwritableDate(
        TargetTapeBackupStorage targetStorage, DateTime jobDatetime,
        LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason
    )
            throws TapeBackupServiceException, TapeCartridgeServiceException {
        if (targetStorage == null) {
            return null;
        }

        List<FilterCriterion> criteria = arl(FilterCriterion.create("overwritableAfter", LT, jobDatetime),
            FilterCriterion.create(getTargetTapeBackupStorageField(targetStorage), EQ, targetStorage),
            FilterCriterion.create("retiredDate", NULL));
        Filter filter = Filter.create()
            .setCriteria(criteria)
            .setSorts(arl("overwritableAfter"))
            .setSortsAsc(arl(true));

        List<TapeCartridge> cartridges = gr.getListNoTotalCount(TapeCartridge.class, filter).getList();

        LockResult lockResult = null;
        for (TapeCartridge cartridge : cartridges) {
            // Check cartridge can be erased
            if (!tapeBackupService.canEraseCartridge(cartridge, jobDatetime).isCanErase()) {
                continue;
            }
            lockResult = lockGrantedExclusive(cartridge, lockOwner, lockReason);
            if (lockResult != null) {
                break;
            }
        }
        return lockResult;
    }


    /**
     * First tries online BACKUP_EMPTY cartridges of the target; if none is locked, it goes through
     * BACKUP_FULL ones, locking the first that tapeBackupService reports as holding only
     * incomplete savepoints and erasable. Unlike lockGrantedExclusiveOneToUse, the full-cartridge
     * loop doesn't skip already locked cartridges before trying.
     */
    private LockResult selectAndLockCartridgeWithIncompleteBackups(
        TargetTapeBackupStorage targetStorage,
        LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason
    )
            throws TapeBackupServiceException, TapeCartridgeServiceException, JobServiceException {
        if (targetStorage == null) {
            return null;
        }

        // Find the cartridges BackupState =  Empty

        List<TapeCartridge> cartridges = getSortedOnlineCartridgesBy(targetStorage,
            arl(BACKUP_EMPTY));
        LockResult lockResult = lockGrantedExclusiveOneToUse(cartridges, lockOwner, lockReason);
        // Find the cartridges BackupState = FULL
        if (lockResult != null) {
            return lockResult;
        }

        cartridges = getSortedOnlineCartridgesBy(targetStorage,
            arl(BACKUP_FULL));

        for (TapeCartridge cartridge : cartridges) {
            //Check the full cartridge contains only incomplete savepoints and can be erased
            if (tapeBackupService.canEraseFullCartridgeContainOnlyIncompleteSavepoint(cartridge)) {
                lockResult = lockGrantedExclusive(cartridge, lockOwner, lockReason);
                if (lockResult != null) {
                    return lockResult;
                }
            }
        }
        return lockResult;


    }

    /**
     * Filters online RW unretired cartridges in any of the given states on the target's device or
     * media pool field, drops those filterEmptyCartridges rejects, and orders lists longer than
     * one by the target's kind.
     */
    private List<TapeCartridge> getSortedOnlineCartridgesBy(
        @NN TargetTapeBackupStorage targetStorage,
        @NN List<TAPE_CARTRIDGE_STATE> states
    ) throws TapeCartridgeServiceException {
        try {

            // Find online cartridges
            List<TapeCartridge> cartridges = gr.getMultipleByAttribute(TapeCartridge.class,
                null,
                new Object[]{
                    "status", ONLINE, "type", RW,
                    "retiredDate", null, "state", states,
                    getTargetTapeBackupStorageField(targetStorage), targetStorage
                });

            List<TapeCartridge> filteredCartridges = filterEmptyCartridges(cartridges);
            // If cartridges is empty or has only one item, then return itself
            if (filteredCartridges.isEmpty() || filteredCartridges.size() == 1) {
                return filteredCartridges;
            }

            // Sorted by tape library and non media pool before return
            return sortByTargetTapeBackupStorage(targetStorage, filteredCartridges);
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Drops read-only and marked-as-free cartridges, and WORM cartridges unless still AVAILABLE.
     * Example: a WORM cartridge in AVAILABLE is kept, one in BACKUP is dropped; an RW one in
     * BACKUP stays.
     */
    private List<TapeCartridge> filterEmptyCartridges(List<TapeCartridge> cartridges) {
        List<TapeCartridge> filteredCartridges = new ArrayList<>();
        for (TapeCartridge cartridge : cartridges) {
            if ((TAPE_CARTRIDGE_TYPE.WORM == cartridge.getType() && TAPE_CARTRIDGE_STATE.AVAILABLE != cartridge.getState())
                || cartridge.isReadOnlyCartridge() || cartridge.isMarkedAsFree()) {
                continue;
            }

            filteredCartridges.add(cartridge);
        }
        return filteredCartridges;
    }

    /**
     * Marked-as-free candidates of the target, with type RW or null allowed and protected
     * cartridges left out. The list always goes to the sorter, which also copes with empty input.
     */
    private List<TapeCartridge> getSortedByMarkedAsFree(@NN TargetTapeBackupStorage targetStorage)
            throws TapeCartridgeServiceException {
        try {
            List<TapeCartridge> cartridges = gr.getMultipleByAttribute(TapeCartridge.class,
                null,
                new Object[]{
                    "status", ONLINE, "type", arl(RW, null),
                    "retiredDate", null, "state", MARKED_AS_FREE,
                    getTargetTapeBackupStorageField(targetStorage), targetStorage
                });

            List<TapeCartridge> filteredCartridges = new ArrayList<>();
            for (TapeCartridge cartridge : cartridges) {
                // If the cartridge has protected date not null, remove it from list
                if (cartridge.getProtectedDate() != null) {
                    continue;
                }
                filteredCartridges.add(cartridge);
            }

            // Sorted by tape library and non-media pool
            return sortByTargetTapeBackupStorage(targetStorage, filteredCartridges);
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * A media pool target is ordered by sortByMultipleDevices, a library target by drive, slot and
     * offline, and any other device target keeps query order. A target that is not a media pool is
     * cast to TapeDevice here.
     */
    private List<TapeCartridge> sortByTargetTapeBackupStorage(
        TargetTapeBackupStorage targetStorage, List<TapeCartridge> cartridges
    ) {
        if (tapeService.isMediaPool(targetStorage)) {
            return sortByMultipleDevices(cartridges);

        } else if (tapeService
            .isLibrary((TapeDevice) targetStorage)) {
            return sortByTapeLibrary(cartridges);
        }

        return cartridges;

    }

    /**
     * Put library cartridges in order: drive, slot, offline
     *
     * @param cartridges
     * @return cartridges that is sorted
     */
    private List<TapeCartridge> sortByTapeLibrary(List<TapeCartridge> cartridges) {
        // Loaded cartridges come before slotted ones and offline ones last, so with list order as
        // lock priority a cartridge already in a drive is preferred. Drive and slot groups are
        // ordered by index and then by media pool membership; offline cartridges keep query order.
        List<TapeCartridge> driveCartridges = new ArrayList<>();
        List<TapeCartridge> slotCartridges = new ArrayList<>();
        List<TapeCartridge> offlineCartridges = new ArrayList<>();

        for (TapeCartridge cartridge : cartridges) {
            if (cartridge.getLibraryDrive() != null) {
                driveCartridges.add(cartridge);
            } else if (cartridge.getLibrarySlot() != null) {
                slotCartridges.add(cartridge);
            } else {
                offlineCartridges.add(cartridge);
            }
        }

        List<TapeCartridge> finalCartridges = sortByMediaPoolAndDriveAndSlot(driveCartridges, slotCartridges);
        finalCartridges.addAll(offlineCartridges);
        return finalCartridges;
    }

    /**
     * Put standalone drive cartridges in order: standalone, library (drive && slot), offline
     *
     * @param cartridges
     * @return cartridges that is sorted
     */
    public List<TapeCartridge> sortByMultipleDevices(List<TapeCartridge> cartridges) {
        // Order: cartridges of standalone drives, then library cartridges as ordered by
        // sortByMediaPoolAndDriveAndSlot, then library cartridges in neither drive nor slot.
        // Cartridges without a device are left out entirely. Null or empty input returns an
        // immutable empty list.
        if (cartridges == null || cartridges.isEmpty()) {
            return Collections.emptyList();
        }

        List<TapeCartridge> sdriveCartridges = new ArrayList<>();
        List<TapeCartridge> libraryDriveCartridges = new ArrayList<>();
        List<TapeCartridge> librarySlotCartridges = new ArrayList<>();
        List<TapeCartridge> offlineCartridges = new ArrayList<>();
        for (TapeCartridge cartridge : cartridges) {
            TapeDevice device = cartridge.getDevice();

            // If no device assign -> skip it
            if (device == null) {
                continue;
            }

            if (TapeDevice.TYPE.TAPE_STANDALONE_DRIVE == device.getType()) {
                sdriveCartridges.add(cartridge);
            } else {
                if (cartridge.getLibraryDrive() != null) {
                    libraryDriveCartridges.add(cartridge);
                } else if (cartridge.getLibrarySlot() != null) {
                    librarySlotCartridges.add(cartridge);
                } else {
                    offlineCartridges.add(cartridge);
                }
            }
        }

        List<TapeCartridge> finalCartridges = new ArrayList<>(
            sdriveCartridges.size() + libraryDriveCartridges.size() + librarySlotCartridges.size()
                + offlineCartridges.size());
        finalCartridges.addAll(sdriveCartridges);
        finalCartridges.addAll(sortByMediaPoolAndDriveAndSlot(libraryDriveCartridges, librarySlotCartridges));
        finalCartridges.addAll(offlineCartridges);
        return finalCartridges;
    }

    /**
     * Every element must have a library drive; callers pass only the drive group. Stream sorting
     * is stable, so equal indexes keep input order.
     */
    private List<TapeCartridge> sortByDriveIndex(List<TapeCartridge> cartridges) {
        return cartridges.stream().sorted(
            comparing(cartridge -> cartridge.getLibraryDrive().getIndex()))
            .collect(Collectors.toList());
    }

    /**
     * Same as sortByDriveIndex but on slot index; every element must have a slot.
     */
    private List<TapeCartridge> sortBySlotIndex(List<TapeCartridge> cartridges) {
        return cartridges.stream().sorted(
            comparing(cartridge -> cartridge.getLibrarySlot().getIndex()))
            .collect(Collectors.toList());
    }

    /**
     * Put all cartridges not belong to mediapool to front of list
     *
     * @param cartridges
     */
    private List<TapeCartridge> sortByNonMediaPool(List<TapeCartridge> cartridges) {
        // Stable partition: cartridges with no media pool first, then pooled ones, each group
        // keeping its incoming order.
        List<TapeCartridge> finalCartridges = new ArrayList<>(cartridges.size());

        List<TapeCartridge> nonMp = new ArrayList<>();
        List<TapeCartridge> hasMp = new ArrayList<>();

        for (TapeCartridge cartridge : cartridges) {
            if (cartridge.getMediaPool() == null) {
                nonMp.add(cartridge);
                continue;
            }
            hasMp.add(cartridge);
        }

        finalCartridges.addAll(nonMp);
        finalCartridges.addAll(hasMp);
        return finalCartridges;
    }

    /**
     *
     * @param libraryDriveCartridges
     * @param librarySlotCartridges
     * @return libraryDrive and librarySlot cartridges that is sorted by non-mediapool firs, then by drive and slot index
     */
    private List<TapeCartridge> sortByMediaPoolAndDriveAndSlot(
        List<TapeCartridge> libraryDriveCartridges, List<TapeCartridge> librarySlotCartridges
    ) {
        // sort by drive and slot index
        List<TapeCartridge> finalCartridges = new ArrayList<>(libraryDriveCartridges.size() + librarySlotCartridges.size());

        // Index sorting comes first, then the media pool partition, which keeps index order inside
        // each group. Example: drives D2 (pooled) and D1 (no pool), slots S5 (no pool) and S3
        // (pooled), the digit being the index: index order gives D1, D2, S3, S5, and the partition
        // gives D1, S5, D2, S3.
        libraryDriveCartridges = sortByDriveIndex(libraryDriveCartridges);
        librarySlotCartridges = sortBySlotIndex(librarySlotCartridges);

        finalCartridges.addAll(libraryDriveCartridges);
        finalCartridges.addAll(librarySlotCartridges);
        return sortByNonMediaPool(finalCartridges);
    }

    /**
     * When both cartridges have a last written date, the newer one sorts first: written on day 12
     * comes before day 10. When either date is missing the comparator returns 1, placing the first
     * compared cartridge after the second.
     */
    private List<TapeCartridge> sortByLastWritten(List<TapeCartridge> cartridges) {
        return cartridges.stream()
            .sorted((o1, o2) -> o1.getLastWritten() != null
                &&
                o2.getLastWritten() != null ?
                o2.getLastWritten().compareTo(o1.getLastWritten()) : 1)
            .collect(Collectors.toList());
    }

    /**
     * Retrieve cartridge from db by barcode
     *
     * @param barcode
     * @return cartridge having given barcode
     * @throws TapeCartridgeServiceException
     */
    public TapeCartridge getByBarcode(String barcode)
            throws TapeCartridgeServiceException {
        // Looks up a cartridge by barcode alone, across all devices and statuses.
        try {
            return gr.getSingleByAttribute(TapeCartridge.class, null, new Object[]{
                "barcode", barcode
            });
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Get cartridge by tape library device and cartridge uuid
     *
     * @param tapeLibrary
     * @param uuid
     * @return TapeCartridge
     * @throws TapeCartridgeServiceException
     */
    public TapeCartridge getByTapeLibraryAndUuid(TapeLibrary tapeLibrary, String uuid)
            throws TapeCartridgeServiceException {
        // Matches on both the library device and the uuid.
        try {
            return gr
                .getSingleByAttribute(TapeCartridge.class, null, new Object[]{
                    "device", tapeLibrary, "uuid", uuid
                });
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    public List<TapeCartridge> getByLocation(TapeLocation tapeLocation)
            throws TapeCartridgeServiceException {
        try {
            return gr.getMultipleByAttribute(TapeCartridge.class, null, new Object[]{
                "location", tapeLocation
            });
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    public List<TapeCartridge> getByMediaPool(TapeMediaPool tapeMediaPool)
            throws TapeCartridgeServiceException {
        try {
            return gr.getMultipleByAttribute(TapeCartridge.class, null, new Object[]{
                "mediaPool", tapeMediaPool
            });
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Narrows the pool's cartridges to one exact status rather than a status group.
     */
    public List<TapeCartridge> getByMediaPool(
        TapeMediaPool tapeMediaPool, TAPE_CARTRIDGE_STATUS status
    )
            throws TapeCartridgeServiceException {
        try {
            return gr.getMultipleByAttribute(TapeCartridge.class, null, new Object[]{
                "mediaPool", tapeMediaPool, "status", status
            });
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    @Transactional (readOnly = true)
    public TapeCartridge getOnlyOneByDevice(TapeDevice device)
            throws TapeCartridgeServiceException {
        try {
            // Returns a cartridge only when the device has at most one: a count of 2 or more gives
            // null before any lookup, while 0 or 1 goes on to the single lookup.
            int countCartridges = countCartridges(device);
            if (countCartridges > 1) {
                return null;
            }
            return gr.getSingleByAttribute(TapeCartridge.class, null, new Object[]{
                "device", device
            });
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Get cartridge by uuid
     *
     * @param uuid
     * @return
     * @throws TapeCartridgeServiceException
     */
    public TapeCartridge getByUuid(String uuid)
            throws TapeCartridgeServiceException {
        try {
            return gr.getSingleByAttribute(TapeCartridge.class, null, new Object[]{
                "uuid", uuid,
            });
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Get next linked cartridge
     *
     * @param preCartridge
     * @return
     * @throws TapeCartridgeServiceException
     */
    public TapeCartridge getNextCartridge(TapeCartridge preCartridge)
            throws TapeCartridgeServiceException {
        // Follows a cartridge chain forward: the next cartridge is the one whose previousUuid
        // equals this cartridge's uuid. Example: cartridge A with uuid U and B with previousUuid U
        // give B for A.
        try {
            return gr
                .getSingleByAttribute(TapeCartridge.class, null, new Object[]{
                    "previousUuid", preCartridge.getUuid(),
                });
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    public List<TapeCartridge> getOnlineCartridgesByUuid(String uuid)
            throws TapeCartridgeServiceException {
        // Only cartridges whose status is among ONLINE_STATUSES and which carry the uuid.
        try {
            return gr.getMultipleByAttribute(TapeCartridge.class, null, new Object[]{
                "status", TapeCartridge.ONLINE_STATUSES,
                "uuid", uuid,
            });
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    public List<TapeCartridge> getOnlineCartridgesByBarcode(
        String barcode, TapeDevice excludeDevice
    ) throws TapeCartridgeServiceException {
        try {
            // A null excludeDevice returns all online matches. Otherwise cartridges on that device
            // are dropped by equals; device-less cartridges stay, since excludeDevice.equals(null)
            // is false under the equals contract.
            List<TapeCartridge> cartridges = gr
                .getMultipleByAttribute(TapeCartridge.class, null, new Object[]{
                    "status", TapeCartridge.ONLINE_STATUSES,
                    "barcode", barcode,
                });
            if (excludeDevice == null) {
                return cartridges;
            }

            return cartridges
                .stream().filter(cartridge -> !excludeDevice.equals(cartridge.getDevice()))
                .collect(Collectors.toList());
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Get cartridge inserted in drive
     *
     * @param drive
     * @return
     * @throws TapeCartridgeServiceException
     */
    public TapeCartridge getInsertedCartridgeInDrive(TapeLibraryDrive drive)
            throws TapeCartridgeServiceException {
        // Joined through the libraryDrive alias and matched on the drive id.
        try {
            return gr.getSingleByAttribute(TapeCartridge.class,
                Restriction.withAlias("libraryDrive"), new Object[]{
                    "libraryDrive.id", drive.getId()
                });
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Get cartridge at Slot
     *
     * @param slot
     * @return
     * @throws TapeCartridgeServiceException
     */
    public TapeCartridge getInsertedCartridgeInSlot(TapeLibrarySlot slot)
            throws TapeCartridgeServiceException {
        // Joined through the librarySlot alias and matched on the slot id.
        try {
            return gr.getSingleByAttribute(TapeCartridge.class,
                Restriction.withAlias("librarySlot"), new Object[]{
                    "librarySlot.id", slot.getId()
                });
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Get inserted cartridge in a tape drive of standalone drive
     *
     * @param tapeDrive
     * @return
     * @throws TapeCartridgeServiceException
     */
    public TapeCartridge getInsertedCartridgeInDrive(TapeDrive tapeDrive)
            throws TapeCartridgeServiceException {
        // For a standalone drive the drive is the cartridge's device, so the cartridge is found by
        // device rather than by a drive field.
        try {
            return gr.getSingleByAttribute(TapeCartridge.class, null, new Object[]{
                "device", tapeDrive
            });
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * @param drive
     * @return TapeCartridge
     * @throws TapeCartridgeServiceException
     */
    public TapeCartridge getInsertedCartridgeInDrive(Drive drive)
            throws TapeCartridgeServiceException {
        // Dispatches on drive kind: a standalone drive is looked up as a device, anything else as
        // a library drive.
        if (tapeService.isStandaloneDrive(drive)) {
            return getInsertedCartridgeInDrive((TapeDrive) drive);
        }

        return getInsertedCartridgeInDrive((TapeLibraryDrive) drive);
    }

    /**
     * Resolves the device's default offline location, null when there is no device or no location,
     * and hands the cartridge to removeOrMarkAsOffline. The removed event is sent whether the
     * cartridge was deleted or only marked offline because a job still depends on it.
     */
    public void remove(TapeCartridge tapeCartridge)
            throws TapeCartridgeServiceException {
        try {
            final TapeCartridgeRemovedEvent[] event = new TapeCartridgeRemovedEvent[1];
            gr.write(() -> {
                final TapeCartridge localCartridge = gr.reattach(tapeCartridge);
                TapeDevice device = gr.reattach(localCartridge.getDevice());
                TapeLocation defaultOfflineLocation =
                    device == null || device.getDefaultOfflineLocation() == null
                        ? null : gr.reattach(device.getDefaultOfflineLocation());
                removeOrMarkAsOffline(tapeCartridge, defaultOfflineLocation);

                event[0] = new TapeCartridgeRemovedEvent(tapeCartridge, authenticationService
                    .getLoggedUser().getName());
            });
            alerter.eventInfo(EventConstants.SOURCE.TAPE, event[0]);
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Mark cartridge as offline and remove it if no job refers to it
     *
     * @param cartridge
     * @param defaultDeviceOfflineLocation
     * @throws TapeCartridgeServiceException
     */
    @Transactional (readOnly = false)
    public void removeOrMarkAsOffline(
        TapeCartridge cartridge, TapeLocation defaultDeviceOfflineLocation
    ) throws TapeCartridgeServiceException {
        // Always marks the cartridge offline first: slot and drive emptied, location set, device
        // cleared, status OFFLINE. Only if canRemove then finds no blocking job are its tape
        // backups detached, the cartridge deleted, its alarms cleared, and backup objects left
        // without tape-held savepoints deleted. With a blocking job the offline record stays.
        try {
            cartridge = gr.reattach(cartridge);
            cartridge = markCartridgeAsOffline(cartridge, defaultDeviceOfflineLocation);

            OperationCheckResponse response = canRemove(cartridge);
            if (response.isCanProceed()) {
                //remove cartridge if no job refers to it

                TapeCartridge localCartridge = gr.reattach(cartridge);
                //Get list id of backup object contains tape backup in this cartridge
                //remove tape backup, savepoint and backupObject relationship in the memory
                Set<Long> boIds = new HashSet<>();
                Iterator<TapeBackup> iterator = localCartridge.getTapeBackups().iterator();
                while (iterator.hasNext()) {
                    TapeBackup tapeBackup = iterator.next();
                    boIds.add(tapeBackup.getSavepoint().getBackupObjectSavepointId());
                    iterator.remove();
                }

                // The flushed removal comes before alarm clearing and before the backup objects
                // are examined.
                gr.removeAndFlush(localCartridge);
                alerter.clearAlarmsForItem(localCartridge);

                //Remove list bo from db if it has not associated any cartridges
                if (boIds.size() > 0) {
                    // Same cleanup as markAsFree: a backup object is deleted only when every
                    // savepoint lost its tape backups, otherwise saved with the remaining ones.
                    List<BackupObject> backupObjects = gr.get(BackupObject.class, boIds);

                    for (BackupObject bo : backupObjects) {
                        int total = bo.getSavepoints().size();
                        int removeCount = 0;
                        Iterator<Savepoint> spIterator = bo.getSavepoints().iterator();
                        while (spIterator.hasNext()) {
                            Savepoint sp = spIterator.next();
                            if (sp.getTapeBackups().size() == 0) {
                                spIterator.remove();
                                removeCount++;
                            }
                        }

                        if (removeCount == total) {
                            gr.remove(bo);
                        } else {
                            gr.save(bo);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * @param cartridges
     * @param defaultDeviceOfflineLocation
     * @throws TapeCartridgeServiceException
     */
    @Transactional (readOnly = false)
    public void markCartridgesAsOffline(
        List<TapeCartridge> cartridges, TapeLocation defaultDeviceOfflineLocation
    )
            throws TapeCartridgeServiceException {
        // Null input returns quietly; each cartridge is made offline separately, and the first
        // failure stops the loop.
        try {
            if (cartridges == null) {
                return;
            }
            for (TapeCartridge cartridge : cartridges) {
                markCartridgeAsOffline(cartridge, defaultDeviceOfflineLocation);
            }
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * @param cartridges
     * @param defaultDeviceOfflineLocation
     * @throws TapeCartridgeServiceException
     */
    @Transactional (readOnly = false)
    public void removeCartridges(
        List<TapeCartridge> cartridges, TapeLocation defaultDeviceOfflineLocation
    )
            throws TapeCartridgeServiceException {
        // Null or empty input does nothing; each cartridge is offered for removal on its own, so
        // some may be deleted while others with blocking jobs only go offline.
        try {
            if (cartridges == null || cartridges.isEmpty()) {
                return;
            }
            for (TapeCartridge cartridge : cartridges) {
                removeOrMarkAsOffline(cartridge, defaultDeviceOfflineLocation);
            }
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    @Transactional (readOnly = false)
    public void removeCartridges(TapeDevice device)
            throws TapeCartridgeServiceException {
        // The device must not be null, since its default offline location is read while the
        // cartridges are gathered.
        try {
            List<TapeCartridge> cartridges = getByDevice(device);
            removeCartridges(cartridges, gr.reattach(device.getDefaultOfflineLocation()));
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * @param cartridge
     * @param defaultDeviceOfflineLocation
     * @return
     * @throws TapeCartridgeServiceException
     */
    @Transactional (readOnly = false)
    public TapeCartridge markCartridgeAsOffline(@NN TapeCartridge cartridge,
                                                TapeLocation defaultDeviceOfflineLocation)
        throws TapeCartridgeServiceException {
        // Slot and drive records are emptied before the cartridge is reattached and changed, so
        // neither container is left pointing at a cartridge that now has no device.
        try {
            ejectCartridgeOutContainer(cartridge);
            cartridge = gr.reattach(cartridge);
            setOfflineCartridge(cartridge, defaultDeviceOfflineLocation);
            return gr.save(cartridge);
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Location precedence: the given location, else the media pool's default offline location,
     * else the current location is kept. Example: no given location and a pool with offline
     * location L give L. In every case the device is cleared and the status becomes OFFLINE; the
     * caller saves.
     */
    private void setOfflineCartridge(
        TapeCartridge cartridge, TapeLocation defaultDeviceOfflineLocation
    ) {
        if (defaultDeviceOfflineLocation != null) {
            cartridge.setLocation(defaultDeviceOfflineLocation);
        } else if (cartridge.getMediaPool() != null
            && cartridge.getMediaPool().getDefaultOfflineLocation() != null) {
            cartridge.setLocation(cartridge.getMediaPool().getDefaultOfflineLocation());
        }
        cartridge.setDevice(null)
            .setStatus(TAPE_CARTRIDGE_STATUS.OFFLINE)
            .setUpdated(DatetimeUtils.getCurrentDatetime());
    }

    @Transactional (readOnly = true)
    public PluginTapeCartridgeIdentifier getPluginTapeCartridgeIdentifier(
        TapeCartridge tapeCartridge
    )
            throws TapeCartridgeServiceException {
        // A null uuid or previous uuid is sent to the plugin as an empty string; barcode and label
        // are passed as they are, null included.
        try {
            PluginTapeCartridgeIdentifier identifier = new PluginTapeCartridgeIdentifier();
            identifier.setUuid(tapeCartridge.getUuid() == null ? "" : tapeCartridge.getUuid())
                .setPreviousUuid(
                    tapeCartridge.getPreviousUuid() == null ? "" : tapeCartridge.getPreviousUuid())
                .setBarcode(tapeCartridge.getBarcode())
                .setLabel(tapeCartridge.getLabel());
            return identifier;
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * rollbackFor Throwable makes Spring roll back for checked exceptions too, which its default
     * rule would not; the wrapped exception thrown here is covered either way. No event is sent,
     * only a log line with the new name.
     */
    @Transactional (readOnly = false, rollbackFor = Throwable.class)
    public void rename(final long id, final String newName)
            throws TapeCartridgeServiceException {
        try {
            final TapeCartridge tapeCartridge = gr.get(TapeCartridge.class, id);
            tapeCartridge.setName(newName);
            gr.save(tapeCartridge);

            alerter.l7info(Options.prefixedBy(tapeCartridge), "service.tape.cartridge.name.edited", newName);
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    @Transactional (readOnly = false, rollbackFor = Throwable.class)
    public void updateOverWritableByBo(BackupObject backupObject)
            throws TapeCartridgeServiceException {
        // A null backup object does nothing. Each cartridge holding a savepoint of the backup
        // object gets its overwritable date recalculated.
        try {
            if (backupObject == null) {
                return;
            }

            Set<TapeCartridge> cartridges = getListByBo(backupObject);
            for (TapeCartridge cartridge : cartridges) {
                updateOverWritable(cartridge);
            }
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * The date comes from tapeBackupService.getOverWritable for the reattached cartridge, is
     * logged, and the cartridge is saved.
     */
    private TapeCartridge updateOverWritable(TapeCartridge cartridge)
            throws TapeCartridgeServiceException {
        try {
            cartridge = gr.reattach(cartridge);
            DateTime overWritable = tapeBackupService.getOverWritable(cartridge);
            cartridge.setOverwritableAfter(overWritable);
            cartridge.setUpdated(new DateTime());

            alerter.l7info(Options.prefixedBy(cartridge), "service.tape.cartridge.overwrite.update",
                cartridge.getOverwritableAfter());
            return gr.save(cartridge);
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    private TapeCartridge updateLastWritten(TapeCartridge cartridge, DateTime lastWritten)
            throws TapeCartridgeServiceException {
        try {
            cartridge = gr.reattach(cartridge);
            cartridge.setLastWritten(lastWritten);
            cartridge.setUpdated(new DateTime());
            return gr.save(cartridge);
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    private TapeCartridge updateNumberOfBackups(TapeCartridge cartridge)
            throws TapeCartridgeServiceException {
        try {
            cartridge = gr.reattach(cartridge);
            int numberOfBackups = tapeBackupService.getListBoByTapeCartridge(cartridge).size();
            cartridge.setNumberOfBackups(numberOfBackups);
            return gr.save(cartridge);
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    @Transactional (readOnly = false, rollbackFor = Throwable.class)
    public void updateLastInfo(
        TapeCartridge cartridge, DateTime lastWritten, TAPE_CARTRIDGE_STATE backupState
    )
            throws TapeCartridgeServiceException {
        // The backup count is taken before the state changes; a null backupState keeps the current
        // state. Used space is copied from getTotalSizeUsed, and both the count and that size are
        // logged.
        try {
            TapeCartridge localCartridge = gr.reattach(cartridge);
            int numberOfBackups = tapeBackupService.getListBoByTapeCartridge(localCartridge).size();
            if (backupState != null) {
                localCartridge.setState(backupState);
            }
            localCartridge.setLastWritten(lastWritten);
            localCartridge.setNumberOfBackups(numberOfBackups);
            localCartridge.setUpdated(new DateTime());
            localCartridge.setUsedSpace(localCartridge.getTotalSizeUsed());

            alerter.l7info(Options.prefixedBy(cartridge), "service.tape.cartridge.lastinfo.update", numberOfBackups, localCartridge.getTotalSizeUsed());
            gr.save(localCartridge);
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    @Transactional (readOnly = false, rollbackFor = Throwable.class)
    public TapeCartridge updateStateInfo(
        TapeCartridge tapeCartridge, TAPE_CARTRIDGE_STATE_INFO stateInfo
    )
            throws TapeCartridgeServiceException {
        // Sets the state info, saves, then clears the cartridge's alarms when the new value is OK.
        try {
            tapeCartridge = gr.reattach(tapeCartridge);
            tapeCartridge
                .setStateInfo(stateInfo)
                .setUpdated(DatetimeUtils.getCurrentDatetime());
            tapeCartridge = gr.save(tapeCartridge);
            checkAndClearAlarms(tapeCartridge);

            return tapeCartridge;
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    @Transactional (readOnly = false, rollbackFor = Throwable.class)
    public TapeCartridge updateOnFailedMove(TapeCartridge cartridge)
            throws TapeCartridgeServiceException {
        // Leaves the cartridge ONLINE but with ERROR state info, so its alarms stay. The updated
        // time is not set here.
        try {
            // Update cartridge status and state info
            cartridge = gr.reattach(cartridge);
            cartridge.setStatus(ONLINE);
            cartridge.setStateInfo(TAPE_CARTRIDGE_STATE_INFO.ERROR);
            cartridge = gr.save(cartridge);

            return cartridge;
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    public CreateTapeCartridgesReportResponse createTapeCartridgesReport(CreateTapeCartridgesReportRequest request)
        throws TapeCartridgeServiceException {
        // Wraps the report operation so its failures surface as TapeCartridgeServiceException.
        try {
            return createTapeCartridgesReportOperation.run(request);
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * A cartridge can be told apart when it has a uuid or a barcode with text; null and empty both
     * count as missing. Example: uuid null with barcode B gives true; both null gives false.
     */
    public boolean canIdentify(@NN TapeCartridge cartridge) {
        return isNotEmpty(cartridge.getUuid()) || isNotEmpty(cartridge.getBarcode());
    }

    /**
     * Picks the cartridge field a storage target is matched on; anything that isn't a device is
     * treated as a media pool.
     */
    private String getTargetTapeBackupStorageField(TargetTapeBackupStorage targetStorage) {
        return tapeService.isDevice(targetStorage) ? "device" : "mediaPool";
    }

    /**
     * Alarms are cleared only for OK; any other state info leaves them, so callers set OK first
     * when they want alarms cleared.
     */
    public void checkAndClearAlarms(@NN TapeCartridge cartridge) {
        if (cartridge.getStateInfo() == TAPE_CARTRIDGE_STATE_INFO.OK) {
            // if success then clear alarms
            alerter.clearAlarmsForItem(cartridge);
        }
    }

    /**
     * Update last viewed for cartridge
     *
     * @param id
     * @throws TapeCartridgeServiceException
     */
    public void updateLastViewed(Long id)
            throws TapeCartridgeServiceException {
        // A missing id is ignored rather than reported.
        try {
            TapeCartridge tapeCartridge = gr.get(TapeCartridge.class, id);
            if (tapeCartridge != null) {
                tapeCartridge.setViewed(DatetimeUtils.getCurrentDatetime());
                gr.save(tapeCartridge);
            }
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * True when any lock reason is a tape cartridge scan; the status passed in must not be null.
     */
    public static boolean isLockedByTapeScanning(LockedStatus lockStatus) {
        return lockStatus.getLockReasons().stream()
            .anyMatch(i -> i == LockingConstants.LOCK_REASON.SCAN_TAPE_CARTRIDGE);
    }

}
