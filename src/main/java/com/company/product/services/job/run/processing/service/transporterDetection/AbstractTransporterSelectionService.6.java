package com.company.product.services.job.run.processing.service.transporterDetection;
import com.company.product.constants.CommonConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex29;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterFitnessResult;
import com.company.product.services.job.run.processing.service.transporterDetection.call.UnlockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.ValidateTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.events.ManualTransporterNotAvailableWithReplacementAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransporterToTransporterConnectionAlarm;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.LockTransporterForProcessingRequest;
import com.company.product.services.transporter.core.call.RemoveTransporterLoadRequest;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Transactional;

/**
 * Base for transporter selection services: builds per-transporter load requests, locks and unlocks
 * the chosen transporters, raises connection alarms and scores candidate data paths between source
 * and target.
 */
public abstract class AbstractTransporterSelectionService implements TransporterSelectionService {

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected TransporterService transporterService;

    private Map<Long, LoadDetailsRequestHolder> createTransporterLoadMap(boolean lockSourceTransporter, boolean lockTargetTransporter, Integer diskCount, TransporterHost sTransporterHost, TransporterHost tTransporterHost,
            @N TransporterHost proxyTransporterHost) {
        // Ids are compared with equals, not ==, so two host objects with the same id count as one
        // transporter.
        boolean sameTransporter = sTransporterHost.getId().equals(tTransporterHost.getId());
        Map<Long, LoadDetailsRequestHolder> loadMap = new HashMap<>();

        // a locked transporter gets a single disk mount load, the others a generic task load per disk
        LoadDetailsRequestHolder sTransporterLoad = new LoadDetailsRequestHolder();
        // Parsed as lockSource || (lockTarget && same). When both sides share one host, no
        // separate target entry is made, so a target lock has to put its disk mount load here.
        if (lockSourceTransporter || lockTargetTransporter && sameTransporter) {
            sTransporterLoad.setLoadFor(TransporterHost.LOAD_TYPE.DISK_MOUNT, 1);
        } else if (diskCount != null && diskCount > 0) {
            sTransporterLoad.setLoadFor(TransporterHost.LOAD_TYPE.GENERIC_TASK, diskCount);
        }
        // The source always gets an entry, even an empty one when it is not locked and diskCount
        // is null or not positive.
        loadMap.put(sTransporterHost.getId(), sTransporterLoad);

        // Example: lockSource true, lockTarget false, diskCount 3, three distinct hosts. The
        // source gets DISK_MOUNT 1, the target GENERIC_TASK 3 and the proxy GENERIC_TASK 3.
        if (!sameTransporter) {
            LoadDetailsRequestHolder tTransporterLoad = new LoadDetailsRequestHolder();
            if (lockTargetTransporter) {
                tTransporterLoad.setLoadFor(TransporterHost.LOAD_TYPE.DISK_MOUNT, 1);
            } else if (diskCount != null && diskCount > 0) {
                tTransporterLoad.setLoadFor(TransporterHost.LOAD_TYPE.GENERIC_TASK, diskCount);
            }
            loadMap.put(tTransporterHost.getId(), tTransporterLoad);
        }
        // A proxy that coincides with the source or target gets no entry of its own, so its load
        // is never counted twice. A proxy only ever gets generic task load, never a disk mount.
        if (proxyTransporterHost != null && !proxyTransporterHost.getId().equals(sTransporterHost.getId())
                && !proxyTransporterHost.getId().equals(tTransporterHost.getId())) {
            LoadDetailsRequestHolder proxyTransporterLoad = new LoadDetailsRequestHolder();
            if (diskCount != null && diskCount > 0) {
                proxyTransporterLoad.setLoadFor(TransporterHost.LOAD_TYPE.GENERIC_TASK, diskCount);
            }
            loadMap.put(proxyTransporterHost.getId(), proxyTransporterLoad);
        }
        return loadMap;
    }

