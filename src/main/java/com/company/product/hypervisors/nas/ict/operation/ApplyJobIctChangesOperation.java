/*
 * Brings NAS backup jobs in line with the current inventory. Each container that is a policy or a
 * NAS object has its current file shares compared with the job's objects. New accessible shares
 * are appended as source objects, each with a log line and an auto-add alarm. Job objects that no
 * kept container produced go to handleVmMovedOutOfSlu. The whole run is one transaction rolled
 * back on any Throwable; runs caused by a job run are ignored, and every recovery-style
 * construction hook throws FeatureNotSupportedException.
 */
package com.company.product.hypervisors.nas.ict.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.model.NasGroup;
import com.company.product.hypervisors.nas.discovery.core.services.NasFileShareService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.events.SourceItemAutoAddedToJobAlarm;
import com.company.product.services.ict.integration.AbstractApplyJobIctChangesOperation;
import com.company.product.services.ict.model.IctModificationItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceContainer;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Applies inventory changes to NAS backup jobs: file shares that appeared under a job's discovery
 * item, NAS group or policy container are added to the job, and job objects no longer found under
 * any container are handled as moved out.
 */
@Component("NasApplyJobIctChangesOperation")
public class ApplyJobIctChangesOperation extends AbstractApplyJobIctChangesOperation {

    /**
     * Finds the share of a discovery item and the shares of a NAS group for
     * collectChildFileShares.
     */
    @Autowired
    private NasFileShareService nasFileShareService;

