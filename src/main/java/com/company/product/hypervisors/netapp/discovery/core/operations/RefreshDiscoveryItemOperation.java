/*
 * Refreshes one NetApp discovery item against its storage system and records the outcome. run
 * takes an exclusive refresh lock, reattaches the item and hands it to doRefresh, which checks the
 * host is unique, reads account, node, volume and LUN data through the API accessor, and
 * reconciles the stored volumes and LUNs with it. doRefresh then rescans LUN-to-datastore mappings
 * and saves the item's summary fields. Progress is reported against one started event, and
 * failures are sorted by root cause into an alarm or an alert on the item. The item is left OK on
 * success or INACCESSIBLE on failure.
 */
package com.company.product.hypervisors.netapp.discovery.core.operations;

import com.company.product.hypervisors.hpe3par.discovery.core.model.StateInfo;
import com.company.product.hypervisors.netapp.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.netapp.discovery.core.event.NetAppCannotConnectAlarm;
import com.company.product.hypervisors.netapp.discovery.core.event.NetAppIncorrectCredentialAlarm;
import com.company.product.hypervisors.netapp.discovery.core.event.NetAppInsufficientPermissionAlarm;
import com.company.product.hypervisors.netapp.discovery.core.event.NetAppVersionNotSupportedAlarm;
import com.company.product.hypervisors.netapp.discovery.core.exception.NetAppDiscoveryItemServiceException;
import com.company.product.hypervisors.netapp.discovery.core.exception.NetAppDiscoveryServiceException;
import com.company.product.hypervisors.netapp.discovery.core.exception.NetAppDuplicateException;
import com.company.product.hypervisors.netapp.discovery.core.exception.NetAppInsufficientPermissionException;
import com.company.product.hypervisors.netapp.discovery.core.exception.NetAppVersionNotSupportedException;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppLun;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppVolume;
import com.company.product.hypervisors.netapp.discovery.core.model.RefreshProgressStatus;
import com.company.product.hypervisors.netapp.discovery.core.services.NetAppApiService;
import com.company.product.hypervisors.netapp.discovery.core.services.NetAppDiscoveryItemService;
import com.company.product.hypervisors.netapp.discovery.core.services.NetAppLunService;
import com.company.product.hypervisors.netapp.discovery.core.services.NetAppVolumeService;
import com.company.product.hypervisors.netapp.utils.NetAppUtils;
import com.company.product.lib.netapp.api.accessor.NetAppApiAccessor;
import com.company.product.lib.netapp.dto.NetAppAccountDto;
import com.company.product.lib.netapp.dto.NetAppDto;
import com.company.product.lib.netapp.dto.NetAppLunDto;
import com.company.product.lib.netapp.dto.NetAppNodeDto;
import com.company.product.lib.netapp.dto.NetAppVolumeDto;
import com.company.product.lib.netapp.exception.NetAppApiException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.event.EventError317;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.event.EventError64;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateFailedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateStartedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.logging.core.CustomOptions;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("NetAppRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractNetAppDiscoveryOperation {

    @Autowired
    private NetAppDiscoveryItemService netAppDiscoveryItemService;

    @Autowired
    private NetAppApiService netAppApiService;

    /**
     * Resolver used to reattach the detached item and to save and remove volumes, LUNs and the
     * item itself.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private NetAppVolumeService netAppVolumeService;

    @Autowired
    private NetAppLunService netAppLunService;

    @Autowired
    private NetAppLunAndDataStoreMappingOperation lunAndDataStoreMappingOperation;

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    /**
     * Used only to clear the volumes, LUNs and mappings of an item whose creation failed.
     */
    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    /**
     * The lock is released in the finally block on every path, including the silent return and the
     * rethrow.
     */
    public void run(RefreshDiscoveryItemRequest request) throws NetAppDiscoveryServiceException {
        LockResult lock = null;
        NetAppDiscoveryItem di = request.getDiscoveryItem();

        // Both flags are read before the item is reattached, so the failure title reflects the
        // change status the request arrived with.
        boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();

        try {
            //Locking
            lock = lockExclusively(
                    di,
                    LockOwner.create(Lang.get("netapp.services.discovery.item.lock.discovery")),
                    LockingConstants.LOCK_REASON.REFRESH
            );

            //Reattach the discovery item
            di = gr.reattach(di);

            // doRefresh catches its own failures and reports them, so the catch below is reached
            // by failures in locking, in reattaching, or in the unguarded logging and event calls
            // of doRefresh's catch block.
            doRefresh(di, request.getPreferredErrorTarget());

        } catch (Throwable t) {
            // A lock that was not acquired because of a LockServiceException is dropped without an
            // alarm or exception, but only when the request asks to skip.
            if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
                return;
            }
            try {
                //Declare event details
                String typeName = getDiTypeName();
                // Unlike handleFailure, this alarm is described from the thrown exception itself
                // rather than its root cause.
                AbstractEvent alarm = new EventError63(
                        di, typeName, Utils.getDescription(t)
                );

                if (request.getPreferredErrorTarget().isAlarm()) {
                    alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
                } else {
                    // Title priority is add, then edit, then refresh: an item with a pending
                    // create gets the cannot-add title even if it also has changes.
                    String title = Lang.get(
                            isNew ? "netapp.event.di.cannot.add.title" :
                                    hasChanges ? "netapp.event.di.cannot.edit.title" :
                                            "netapp.event.di.cannot.refresh.title");
                    hypervisorDiscoveryService.attachAlert(
                            di,
                            new Alert(0L, title, alarm.getDescription())
                    );
                }
            } catch (Exception e) {
                alerter.error(e);
            }

            // The state is changed only when this run holds the lock, so a refresh that never got
            // the lock leaves the item's state alone.
            if (lock != null) {
                //If lock was acquired, set inaccessible
                try {
                    netAppDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE);
                } catch (NetAppDiscoveryItemServiceException e) {
                    alerter.error(e);
                }
            }
            // Runs after the alarm handling; the finally block still unlocks before the wrapped
            // exception leaves run.
            throw new NetAppDiscoveryServiceException(t);

        } finally {
            // Unlock
            lockService.unlock(lock);
        }
    }

    /**
     * Every failure is caught here and turned into a failed event, an alarm or alert, and the
     * INACCESSIBLE state, so this method does not rethrow.
     */
    private void doRefresh(NetAppDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget) {
        DateTime startDate = DatetimeUtils.getCurrentDatetime();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();

        //Gather info for event
        String itemType = getDiTypeName();
        // The same event info feeds the started, updated and failed events, so all three describe
        // the item by its host.
        DiscoveryItemEventInfo discoveryItemEventInfo = new DiscoveryItemEventInfo();
        discoveryItemEventInfo.setItemType(itemType)
                .setName(di.getHost())
                .setTitle(itemType);

        try {
            //Refresh discovery item detail
            alerter.l7info(CustomOptions.prefixedBy(di), "netapp.services.discovery.starting",
                    di.getHost(), di.getUsername());
            Event event = alerter.eventInfo(EventConstants.SOURCE.DISCOVERY,
                    new DiscoveryItemUpdateStartedEvent(discoveryItemEventInfo)
            );

            // The listener is tied to the started event, so the percentages reported below update
            // that event's progress.
            ProgressListener pl = getProgressListener(event, di);
            // The item shows UPDATING until it is set to OK or INACCESSIBLE below.
            netAppDiscoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);

            //Verify the uniqueness
            checkUniqueness(di);
            // Uniqueness is checked before any API call, so a duplicate host never reaches the
            // storage system.
            pl.report(RefreshProgressStatus.VERIFY_THE_UNIQUE.getPercent());

            //Verify the storage contents
            discoverStorageContents(di, pl.withSpan(
                    RefreshProgressStatus.START_REFRESH_CONTENT.getPercent(),
                    RefreshProgressStatus.END_VERIFY_CONTENT.getPercent()
            ));

            //Finish verify
            alerter.updateProgressAndDescription(event, RefreshProgressStatus.FINISH.getPercent(), null);
            // Set only after discoverStorageContents has saved the item; any earlier throw skips
            // this and ends in INACCESSIBLE.
            netAppDiscoveryItemService.setState(di, Stateful.STATE.OK);

            //Volume status alarm
            List<NetAppVolume> volumes = netAppVolumeService.getByDiscoveryItem(di);
            // Volumes are read back after the reconciliation, so each stored volume whose state is
            // not online raises its own alarm.
            for (NetAppVolume volume : volumes) {
                if (!NetAppUtils.isVolumeOnline(volume.getState())) {
                    alerter.alarmError(EventConstants.SOURCE.DISCOVERY, new EventError317(di, volume.getName()));
                }
            }

            //Event success
            DateTime finishDate = DatetimeUtils.getCurrentDatetime();
            // Duration is whole seconds: a start of 10:00:00 and a finish of 10:01:05 give 65.
            alerter.eventInfo(EventConstants.SOURCE.DISCOVERY,
                    new DiscoveryItemUpdatedEvent(
                            discoveryItemEventInfo,
                            Seconds.secondsBetween(startDate, finishDate).getSeconds(),
                            di,
                            isNew
                    )
            );

        } catch (Throwable t) {
            // The failure is logged and its event emitted before handleFailure, so the event is
            // recorded even if handling throws.
            alerter.error(t);
            alerter.eventInfo(EventConstants.SOURCE.DISCOVERY,
                    new DiscoveryItemUpdateFailedEvent(
                            discoveryItemEventInfo,
                            Seconds.secondsBetween(
                                    startDate,
                                    DatetimeUtils.getCurrentDatetime()
                            ).getSeconds(),
                            di,
                            isNew
                    )
            );
            // Guarded on its own so that an error here still lets the state be set to INACCESSIBLE
            // below.
            try {
                handleFailure(di, preferredErrorTarget, t);
            } catch (Throwable t1) {
                alerter.error(t1);
            }
            try {
                netAppDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE);
            } catch (Throwable t1) {
                alerter.error(t1);
            }
        }
    }

    /**
     * Chooses the most specific alarm for the root cause, sends it as an alarm or attaches it to
     * the item as an alert, and removes the contents of a new item.
     */
    private void handleFailure(NetAppDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget, Throwable exception) {
        final boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        final boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        // Classification uses the innermost cause, because doRefresh's failures arrive wrapped in
        // NetAppDiscoveryServiceException, sometimes more than once.
        Throwable rootCause = Utils.getRootCause(exception);

        //Reattach the discovery item
        try {
            // A failed reattach is only logged; the alarm is then built from the instance passed
            // in.
            di = gr.reattach(di);
        } catch (Throwable e) {
            alerter.error(e);
        }

        AbstractEvent alarm = null;
        String netAppApiExceptionDescription = null;

        // The checks run in order and the first match wins, so an API exception is classified by
        // response code before the generic connection check is tried.
        if (rootCause instanceof NetAppDuplicateException) {
            alarm = new EventError64(
                    di,
                    getDiTypeName(),
                    ((NetAppDuplicateException) rootCause).getExistingDi()
            );
        } else if (rootCause instanceof NetAppInsufficientPermissionException) {
            alarm = new NetAppInsufficientPermissionAlarm(di);
        } else if (rootCause instanceof NetAppVersionNotSupportedException) {
            alarm = new NetAppVersionNotSupportedAlarm(di);
        } else if (rootCause instanceof NetAppApiException) {
            NetAppApiException netAppApiException = (NetAppApiException) rootCause;
            // May stay null for a response code that neither NetAppUtils check accepts; the
            // fallback below then uses the HTTP response message.
            alarm = handleNetAppApiError(netAppApiException, di);
            netAppApiExceptionDescription = netAppApiException.getHttpResponseMessage();
        } else if (Utils.isConnectionException(rootCause)) {
            alarm = new NetAppCannotConnectAlarm(di);
        }
        // Fallback for every unmatched case: the API response message when there is one, otherwise
        // the root cause's description.
        if (alarm == null) {
            alarm = new EventError63(
                    di,
                    getDiTypeName(),
                    (netAppApiExceptionDescription != null ? netAppApiExceptionDescription :
                            Utils.getDescription(rootCause))
            );
        }

        try {
            if (preferredErrorTarget.isAlarm()) {
                alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
            } else {
                String title = Lang.get(
                        isNew ? "netapp.event.di.cannot.add.title" : hasChanges ? "netapp.event.di.cannot.edit.title" : "netapp.event.di.cannot.refresh.title");
                hypervisorDiscoveryService.attachAlert(
                        di,
                        new Alert(0L, title, alarm.getDescription())
                );
            }
            // A new item that failed has its volumes, LUNs and mappings removed. This runs in the
            // same try block as the alert, so an alerting failure skips it.
            if (isNew) {
                removeDiscoveryItemOperation.removeDiscoveryItemContents(di);
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * Maps the HTTP response code to a credential or permission alarm and returns null for any
     * other code.
     */
    private AbstractEvent handleNetAppApiError(NetAppApiException rootCause, NetAppDiscoveryItem di) {
        AbstractEvent alarm = null;
        int responseCode = rootCause.getHttpResponseCode();

        if (NetAppUtils.isUnauthorized(responseCode)) {
            alarm = new NetAppIncorrectCredentialAlarm(di);
        } else if (NetAppUtils.isAccessDenied(responseCode)) {
            alarm = new NetAppInsufficientPermissionAlarm(di);
        }
        return alarm;
    }

    private static String getDiTypeName() {
        return Lang.get("name.netapp.di");
    }

    /**
     * Throws for the first other item registered with the same host. For example, if items 5 and 9
     * share a host, refreshing 5 throws carrying item 9. A list holding only this item, or an
     * empty one, passes.
     */
    private void checkUniqueness(NetAppDiscoveryItem di) throws NetAppDuplicateException {
        final List<NetAppDiscoveryItem> duplicatedCandidates = netAppDiscoveryItemService.getByHost(di.getHost());
        for (NetAppDiscoveryItem duplicatedCandidate : duplicatedCandidates) {
            if (duplicatedCandidate.getId().equals(di.getId())) {
                continue;
            }
            throw new NetAppDuplicateException(duplicatedCandidate);
        }
    }


    /**
     * Every step runs in order and any failure, including the permission and version checks, is
     * rethrown wrapped. In that case nothing on the item is saved here.
     */
    private void discoverStorageContents(NetAppDiscoveryItem di, ProgressListener pl) throws NetAppDiscoveryServiceException {
        try {
            String version = null;
            String model = null;

            alerter.l7info(Options.prefixedBy(di), "netapp.services.accessor.dump", di.getName());
            String username = di.getUsername();
            NetAppApiAccessor accessor = netAppApiService.getNetAppApiAccessor(di);
            NetAppAccountDto netAppAccountDto = accessor.getAccountByName(username);

            // A missing account for the item's username and an unsupported role are both reported
            // as insufficient permission.
            if (netAppAccountDto == null || !NetAppUtils.isSupportedUserRole(netAppAccountDto.getRole().getName())) {
                throw new NetAppInsufficientPermissionException();
            }

            List<NetAppNodeDto> nodes = accessor.getNodes();
            for (NetAppNodeDto node : nodes) {
                // Every node must have a supported generation and major version; one unsupported
                // node fails the whole refresh.
                if (!NetAppUtils.isSupportedVersion(node.getVersion().getGeneration(), node.getVersion().getMajor())) {
                    throw new NetAppVersionNotSupportedException();
                }

                // Version and model are taken from the first node; with no nodes both stay null
                // and are saved as null.
                if (version == null) {
                    version = node.getVersion().getFull();
                }
                if (model == null) {
                    model = node.getModel();
                }
            }

            //Verify the storage info
            pl.report(RefreshProgressStatus.VALIDATE_STORAGE_INFO.getPercent());

            List<NetAppVolume> volumes = discoverVolumes(di, accessor);

            //Verify the volumes
            pl.report(RefreshProgressStatus.REFRESH_VOLUME.getPercent());
            discoverLuns(di, accessor);

            //Verify the luns
            pl.report(RefreshProgressStatus.REFRESH_LUN.getPercent());
            // LUNs are reconciled before the mapping scan, so the scan sees the current LUN set.
            scanStorageMapping(di);

            //Verify the lun and datastore mapping
            pl.report(RefreshProgressStatus.END_VERIFY_CONTENT.getPercent());
            // Summary fields come from the reconciled volume list, so a storage system with no
            // volumes gives counts of zero.
            di.setVolumeCount(volumes.size())
                    .setSnapshotCount(calculateSnapshotCount(volumes))
                    .setModel(model)
                    .setSystemVersion(version);

            gr.save(di);

        } catch (Throwable t) {

            throw new NetAppDiscoveryServiceException(t);
        }
    }

    /**
     * Sums the per-volume snapshot counts, for example 3, 0 and 2 give 5; an empty list gives 0.
     */
    private int calculateSnapshotCount(List<NetAppVolume> latestVolumes) {
        return latestVolumes.stream()
                .map(NetAppVolume::getSnapshotCount)
                .mapToInt(Integer::intValue)
                .sum();
    }

    /**
     * Reconciles stored volumes with the API list by API volume id. For example, stored u1 (id 1)
     * and u2 (id 2) against API u1 and u3 update u1, add a new volume for u3 and delete id 2.
     * Returns the surviving and new volumes.
     */
    private List<NetAppVolume> discoverVolumes(NetAppDiscoveryItem di, NetAppApiAccessor accessor) throws NetAppDiscoveryServiceException {
        try {
            alerter.l7info(Options.prefixedBy(di), "netapp.services.volume.start", di.getName());
            List<NetAppVolumeDto> apiVolumes = accessor.getVolumes();

            alerter.l7info(Options.prefixedBy(di), "netapp.services.volume.dump", di.getName(), apiVolumes.toString());

            List<NetAppVolume> volumes = netAppVolumeService.getByDiscoveryItem(di);
            // Keyed by API volume id so each API volume finds its stored counterpart in one
            // lookup.
            Map<String, NetAppVolume> volumeMap = new HashMap<>();
            // Ids of stored volumes matched by the API; any stored id missing from here is deleted
            // below.
            List<Long> updatedList = new ArrayList<>();

            for (NetAppVolume volume : volumes) {
                volumeMap.put(volume.getApiVolumeId(), volume);
            }

            for (NetAppVolumeDto apiVolume : apiVolumes) {
                String volumeId = apiVolume.getUuid();
                NetAppVolume volume = volumeMap.get(volumeId);

                if (volume == null) {
                    volume = new NetAppVolume();
                } else {
                    updatedList.add(volume.getId());
                }

                //Check if the snapshot count info exists
                Integer snapshotCount = apiVolume.getSnapshotCount();
                //Get the snapshot count info from get snapshot
                if (snapshotCount == null) {
                    // When the volume listing carries no snapshot count, a per-volume snapshot
                    // call supplies it, so the count set below is never null.
                    List<NetAppDto> snapshots = accessor.getSnapshots(volumeId);
                    snapshotCount = snapshots.size();
                }

                volume.setDiscoveryItem(di)
                        .setName(apiVolume.getName())
                        .setApiVolumeId(volumeId)
                        .setSnapshotCount(snapshotCount)
                        .setState(apiVolume.getState());

                // Only new volumes, which have no valid id yet, are appended; matched ones are
                // already in the list and were updated in place.
                if (!ValidationUtils.isValidId(volume.getId())) {
                    volumes.add(volume);
                }
            }

            List<Long> removeIds = new ArrayList<>();
            for (NetAppVolume volume : volumes) {
                if (ValidationUtils.isValidId(volume.getId()) && !updatedList.contains(volume.getId())) {
                    removeIds.add(volume.getId());
                }
            }

            if (!removeIds.isEmpty()) {
                gr.remove(NetAppVolume.class, removeIds);
            }

            // Drops the deleted volumes from the list so the save and the returned list hold only
            // volumes still on the storage system.
            volumes.removeIf(volume -> volume.getId() != null && !updatedList.contains(volume.getId()));
            gr.save(volumes);

            alerter.l7info(Options.prefixedBy(di), "netapp.services.volume.end", di.getName(), volumes.toString());
            return volumes;
        } catch (Throwable t) {
            throw new NetAppDiscoveryServiceException(t);
        }
    }

    /**
     * Reconciles stored LUNs with the API list by API LUN id, in the same way as discoverVolumes.
     * LUNs without a serial number are skipped: a matched one keeps its stored values, and an
     * unmatched one is not created.
     */
    private void discoverLuns(NetAppDiscoveryItem di, NetAppApiAccessor accessor) throws NetAppDiscoveryServiceException {
        try {
            alerter.l7info(Options.prefixedBy(di), "netapp.services.lun.start", di.getName());
            List<NetAppLunDto> apiLuns = accessor.getLuns();

            alerter.l7info(Options.prefixedBy(di), "netapp.services.lun.dump", di.getName(), apiLuns.toString());

            List<NetAppLun> luns = netAppLunService.getByDiscoveryItem(di);
            Map<String, NetAppLun> lunMap = new HashMap<>();
            List<Long> updatedList = new ArrayList<>();

            for (NetAppLun lun : luns) {
                lunMap.put(lun.getApiLunId(), lun);
            }

            for (NetAppLunDto apiLun : apiLuns) {
                String lunId = apiLun.getUuid();
                NetAppLun lun = lunMap.get(lunId);

                if (lun == null) {
                    lun = new NetAppLun();
                } else {
                    updatedList.add(lun.getId());
                }

                String serialNumber = apiLun.getSerialNumber();
                if (serialNumber == null) {
                    continue;
                }

                lun.setDiscoveryItem(di)
                        .setName(apiLun.getName())
                        .setApiLunId(lunId)
                        .setSvmId(apiLun.getSvm().getUuid())
                        .setSerialNumber(serialNumber);

                if (!ValidationUtils.isValidId(lun.getId())) {
                    luns.add(lun);
                }
            }

            List<Long> removeIds = new ArrayList<>();
            for (NetAppLun lun : luns) {
                if (ValidationUtils.isValidId(lun.getId()) && !updatedList.contains(lun.getId())) {
                    removeIds.add(lun.getId());
                }
            }

            if (!removeIds.isEmpty()) {
                // Mappings for the stale LUN ids are removed before the LUNs themselves.
                lunAndDataStoreMappingOperation.removeByLunIds(removeIds);
                gr.remove(NetAppLun.class, removeIds);
            }

            luns.removeIf(lun -> lun.getId() != null && !updatedList.contains(lun.getId()));
            gr.save(luns);

            alerter.l7info(Options.prefixedBy(di), "netapp.services.lun.end", di.getName(), luns.toString());

        } catch (Throwable t) {
            throw new NetAppDiscoveryServiceException(t);
        }
    }

    /**
     * Run after the volume and LUN reconciliation has been saved, so the mapping scan works from
     * the stored LUNs.
     */
    private void scanStorageMapping(NetAppDiscoveryItem di) throws NetAppDiscoveryServiceException {
        lunAndDataStoreMappingOperation.scanLunAndVmwareDatastoreMapping(di);
    }

}
