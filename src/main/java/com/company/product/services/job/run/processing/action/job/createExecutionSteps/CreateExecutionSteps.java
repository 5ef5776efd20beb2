/*
 * Turns a job run's ordered source objects into saved execution steps, one for each source that
 * still resolves in inventory. Each step is created in the WAITING state and tagged with a run
 * type of RUN, SKIP or FAIL. The step metadata, keyed by source vid, goes into the run context as
 * ExecutionStepState for later actions, and a deferred transporter detection state is added if
 * none is there yet. A missing source raises either an alarm or a warning, and the run fails
 * without retry when the alarm count equals the number of ordered sources.
 */
package com.company.product.services.job.run.processing.action.job.createExecutionSteps;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.events.SourceItemNotFoundRunAlarm;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.exceptions.JobExecutionServiceException;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component(CreateExecutionSteps.BEAN_NAME)
@Scope("prototype")
public class CreateExecutionSteps extends AbstractJobAction implements SupportsMainRun {

	public static final String BEAN_NAME = "CreateExecutionSteps";

	@Autowired
	private JobExecutionStepService jobExecutionStepService;

	@Autowired
	private JobExecutionService jobExecutionService;

	@Autowired
	private JobService jobService;

	@Autowired
	private EventRenderingService eventRenderingService;

