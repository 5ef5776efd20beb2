/*
 * Defines the action lists for physical-source flash boot jobs and registers the strategy for that
 * job type with the job runner at startup. getJobActions reads the job's VM verification options,
 * checks them against the license, and passes one flag to createActionList. That flag decides
 * whether the main run stops after the execution steps or also waits for the boot to stop. Several
 * action instances are placed in both the main-run and post-run lists. postMessage lets a DISCARD
 * message move the shared flash boot state to DISCARDING while the job runs.
 */
package com.company.product.hypervisors.physical.job.run.strategy.job.p2v;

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

@Component("PhysicalToVmwareFlashBootJobRunStrategy")
public class FlashBootJobRunStrategy extends AbstractJobRunStrategy {

	@Autowired @Qualifier("AlerterJobs") private Alerter alerter;
	@Autowired protected LicensingService licensingService;

	/**
	 * Registers the bean fetched from the bean factory under this component's bean name, rather
	 * than the raw this reference, for the flash boot job type on physical sources.
	 */
	@PostConstruct
	private void init() {
		this.jobRunnerService.register(Job.TYPE.FLASH_BOOT, CommonConstants.HvType.PHYSICAL, (JobRunStrategy) this.beanFactory.getBean(this.beanName));
	}

	@Override
	public GetJobActionsResponse getJobActions(JobRunContext context) {
		JobOptions jobOptions = context.getJob().getJobOptions();
		// Without this license property, any verification type other than NONE ends the call with
		// an exception before any action list is built.
		boolean licenseAllowsVv = this.licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_FLASH_VM_BOOT_VERIFICATION, false);

		boolean runVmVerification = JobOptions.VM_VERIFICATION_TYPE.NONE != jobOptions.getVmVerificationType();
		if (runVmVerification && !licenseAllowsVv) {
			throw new FeatureNotSupportedException("VM verification is set but the license prohibits");
		}
		// A null discard option counts as true, so verification with the option unset still
		// discards after boot.
		boolean doDiscard = ObjectUtils.firstNonNull(jobOptions.getVmVerificationDiscard(), true);
		// Example: type NONE gives false regardless of the discard option; a verification type
		// with discard null gives true; the same type with discard false gives false.
		boolean discardAfterBoot = runVmVerification && doDiscard;
		return createActionList(discardAfterBoot);
	}

	/**
	 * Each named action is created once and held in a variable so the same instance can be placed
	 * in both the main-run and post-run lists.
	 */
	private GetJobActionsResponse createActionList(boolean discardAfterBoot) {
		EventConstants.ACTIVITY T = EventConstants.ACTIVITY.FLASH_BOOT;
		JobAction lockJob = create(T, "LockJob");
		JobAction manageJobTransporterLoad = create(T, "ManageJobTransporterLoad");
		JobAction refreshStorageInfo = create(T, "RefreshStorageInfo");
		JobAction runLocalExecutable = create(T, "RunLocalExecutable");
		JobAction declareJobState = create(T, "DeclareJobState");
		JobAction runExecutionSteps = create(T, "RunExecutionSteps");
		JobAction analyzeFlashBootStateAfterRun = create(T, "AnalyzeFlashBootStateAfterRun");

		// The list is built with arlm, and addAll is called on it below when discardAfterBoot is
		// false.
		List<SupportsMainRun> mainRunActionList = CollectionUtils.arlm(
			(SupportsMainRun) lockJob,
			(SupportsMainRun) declareJobState,
			(SupportsMainRun) create(T, "CreateExecutionSteps"),
			(SupportsMainRun) runLocalExecutable,
			(SupportsMainRun) create(T, "ScanBackupDataBeforeRecovery"),
			(SupportsMainRun) manageJobTransporterLoad,
			(SupportsMainRun) refreshStorageInfo,
			(SupportsMainRun) create(T, "RefreshVmFolderInfo"),
			(SupportsMainRun) create(T, "AnalyzeFlashBootStateBeforeRun"),
			(SupportsMainRun) create(T, "PhysicalDetectTransporterAvailability"),
			(SupportsMainRun) create(T, "CreatePluginJobServiceInstance"),
			(SupportsMainRun) create(T, "VmwareCreateIsolatedNetwork"),
			(SupportsMainRun) runExecutionSteps
		);

		// When booted machines are not discarded after verification, the main run also analyzes
		// the state after the run, marks progress as ended and waits for the flash boot to stop.
		// Otherwise it ends at runExecutionSteps.
		if (!discardAfterBoot) {
			mainRunActionList.addAll(
				CollectionUtils.arl(
					(SupportsMainRun) analyzeFlashBootStateAfterRun,
					SetJobProgress.set(CommonConstants.JOB_RUN_PROGRESS_END),
					(SupportsMainRun) create(T, "WaitForFlashBootStop")
				)
			);
		}

		// The post-run list always begins with the after-run analysis and resets progress to the
		// start value. ApplyJobEditChanges, VmwareDestroyIsolatedNetwork and SendJobReport come
		// straight from the bean factory instead of through create with the flash boot activity.
		List<SupportsPostRun> postRunActionList = CollectionUtils.arlm(
			(SupportsPostRun) analyzeFlashBootStateAfterRun,
			SetJobProgress.set(CommonConstants.JOB_RUN_PROGRESS_START),
			(SupportsPostRun) runExecutionSteps,
			(SupportsPostRun) this.beanFactory.getBean("ApplyJobEditChanges"),
			(SupportsPostRun) manageJobTransporterLoad,
			(SupportsPostRun) this.beanFactory.getBean("VmwareDestroyIsolatedNetwork"),
			(SupportsPostRun) runLocalExecutable,
			(SupportsPostRun) refreshStorageInfo,
			(SupportsPostRun) declareJobState,
			(SupportsPostRun) this.beanFactory.getBean("SendJobReport"),
			(SupportsPostRun) lockJob,
			(SupportsPostRun) create(T, "ApplySaveSlot")
		);
		return new GetJobActionsResponse(mainRunActionList, postRunActionList);
	}

	/**
	 * Only DISCARD is handled; every other message is ignored.
	 */
	@Override
	public void postMessage(JobRunContext context, CommonConstants.JOB_MESSAGE message) {
		if (message == CommonConstants.JOB_MESSAGE.DISCARD) {
			// The state object may not exist yet. If it is missing, a new one is added to the
			// context already set to DISCARDING, so later reads of the state find the new value
			// either way.
			FlashBootJobState state = context.getActionState(FlashBootJobState.class);
			FlashBootJobState.STATE newState = FlashBootJobState.STATE.DISCARDING;
			if (state != null) {
				state.setState(newState);
			} else {
				context.addActionState(new FlashBootJobState(newState));
			}
			this.alerter.l7info("physical.services.jobrunner.job.action.fb.state", newState);
		}
	}
}
