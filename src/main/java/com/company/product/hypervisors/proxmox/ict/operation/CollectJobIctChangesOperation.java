/*
 * Runs pre-run checks for a Proxmox source object whose parent is a job, picking a list of checks
 * by job type and handing their results to postprocessCheckResponse. All checks share one response
 * object. Java evaluates the arguments of arl left to right, so each check sees the run state and
 * flags set by the calls before it in the same list. checkSourceVm and checkVmPool act only while
 * that run state is still neutral. Any failure is rethrown as an IctServiceException, including a
 * parent that is not a job or an unsupported job type. A separate walk up the object hierarchy
 * reports the highest abnormal item, or stops early at an inaccessible host.
 */
package com.company.product.hypervisors.proxmox.ict.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxPool;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.EventConstants.ACTIVITY;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.ict.IctService.REASON;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse.RETRY;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse.RUN;
import com.company.product.services.ict.integration.AbstractCollectIctChangesOperation;
import com.company.product.services.ict.model.NotAvailableItemInfo;
import com.company.product.services.ict.utility.CheckResult;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.events.EventIct33;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.call.GetVolatileObjectsRequest;
import com.company.product.services.util.volatiles.dto.VolatileObjectShortInfo;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.company.product.utils.CollectionUtils.arl;

/**
 * A Proxmox-specific bean name keeps this bean distinct from other beans whose class has the same
 * simple name, which would otherwise get the same default Spring name.
 */
@Component("ProxmoxCollectJobIctChangesOperation")
public class CollectJobIctChangesOperation extends AbstractCollectIctChangesOperation {

    /**
     * Used by checkSourceVm to list the volatile objects still recorded under the source VM.
     */
    @Autowired
    private VolatileObjectService volatileObjectService;

    /**
     * Declares the Proxmox type enum as the set of types this operation accepts.
     */
    @Override
    protected Class<? extends Enum> getValidTypeClass() {
        return ProxmoxConstants.TYPE.class;
    }

    /**
     * Each case builds its whole check list before post-processing, so every listed check runs
     * even if an earlier one already decided the outcome.
     */
    @Override
    protected RunIctOnSourceObjectResponse doCheckSourceObjectForIct(RunIctOnSourceObjectRequest request) throws IctServiceException {
        try {
            RunIctOnSourceObjectResponse response = new RunIctOnSourceObjectResponse();
            SourceObject sourceObject = request.getSourceObject();
            Identifiable sourceObjectParent = request.getSourceObjectParent();
            ACTIVITY activity = request.getActivity();
            REASON reason = request.getReason();
            List<CheckResult> checkResultList;

            // Only job parents are supported; the exception thrown here is wrapped at the catch
            // below like any other failure.
            if(!(sourceObjectParent instanceof Job)) {
                throw new FeatureNotSupportedException();
            }

            Job job = (Job) sourceObjectParent;
            switch (job.getType()) {
                case BACKUP:
                    checkResultList = arl(
                            updateSourceItem(toCheckRequest(request), response),
                            checkSourceVm(reason, response, sourceObjectParent, sourceObject),
                            checkBackup(reason, activity, response, sourceObject, job),
                            checkUnsupportedProtectionAlarm(reason, activity, response, sourceObjectParent, sourceObject)
                    );
                    break;
                case REPLICATION:
                    // A VM source is checked as a live VM, including its target pool. Any other
                    // source instead goes through updateSourceBo and a backup-replication
                    // savepoint check.
                    if (InventoryTypeService.isVm(sourceObject.getSourceVid())) {
                        checkResultList = arl(
                                updateSourceItem(toCheckRequest(request), response),
                                checkSourceVm(reason, response, sourceObjectParent, sourceObject),
                                checkReplication(reason, activity, response, sourceObject, job),
                                checkVmPool(reason, activity, response, sourceObjectParent, sourceObject),
                                checkUnsupportedProtectionAlarm(reason, activity, response, sourceObjectParent, sourceObject)
                        );
                    }
                    else {
                        checkResultList = arl(
                                updateSourceBo(job, sourceObject.getSourceVid(), activity, response),
                                checkReplication(reason, activity, response, sourceObject, job),
                                checkBackupReplication(reason, activity, response, sourceObject, job)
                        );
                    }
                    break;
                case RECOVERY_VMS:
                    checkResultList = arl(
                            updateSourceBo(job, sourceObject.getSourceVid(), activity, response),
                            checkRecovery(reason, activity, response, sourceObject, job),
                            checkVmPool(reason, activity, response, sourceObjectParent, sourceObject)
                    );
                    break;
                case RECOVERY_VMS_FROM_TAPE:
                    // Tape recovery runs no checks, but the empty list still passes through
                    // postprocessCheckResponse.
                    checkResultList = arl();
                    break;
                case FLASH_BOOT:
                    checkResultList = arl(
                            updateSourceBo(job, sourceObject.getSourceVid(), activity, response),
                            checkFlashBoot(reason, activity, response, sourceObject, job),
                            checkVmPool(reason, activity, response, sourceObjectParent, sourceObject)
                    );
                    break;
                default:
                    // Job types not listed above are rejected and end up wrapped in
                    // IctServiceException.
                    throw new FeatureNotSupportedException();
            }
            postprocessCheckResponse(response, checkResultList);

            return response;
        }
        catch(Throwable t) {
            // Catching Throwable means errors as well as exceptions from any check reach the
            // caller as IctServiceException.
            throw new IctServiceException(t);
        }
    }

