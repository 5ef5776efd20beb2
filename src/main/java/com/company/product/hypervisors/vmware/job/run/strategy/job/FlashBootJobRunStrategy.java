/*
 * Registers the VMware flash boot strategy and shapes its action lists from the job options and
 * the license. getJobActions rejects VM verification without the license, then decides whether the
 * main run ends right after the execution steps or goes on to wait for the boot to stop. The same
 * action instances serve both phases. postMessage lets a DISCARD message set the shared
 * FlashBootJobState to DISCARDING.
 */
package com.company.product.hypervisors.vmware.job.run.strategy.job;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.SetJobProgress;
import com.company.product.services.job.run.processing.action.job.flashBoot.FlashBootJobState;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.services.job.run.processing.strategy.job.AbstractJobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.JobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Job-level strategy for flash booting VMware backups (FLASH_BOOT); the objects run through
 * VmwareFlashBootJobObjectRunStrategy. Only when VM verification runs with discarding does the
 * main run end at RunExecutionSteps instead of waiting for the boot to stop.
 */
@Component("VmwareFlashBootJobRunStrategy")
public class FlashBootJobRunStrategy extends AbstractJobRunStrategy {

    /**
     * Consulted only for the flash VM boot verification property, with false as the second
     * argument of canDo.
     */
    @Autowired
    protected LicensingService licensingService;

    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.FLASH_BOOT, CommonConstants.HvType.VMWARE, (JobRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobActionsResponse getJobActions(final JobRunContext context) {
        final JobOptions jobOptions = context.getJob().getJobOptions();
        final boolean licenseAllowsVv = licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_FLASH_VM_BOOT_VERIFICATION, false);
        // Every verification type except NONE counts as running verification.
        final boolean runVmVerification = JobOptions.VM_VERIFICATION_TYPE.NONE != jobOptions.getVmVerificationType();
        // The exception is thrown before any action is created, so an unlicensed job with
        // verification gets no action lists at all.
        if (runVmVerification && !licenseAllowsVv) {
            throw new FeatureNotSupportedException("VM verification is set but the license prohibits");
        }
        // A null discard option counts as true; without verification nothing is discarded.
        final boolean doDiscard = ObjectUtils.firstNonNull(jobOptions.getVmVerificationDiscard(), true);
        // Example: a verification type other than NONE with a null discard option gives true, and
        // the main run ends at RunExecutionSteps. Type NONE gives false whatever the option, so
        // the boot is kept and waited on.
        return createActionList(runVmVerification && doDiscard);
    }

    /**
     * true leaves the main run ending at RunExecutionSteps; false appends the analysis, the
     * progress step and the wait after it.
     */
    private GetJobActionsResponse createActionList(final boolean discardAfterBoot) {
        final EventConstants.ACTIVITY type = EventConstants.ACTIVITY.FLASH_BOOT;
        final JobAction lockJob = create(type, "LockJob");
        final JobAction manageJobTransporterLoad = create(type, "ManageJobTransporterLoad");
        final JobAction refreshStorageInfo = create(type, "RefreshStorageInfo");
        final JobAction runLocalExecutable = create(type, "RunLocalExecutable");
        final JobAction declareJobState = create(type, "DeclareJobState");
        // runExecutionSteps and analyzeFlashBootStateAfterRun are kept in variables because the
        // same instances run again in the post run.
        final JobAction runExecutionSteps = create(type, "RunExecutionSteps");
        final JobAction analyzeFlashBootStateAfterRun = create(type, "AnalyzeFlashBootStateAfterRun");

        // This list receives the addAll below when the boot is kept.
        final List<SupportsMainRun> mainRunActionList = CollectionUtils.arlm(
                (SupportsMainRun) lockJob,
                (SupportsMainRun) declareJobState,
                (SupportsMainRun) create(type, "CreateExecutionSteps"),
                (SupportsMainRun) runLocalExecutable,
                (SupportsMainRun) create(type, "ScanBackupDataBeforeRecovery"),
                (SupportsMainRun) manageJobTransporterLoad,
                (SupportsMainRun) refreshStorageInfo,
                (SupportsMainRun) create(type, "RefreshVmFolderInfo"),
                (SupportsMainRun) create(type, "AnalyzeFlashBootStateBeforeRun"),
                (SupportsMainRun) create(type, "RefreshInaccessibleTransporter"),
                (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                (SupportsMainRun) runExecutionSteps
        );
        // A kept boot also analyzes the state, sets progress to 10000 and waits for the boot to
        // stop; the post run sets progress back to 0.
        if (!discardAfterBoot) {
            // The appended steps come after RunExecutionSteps, so the wait begins only once the
            // execution steps have run.
            mainRunActionList.addAll(CollectionUtils.arl(
                    (SupportsMainRun) analyzeFlashBootStateAfterRun,
                    SetJobProgress.set(CommonConstants.JOB_RUN_PROGRESS_END),
                    (SupportsMainRun) create(type, "WaitForFlashBootStop")
            ));
        }

        // The post run reuses the main-run instances; RunExecutionSteps discards the booted VMs.
        final List<SupportsPostRun> postRunActionList = CollectionUtils.arlm(
                (SupportsPostRun) analyzeFlashBootStateAfterRun,
                SetJobProgress.set(CommonConstants.JOB_RUN_PROGRESS_START),
                (SupportsPostRun) runExecutionSteps,
                (SupportsPostRun) beanFactory.getBean("ApplyJobEditChanges"),
                (SupportsPostRun) manageJobTransporterLoad,
                (SupportsPostRun) runLocalExecutable,
                (SupportsPostRun) refreshStorageInfo,
                (SupportsPostRun) declareJobState,
                (SupportsPostRun) beanFactory.getBean("SendJobReport"),
                (SupportsPostRun) lockJob,
                (SupportsPostRun) create(type, "ApplySaveSlot")
        );
        // In the post run, ApplyJobEditChanges and SendJobReport come straight from beanFactory
        // rather than through create with the FLASH_BOOT type, and ApplyJobEditChanges gets no
        // configure call here. The post run includes analyzeFlashBootStateAfterRun even when the
        // main run left it out.
        return new GetJobActionsResponse(mainRunActionList, postRunActionList);
    }

    /**
     * Messages other than DISCARD are ignored, and nothing is logged for them.
     */
    @Override
    public void postMessage(final JobRunContext context, final CommonConstants.JOB_MESSAGE message) {
        // Only DISCARD is handled; a discard that comes before any state is kept as a new state.
        if (message == CommonConstants.JOB_MESSAGE.DISCARD) {
            final FlashBootJobState state = context.getActionState(FlashBootJobState.class);
            final FlashBootJobState.STATE newState = FlashBootJobState.STATE.DISCARDING;
            // An existing state is changed in place rather than replaced, so no second
            // FlashBootJobState is added to the context.
            if (state != null) {
                state.setState(newState);
            } else {
                context.addActionState(new FlashBootJobState(newState));
            }
            // The new state is logged whether it was set or added.
            alerter.l7info("services.jobrunner.job.action.fb.state", newState);
        }
    }
}