    /**
     * Handles a primary transporter that failed validation, according to the replacement mode.
     * isSource tells which side is being replaced. otherTransporterHost stays in the opposite slot
     * of the response.
     */
    private ValidateTransportersResponse validateReplacementTransporter(SelectAndLockTransportersRequest request, Job job, Identifiable sourceObject, Identifiable sourceLu,
            Identifiable targetLu, TransporterHost transporterHost, TransporterHost replacementTransporterHost, CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementTransporterMode,
            TransporterHost otherTransporterHost, boolean isSource, boolean useRemoteHostnameResolution) throws Exception {
        CommonConstants.HvType hvType = request.getHvType();
        Job.TYPE jobType = request.getJobType();
        EventConstants.ACTIVITY activity = request.getActivity();
        SiteRecoveryAction siteRecoveryAction = request.getSiteRecoveryAction();
        // Only-primary mode rejects any replacement: it warns, notifies and fails.
        if (useOnlyPrimaryTransporter(replacementTransporterMode)) {
            alerter.l7warn(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.prohibited");
            notifyReplacementTransporterError(job, siteRecoveryAction, jobType, hvType, transporterHost, otherTransporterHost, sourceLu, sourceObject, activity);
            return new ValidateTransportersResponse(SelectAndLockTransportersResponse.fail(false));
        }

        // Auto mode leaves the replaced side null so that a transporter is selected for it later.
        // Only the other side is kept.
        if (autoSelectReplacementTransporter(replacementTransporterMode)) {
            return isSource ? new ValidateTransportersResponse(null, otherTransporterHost) : new ValidateTransportersResponse(otherTransporterHost, null);
        } else {
            // send notification
            alarm(new ManualTransporterNotAvailableWithReplacementAlarm(job, siteRecoveryAction, transporterHost, replacementTransporterHost));
            // Manual mode: the replacement is checked in the slot of the side it replaces, paired
            // with the other side's transporter.
            boolean validate;
            if (isSource) {
                validate =
                        AbstractTransporterSelectionService.this.validateManualTransporters(job, hvType, sourceObject, replacementTransporterHost, otherTransporterHost, null, null, sourceLu, targetLu,
                                request.getSourceObject(), useRemoteHostnameResolution);
            } else {
                validate =
                        AbstractTransporterSelectionService.this.validateManualTransporters(job, hvType, sourceObject, otherTransporterHost, replacementTransporterHost, null, null, sourceLu, targetLu,
                                request.getSourceObject(), useRemoteHostnameResolution);
            }
            if (!validate) {
                alerter.l7warn(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.prohibited");
                alarm(new EventJoex29(job, siteRecoveryAction, replacementTransporterHost, sourceObject, describe(request.getActivity(), hvType, InventoryTypeService.toVid(sourceObject))));
                return new ValidateTransportersResponse(SelectAndLockTransportersResponse.fail(false));
            }
            // On success the replacement takes the slot of the side it replaces.
            return isSource ? new ValidateTransportersResponse(replacementTransporterHost, otherTransporterHost) : new ValidateTransportersResponse(otherTransporterHost, replacementTransporterHost);
        }
    }

    /**
     * Picks the source transporter. A validated candidate wins. Failing that, the replacement mode
     * decides between failing, auto selection (null, null) and checking the manual replacement.
     */
    private ValidateTransportersResponse selectSourceTransporter(SelectAndLockTransportersRequest request, Job job, Identifiable sourceHost, Identifiable sourceVm,
            TransporterHost candidateTransporter, TransporterHost candidateReplacementTransporter, CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementTransporterMode, boolean tTransporterFixed,
            boolean isTargetTransporterSame, Map<Long, TransporterFitnessResult> sourceTransporterCandidates, Map<Long, TransporterFitnessResult> targetTransporterCandidates,
            Map<Long, List<TransporterFitnessResult>> transporterToTransporter, TransporterHost tTransporterHost) {
        CommonConstants.HvType hvType = request.getHvType();

        boolean validateSourceTransporter = validateSourceTransporter(candidateTransporter, candidateReplacementTransporter, replacementTransporterMode, job, request.getSiteRecoveryAction(), request.getActivity(),
                sourceHost, sourceVm, sourceTransporterCandidates, targetTransporterCandidates, transporterToTransporter, isTargetTransporterSame, tTransporterFixed, tTransporterHost, request.getSrcInfo(), hvType);

        ValidateTransportersResponse response;
        if (validateSourceTransporter) {
            response = new ValidateTransportersResponse(candidateTransporter, null);
        } else if (useOnlyPrimaryTransporter(replacementTransporterMode)) {
            response = new ValidateTransportersResponse(SelectAndLockTransportersResponse.fail(false));
        } else if (autoSelectReplacementTransporter(replacementTransporterMode)) {
            // Both slots null means "no fixed choice", which differs from a failed response.
            response = new ValidateTransportersResponse(null, null);
        } else {
            // The replacement is checked with mode NONE and no replacement of its own, so a
            // failure here cannot fall back a second time.
            boolean validateReplacementTh = validateSourceTransporter(candidateReplacementTransporter, null, CommonConstants.REPLACEMENT_TRANSPORTER_MODE.NONE, job, request.getSiteRecoveryAction(), request.getActivity(), sourceHost, sourceVm,
                    sourceTransporterCandidates, targetTransporterCandidates, transporterToTransporter, isTargetTransporterSame, tTransporterFixed, tTransporterHost, request.getSrcInfo(), hvType);
            if (validateReplacementTh) {
                response = new ValidateTransportersResponse(candidateReplacementTransporter, null);
            } else {
                response = new ValidateTransportersResponse(SelectAndLockTransportersResponse.fail(false));
            }
        }
        return response;
    }

    /**
     * Mirrors selectSourceTransporter for the target side. Results go into the target slot of the
     * response.
     */
    private ValidateTransportersResponse selectTargetTransporter(SelectAndLockTransportersRequest request, Job job, Identifiable targetHost, Identifiable sourceVm,
            TransporterHost candidateTransporter, TransporterHost candidateReplacementTransporter, CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementTransporterMode, boolean sTransporterFixed,
            Map<Long, TransporterFitnessResult> sourceTransporterCandidates, Map<Long, TransporterFitnessResult> targetTransporterCandidates, Map<Long, List<TransporterFitnessResult>> transporterToTransporter,
            TransporterHost sTransporterHost) {
        CommonConstants.HvType hvType = request.getHvType();
        ValidateTransportersResponse response;
        boolean validateTargetTransporter = validateTargetTransporter(candidateTransporter, candidateReplacementTransporter, replacementTransporterMode, job, request.getSiteRecoveryAction(),
                request.getActivity(), targetHost, sourceVm, sourceTransporterCandidates, targetTransporterCandidates, transporterToTransporter, sTransporterFixed, sTransporterHost, request.getSrcInfo(), hvType);
        if (validateTargetTransporter) {
            response = new ValidateTransportersResponse(null, candidateTransporter);
        } else if (useOnlyPrimaryTransporter(replacementTransporterMode)) {
            response = new ValidateTransportersResponse(SelectAndLockTransportersResponse.fail(false));
        } else if (autoSelectReplacementTransporter(replacementTransporterMode)) {
            response = new ValidateTransportersResponse(null, null);
        } else {
            // Mode NONE and a null replacement stop the check from falling back again.
            boolean validateReplacementTransporter = validateTargetTransporter(candidateReplacementTransporter, null, CommonConstants.REPLACEMENT_TRANSPORTER_MODE.NONE, job, request.getSiteRecoveryAction(), request.getActivity(),
                    targetHost, sourceVm, sourceTransporterCandidates, targetTransporterCandidates, transporterToTransporter, sTransporterFixed, sTransporterHost, request.getSrcInfo(), hvType);
            if (validateReplacementTransporter) {
                response = new ValidateTransportersResponse(null, candidateReplacementTransporter);
            } else {
                response = new ValidateTransportersResponse(SelectAndLockTransportersResponse.fail(false));
            }
        }
        return response;
    }

    /**
     * Locks source, then target, then proxy, all under one owner. A host shared by several roles
     * is locked once. On any failure every lock taken so far is released before rethrowing.
     */
    protected List<LockContainer> lockTransporters(TransporterHost sTransporterHost, TransporterHost tTransporterHost, @N TransporterHost proxyTransporterHost, Job job) throws Exception {
        List<LockContainer> lockContainers = new ArrayList<>();
        try {
            LockingConstants.LOCK_REASON lockReason = getLockReason(job);
            LockOwner lockOwner = LockOwner.create(Lang.get("services.transporter.lock.job.run"));
            LockContainer lock;
            LockTransporterForProcessingRequest request = new LockTransporterForProcessingRequest(
                    sTransporterHost, lockOwner, lockReason, false, true, false);
            lock = transporterService.lockTransporterForProcessing(request);
            // The lock is added to the list before the assertion, so a lock that comes back not
            // held is still passed to unlock in the catch.
            lockContainers.add(lock);
            LockUtils.assertLocked(lock);
            if (!sTransporterHost.getId().equals(tTransporterHost.getId())) {
                request = new LockTransporterForProcessingRequest(tTransporterHost, lockOwner, lockReason, false,
                        true, false);
                lock = transporterService.lockTransporterForProcessing(request);
                lockContainers.add(lock);
                LockUtils.assertLocked(lock);
            }
            if (proxyTransporterHost != null && !proxyTransporterHost.getId().equals(sTransporterHost.getId())
                    && !proxyTransporterHost.getId().equals(tTransporterHost.getId())) {
                request = new LockTransporterForProcessingRequest(proxyTransporterHost, lockOwner, lockReason, false,
                        true, false);
                lock = transporterService.lockTransporterForProcessing(request);
                lockContainers.add(lock);
                LockUtils.assertLocked(lock);
            }
            return lockContainers;
        } catch (Throwable t) {
            unlock(lockContainers);
            // The original throwable propagates after cleanup.
            throw t;
        }
    }

    /**
     * Hook for subclasses that need to handle the transporter power state; does nothing by default.
     */
    protected void handleTransporterPowerState(TransporterHost sTransporterHost, TransporterHost tTransporterHost, Identifiable sourceObject, boolean isRetry) throws TransporterServiceException {}

    /**
     * Maps the job type to the reason recorded on transporter locks. FILE_LEVEL shares the backup
     * reason. Any type without a case throws, so a new job type needs its own case here.
     */
    protected LockingConstants.LOCK_REASON getLockReason(Job job) {
        LockingConstants.LOCK_REASON lockReason;
        switch (job.getType()) {
            case FILE_LEVEL:
            case BACKUP:
                lockReason = LockingConstants.LOCK_REASON.BACKUP_JOB_RUN;
                break;
            case REPLICATION:
                lockReason = LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN;
                break;
            case REAL_TIME_REPLICATION:
                lockReason = LockingConstants.LOCK_REASON.REAL_TIME_REPLICATION_JOB_RUN;
                break;
            case BACKUP_COPY:
                lockReason = LockingConstants.LOCK_REASON.BACKUP_COPY_JOB_RUN;
                break;
            case RECOVERY_VMS:
                lockReason = LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN;
                break;
            case REPLICA_FAILOVER:
                lockReason = LockingConstants.LOCK_REASON.REPLICA_FAILOVER_JOB_RUN;
                break;
            case REPLICA_FAILBACK:
                lockReason = LockingConstants.LOCK_REASON.REPLICA_FAILBACK_JOB_RUN;
                break;
            case FLASH_BOOT:
                lockReason = LockingConstants.LOCK_REASON.FLASH_BOOT;
                break;
            case SITE_RECOVERY:
                lockReason = LockingConstants.LOCK_REASON.SITE_RECOVERY_ACTION;
                break;
            case RECOVERY_VMS_FROM_TAPE:
                lockReason = LockingConstants.LOCK_REASON.RECOVERY_VMS_FROM_TAPE;
                break;
            case RECOVERY_BACKUPS_FROM_TAPE:
                lockReason = LockingConstants.LOCK_REASON.RECOVERY_BACKUPS_FROM_TAPE;
                break;
            default:
                throw new FeatureNotSupportedException("not supported job type");
        }
        return lockReason;
    }

    /**
     * A null list is tolerated. Locks are released in list order.
     */
    protected void unlock(List<LockContainer> lockContainers) {
        if (lockContainers != null) {
            lockContainers.forEach(transporterService::unlock);
        }
    }

    /**
     * Releases locks and then removes the registered load, but only when the initial lock response
     * succeeded. Every failure is logged and swallowed, and noRollbackFor keeps it from marking
     * the transaction for rollback.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public void unlockTransporters(UnlockTransportersRequest request) {
        try {
            SelectAndLockTransportersResponse initialResponse = request.getTransporterLockResponse();
            if (initialResponse != null && initialResponse.isSuccess()) {
                unlock(initialResponse.getLockContainers());
                if (request.getTransporterLoadResult() != null) {
                    transporterService
                            .removeTransporterLoad(new RemoveTransporterLoadRequest(request.getTransporterLoadResult().getRequestId()));
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Each source transporter maps to the whole target list and each target to the whole source
     * list. A transporter present in both lists ends up mapped to the source list, because the
     * second loop overwrites it.
     */
    protected void generateNoTransporterToTransporterConnectionAlarm(Job job, SourceObjectInfo sourceObjectInfo, List<TransporterHost> sourceTransporterList, List<TransporterHost> targetTransporterList,
            EventConstants.ACTIVITY activity, CommonConstants.HvType hvType) {
        Map<TransporterHost, List<TransporterHost>> map = new HashMap<>(3);
        for (TransporterHost sourceTransporter : sourceTransporterList) {
            map.put(sourceTransporter, targetTransporterList);
        }
        for (TransporterHost targetTransporter : targetTransporterList) {
            map.put(targetTransporter, sourceTransporterList);
        }
        alarm(new NoTransporterToTransporterConnectionAlarm(job, sourceObjectInfo, map, describe(activity, hvType)));
    }

    /**
     * Adds every usable source-to-target path for one source candidate to dataPaths. The cost is
     * the sum of the fitness values along the path. Without a fixed target,
     * transporterToTargetHost must be non-null.
     */
    protected void findBestTarget(TransporterFitnessResult sTfr, Map<Long, TransporterFitnessResult> transporterToTargetHost,
            Map<Long, List<TransporterFitnessResult>> transporterToTransporter, TransporterHost tTransporterHost, List<DataPath> dataPaths) {
        TransporterHost sourceCandidate = sTfr.getTransporterHost();
        Long sourceCandidateId = sourceCandidate.getId();
        // A fixed target transporter allows only the one path to it, and only if a link to it is
        // known. Its target-host fitness is added when present, else 0. Example: 1.0 + 0.5 + no
        // entry = 1.5.
        if (tTransporterHost != null) {
            TransporterFitnessResult tTfr = transporterToTargetHost == null ? null : transporterToTargetHost.get(tTransporterHost.getId());
            TransporterFitnessResult peerTfr = getTransporterLinkFitness(sourceCandidate, tTransporterHost, transporterToTransporter);
            if (peerTfr != null) {
                float cost = sTfr.getFitnessValue() + peerTfr.getFitnessValue() + (tTfr == null ? 0.0f : tTfr.getFitnessValue());
                dataPaths.add(new DataPath(sourceCandidate, tTransporterHost, cost));
            }
            return;
        }
        // check accessibility of target host by source transporter
        TransporterFitnessResult tTfr = transporterToTargetHost.get(sourceCandidateId);
        // Direct path: the candidate itself reaches the target host and serves as both ends.
        // Example: 2.0 + 3.0 = 5.0.
        if (tTfr != null) {
            float cost = sTfr.getFitnessValue() + tTfr.getFitnessValue();
            dataPaths.add(new DataPath(sourceCandidate, sourceCandidate, cost));
        }
        // check accessibility of target host by source transporter peers
        // (links in both directions)
        List<TransporterFitnessResult> accessiblePeers = new ArrayList<>(5);
        // Links stored under the candidate's own id.
        List<TransporterFitnessResult> directlyAccessiblePeers = transporterToTransporter.get(sourceCandidateId);
        if (directlyAccessiblePeers != null) {
            accessiblePeers.addAll(directlyAccessiblePeers);
        }
        // Links stored under other transporters that point back to the candidate are reversed, so
        // a link counts in either direction. A link stored both ways yields two equal paths.
        for (Long transporterId : transporterToTransporter.keySet()) {
            if (transporterId.equals(sourceCandidateId)) {
                continue;
            }
            List<TransporterFitnessResult> peers = transporterToTransporter.get(transporterId);
            if (peers != null) {
                for (TransporterFitnessResult peerTfr : peers) {
                    if (peerTfr.getTransporterHost().getId().equals(sourceCandidateId)) {
                        // The peer host is loaded by id. The link's fitness and ipChecked flag are
                        // kept.
                        accessiblePeers.add(new TransporterFitnessResult((TransporterHost) gr.get(TransporterHost.class, transporterId), peerTfr.getFitnessValue(),
                                peerTfr.getIpChecked()));
                    }
                }
            }
        }
        for (TransporterFitnessResult peerTfr : accessiblePeers) {
            // The map may hold null values, hence the null check after containsKey. Example: 2.0 +
            // 1.5 + 3.0 = 6.5.
            if (transporterToTargetHost.containsKey(peerTfr.getTransporterHost().getId())) {
                tTfr = transporterToTargetHost.get(peerTfr.getTransporterHost().getId());
                if (tTfr != null) {
                    float cost = sTfr.getFitnessValue() + peerTfr.getFitnessValue() + tTfr.getFitnessValue();
                    dataPaths.add(new DataPath(sourceCandidate, tTfr.getTransporterHost(), cost));
                }
            }
        }
    }
}