	@Override
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public RunJobActionResponse run(RunJobActionRequest request) {
		try {
			JobRunContext context = request.getContext();
			JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());
			Job job = jobExecution.getJob();

			// Only a capacity hint: this count includes child source objects, while the loop below
			// walks the resolved execution order.
			int sourceSize = jobService.getSourceObjectsIncludeChildren(job).size();
			Map<String, ExecutionStepMetadata> jobObjectToStep = new HashMap<>(sourceSize);
			List<Long> executionStepIdList = new ArrayList<>(sourceSize);

			List<SourceObject> orderedList = jobService.resolveExecutionOrder(job);

			// When any VM verification type is set, each new step also starts with a WAITING
			// verification state; otherwise null is passed.
			boolean vmVerificationEnabled = job.getJobOptions().getVmVerificationType() != JobOptions.VM_VERIFICATION_TYPE.NONE;

			String[] sourceVids = jobExecution.getSourceVids();
			// Null when the execution names no specific source vids; determineRunType rejects a
			// null set only for the SPECIFIC run type.
			Set<String> sourceVidsToProcess = sourceVids == null ? null : CollectionUtils.set(sourceVids);
			int sourceEmptyCount = 0;

			// Alarms of this kind left over from an earlier run are dismissed before this run
			// raises its own for sources that are still missing.
			if (alerter.existNotDismissed(job, SourceItemNotFoundRunAlarm.class)) {
				alerter.dismissAlarmsWithName(SourceItemNotFoundRunAlarm.class);
			}

			for (int i = 0; i < orderedList.size(); i++) {
				SourceObject jo = orderedList.get(i);

				// re-resolve to ensure we have identifiable
				Identifiable sourceObject = (Identifiable) InventoryUtils.get(gr, jo.getSourceVid());
				// A source that no longer resolves gets no step. An error alarm is raised and
				// counted only when its removal time is set and the job type is one of the three
				// in showAlarmWhenSourceIsEmpty; otherwise a warning is logged and the count stays
				// the same.
				if (sourceObject == null) {
					Job.TYPE jobType = job.getType();
					boolean sourceObjectsWasDeletedByUser = jo.getRemoveBoDatetime() != null;
					if (sourceObjectsWasDeletedByUser && showAlarmWhenSourceIsEmpty(jobType)) {
						EventConstants.ACTIVITY activity = JobUtils.toEventActivity(jobType, job.getTargetStorageType());
						JobTypeDescriptor descriptor = eventRenderingService.describe(activity, job.getHvType());

						alerter.alarmError(EventConstants.SOURCE.ICT, new SourceItemNotFoundRunAlarm(job, jo, descriptor));
						sourceEmptyCount++;
					} else {
						alerter.l7warn(Lang.get("services.jobrunner.job.action.source.not.found", jo.getSourceVid()));
					}
				} else {
					// Created steps always start WAITING whatever the run type is; the run type
					// travels separately in the metadata for later actions.
					ExecutionStepMetadata.RUN_TYPE runType = determineRunType(jo, jobExecution.getRunType(), context, sourceVidsToProcess);
					JobExecutionStep step = jobExecutionStepService.create(
							job,
							jobExecution,
							jo,
							JobExecutionStep.STATE.WAITING,
							vmVerificationEnabled ? JobExecutionStep.VERIFICATION_STATE.WAITING : null,
							request.getContext().getJobRunStatistics().getJobStarted(),
							context.getJobSchedule() != null ? context.getJobSchedule().getId() : null
					);

					// Backup vids take the hypervisor type from the stored backup object, which
					// must exist; other vids derive it from the vid's type info.
					CommonConstants.HvType sourceHvType;
					if (InventoryTypeService.isBackup(jo.getSourceVid())) {
						BackupObject backupObject = (BackupObject) InventoryUtils.getExisting(gr, jo.getSourceVid());
						sourceHvType = backupObject.getHvType();
					} else {
						sourceHvType = InventoryTypeService.getTypeInfoFromVid(jo.getSourceVid()).getHvType();
					}
					// The loop index i is kept as the step's position in the execution order. It
					// counts every ordered source, including missing ones that got no step, so
					// positions can have gaps.
					ExecutionStepMetadata metadata = new ExecutionStepMetadata(
							step.getId(),
							new SourceObjectInfo(jo.getSourceVid(), sourceObject.getName(), sourceObject.getId(), sourceHvType, (jo instanceof ChildJobObject)),
							runType,
							i
					);
					jobObjectToStep.put(InventoryTypeService.toVid(jo), metadata);
					executionStepIdList.add(step.getId());
				}
			}
			// Only alarmed sources are counted, so with three ordered sources where two were
			// alarmed and one only warned, 2 != 3 and the run goes on. An empty ordered list also
			// lands here, since 0 equals 0.
			if (sourceEmptyCount == orderedList.size()) {
				alerter.l7info(Options.prefixedBy(job), "services.jobrunner.job.action.all.source.not.found");
				return RunJobActionResponse
						.failed(Lang.get("services.jobrunner.job.action.all.source.not.found"))
						.setCanRetry(false);
			}

			// ManageJobTransporterLoad reads this map later and looks steps up by the same toVid
			// key.
			context.addActionState(new ExecutionStepState(jobObjectToStep));
			// The job's transporters are detected when the first job object selects them.
			if (!context.hasActionState(TransporterDetectionResponse.class)) {
				context.addActionState(TransporterDetectionResponse.deferred());
			}
			// Statistics receive the id of every step created here, all as WAITING.
			context.getJobRunStatistics().registerSteps(executionStepIdList, JobExecutionStep.STATE.WAITING);
			return RunJobActionResponse.succeeded();
		} catch (Throwable t) {
			alerter.error(t);
			return RunJobActionResponse.failed(t);
		}
	}

	/**
	 * Starts from RUN and switches to FAIL for initially failed vids; a stopped vid overrides both
	 * with SKIP. Otherwise ALL keeps the current value, and NOT_PROCESSED_ON_LAST_RUN switches to
	 * SKIP when the source's step in the last run succeeded or was SKIPPED. SPECIFIC sets RUN or
	 * SKIP from set membership, which replaces a FAIL, so an initially failed vid listed in the
	 * set comes back as RUN. Any other run type throws.
	 */
	private ExecutionStepMetadata.RUN_TYPE determineRunType(SourceObject jo, JobExecution.RUN_TYPE runType, JobRunContext context, @N Set<String> sourceVidsToProcess) throws JobExecutionServiceException {
		ExecutionStepMetadata.RUN_TYPE stepRunType = ExecutionStepMetadata.RUN_TYPE.RUN;

		String sourceVid = jo.getSourceVid();
		if (context.isInInitiallyFailedSourceVids(sourceVid)) {
			stepRunType = ExecutionStepMetadata.RUN_TYPE.FAIL;
		}

		if (context.isInStoppedSourceVids(sourceVid)) { // mark the step as SKIP when stopped
			stepRunType = ExecutionStepMetadata.RUN_TYPE.SKIP;
		} else {
			switch (runType) {
				case ALL:
					break;
				case NOT_PROCESSED_ON_LAST_RUN: {
					JobExecutionStep lastStep = getLastExecutionStepWithoutSkipped(jo);
					if (lastStep != null) {
						if (lastStep.isSucceeded() || lastStep.getState() == JobExecutionStep.STATE.SKIPPED) {
							stepRunType = ExecutionStepMetadata.RUN_TYPE.SKIP;
						}
					}
					break;
				}
				case SPECIFIC:
					if (sourceVidsToProcess == null) {
						throw new FeatureNotSupportedException("unsupported condition: empty VMs to run");
					}
					stepRunType = sourceVidsToProcess.contains(sourceVid) ? ExecutionStepMetadata.RUN_TYPE.RUN : ExecutionStepMetadata.RUN_TYPE.SKIP;
					break;
				default:
					throw new FeatureNotSupportedException("unsupported run type: " + runType);
			}
		}
		return stepRunType;
	}

	@Override
	public int getRunWeight(JobRunContext jobRunContext) {
		return CommonConstants.CREATE_EXECUTION_STEPS_ACTION_WEIGHT;
	}

	/**
	 * Returns null unless exactly two executions come back. The one at index 1 is treated as the
	 * last run, and the first step in it that matches this source vid is returned, or null when
	 * there is none.
	 */
	private JobExecutionStep getLastExecutionStepWithoutSkipped(SourceObject sourceObject) throws JobExecutionServiceException {
		Job job = gr.reattach(sourceObject.getJob());
		List<JobExecution> jobExecutions = jobExecutionService.getTwoLastExecutionsWithoutSkipped(job);
		if (jobExecutions.size() != 2) {
			return null;
		}
		JobExecution lastRun = jobExecutions.get(1);
		List<JobExecutionStep> steps = gr.getMultipleByAttribute(
				JobExecutionStep.class, null,
				"sourceVid", sourceObject.getSourceVid(),
				"jobExecution", lastRun
		);
		return steps.isEmpty() ? null : steps.get(0);
	}

	/**
	 * Only these three job types raise an alarm for a source removed by the user; any other type
	 * just logs a warning.
	 */
	private boolean showAlarmWhenSourceIsEmpty(Job.TYPE jobType) {
		return jobType == Job.TYPE.RECOVERY_VMS || jobType == Job.TYPE.BACKUP_COPY || jobType == Job.TYPE.REPLICATION;
	}

}
