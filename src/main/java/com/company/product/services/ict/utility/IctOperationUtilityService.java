/*
 * Runs ICT on jobs and site recovery actions and supplies the per-source checks that collect
 * operations call. A run first asks a collect operation for modifications and then passes them to
 * an apply operation; only the job path holds an exclusive lock during the apply step. The disk
 * and NIC checks walk a savepoint's virtual disks and NICs and take matching entries out of a map
 * the caller owns. For each unmatched component they add a new-disk or new-NIC alarm to the
 * response, marked as remapped when an identifier match exists. Parent handling accepts only Job
 * and SiteRecoveryAction, and two settings switches can suppress new disks and new source items.
 */
package com.company.product.services.ict.utility;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.CheckIctChangesResponse;
import com.company.product.services.ict.call.RunIctOnJobRequest;
import com.company.product.services.ict.call.RunIctOnSiteRecoveryActionRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.events.VmNewDiskAddedAlarm;
import com.company.product.services.ict.events.VmNewNicAddedAlarm;
import com.company.product.services.ict.events.VmNoMappedDisksRunAlarm;
import com.company.product.services.ict.integration.AbstractApplyJobIctChangesOperation;
import com.company.product.services.ict.integration.AbstractCollectIctChangesOperation;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.utils.ValidationUtils;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class IctOperationUtilityService {

    /**
     * Field-level alerter used by the checks and switches below; runIctOnJob takes its own alerter
     * parameter, which shadows this one.
     */
    @Autowired
    @Qualifier("AlerterIct")
    protected Alerter alerter;

    @Autowired
    protected EventRenderingService eventRenderingService;

    /**
     * Resolver for inventory lookups, and for read blocks that reattach site recovery actions
     * before their job is touched.
     */
    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected VolatileObjectService volatileObjectService;

    @Autowired
    protected LockService lockService;

    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    /**
     * Collects first, with no lock held, then takes an exclusive APPLY_ICT lock on the job and
     * applies the collected modifications only if the lock is granted.
     */
    public void runIctOnJob(RunIctOnJobRequest request,
                            AbstractCollectIctChangesOperation collectJobIctChangesOperation,
                            AbstractApplyJobIctChangesOperation applyJobIctChangesOperation,
                            LockOwner lockOwner,
                            Alerter alerter) throws IctServiceException {
        try {
            Job job = request.getJob();
            CheckIctChangesResponse response = collectJobIctChangesOperation.checkJobForIct(job, request.getReason());

            LockResult lock = null;
            try {
                lock = lockService.lock(LockRequest.exclusive(job, lockOwner, true, 0, 0, LockingConstants.LOCK_REASON.APPLY_ICT));
                if (lock.notGranted()) {
                    // A refused lock is logged through the alerter passed in, not the field,
                    // naming the blocking activity; the method then returns without applying and
                    // without error.
                    alerter.l7info("services.job.ict.cannot.lock", job.getName(), LockUtils.getBlockingActivity(lock, gr));
                    return;
                }

                applyJobIctChangesOperation.run(job, request.getReason(), response.getModifications());
            } finally {
                // Runs on every exit, including the early return after a refused lock, so the lock
                // result is always handed back to the lock service.
                lockService.unlock(lock);
            }
        } catch (Throwable t) {
            // Collect, lock and apply failures all reach the caller wrapped as
            // IctServiceException.
            throw new IctServiceException(t);
        }
    }


    /**
     * Same collect-then-apply flow as runIctOnJob, but no lock is requested for a site recovery
     * action.
     */
    public void runIctOnSiteRecoveryAction(RunIctOnSiteRecoveryActionRequest request,
                                           AbstractCollectIctChangesOperation collectJobIctChangesOperation,
                                           AbstractApplyJobIctChangesOperation applyJobIctChangesOperation) throws IctServiceException {
        try {
            SiteRecoveryAction action = request.getAction();
            CheckIctChangesResponse response = collectJobIctChangesOperation.checkSiteRecoveryActionForIct(action, request.getReason());
            applyJobIctChangesOperation.runOnSiteRecoveryAction(action, request.getReason(), response.getModifications());
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    ///////////////////////// Disk Mappings ////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    public CheckResult checkDiskMappings(SourceObject sourceObject,
                                         Identifiable sourceObjectParent,
                                         Identifiable sourceObjectItem,
                                         Savepoint savepoint,
                                         EventConstants.ACTIVITY activity,
                                         IctService.REASON reason,
                                         Map<String, ComponentMapping> mappingsToRemove,
                                         RunIctOnSourceObjectResponse response) throws Exception {

        // Set when at least one disk either has a mapping that is not skipped or produced a
        // new-disk alarm; only this decides the failure below.
        boolean hasValidDiskMappings = false;
        RunIctOnSourceObjectResponse.RUN run = RunIctOnSourceObjectResponse.RUN.NEUTRAL;
        RunIctOnSourceObjectResponse.RETRY retry = RunIctOnSourceObjectResponse.RETRY.NEUTRAL;

        CommonConstants.HvType hvType = getHvType(sourceObjectParent);
        Job job = getJob(sourceObjectParent);

        for (VmVirtualDisk vd : savepoint.getVirtualDisks()) {
            // Removing rather than reading consumes the entry, so after the loop the caller's map
            // keeps only mappings whose disk vid is not among the savepoint's disks.
            ComponentMapping mapping = mappingsToRemove.remove(InventoryTypeService.toVid(vd));

            if (mapping == null) {
                // A disk with no mapping by vid may still match an existing mapping by disk
                // identifier, which turns the new-disk alarm into a remap.
                ComponentMapping identifierMapping = getIdentifierTargetStorageMapping(sourceObject, vd);

                // With the skip switch on, a truly new disk gets no alarm and does not count as
                // valid; a disk with an identifier match is still reported.
                if (identifierMapping == null && shouldSkipNewDisk()) continue;

                // The activity description uses the hypervisor type of the parent, which for a
                // site recovery action comes from the action rather than the job.
                VmNewDiskAddedAlarm alarm = new VmNewDiskAddedAlarm(job, vd, sourceObjectItem, eventRenderingService.describe(activity, hvType));
                if (identifierMapping != null) {
                    alarm.setRemapped(true).setExistingMapping(identifierMapping);
                }
                response.addToModification(alarm);
                hasValidDiskMappings = true;
            }

            // A mapping marked skipped is consumed but does not count, so a VM whose disks are all
            // skipped has no valid mapping.
            if (mapping != null && !mapping.isSkipped()) {
                hasValidDiskMappings = true;
            }
        }

        // Only a job run can fail here. For example, two disks with skipped mappings, or an empty
        // disk list, give FAIL with retry PROHIBITED; any other reason returns NEUTRAL/NEUTRAL.
        if (IctService.REASON.JOB_RUN.equals(reason) && !hasValidDiskMappings) {
            alerter.alarmError(EventConstants.SOURCE.ICT, new VmNoMappedDisksRunAlarm(job, sourceObjectItem, eventRenderingService.describe(activity, job.getHvType())));
            run = RunIctOnSourceObjectResponse.RUN.FAIL;
            retry = RunIctOnSourceObjectResponse.RETRY.PROHIBITED;
        }

        return new CheckResult(run, retry);
    }

    /**
     * First disk-type mapping in list order wins: either its source disk still resolves and has
     * the same identifier, or its stored source identifier is not blank and equals the disk's.
     */
    private ComponentMapping getIdentifierTargetStorageMapping(SourceObject sourceObject, VmVirtualDisk vd) {
        List<? extends ComponentMapping> mappings = sourceObject.getComponentMappings();
        ComponentMapping existingIdentifierMapping = null;
        for (ComponentMapping mapping : mappings) {
            if (!InventoryTypeService.isVirtualDisk(mapping.getSourceVid())) continue;

            // A source disk that no longer resolves falls through to the stored source identifier
            // check below.
            VmVirtualDisk mappingDisk = (VmVirtualDisk) InventoryUtils.get(gr, mapping.getSourceVid());
            if (mappingDisk != null && mappingDisk.getDiskIdentifier().equals(vd.getDiskIdentifier())) {
                existingIdentifierMapping = mapping;
                break;
            }

            if (existingIdentifierMapping == null
                    && StringUtils.isNotBlank(mapping.getSourceIdentifier())
                    && mapping.getSourceIdentifier().equals(vd.getDiskIdentifier())) {
                existingIdentifierMapping = mapping;
                break;
            }
        }
        return existingIdentifierMapping;
    }

    /**
     * NIC counterpart of the disk lookup, matching on the resolved NIC's identifier only; there is
     * no fallback to an identifier stored on the mapping.
     */
    private ComponentMapping getIdentifierTargetNetworkMapping(SourceObject sourceObject, VmVirtualNic nic) {
        List<? extends ComponentMapping> mappings = sourceObject.getComponentMappings();
        ComponentMapping existingIdentifierMapping = null;
        for (ComponentMapping mapping : mappings) {
            if (!InventoryTypeService.isVirtualNic(mapping.getSourceVid())) continue;

            VmVirtualNic mappingNic = (VmVirtualNic) InventoryUtils.get(gr, mapping.getSourceVid());
            if (mappingNic != null && mappingNic.getNicIdentifier().equals(nic.getNicIdentifier())) {
                existingIdentifierMapping = mapping;
                break;
            }
        }
        return existingIdentifierMapping;
    }

    /////////////////////////////////////////////////////////////////////////////
    ///////////////////////// Nic Mappings ////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    public void checkNicMappings(SourceObject sourceObject,
                                 Identifiable sourceObjectParent,
                                 Identifiable sourceObjectItem,
                                 Savepoint savepoint,
                                 Map<String, ComponentMapping> mappingsToRemove,
                                 RunIctOnSourceObjectResponse response) throws Exception {

        Job job = getJob(sourceObjectParent);

        for (VmVirtualNic vn : savepoint.getVirtualNics()) {
            ComponentMapping mapping = mappingsToRemove.remove(InventoryTypeService.toVid(vn));

            if (mapping == null) {
                ComponentMapping identifierMapping = getIdentifierTargetNetworkMapping(sourceObject, vn);
                // Unlike the disk alarm, this alarm carries the source's current target name
                // rather than an activity description.
                VmNewNicAddedAlarm alarm = new VmNewNicAddedAlarm(job, vn, sourceObjectItem, sourceObject.getTargetCurrentName());

                if (identifierMapping != null) {
                    alarm.setRemapped(true).setExistingMapping(identifierMapping);
                }

                response.addToModification(alarm);
            }
        }
    }
    /////////////////////////////////////////////////////////////////////////////
    ///////////////////////// OTHER ICT HELPERS ////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    public Storage detectBestStorage(String diskVid, Identifiable sourceObjectParent, SourceObject sourceObject) throws Exception {
        boolean alreadyExists = false;
        Storage bestStorage = (Storage) InventoryUtils.get(gr, sourceObject.getTargetStorageVid());
        // Free space starts at 0 when the default target storage does not resolve; the null check
        // below then lets the first storage found win.
        long freeSpace = bestStorage == null ? 0L : bestStorage.getFreeSpace();

        Map<String, ComponentMapping> mappings = sourceObject.getComponentVidToMapping();
        // check if mapping is set for the passed diskVid, return null if it is
        if (mappings.containsKey(diskVid)) {
            alreadyExists = true;
        } else {
            // else check if we have another mapping at least, where we can jump in and take the storage from
            for (ComponentMapping mapping : mappings.values()) {
                // Targets with an invalid vid, or that resolve to something other than Storage,
                // are ignored.
                Object target = ValidationUtils.isValidVid(mapping.getTargetVid()) ? InventoryUtils.get(gr, mapping.getTargetVid()) : null;

                // Strictly greater keeps the earlier storage on a tie. For example, a default
                // storage with 100 free and mapped storages with 50 and 200 free yield the one
                // with 200.
                if (target != null && target instanceof Storage && (bestStorage == null || ((Storage) target).getFreeSpace() > freeSpace)) {
                    bestStorage = (Storage) target;
                    freeSpace = ((Storage) target).getFreeSpace();
                }
            }
        }

        if (alreadyExists) {
            return null;
        }

        // Reached only when nothing resolved; the warning names the source item, which must exist
        // in inventory for the lookup to succeed.
        if (bestStorage == null) {
            Identifiable sourceObjectItem = (Identifiable) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            alerter.l7warn(createLogPrefixOptions(sourceObjectParent), "services.job.ict.fail.detect.target.storage", sourceObjectItem.getName());
        }

        return bestStorage;
    }

    ///////////////////////////////////////////////////////////////////////////
    //////////////////////////////// HELPERS /////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    public Options createLogPrefixOptions(Identifiable sourceParent) throws Exception {
        // One-element array so the lambda passed to gr.read can set the result while the local
        // stays effectively final.
        Options[] options = new Options[1];

        if (sourceParent instanceof Job) {
            options[0] = Options.prefixedBy(sourceParent);
        } else if (sourceParent instanceof SiteRecoveryAction) {
            // The action is reattached and its job initialized inside the read block, so the
            // prefix can use the job outside it.
            gr.read(() -> {
                SiteRecoveryAction action = (SiteRecoveryAction) gr.reattach(sourceParent);
                gr.initialize(action.getJob());
                options[0] = Options.prefixedBy(action.getJob(), sourceParent);
            });
        } else {
            throw new FeatureNotSupportedException();
        }

        return options[0];
    }

    /**
     * Reads the type straight from the parent without resolver access; any parent other than Job
     * or SiteRecoveryAction is refused.
     */
    public CommonConstants.HvType getHvType(Identifiable sourceParent) {
        if (sourceParent instanceof Job) {
            return ((Job) sourceParent).getHvType();
        } else if (sourceParent instanceof SiteRecoveryAction) {
            return ((SiteRecoveryAction) sourceParent).getHvType();
        } else {
            throw new FeatureNotSupportedException();
        }
    }

    /**
     * Job parents are returned as given, while a site recovery action's job is loaded inside a
     * resolver read; other parent types are refused.
     */
    public Job getJob(Identifiable sourceParent) throws Exception {
        Job[] job = new Job[1];

        if (sourceParent instanceof Job) {
            job[0] = (Job) sourceParent;
        } else if (sourceParent instanceof SiteRecoveryAction) {
            gr.read(() -> {
                SiteRecoveryAction action = (SiteRecoveryAction) gr.reattach(sourceParent);
                gr.initialize(action.getJob());
                job[0] = action.getJob();
            });
        } else {
            throw new FeatureNotSupportedException();
        }

        return job[0];
    }

    /////////////////////////////////////////////////////////////////////////////////////
    ////////////////// This are feature switches, that when are on,
    ////////////// will make ICT operations not send new source items to jobs
    ///////////////////////////////////////////////////////////////////////////////

    public boolean shouldSkipNewDisk() {
        boolean value = settingsService.getBooleanValue("system.job.ict.skip.new.disk", false);
        if (value) {
            alerter.l7info("services.job.ict.skip.new.disk");
        }
        return value;
    }

    /**
     * Same pattern as shouldSkipNewDisk, driven by its own setting and defaulting to false.
     */
    public boolean shouldSkipNewSourceItem() {
        boolean value = settingsService.getBooleanValue("system.job.ict.skip.new.source.item", false);
        if (value) {
            alerter.l7info("services.job.ict.skip.new.source.item");
        }
        return value;
    }
}
