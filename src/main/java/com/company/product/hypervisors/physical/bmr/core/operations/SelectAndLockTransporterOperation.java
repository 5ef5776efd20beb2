/*
 * Reserves what a bare-metal recovery session needs before it runs: a processing lock on the
 * savepoint and a generic-task load on the transporter that holds the backup. run hands the
 * RecoveryInfo to assignTransporterLoad, which resolves the savepoint and backup object, locks,
 * checks that the transporter is alive, then asks TransporterService for load sized by the disk
 * mapping. Each failure stores an event on the RecoveryInfo or logs a message, and returns a
 * failed response instead of throwing. On success the granted lock container travels inside the
 * response rather than being released.
 */
package com.company.product.hypervisors.physical.bmr.core.operations;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.bmr.core.call.SelectAndLockTransportersResponse;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError1;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError6;
import com.company.product.hypervisors.physical.bmr.core.model.RecoveryInfo;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionException;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.call.AssignTransporterNonJobLoadRequest;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.BlockingLockInfo;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Operation selecting transporter for BMR operation and requesting the transporter load.
 */
@Component
public class SelectAndLockTransporterOperation extends AbstractTransporterSelectionService {

    @Autowired
    private BackupObjectService backupObjectService;

    @Autowired
    private BackupService backupService;

    @Autowired
    private TransporterService transporterService;

    /**
     * Resolver used both to load inventory objects by vid and to reattach the transporter host
     * entity.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Job-channel alerter that receives the progress messages keyed by session UUID and any error
     * caught by this operation.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    /**
     * Single shared owner passed with every savepoint lock this operation requests.
     */
    private static LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("BMR - Select and lock transporter");

    /**
     * Timeout handed to the non-job load request; a TIMED_OUT answer from the service is turned
     * into a TransporterSelectionException below.
     */
    protected static final int TRANSPORTER_LOAD_TIMEOUT = 11;

    /**
     * Never throws for failures inside the work, because assignTransporterLoad catches every
     * Throwable and converts it into a failed response.
     */
    public SelectAndLockTransportersResponse run(RecoveryInfo recoveryInfo) {
        return assignTransporterLoad(recoveryInfo);
    }

