/*
 * Builds the main-run and post-run action lists for Hyper-V flash boot jobs, registers itself for
 * FLASH_BOOT on HYPERV after construction, and reacts to a DISCARD message while a job runs.
 * getJobActions checks the license against the job's verification option, works out whether the
 * flash boot is discarded after verification, and passes that single flag to createActionList.
 * postMessage stores a DISCARD request as the FlashBootJobState of the run context.
 */
package com.company.product.hypervisors.hyperv.job.run.strategy.job;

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
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Action lists for Hyper-V flash boot jobs. When verification runs with discard, the main run ends
 * after the execution steps instead of waiting for the flash boot to stop.
 */
@Component("HypervFlashBootJobRunStrategy")
public class FlashBootJobRunStrategy extends AbstractJobRunStrategy {

    /**
     * Job log alerter; used only to record the state change in postMessage.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    /**
     * Consulted on every getJobActions call, not cached.
     */
    @Autowired
    protected LicensingService licensingService;

    /**
     * Same registration as the backup strategy, keyed by FLASH_BOOT and HYPERV.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.FLASH_BOOT, CommonConstants.HvType.HYPERV,
                (JobRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobActionsResponse getJobActions(JobRunContext context) {
        JobOptions jobOptions = context.getJob().getJobOptions();
        // The license is checked on every call but only matters when a verification type other
        // than NONE is set.
        boolean licenseAllowsVv = licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_FLASH_VM_BOOT_VERIFICATION, false);
        // Any type other than NONE, such as screenshot verification, counts as running
        // verification.
        boolean runVmVerification = JobOptions.VM_VERIFICATION_TYPE.NONE != jobOptions.getVmVerificationType();
        if (runVmVerification && !licenseAllowsVv) {
            // Thrown before any action list is built, so the job gets no actions.
            throw new FeatureNotSupportedException("VM verification is set but the license prohibits");
        }
        // A missing discard option counts as true. The Object result is unboxed by the boolean
        // cast.
        boolean doDiscard = (boolean) ObjectUtils.firstNonNull(jobOptions.getVmVerificationDiscard(), true);
        // Discard applies only when verification runs. With NONE the main run always waits for the
        // flash boot to stop.
        boolean discardAfterBoot = runVmVerification && doDiscard;

        // Example: screenshot verification with no discard option gives doDiscard true and
        // discardAfterBoot true, so the main run has 11 actions; with NONE the flag is false and
        // the main run has 14.
        return createActionList(discardAfterBoot);
    }

    /**
     * Only the main list depends on the flag; the post run always has the same 11 actions.
     */
    private GetJobActionsResponse createActionList(boolean discardAfterBoot) {
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.FLASH_BOOT;

        // Actions held in variables are the ones listed in both phases; the others are created
        // inline for one phase only.
        JobAction lockJob = create(type, "LockJob");
        JobAction manageJobTransporterLoad = create(type, "ManageJobTransporterLoad");
        JobAction refreshStorageInfo = create(type, "RefreshStorageInfo");
        JobAction runLocalExecutable = create(type, "RunLocalExecutable");
        JobAction declareJobState = create(type, "DeclareJobState");
        JobAction runExecutionSteps = create(type, "RunExecutionSteps");
        JobAction analyzeFlashBootStateAfterRun = create(type, "AnalyzeFlashBootStateAfterRun");

        // Built with arlm because addAll below extends it.
        List<SupportsMainRun> mainRunActionList = CollectionUtils.arlm((SupportsMainRun) lockJob,
                (SupportsMainRun) create(type, "AnalyzeFlashBootStateBeforeRun"),
                (SupportsMainRun) create(type, "CreateExecutionSteps"),
                (SupportsMainRun) declareJobState,
                (SupportsMainRun) runLocalExecutable,
                (SupportsMainRun) create(type, "ScanBackupDataBeforeRecovery"),
                (SupportsMainRun) manageJobTransporterLoad,
                (SupportsMainRun) refreshStorageInfo,
                (SupportsMainRun) create(type, "RefreshInaccessibleTransporter"),
                (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                (SupportsMainRun) runExecutionSteps);

        // Without discard, three steps are appended after the execution steps: analyze the state,
        // set progress to 10000, and wait for the flash boot to stop.
        if (!discardAfterBoot) {
            // WaitForFlashBootStop is the last main-run action, so the main run lasts until the
            // flash boot stops, with progress already at the end value.
            mainRunActionList.addAll(CollectionUtils.arl((SupportsMainRun) analyzeFlashBootStateAfterRun, SetJobProgress.set(CommonConstants.JOB_RUN_PROGRESS_END), (SupportsMainRun) create(type, "WaitForFlashBootStop")));
        }

        // analyzeFlashBootStateAfterRun and runExecutionSteps are the same instances as in the
        // main run. Progress is reset to 0 after the state analysis. ApplyJobEditChanges and
        // SendJobReport come straight from the bean factory, not through create.
        List<SupportsPostRun> postRunActionList = CollectionUtils.arlm(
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

        return new GetJobActionsResponse(
                mainRunActionList,
                postRunActionList);
    }

    /**
     * Only DISCARD is handled; other messages are ignored. The state is set to DISCARDING on the
     * existing FlashBootJobState, or a new one is added, and the change is logged.
     */
    @Override
    public void postMessage(JobRunContext context, CommonConstants.JOB_MESSAGE message) {
        if (message == CommonConstants.JOB_MESSAGE.DISCARD) {
            // An object already in the context is updated in place, so any action holding a
            // reference to it sees DISCARDING too.
            FlashBootJobState state = context.getActionState(FlashBootJobState.class);
            FlashBootJobState.STATE newState = FlashBootJobState.STATE.DISCARDING;
            if (state != null) {
                state.setState(newState);
            } else {
                context.addActionState(new FlashBootJobState(newState));
            }
            // The log names DISCARDING whether the state was updated or newly added.
            alerter.l7info("hyperv.services.jobrunner.job.action.fb.state", newState);
        }
    }
}
