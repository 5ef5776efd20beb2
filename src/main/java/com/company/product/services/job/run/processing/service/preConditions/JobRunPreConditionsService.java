/*
 * Runs checks before a job run uses a repository or a target backup, and removes temporary
 * volatile objects from a source item. checkAndAlarmRepoAttached tests attachment, consistency and
 * free space in that order, stopping at the first failure; each failure raises an error event
 * through alarm. checkTargetBackup looks at the source object's target backup: when it is missing
 * or all its savepoints are bad it raises an event and clears the target reference, and when only
 * the last savepoint is bad it raises an event and clears the custom state. The two removal
 * methods hold an exclusive DELETE lock on the source item while asking VolatileObjectService to
 * remove objects, then release it.
 */
package com.company.product.services.job.run.processing.service.preConditions;

import com.company.product.dto.Pair;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.EventConstants.ACTIVITY;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.JobAware;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.storage.StorageType;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError102;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError155;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError27;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError40;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError43;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError85;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError9;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex140;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.call.RemoveRequest;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class JobRunPreConditionsService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private SavepointService savepointService;

    @Autowired
    private EventRenderingService eventRenderingService;

    @Autowired
    private BrandingResolver brandingResolver;

    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    @Autowired
    private LockService lockService;

    @Autowired
    protected VolatileObjectService volatileObjectService;

    @Autowired
    private BackupService backupService;

    /**
     * Only the first failing check raises an event, so a detached repository is reported as
     * detached, not as inconsistent or short of space. Returns Boolean.TRUE or Boolean.FALSE,
     * never null.
     */
    public Boolean checkAndAlarmRepoAttached(ACTIVITY activity, Job job, Identifiable sourceItem, BackupRepository repository, boolean isTarget) {
        if (!checkAttached(activity, job, sourceItem, repository)) {
            return Boolean.FALSE;
        } else if (!checkConsistent(activity, job, sourceItem, repository)) {
            return Boolean.FALSE;
        } else if (!checkFreeSpace(activity, job, sourceItem, repository, isTarget)) {
            return Boolean.FALSE;
        } else {
            return Boolean.TRUE;
        }
    }

    /**
     * A repository whose transporter host was automatically powered off counts as attached without
     * looking at its own attached flag. When detached, EventError40 is raised if the user detached
     * it, otherwise EventError43 with the detach reason.
     */
    private boolean checkAttached(ACTIVITY activity, Job job, Identifiable sourceItem, BackupRepository repository) {
        if (repository.getTransporterHost() != null
                && repository.getTransporterHost().getStateInfo().getWasAutoPoweredOff()) {
            return true;
        }
        if (!repository.getStateInfo().getAttached()) {
            alarm(repository.getStateInfo().isDetachedByUser() ?
                    new EventError40(job, sourceItem, repository, describe(activity, job, InventoryTypeService.toVid(sourceItem))) :
                    new EventError43(job, sourceItem, repository, describe(activity, job, InventoryTypeService.toVid(sourceItem)), repository.getStateInfo().getDetachReason()));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Only a target repository with stats is tested; the threshold comes from the setting
     * "system.repository.min.free.space.byte" and the check fails with EventError27 when
     * isFreeLowerAbs is true for it. A non-target repository or one without stats passes.
     */
    private boolean checkFreeSpace(ACTIVITY activity, Job job, Identifiable sourceItem, BackupRepository repository, boolean isTarget) {
        if (isTarget && repository.getStats() != null) {
            final Long minFreeSpaceByte = settingsService.getLongValue("system.repository.min.free.space.byte");
            if (repository.getStats().isFreeLowerAbs(minFreeSpaceByte)) {
                alarm(new EventError27(job, sourceItem, repository, minFreeSpaceByte, describe(activity, job, InventoryTypeService.toVid(sourceItem))));
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * EventError155 is raised when maintenance was interrupted, otherwise EventError85 with the
     * repository's self-heal flag.
     */
    private boolean checkConsistent(ACTIVITY activity, Job job, Identifiable sourceItem, BackupRepository repository) {
        final StateInfo stateInfo = repository.getStateInfo();

        if (!stateInfo.getConsistent()) {
            alarm(stateInfo.getMaintenanceInterrupted() ?
                    new EventError155(job, sourceItem, repository, brandingResolver, describe(activity, job, InventoryTypeService.toVid(sourceItem))) :
                    new EventError85(job, sourceItem, repository, repository.getMaintenanceInfo().getSelfHealDesired(), describe(activity, job, InventoryTypeService.toVid(sourceItem))));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns without checking when the target storage vid differs from the current one. Only a
     * BackupRepository target is checked. A not-found backup or one whose savepoints are all
     * corrupted or not found is handled as missing; otherwise the pair from
     * getLastSavepointCorruptedOrNotFound says whether the last savepoint is bad and in which
     * state.
     */
    public void checkTargetBackup(ACTIVITY activity, Job job, SourceObject sourceObject) throws SavepointServiceException {
        final BackupObject targetItem = (BackupObject) InventoryUtils.getExisting(gr, sourceObject.getTargetVid());

        if (!sourceObject.getTargetStorageVid().equals(sourceObject.getTargetStorageCurrentVid())) {
            return;
        }
        final StorageType targetStorageType = (StorageType) InventoryUtils.getExisting(gr, sourceObject.getTargetStorageVid());

        if (targetStorageType instanceof BackupRepository) {
            BackupRepository backupRepository = (BackupRepository) targetStorageType;
            if (targetItem.getCondition().isNotFound() || savepointService.allSavepointsCorruptedOrNotFound(targetItem)) {
                handleTargetBackupNotFound(job, sourceObject, targetItem, activity);
            } else {
                final Pair<Boolean, Savepoint.CHECK_STATE> corruptedInfo = savepointService.getLastSavepointCorruptedOrNotFound(targetItem);
                if (corruptedInfo.getOne()) {
                    handleLastSavepointCorruptedOrNotFound(job, sourceObject, targetItem, activity, backupRepository, corruptedInfo.getTwo());
                }
            }
        }
    }

    /**
     * Re-reads the target backup in a read closure so its repository is initialized before the
     * event is built; if that fails the error is logged and the object passed in is used. After
     * raising EventError9 the source object loses both its custom state and its target vid and is
     * saved, so later runs no longer point at this backup.
     */
    private void handleTargetBackupNotFound(Job job, SourceObject sourceObject, BackupObject targetBackupObject, ACTIVITY activity) {
        // A separate variable is needed because the parameter is reassigned below and the
        // anonymous class can only capture an effectively final one.
        BackupObject finalTargetBackupObject = targetBackupObject;
        try {
            targetBackupObject = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    final BackupObject localTargetItem = gr.reattach(finalTargetBackupObject);
                    gr.initialize(localTargetItem.getRepository());

                    return (T) localTargetItem;
                }
            });
        } catch (Exception e) {
            alerter.error(e);
        }
        Identifiable sourceItem = (Identifiable) InventoryUtils.get(gr, sourceObject.getSourceVid());
        alarm(new EventError9(job, sourceItem, targetBackupObject, describe(activity, job, InventoryTypeService.toVid(sourceItem))));
        //Clear the target backup reference since it can't be found
        sourceObject.setCustomState(null);
        sourceObject.setTargetVid(null);
        gr.save(sourceObject);
    }

    /**
     * For a repository that is incremental with full backups, EventJoex140 is raised with a flag
     * that is true only for the CORRUPTED state; otherwise EventError102. Either way only the
     * custom state is cleared; the target vid is kept, unlike in handleTargetBackupNotFound.
     */
    private void handleLastSavepointCorruptedOrNotFound(Job job, SourceObject sourceObject, BackupObject targetItem, ACTIVITY activity, BackupRepository backupRepository, Savepoint.CHECK_STATE checkState) {
        if (backupRepository.isIncrementalWithFullBackup()) {
            boolean isCorrupted = checkState.equals(Savepoint.CHECK_STATE.CORRUPTED);
            Identifiable sourceItem = (Identifiable) InventoryUtils.get(gr, sourceObject.getSourceVid());
            alarm(new EventJoex140(job, targetItem, describe(activity, job, InventoryTypeService.toVid(sourceItem)), isCorrupted));
        }else {
            alarm(new EventError102(job, sourceObject, describe(activity, job)));
        }

        sourceObject.setCustomState(null);
        gr.save(sourceObject);
    }

    /**
     * Removes volatile objects of one snapshot type under an exclusive DELETE lock on the source
     * item. If the lock is refused a warning is logged and nothing is removed; errors during
     * removal are logged, not thrown.
     */
    public void removeSourceVmTemporarySnapshots(Identifiable sourceItem, HasTypeId snapshotType, String vmIdentifier) {
        LockResult lockResult = null;

        try {
            LockOwner lockOwner = LockOwner.create(Lang.get("services.jobrunner.jo.action.preconditions.remove.temporary.snapshot.lock"));

            // If lock throws, lockResult stays null and the finally block unlocks nothing, so the
            // exception propagates.
            lockResult = lockService.lock(LockRequest.exclusive(sourceItem, lockOwner, true, LockingConstants.LOCK_REASON.DELETE));

            if (lockResult.granted()) {
                try {
                    final RemoveRequest removeRequest = new RemoveRequest()
                            .setParent(sourceItem)
                            .setParentIdentifier(vmIdentifier)
                            .setObjectTypes(CollectionUtils.arl(snapshotType));
                    volatileObjectService.removeVolatileObjects(
                            removeRequest
                    );
                } catch (Exception e) {
                    alerter.error(e);
                }
            } else {
                alerter.l7warn(Lang.get("services.jobrunner.jo.action.preconditions.skip.temporary.snapshot.removal"));
            }
        } finally {
            // Unlocks only a granted lock, on every path, including a failed removal.
            if (lockResult != null && lockResult.granted()) {
                lockService.unlock(lockResult.getUuid());
            }
        }
    }

    /**
     * Same locking, logging and release as removeSourceVmTemporarySnapshots, but removes every
     * volatile type in the given list.
     */
    public void removeSourceVmTemporaryVolatiles(Identifiable sourceItem, List<HasTypeId> volatileTypes, String vmIdentifier) {
        LockResult lockResult = null;

        try {
            LockOwner lockOwner = LockOwner.create(Lang.get("services.jobrunner.jo.action.preconditions.remove.temporary.snapshot.lock"));

            lockResult = lockService.lock(LockRequest.exclusive(sourceItem, lockOwner, true, LockingConstants.LOCK_REASON.DELETE));

            if (lockResult.granted()) {
                try {
                    final RemoveRequest removeRequest = new RemoveRequest()
                            .setParent(sourceItem)
                            .setParentIdentifier(vmIdentifier)
                            .setObjectTypes(volatileTypes);
                    volatileObjectService.removeVolatileObjects(
                            removeRequest
                    );
                } catch (Exception e) {
                    alerter.error(e);
                }
            } else {
                alerter.l7warn(Lang.get("services.jobrunner.jo.action.preconditions.skip.temporary.snapshot.removal"));
            }
        } finally {
            if (lockResult != null && lockResult.granted()) {
                lockService.unlock(lockResult.getUuid());
            }
        }
    }

    /**
     * Raises the event as an error alarm from the JOB_EXECUTION source; the bound requires events
     * that are both BasicEvent and JobAware.
     */
    private <T extends BasicEvent & JobAware> void alarm(T event) {
        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
    }

    /**
     * Describes the activity for the job's hypervisor type without naming a source item; used by
     * EventError102.
     */
    private JobTypeDescriptor describe(ACTIVITY activity, Job job) {
        return eventRenderingService.describe(activity, job.getHvType());
    }

    /**
     * Same as the two-argument form, also passing the source item's vid to the descriptor.
     */
    private JobTypeDescriptor describe(ACTIVITY activity, Job job, String sourceVid) {
        return eventRenderingService.describe(activity, job.getHvType(), sourceVid);
    }


}