    private SelectAndLockTransportersResponse assignTransporterLoad(RecoveryInfo recoveryInfo) {
        // Declared outside the try so the catch block can pass it to unlock; it is still null if
        // the failure happens before locking.
        LockContainer lockContainer = null;
        try {
            alerter.l7info("physical.bmr.select.transporters.starting", recoveryInfo.getSessionUuid());
            // getExisting loads the savepoint and backup object by vid; the casts assume the vids
            // in the RecoveryInfo name objects of exactly these types.
            Savepoint sp = (Savepoint) InventoryUtils.getExisting(gr, recoveryInfo.getSavepointVid());
            BackupObject backupObject = (BackupObject) InventoryUtils.getExisting(gr, recoveryInfo.getBackupObjectVid());
            BackupRepository br = backupRepositoryService.getActualBackupRepository(backupObject, recoveryInfo.getSavepointVid());

            // Takes the first transporter the backup object reports for this savepoint as the
            // source; an empty collection makes the index throw, and the catch below returns a
            // failed response.
            TransporterHost sTransporterHost = (TransporterHost) backupObjectService.getTransporters(backupObject, recoveryInfo.getSavepointVid()).toArray()[0];
            // One unit of generic-task load is requested per mapped disk, so three disk mappings
            // ask for a load of 3.
            int diskCount = recoveryInfo.getDisksMapping().size();

            // The savepoint is locked for bare-metal recovery before the transporter is checked or
            // loaded.
            lockContainer = backupService.lockSavepointForProcessing(sp, backupObject, DEFAULT_LOCK_OWNER, false, false, LockingConstants.LOCK_REASON.BARE_METAL_RECOVERY);
            // A partial grant counts as failure; the event records the blocking locks, and this
            // path returns without calling unlock.
            if (!lockContainer.areAllGranted()) {
                recoveryInfo.setLastEvent(new BmrEventError6(backupObject, backupObject,
                        lockContainer, describe(EventConstants.ACTIVITY.RECOVER_BACKUP, CommonConstants.HvType.PHYSICAL, InventoryTypeService.toVid(backupObject))));

                BlockingLockInfo blockingLockInfo = lockContainer.getFirstBlockingLockInfo();
                // Chooses reason1 when no blocking owner is known and reason2 with the owner's
                // name otherwise; checking both the info and its owner keeps the name lookup from
                // dereferencing null.
                boolean hasNoBlockingOwner = blockingLockInfo == null || blockingLockInfo.getLockOwner() == null;
                String key = hasNoBlockingOwner
                        ? "services.jobrunner.jo.action.lock.reason1"
                        : "services.jobrunner.jo.action.lock.reason2";

                String reason = Lang.get(key, new Object[]{hasNoBlockingOwner ? null : blockingLockInfo.getLockOwner().getName()});
                alerter.error(reason);
                return SelectAndLockTransportersResponse.fail(
                        false,
                        reason);
            }

            // Reattaches the transporter entity through the resolver before its liveness and id
            // are used.
            sTransporterHost = gr.reattach(sTransporterHost);

            // A dead transporter stores a BmrEventError1 on the session and releases the savepoint
            // lock that was just granted.
            if (!isTransporterAlive(sTransporterHost, null)) {
                recoveryInfo.setLastEvent(new BmrEventError1(br, sTransporterHost, backupObject, describe(EventConstants.ACTIVITY.RECOVER_BACKUP, CommonConstants.HvType.PHYSICAL, InventoryTypeService.toVid(backupObject))));
                backupService.unlockBackupResources(lockContainer);
                return SelectAndLockTransportersResponse.fail(false);
            }

            // The load map is keyed by transporter host id, so host 42 with 3 disks becomes {42:
            // {GENERIC_TASK: 3}}.
            Map<Long, LoadDetailsRequestHolder> mapLoad = new HashMap<>();
            mapLoad.put(sTransporterHost.getId(), new LoadDetailsRequestHolder(CollectionUtils.map(
                    TransporterHost.LOAD_TYPE.GENERIC_TASK, diskCount)));

            // Listener that never reports stopped, so the request cannot be cancelled through it
            // and waits for the service's result.
            StopListener transportLoadStopListener = new DefaultStopListener() {
                @Override
                public boolean isStopped() {
                    return false;
                }
            };
            // Combines the per-host load map, the timeout, the stop listener and a description
            // built from the session UUID and backup object name.
            AssignTransporterNonJobLoadRequest loadRequest = new AssignTransporterNonJobLoadRequest(
                    mapLoad, TRANSPORTER_LOAD_TIMEOUT, transportLoadStopListener,
                    new RequestDescription(Lang.get("physical.bmr.transporter.load.title", recoveryInfo.getSessionUuid(), backupObject.getName()), backupObject.getId()
                    ), true
            );
            AssignTransporterLoadResponse loadResponse = transporterService.assignTransporterNonJobLoad(loadRequest);

            // TIMED_OUT is reported as a full transporter, and any other result that is not
            // SATISFIED names the result; both exceptions reach the catch block, which unlocks and
            // returns a failure.
            if (loadResponse.getResult() == AssignTransporterLoadResponse.RESULT.TIMED_OUT) {
                String message = Lang.get("physical.bmr.transporter.load.full", recoveryInfo.getSessionUuid(), sTransporterHost.getName());
                throw new TransporterSelectionException(message);
            }

            if(loadResponse.getResult() != AssignTransporterLoadResponse.RESULT.SATISFIED) {
                String message = Lang.get("physical.bmr.transporter.load.not.satisfied", recoveryInfo.getSessionUuid(), loadResponse.getResult());
                throw new TransporterSelectionException(message);
            }

            alerter.l7info("physical.bmr.transporter.load.satisfied", recoveryInfo.getSessionUuid(), loadResponse.getRequestId());

            // The source is the converted backup transporter, while the target is taken unchanged
            // from the RecoveryInfo, so no target selection happens here.
            TransporterHostInfo sourceTransporterInfo = PluginDtoHelperService.toPluginType(sTransporterHost);
            TransporterHostInfo targetTransporterInfo = recoveryInfo.getTransporterHostInfo();
            alerter.l7info("physical.bmr.select.transporters.result", recoveryInfo.getSessionUuid(), sourceTransporterInfo.toString(), targetTransporterInfo.toString());

            // The lock is not released on success; the container goes into the response with the
            // allocated load and request id, so the receiver holds the savepoint lock.
            return SelectAndLockTransportersResponse.success(sourceTransporterInfo, targetTransporterInfo, loadResponse.getAllocatedLoad(), loadResponse.getRequestId(), lockContainer);

        } catch (Throwable t) {
            // Catching Throwable turns every error, including the TransporterSelectionException
            // thrown above, into a logged failure; unlock receives the container even when it is
            // still null.
            alerter.error(t);
            backupService.unlockBackupResources(lockContainer);
            return SelectAndLockTransportersResponse.fail(false);
        }
    }

    /**
     * The host-resolution hooks of the superclass all return null here; this operation takes its
     * transporter from the backup object instead.
     */
    @Override
    protected Identifiable[] getHostParents(VirtualHost host) throws TransporterSelectionException {
        return null;
    }

    @Override
    protected TransporterHost resolveProxyTransporter(VirtualHost host) throws TransporterSelectionException {
        return null;
    }


    @Override
    protected VirtualHost getSourceHost(Identifiable sourceObject) throws TransporterSelectionException {
        return null;
    }


    @Override
    protected VirtualHost getTargetHost(Identifiable targetLuObject) throws TransporterSelectionException {
        return null;
    }

    /**
     * Neither source nor target LU objects are resolved by this operation.
     */
    @Override
    protected Identifiable[] getSourceLuObjects(Identifiable sourceObject) throws TransporterSelectionException {
        return null;
    }

    @Override
    protected Identifiable[] getTargetLuObjects(Identifiable targetLuObject) throws TransporterSelectionException {
        return null;
    }
}