    /**
     * Keeps climbing while items are abnormal, so the last abnormal item seen wins. For example,
     * with a normal VM, an abnormal pool and an inaccessible host above it, the pool is recorded
     * first, then the host replaces it and the walk stops. The host test applies only to parents
     * reached by climbing, so a starting host counts only through its condition. Returns null when
     * nothing abnormal is found.
     */
    @Override
    protected NotAvailableItemInfo whatParentIsNotAccessible(Hierarchical item) {
        // Walks up the hierarchy; an inaccessible host stops the search
        Hierarchical lastNotAccessible = null;
        while (item != null) {
            if(!item.getCondition().isNormal()) {
                lastNotAccessible = item;
            }
            if(item.getParent() == null) {
                break;
            }
            item = item.getParent();
            if (item instanceof ProxmoxHost && !((ProxmoxHost) item).getDiscoveryItem().isAccessible()) {
                lastNotAccessible = item;
                break;
            }
        }

        // The cast assumes every item in the hierarchy is also Identifiable; the reported
        // condition is that of the chosen item.
        return lastNotAccessible == null ? null : new NotAvailableItemInfo((Identifiable) lastNotAccessible, lastNotAccessible.getCondition());
    }

    /**
     * Always returns neutral run and retry. Its only effects are the source-volatile flag and a
     * warning, and only on a job run whose response is still neutral.
     */
    private CheckResult checkSourceVm(REASON reason, RunIctOnSourceObjectResponse response, Identifiable sourceObjectParent, SourceObject sourceObject) throws Exception {
        RUN run = RUN.NEUTRAL;
        RETRY retry = RETRY.NEUTRAL;

        if (REASON.JOB_RUN.equals(reason)) {
            if (response.getRun() == RUN.NEUTRAL) {
                // If the VM is no longer in inventory, the check does nothing.
                VirtualMachine sourceVm = InventoryUtils.get(gr, sourceObject.getSourceVid());
                Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceObjectParent);

                if (sourceVm != null) {
                    // Asks for volatile objects of the listed Proxmox types whose parent is this
                    // VM, matched by its plugin identifier.
                    GetVolatileObjectsRequest request = new GetVolatileObjectsRequest()
                            .setParent(sourceVm)
                            .setParentIdentifier(sourceVm.getPluginIdentifier())
                            .setObjectTypes(CollectionUtils.<HasTypeId>arl(
                                    ProxmoxConstants.TYPE.PROXMOX_SNAPSHOT,
                                    ProxmoxConstants.TYPE.PROXMOX_VM_STATE_LOCKED,
                                    ProxmoxConstants.TYPE.PROXMOX_VM_STATE_POWERED_ON,
                                    ProxmoxConstants.TYPE.PROXMOX_VM_STATE_FROZEN,
                                    ProxmoxConstants.TYPE.PROXMOX_DIRTY_BITMAP,
                                    ProxmoxConstants.TYPE.PROXMOX_OVERLAY_FILE,
                                    ProxmoxConstants.TYPE.PROXMOX_DISK
                            ));

                    List<VolatileObjectShortInfo> voDump = volatileObjectService.getParentVolatileObjectInfo(request);

                    // Despite the list's name, it collects the object id of every returned item of
                    // all requested types, not just snapshots.
                    List<String> snapshotNames = new ArrayList<>();
                    if(!voDump.isEmpty()) {
                        for(VolatileObjectShortInfo vo : voDump) {
                            snapshotNames.add(vo.getObjectId());
                        }
                    }

                    // A single returned object is enough to set the flag; the warning logs the
                    // whole dump, one entry per line joined with CRLF.
                    if (snapshotNames.size() > 0) {
                        response.addToFlags(RunIctOnSourceObjectResponse.FLAG.SOURCE_VOLATILE_PRESENT);
                        alerter.l7warn(logPrefixOptions, "proxmox.services.job.ict.vm.snapshots", StringUtils.join(voDump,"\r\n"));
                    }
                }
            }
        }

