/*
 * Builds the per-object action lists for a VMware FLASH_BOOT run and registers the strategy for
 * that job type and hypervisor. getJobObjectActions reads the job-wide FlashBootJobState from the
 * run context and picks one of three builders: a boot list while starting, a discard list for
 * objects still to be discarded, or an empty list for objects already failed or discarded. Each
 * list uses a single FlashBootDataCopy instance, set to the needed action before it is placed in
 * the lists, so the main run and post run act on the same copy.
 */
package com.company.product.hypervisors.vmware.job.run.strategy.jobObject;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.dataCopy.FlashBootDataCopy;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObjectRuntimeInfo;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.flashBoot.FlashBootJobState;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.stereotype.Component;

/**
 * Flash boots a VMware backup, registered for FLASH_BOOT on VMWARE beside
 * VmwareFlashBootJobRunStrategy. The action list depends on the job's FlashBootJobState.
 */
@Component("VmwareFlashBootJobObjectRunStrategy")
public class FlashBootJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    @PostConstruct
    private void init() {
        // Registers the bean fetched from beanFactory by name, not this, under FLASH_BOOT and
        // VMWARE.
        jobRunnerService.register(Job.TYPE.FLASH_BOOT, CommonConstants.HvType.VMWARE, (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobObjectActionsResponse getJobObjectActions(ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext context) {
        // Only RUN gets actions; any other action type is refused before the state is read.
        if (actionType != ACTION_TYPE.RUN) {
            throw new FeatureNotSupportedException("unsupported action: " + actionType);
        }

        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.FLASH_BOOT;
        // The state is job-wide, so every object in one run is switched on the same value.
        FlashBootJobState.STATE state = context.getActionState(FlashBootJobState.class).getState();

        // STARTING builds the boot list; DISCARDING, RUNNING_VMS and FAILED discard the booted VMs.
        switch (state) {
            case STARTING:
                return createFlashBootList(type, context.getJob().getJobOptions());
            case DISCARDING:
            case RUNNING_VMS:
            case FAILED: {
                JobObjectRuntimeInfo.STATUS jobObjectStatus = sourceObject.getJobObjectRuntimeInfo().getStatus();
                // Objects already FAILED or DISCARDED get no actions.
                if (JobObjectRuntimeInfo.STATUS.FAILED != jobObjectStatus && JobObjectRuntimeInfo.STATUS.DISCARDED != jobObjectStatus) {
                    return createDiscardList(type);
                }
                // Reached for objects whose status is FAILED or DISCARDED, whichever of the three
                // discard states the job is in.
                return createEmptyDiscardList(jobObjectStatus);
            }
            default:
                // A state not listed above throws instead of returning an empty list.
                throw new FeatureNotSupportedException("unsupported flash boot state: " + state);
        }
    }

    /**
     * FAILED keeps the object FAILED, DISCARDED reports it SKIPPED.
     */
    private GetJobObjectActionsResponse createEmptyDiscardList(JobObjectRuntimeInfo.STATUS jobObjectStatus) {
        // Both lists are empty, so the runner has only the default activity and result to record
        // for the object.
        return new GetJobObjectActionsResponse(Collections.emptyList(), Collections.emptyList())
                .setDefaultActivity(EventConstants.ACTIVITY.FLASH_BOOT)
                .setDefaultActionResult(JobObjectRuntimeInfo.STATUS.FAILED == jobObjectStatus ? ACTION_RESULT.FAILED : ACTION_RESULT.SKIPPED);
    }

    private GetJobObjectActionsResponse createDiscardList(EventConstants.ACTIVITY type) {
        // The same DISCARD instance runs in both lists.
        JobObjectAction flashBootDataCopy = create(FlashBootDataCopy.ACTION.DISCARD);
        return new GetJobObjectActionsResponse(
                CollectionUtils.arl((SupportsMainJoRun) create(type, "FlashBootLockResources"), (SupportsMainJoRun) flashBootDataCopy),
                CollectionUtils.arl((SupportsPostJoRun) flashBootDataCopy));
    }

    private GetJobObjectActionsResponse createFlashBootList(EventConstants.ACTIVITY type, JobOptions jobOptions) {
        // The license is read for every boot list but only matters when verification is requested.
        boolean licenseAllowsVv = licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_FLASH_VM_BOOT_VERIFICATION, false);
        boolean runVmVerification = JobOptions.VM_VERIFICATION_TYPE.NONE != jobOptions.getVmVerificationType();
        // A null discard option counts as true; without verification nothing is discarded.
        boolean doDiscard = ObjectUtils.firstNonNull(jobOptions.getVmVerificationDiscard(), true);
        // Example: verification type NONE gives runVmVerification false and so discardAfterBoot
        // false, whatever the discard option says; a non-NONE type with the option null or true
        // gives true, and with it false gives false.
        boolean discardAfterBoot = runVmVerification && doDiscard;
        // The check comes before any action is created, so a refused license yields no list.
        if (runVmVerification && !licenseAllowsVv) {
            throw new FeatureNotSupportedException("VM verification is set but the license prohibits");
        }

        // Created once and placed in both lists, where it is the only post-run action when the VM
        // is discarded after boot.
        JobObjectAction selectAndLockTransporters = create(type, "VmwareSelectAndLockTransporters");

        // These lists must accept add, because the data copy and verification actions are appended
        // below according to the options.
        List<SupportsMainJoRun> mainRunActions = CollectionUtils.arlm(
                (SupportsMainJoRun) create(type, "RecoveryBackupEnforcePreconditionsBeforeLock"),
                (SupportsMainJoRun) create(type, "FlashBootLockResources"),
                (SupportsMainJoRun) create(type, "RecoveryBackupEnforcePreconditionsAfterLock"),
                (SupportsMainJoRun) selectAndLockTransporters);
        List<SupportsPostJoRun> postRunActions = CollectionUtils.arlm((SupportsPostJoRun) selectAndLockTransporters);

        // One data copy instance serves the main list and, when the VM is kept, the post-run list.
        JobObjectAction flashBootDataCopy = create(discardAfterBoot ? FlashBootDataCopy.ACTION.FLASH_BOOT_WITH_DISCARD : FlashBootDataCopy.ACTION.FLASH_BOOT);
        // With verification, the data copy sits between the verification lock and the check.
        if (runVmVerification) {
            // Example with verification on: the main list is the four actions above followed by
            // the verification lock, the data copy and the verification, seven in all.
            mainRunActions.add((SupportsMainJoRun) create(EventConstants.ACTIVITY.VM_VERIFICATION, "VmwareLockVmVerificationResources"));
            mainRunActions.add((SupportsMainJoRun) flashBootDataCopy);
            mainRunActions.add((SupportsMainJoRun) create(EventConstants.ACTIVITY.VM_VERIFICATION, "VmwareFlashBootVmVerification"));
        } else {
            // Without verification the main list has five actions, ending with the data copy.
            mainRunActions.add((SupportsMainJoRun) flashBootDataCopy);
        }
        // FLASH_BOOT_WITH_DISCARD discards in its cleanup after the main run and has no post run.
        if (!discardAfterBoot) {
            postRunActions.add((SupportsPostJoRun) flashBootDataCopy);
        }
        // Example: with no verification the post run holds the transporters and then the data
        // copy; with verification and discard it holds the transporters only.
        return new GetJobObjectActionsResponse(mainRunActions, postRunActions);
    }

    private JobObjectAction create(FlashBootDataCopy.ACTION action) {
        // Each call creates a new data copy bean under the FLASH_BOOT activity, and the action is
        // set on it before the caller places it in any list.
        FlashBootDataCopy flashBootDataCopy = create(EventConstants.ACTIVITY.FLASH_BOOT, FlashBootDataCopy.BEAN_NAME);
        flashBootDataCopy.setAction(action);
        return flashBootDataCopy;
    }
}
