/*
 * Job-object action that selects and locks transporters for Office 365 backups through
 * Office365TransporterSelectionService. It reads the detection response and load state that the
 * job run context holds, then picks out the load result for this source object. It then makes
 * either a fresh selection or an "again" selection that reuses the target transporter id
 * remembered from an earlier call on this same instance. On success it stores the selection result
 * on the job object context and reports the transporters used. The listener sees WAITING during
 * selection and RUNNING once the call ends, whatever the outcome.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.office365.job.run.action.transporter.Office365TransporterSelectionService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.manageJobTransporterLoad.ManageTransporterLoadState;
import com.company.product.services.job.run.processing.action.jobObject.AbstractSelectAndLockTransporters;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersAgainRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.utils.CollectionUtils;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("Office365SelectAndLockTransporters")
@Scope("prototype")
public class SelectAndLockTransporters extends AbstractSelectAndLockTransporters {
	public static final String BEAN_NAME = "Office365SelectAndLockTransporters";
	
	@Autowired
	protected Office365TransporterSelectionService office365TransporterSelectionService;

	// list of supported job type
	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);

	// disk count passed with each transporter lock request
	private static final int DEFAULT_DISK_LOAD = 1;

	/**
	 * Set true in the finally block on every exit. A failed or stopped first call therefore still
	 * counts as a run, though the again path also needs targetTransporterId.
	 */
	private boolean hasRunOnce = false;
	/**
	 * Filled only after a selection that neither failed nor stopped. A call that never got that
	 * far leaves it null, and the next call does a fresh selection.
	 */
	private Long targetTransporterId = null;
	
	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
		try {
			JobRunContext jobRunContext = request.getParentContext();
			JobObjectRunContext jobObjectRunContext = request.getContext();
			Job job = jobRunContext.getJob();
			assertSupportedJob(job, getSupportedJobTypes());

			TransporterDetectionResponse transporterDetectionResponse = jobRunContext
					.getActionState(TransporterDetectionResponse.class);
			ManageTransporterLoadState transporterLoadState = jobRunContext.getActionState(ManageTransporterLoadState.class);
			if (transporterLoadState == null) {
				// A missing load state raises this exception, which the catch converts into a
				// retryable failure.
				throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.no.state"));
			}

			SourceObject sourceObject = jobObjectRunContext.getSourceObject();
			// Map lookup by the source object's vid, so a source absent from the load map passes a
			// null load result on to the selection service.
			LoadResult transporterLoadResult = transporterLoadState
					.getSourceObjectToLoad().get(InventoryTypeService.toVid(sourceObject));

			boolean lockSourceTransporter = isLockSourceTransporter(job.getType(), sourceObject);
			boolean lockTargetTransporter = isLockTargetTransporter(job.getType(), sourceObject);

			request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.WAITING);
			boolean changeTargetRepo = isChangeTargetRepository(jobObjectRunContext);
			String targetStorageVid = getTargetStorageVid(jobObjectRunContext);

			// Example: the first call has hasRunOnce false and selects fresh. If it locked target
			// transporter 42 and the repository is unchanged, the next call sends an again
			// request. A changed target repository always forces a fresh selection.
			boolean againRequest = hasRunOnce && targetTransporterId != null && !changeTargetRepo;

			List<? extends SourceObject> sourceObjects = jobService.getSourceObjects(job);
			SelectAndLockTransportersResponse tlResult;
			if (againRequest) {
				// The remembered id is sent as both source and target transporter id, so the again
				// request asks for that same transporter on both sides.
				tlResult = getService().selectAndLockTransportersAgain(
						new SelectAndLockTransportersAgainRequest()
								.setSourceTransporterId(targetTransporterId)
								.setTargetTransporterId(targetTransporterId)
								.setSrcInfo(jobObjectRunContext.getSrcInfo()).setSourceObject(sourceObject)
								.setSourceObjects(sourceObjects)
								.setHvType(job.getHvType()).setLockSourceTransporter(lockSourceTransporter)
								.setLockTargetTransporter(lockTargetTransporter).setDiskCount(DEFAULT_DISK_LOAD)
								.setTransporterDetectionResponse(transporterDetectionResponse)
								.setTransporterLoadResult(transporterLoadResult).setJob(job).setJobType(job.getType())
								.setActivity(activity).setTargetStorageVid(targetStorageVid)
								.setStopListener(getStopListener()));

			} else {
				tlResult = getService().selectAndLockTransporters(
						new SelectAndLockTransportersRequest()
								.setSrcInfo(jobObjectRunContext.getSrcInfo()).setSourceObject(sourceObject)
								.setSourceObjects(sourceObjects)
								.setHvType(job.getHvType()).setLockSourceTransporter(lockSourceTransporter)
								.setLockTargetTransporter(lockTargetTransporter).setDiskCount(DEFAULT_DISK_LOAD)
								.setTransporterDetectionResponse(transporterDetectionResponse)
								.setTransporterLoadResult(transporterLoadResult).setJob(job).setJobType(job.getType())
								.setActivity(activity).setTargetStorageVid(targetStorageVid)
								.setStopListener(getStopListener()));
			}

			// The warning is logged for both outcomes. Stopped is checked first, so a result that
			// is both stopped and failed returns stopped.
			if (tlResult.isFailed() || tlResult.isStopped()) {
				alerter.l7warn("services.jobrunner.jo.action.vm.selecting.transporters.ended",
						tlResult.getResult());
				if (tlResult.isStopped()) {
					return RunJobObjectActionResponse.stopped();
				} else if (tlResult.isFailed()) {
					// Whether to retry is copied from the service result, not fixed as in the
					// catch block.
					return RunJobObjectActionResponse.failed().setCanRetry(tlResult.isCanRetry())
							.setReason(Lang.get(
									"services.jobrunner.jo.action.vm.selecting.transporters.reason"));
				}
			}

			// The remembered id comes from the target transporter. A null transporter here would
			// throw and become a retryable failure before anything is stored.
			targetTransporterId = tlResult.getTargetTransporter().getId();

			jobObjectRunContext.addActionState(tlResult);
			// The again path runs only after an earlier successful selection, which was fresh and
			// has already reported its transporters, so only fresh selections report.
			if (!againRequest)
				request.getJobObjectRunListener().reportUsedTransporters(tlResult.getSourceTransporter(),
						tlResult.getTargetTransporter());
			return RunJobObjectActionResponse.succeeded();
		} catch (Throwable t) {
			alerter.error(t);
			// Every throwable, including those from the state checks above, becomes a retryable
			// failure after logging.
			return RunJobObjectActionResponse.failed(t).setCanRetry(true);
		} finally {
			hasRunOnce = true;
			// Putting this in finally means the WAITING state set before selection is always
			// replaced by RUNNING, even on failure or stop.
			request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.RUNNING);
		}
	}
	
	@Override
	protected Set<Job.TYPE> getSupportedJobTypes() {
		return SUPPORTED_JOB_TYPE;
	}
	
	@Override
	protected AbstractTransporterSelectionService getService() {
		return office365TransporterSelectionService;
	}
	
	@Override
	public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
		// Fixed weight from shared constants, the same for every job object context.
		return CommonConstants.OFFICE365_SELECT_AND_LOCK_TRANSPORTERS_WEIGHT;
	}

	@Override
	public LogicalStep.STEP getStartLogicalStep(int mainRunCounter, Job.TYPE jobType) {
		// Start and finish both report WAIT_FOR_TRANSPORTER, whatever the run counter or job type.
		return LogicalStep.STEP.WAIT_FOR_TRANSPORTER;		
	}

	@Override
	public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
		return LogicalStep.STEP.WAIT_FOR_TRANSPORTER;
	}
	
}