        return new CheckResult(run, retry);
    }

    /**
     * Always returns neutral. On a job run with a neutral response, it raises an EventIct33 POOL
     * warning alarm when the target pool exists but is not accessible. A pool missing from
     * inventory raises nothing.
     */
    private CheckResult checkVmPool(REASON reason, ACTIVITY activity, RunIctOnSourceObjectResponse response, Identifiable sourceObjectParent,
                                    SourceObject sourceObject) throws Exception {
        RUN run = RUN.NEUTRAL;
        RETRY retry = RETRY.NEUTRAL;

        if (REASON.JOB_RUN.equals(reason)) {
            if (response.getRun() == RUN.NEUTRAL) {
                Identifiable sourceItem = InventoryUtils.get(gr, sourceObject.getSourceVid());
                if (sourceItem != null) {
                    Job job = ictOperationUtilityService.getJob(sourceObjectParent);
                    // The target pool comes from the source object itself, so each source can
                    // point at a different pool.
                    String vid = sourceObject.getTargetPoolVid();
                    ProxmoxPool pool = InventoryUtils.get(gr, vid);

                    if (pool != null && !pool.isAccessible()) {
                        CommonConstants.HvType hvType = ictOperationUtilityService.getHvType(sourceObjectParent);
                        JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(activity, hvType);
                        alerter.alarmWarning(EventConstants.SOURCE.ICT, new EventIct33(job, sourceItem, jobTypeDescriptor, EventIct33.POOL));
                    }
                }
            }
        }

        return new CheckResult(run, retry);
    }

    /**
     * Passes the same savepoint flags as checkBackupReplication. At both call sites the job is
     * passed as sourceObjectParent.
     */
    private CheckResult checkFlashBoot(REASON reason, ACTIVITY activity, RunIctOnSourceObjectResponse response, SourceObject sourceObject, Identifiable sourceObjectParent)
        throws Exception {
        return checkLatestSavepoint(reason, activity, response, sourceObject, sourceObjectParent, true, true, false);
    }

    private CheckResult checkBackupReplication(REASON reason, ACTIVITY activity, RunIctOnSourceObjectResponse response, SourceObject sourceObject,
            Identifiable sourceObjectParent) throws Exception {
        return checkLatestSavepoint(reason, activity, response, sourceObject, sourceObjectParent, true, true, false);
    }

}