    @Override
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void run(Job job, IctService.REASON reason, List<IctModificationItem> modifications) throws IctServiceException {
        try {
            // A JOB_RUN reason returns before anything is read or changed, so any modifications
            // passed with it are not handled either.
            if (IctService.REASON.JOB_RUN.equals(reason)) {
                return;
            }
            // The reattached job replaces the parameter, so every later read and the final save
            // use it.
            job = gr.reattach(job);
            switch (job.getType()) {
                case BACKUP:
                    handleInventoryItemsMovements(job, job.getContainers(), job.getObjects(), job.getJobOptions().getExcludedVid());
                    break;
                // A job of any other type fails the whole run: the exception is wrapped as
                // IctServiceException and the transaction rolls back.
                default:
                    throw new FeatureNotSupportedException("unsupported job type: " + job.getType());
            }
            // Modification events are handled only after the movements, and only when the list is
            // neither null nor empty.
            if (modifications != null && !modifications.isEmpty()) {
                handleModificationEvents(modifications);
            }
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    private void handleInventoryItemsMovements(Job job, List<? extends SourceContainer> sourceContainers,
                                               List<? extends SourceObject> sourceObjects, List<String> excludedVidList) throws Exception {
        // New objects take positions after the highest existing one. For example, with a maximum
        // of 7, two new shares get 8 and then 9.
        int lastPosition = getMaxPosition(sourceContainers, sourceObjects);
        // Built with no container given. Its keys seed sourceVidSet, and it is used again at the
        // end to pick the moved-out objects.
        Map<String, ? extends SourceObject> mappings = getSourceVidToSourceObjectMapping(sourceObjects, null);
        // A separate set, because vids are removed from it during the scan while mappings must
        // stay whole for the final call.
        Set<String> sourceVidSet = new HashSet<>(mappings.keySet());
        Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(job);

        for (SourceContainer sourceContainer : sourceContainers) {
            boolean isPolicy = isPolicyContainer(sourceContainer.getSourceVid());
            TypeInfo sourceLuTypeInfo = InventoryTypeService.getTypeInfoFromVid(sourceContainer.getSourceVid());
            // Policy containers are kept whatever their type; any other container is kept only
            // when its vid is of the NAS hypervisor type.
            if (!isPolicy && sourceLuTypeInfo.getHvType() != CommonConstants.HvType.NAS) {
                continue;
            }
            // If a container's object can no longer be loaded, the container is logged and
            // skipped. Its shares are then not removed from sourceVidSet, so their job objects
            // count as moved out unless another container finds them.
            Identifiable sourceLu = (Identifiable) InventoryUtils.get(gr, sourceContainer.getSourceVid());
            if (sourceLu == null) {
                alerter.l7error(logPrefixOptions, "services.job.ict.cannot.find.lu", new Object[]{sourceContainer.getSourceVid()});
                continue;
            }
            // A policy container takes its candidates from the job's policy rules; any other
            // container takes them from its own discovery item or NAS group.
            List<NasFileShare> candidateList = isPolicy ? collectObjectsByPolicyRuleGroup(job) : collectChildFileShares(sourceLu);
            // Excluded shares are dropped before the set bookkeeping. An excluded share that is
            // still a job object therefore stays in sourceVidSet and is handled as moved out. A
            // null exclusion list excludes nothing.
            candidateList.removeIf(share -> excludedVidList != null && excludedVidList.contains(InventoryTypeService.toVid(share)));
            // Objects already listed under this container; a share found among them is not added
            // again.
            Map<String, ? extends SourceObject> currentLuSourceVidSet = getSourceVidToSourceObjectMapping(sourceObjects, sourceContainer);

            for (NasFileShare fileShare : candidateList) {
                String sourceVid = InventoryTypeService.toVid(fileShare);
                // The share is marked as still present before any of the skips below, so an
                // inaccessible or skipped share never counts as moved out.
                sourceVidSet.remove(sourceVid);
                if (currentLuSourceVidSet.containsKey(sourceVid)) {
                    continue;
                }
                // An inaccessible new share is logged and not added.
                if (!fileShare.isAccessible()) {
                    alerter.l7info(Options.prefixedBy(job), "vmware.services.job.ict.cannot.add2",
                            new Object[]{fileShare.getName(), sourceLu.getName()});
                    continue;
                }
                // When the utility service says to skip new items, the share is not added, but the
                // moved-out handling still runs at the end.
                if (ictOperationUtilityService.shouldSkipNewSourceItem()) {
                    continue;
                }
                // Only the first target vid is used. With an empty target list, get(0) throws and
                // the whole run rolls back.
                String targetStorageVid = sourceContainer.getTargetVid().get(0);
                // Only the job, container, vid, position, name and target storage are filled in;
                // every other optional detail is null or false.
                SourceObject sourceObject = constructSourceObjectForVm(job, sourceContainer, sourceVid, lastPosition + 1,
                        fileShare.getName(), null, targetStorageVid, null, null, null, null, null, false, null, null);
                addSourceObjectToParent(job, sourceObject);
                // Incremented only after an add, so skipped shares leave no gaps in the positions.
                lastPosition++;
                alerter.l7info(logPrefixOptions, "services.ict.add.ict4",
                        new Object[]{fileShare.getName(), sourceVid, sourceLu.getName(), sourceContainer.getSourceVid()});
                // One alarm per added share, described from the share's own hypervisor type and
                // vid.
                alerter.alarmWarningLazy(EventConstants.SOURCE.ICT, new SourceItemAutoAddedToJobAlarm(job, fileShare,
                        eventRenderingService.describe(EventConstants.ACTIVITY.NONE, fileShare.getHvType(), sourceVid)));
            }
        }
        // The vids left in sourceVidSet are those that no kept container produced; they go,
        // together with mappings, to the moved-out handling.
        handleVmMovedOutOfSlu(job, CollectionUtils.collect(mappings, sourceVidSet));
        // The job is passed to gr.saveAndFlush once, after all containers and the moved-out
        // handling.
        gr.saveAndFlush(job);
    }

    /**
     * The file share of a discovery item, or the file shares of a NAS group.
     */
    private List<NasFileShare> collectChildFileShares(Identifiable parent) {
        List<NasFileShare> fileShares = new ArrayList<>();
        // Any other parent type, or an item without a share, gives an empty list, so that
        // container adds nothing. The list is a new ArrayList, so the caller's removeIf can change
        // it.
        if (parent instanceof NasDiscoveryItem) {
            NasFileShare fileShare = nasFileShareService.getByDi((NasDiscoveryItem) parent);
            if (fileShare != null) {
                fileShares.add(fileShare);
            }
        } else if (parent instanceof NasGroup) {
            fileShares.addAll(nasFileShareService.getByNasGroup((NasGroup) parent));
        }
        return fileShares;
    }

    @Override
    public void runOnSiteRecoveryAction(SiteRecoveryAction action, IctService.REASON reason, List<IctModificationItem> modifications) throws IctServiceException {
        // Site recovery is rejected outright, and the exception is thrown as it is.
        throw new FeatureNotSupportedException("Site Recovery for NAS is not implemented");
    }

    /**
     * This hook and the four after it always throw, so no NAS source object is ever built for
     * recovery, flash boot, failover, failback or replication from backup.
     */
    @Override
    protected SourceObject constructSourceObjectForRecovery(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, BackupObject bo) {
        throw new FeatureNotSupportedException("Recovery jobs are not supported for NAS");
    }

    @Override
    protected SourceObject constructSourceObjectForFlashBoot(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, BackupObject bo) {
        throw new FeatureNotSupportedException("Flash boot is not supported for NAS");
    }

    @Override
    protected SourceObject constructSourceObjectForFailover(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, VirtualMachine vm) {
        throw new FeatureNotSupportedException("Failover is not supported for NAS");
    }

    @Override
    protected SourceObject constructSourceObjectForFailback(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, VirtualMachine vm) {
        throw new FeatureNotSupportedException("Failback is not supported for NAS");
    }

    @Override
    protected SourceObject constructSourceObjectForReplicationFromBackup(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, BackupObject bo) {
        throw new FeatureNotSupportedException("Replication from backup is not supported for NAS");
    }
}
