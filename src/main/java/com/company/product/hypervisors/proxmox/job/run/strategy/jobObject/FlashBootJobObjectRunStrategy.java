/*
 * Picks the per-object actions for Proxmox flash boot jobs from the flash boot state kept in the
 * run context. In the STARTING state it builds a boot list from the job options and the license.
 * In the discard-related states it builds a discard list, or an empty response when the object has
 * already failed or been discarded. The data copy action is one bean reconfigured with a
 * FlashBootDataCopy action, and one instance may sit in both the main and the post list.
 */
package com.company.product.hypervisors.proxmox.job.run.strategy.jobObject;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.proxmox.job.run.action.jobObject.dataCopy.FlashBootDataCopy;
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

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.stereotype.Component;

@Component("ProxmoxFlashBootJobObjectRunStrategy")
public class FlashBootJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    @PostConstruct
    private void init() {
        // Registers the bean fetched by beanName for the flash boot job type on Proxmox.
        jobRunnerService.register(Job.TYPE.FLASH_BOOT, CommonConstants.HvType.PROXMOX, (JobObjectRunStrategy)beanFactory.getBean(beanName));
    }

    @Override
    public GetJobObjectActionsResponse getJobObjectActions(ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext context) {
        // Only RUN is handled; any other action type throws before the state is read.
        if (actionType != ACTION_TYPE.RUN) {
            throw new FeatureNotSupportedException("unsupported action: " + actionType);
        }

        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.FLASH_BOOT;
        // The state comes from the FlashBootJobState held in the run context, so the same object
        // gets different lists as that state moves on.
        FlashBootJobState.STATE state = context.getActionState(FlashBootJobState.class).getState();

        switch (state) {
            case STARTING: {
                return createFlashBootList(type, context.getJob().getJobOptions());
            }
            // These three states share the same branch. For example, an object whose status is
            // RUNNING gets the discard list, while one whose status is FAILED or DISCARDED gets
            // the empty response.
            case DISCARDING:
            case RUNNING_VMS:
            case FAILED: {

                JobObjectRuntimeInfo.STATUS jobObjectStatus = sourceObject.getJobObjectRuntimeInfo().getStatus();
                if (JobObjectRuntimeInfo.STATUS.FAILED != jobObjectStatus && JobObjectRuntimeInfo.STATUS.DISCARDED != jobObjectStatus) {
                    return createDiscardList(type);
                }
                return createEmptyDiscardList(jobObjectStatus);
            }
            // Any state other than the four handled above throws FeatureNotSupportedException.
            default:
                throw new FeatureNotSupportedException("unsupported flash boot state: " + state);
        }
    }

    /**
     * Returns no actions and records the flash boot activity with a default result of FAILED for a
     * failed object; any other status, which here means DISCARDED, gets SKIPPED.
     */
    private GetJobObjectActionsResponse createEmptyDiscardList(JobObjectRuntimeInfo.STATUS jobObjectStatus) {
        GetJobObjectActionsResponse response = new GetJobObjectActionsResponse(Collections.emptyList(), Collections.emptyList());
        response.setDefaultActivity(EventConstants.ACTIVITY.FLASH_BOOT)
                .setDefaultActionResult(JobObjectRuntimeInfo.STATUS.FAILED == jobObjectStatus ? ACTION_RESULT.FAILED : ACTION_RESULT.SKIPPED);
        return response;
    }

    /**
     * The discard list locks the flash boot resources and then runs the data copy in DISCARD mode;
     * the same data copy object is also the only entry in the second list.
     */
    private GetJobObjectActionsResponse createDiscardList(EventConstants.ACTIVITY type) {

        JobObjectAction flashBootDataCopy = create(FlashBootDataCopy.ACTION.DISCARD);
        return new GetJobObjectActionsResponse(
                CollectionUtils.arl(create(type, "FlashBootLockResources"), flashBootDataCopy), 
                CollectionUtils.arl(flashBootDataCopy));
    }

    /**
     * Verification runs unless its type is NONE, and a null discard option counts as true. For
     * example, a set verification type with a null discard option gives discardAfterBoot true,
     * which selects FLASH_BOOT_WITH_DISCARD and keeps the data copy out of the post list.
     */
    private GetJobObjectActionsResponse createFlashBootList(EventConstants.ACTIVITY type, JobOptions jobOptions) {
        boolean licenseAllowsSv = licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_FLASH_VM_BOOT_VERIFICATION, false);
        boolean runVmVerification = JobOptions.VM_VERIFICATION_TYPE.NONE != jobOptions.getVmVerificationType();
        boolean doDiscard = ObjectUtils.firstNonNull(jobOptions.getVmVerificationDiscard(), true);
        boolean discardAfterBoot = runVmVerification && doDiscard;
        // A job that asks for verification without the license feature fails here, before any
        // actions are created.
        if (runVmVerification && !licenseAllowsSv) {
            throw new FeatureNotSupportedException("VM verification is set but the license prohibits");
        }

        JobObjectAction selectAndLockTransporters = create(type, "ProxmoxSelectAndLockTransporters");

        // Both lists come from arlm because steps are appended to them below; the transporter
        // action is placed in both.
        GetJobObjectActionsResponse response = new GetJobObjectActionsResponse(
                CollectionUtils.arlm(
                        create(type, "RecoveryBackupEnforcePreconditionsBeforeLock"),
                        create(type, "FlashBootLockResources"),
                        create(type, "RecoveryBackupEnforcePreconditionsAfterLock"),
                        selectAndLockTransporters),
                CollectionUtils.arlm(selectAndLockTransporters));

        JobObjectAction flashBootDataCopy = create(discardAfterBoot ? FlashBootDataCopy.ACTION.FLASH_BOOT_WITH_DISCARD : FlashBootDataCopy.ACTION.FLASH_BOOT);
        // With verification on, the data copy sits between the verification lock and the
        // verification step, so it must run after the lock and before the check.
        if (runVmVerification) {
            response.getMainRunActions().addAll(
                    CollectionUtils.arl(
                            create(EventConstants.ACTIVITY.VM_VERIFICATION, "ProxmoxLockVmVerificationResources"),
                            (SupportsMainJoRun) flashBootDataCopy,
                            create(EventConstants.ACTIVITY.VM_VERIFICATION, "ProxmoxFlashBootVmVerification")
                    ));
        } else {
            response.getMainRunActions().add((SupportsMainJoRun) flashBootDataCopy);
        }

        // The post-run data copy is added only when the discard did not already happen after boot,
        // so the post list either handles the VM or leaves it alone.
        if (!discardAfterBoot) {
            response.getPostRunActions().add((SupportsPostJoRun) flashBootDataCopy);
        }

        return response;
    }

    /**
     * Fetches the ProxmoxFlashBootDataCopy bean under the FLASH_BOOT activity and sets which data
     * copy action it performs.
     */
    private JobObjectAction create(FlashBootDataCopy.ACTION action) {
        FlashBootDataCopy flashBootDataCopy = create(EventConstants.ACTIVITY.FLASH_BOOT, "ProxmoxFlashBootDataCopy");
        flashBootDataCopy.setAction(action);
        return flashBootDataCopy;
    }
}
