/*
 * Records and maintains the per-source step rows of a job run and their nested logical steps. It
 * uses a generic resolver for entity reads, writes and queries, and a step DAO for column updates
 * that touch a few fields at once. A step is built by create with a backup mode and a WAITING
 * logical-step list chosen by hypervisor and object type. Progress, data-copy, waiting and
 * logical-step reports then move it along, and the stopped-or-failed and finish methods close it.
 * Most mutators reattach the passed step and change the resolver's instance rather than the
 * caller's. Lookups and removals rethrow failures wrapped in JobExecutionStepServiceException,
 * while most reporting methods hand errors to the alerter and return normally.
 */
package com.company.product.services.job.executionStep;

import com.company.product.api.plugin.features.job.model.LogicalStepInfo;
import com.company.product.constants.ResourceConstants;
import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.IteratorCallback;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.call.ReportStepDataCopyProgressRequest;
import com.company.product.services.job.executionStep.call.ReportStepProgressRequest;
import com.company.product.services.job.executionStep.dto.JobExecutionStepStateAndFullBackupDto;
import com.company.product.services.job.executionStep.events.JobExecutionStepCreatedEvent;
import com.company.product.services.job.executionStep.events.JobExecutionStepUpdatedEvent;
import com.company.product.services.job.executionStep.integration.JobExecutionStepIntegration;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.service.backupMode.SelectBackupModeService;
import com.company.product.services.job.run.processing.service.backupMode.call.SelectBackupModeResponse;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocolExtender;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring bean whose only fields are injected collaborators, so concurrent callers share nothing
 * here beyond those collaborators and the stored rows.
 */
@Service
public class JobExecutionStepService {

    /**
     * Generic resolver behind most entity work: reattaching passed entities, attribute-based
     * queries and removals, saves, and the write and read blocks that run the lambdas below.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Supplies the screenshot-data folder that the removal callback deletes verification
     * screenshots from.
     */
    @Autowired
    protected StorageFolderService storageFolderService;

    @Autowired
    protected JobExecutionStepDao jobExecutionStepDao;

    @Autowired
    protected LogicalStepDao logicalStepDao;

    /**
     * Decides in create whether a new step runs a full backup.
     */
    @Autowired
    private SelectBackupModeService selectBackupModeService;

    /**
     * Receives created and updated step events, localized log lines, and the errors caught by the
     * reporting methods, which return normally after reporting them.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    /**
     * Looks up the per-hypervisor step integration that supplies the logical step list for a new
     * step.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Builds and saves one step for a source object of a job run, with zeroed counters, the given
     * states, start time and schedule id, and the chosen backup mode, then publishes a created
     * event. Any failure, including one from the resolver write or the event publish, reaches the
     * caller wrapped in JobExecutionStepServiceException.
     */
    public JobExecutionStep create(
            Job job, JobExecution jobExecution, SourceObject sourceObject,
            JobExecutionStep.STATE initial, JobExecutionStep.VERIFICATION_STATE initialVerification,
            DateTime jobStarted, Long jobScheduleId
    ) throws JobExecutionStepServiceException {
        try {
            // One-element arrays carry the saved step and its event out of the lambda, because a
            // lambda can capture only effectively final locals and cannot assign them.
            JobExecutionStep[] result = new JobExecutionStep[1];
            JobExecutionStepCreatedEvent[] event = new JobExecutionStepCreatedEvent[1];

            // failures here fall back to the backup mode stored on the job execution
            SelectBackupModeResponse selectBackupModeResponse = null;
            try {
                selectBackupModeResponse = selectBackupModeService.doSelectFullBackupMode(
                        jobExecution.getId(), job, sourceObject, jobStarted, true
                                );
            } catch (Throwable e) {}

            // Example: if the selector throws, the response stays null, and an execution marked
            // full gives runFullBackup true. Whenever the selector does answer, its answer wins
            // even if it differs from the execution's own flag.
            boolean runFullBackup = selectBackupModeResponse != null ?
                    selectBackupModeResponse.isFullBackup() :
                    jobExecution.isFullBackup();

            gr.write(() -> {
                // The job is taken from the reattached execution rather than the job argument, so
                // the step's job and hypervisor type come from the execution's stored job.
                JobExecution localJobExecution = gr.reattach(jobExecution);
                Job localJob = localJobExecution.getJob();

                JobExecutionStep step = new JobExecutionStep()
                        .setJobExecution(localJobExecution)
                        .setJob(localJob)
                        .setProgress(0)
                        .setProcessedItem(Long.valueOf(0))
                        .setNewProcessedItem(Long.valueOf(0))
                        .setSpeed(Long.valueOf(0))
                        .setDataTransferredUncompressed(Long.valueOf(0))
                        .setDataTransferred(Long.valueOf(0))
                        .setDataTransferredUncompressedLastRetry(Long.valueOf(0))
                        .setDataTransferredLastRetry(Long.valueOf(0))
                        .setBandwidthLimit(Long.valueOf(0))
                        .setDuration(Long.valueOf(0))
                        .setState(initial)
                        .setSourceVid(sourceObject.getSourceVid())
                        .setVerificationState(initialVerification)
                        .setStarted(jobStarted)
                        .setFullBackup(runFullBackup)
                        .setScheduleId(jobScheduleId);

                // Set logical steps for JobExecutionStep with WAITING state
                JobExecutionStepIntegration integration = integrationLocatorService.getIntegrations(JobExecutionStepIntegration.class).get(localJob.getHvType());
                // The type is derived from the vid string itself, while the object type below
                // needs the inventory object that getExisting loads through the resolver.
                HasTypeId hasTypeId = InventoryTypeService.getTypeInfoFromVid(sourceObject.getSourceVid()).getType();
                Integer objectType = Office365Utils.getBackupObjectType(InventoryUtils.getExisting(gr, sourceObject.getSourceVid()));
                // An Office 365 group mailbox is treated as an Office 365 group, so it gets the
                // group's logical step list instead of the one for its own type.
                if (Objects.equals(Integer.valueOf(JavaProtocolExtender.EntryType.GROUP_MAILBOX.getId()), objectType)) {
                    hasTypeId = Office365Constants.TYPE.OFFICE365_GROUP;
                }
                List<LogicalStep.STEP> steps = integration.getLogicalSteps(localJob.getType(), hasTypeId);
                List<LogicalStep> logicalSteps = null;
                // A null or empty list leaves logicalSteps null, so the step is saved without
                // logical steps, and the later logical-step reports return early for it.
                if (steps != null && !steps.isEmpty()) {
                    logicalSteps = new ArrayList<>();
                    // Each listed step starts WAITING with zero processed counts and run count 1;
                    // later reports find logical steps by step kind and run count.
                    for (LogicalStep.STEP logicalStep : steps) {
                        logicalSteps
                                .add(new LogicalStep(logicalStep, LogicalStep.STATE.WAITING)
                                        .setProcessedItem(Long.valueOf(0))
                                        .setNewProcessedItem(Long.valueOf(0))
                                        .setJobExecutionStep(step)
                                        .setRunCount(Integer.valueOf(1)));
                    }
                }
                step.setLogicalSteps(logicalSteps);
                gr.save(step);

                result[0] = step;
                // The event is built from the saved step inside the write block, but it is
                // published only after the block returns.
                event[0] = new JobExecutionStepCreatedEvent(step);
            });

            // Reached only when gr.write returned without throwing, so no created event goes out
            // for a step whose write failed.
            alerter.eventInfo(EventConstants.SOURCE.JOB_EXECUTION, event[0]);

            return result[0];
        } catch (Throwable t) {
            throw new JobExecutionStepServiceException(t);
        }
    }

    /**
     * Writes a step's progress, start time and state in one DAO update and, unless the run count
     * is -1, mirrors the state onto that run's INIT logical step. Failures are only reported, so
     * callers never see an exception.
     */
    public void reportStepProgress(
            ReportStepProgressRequest request
    ) {
        try {
            JobExecutionStepUpdatedEvent[] event = new JobExecutionStepUpdatedEvent[1];
            
            // Taken before the write and used only as the INIT logical step's finish time; the DAO
            // update below takes its own now for the step's finish, so the two can differ
            // slightly.
            DateTime curDateTime = DateTime.now();
            
            gr.write(() -> {
                // The event wraps the request's step object as passed; the DAO update writes by id
                // and does not change that object.
                event[0] = new JobExecutionStepUpdatedEvent(request.getJobExecutionStep());

                // The finish time is set only for a terminal state; a null or non-terminal state
                // passes null in its place.
                jobExecutionStepDao.update(
                        request.getProgress(), request.getStarted(), request.getState(),
                        request.getState() != null && request.getState().isTerminal() ? DateTime.now() : null,
                        request.getJobExecutionStep().getId()
                );
            });
            
            // A run count of -1 skips the mirror entirely; any other value selects the logical
            // step of that run. The state is converted to the logical-step enum, and the helper
            // returns without change when both the converted state and the finish time are null.
            if (request.getRunCount() != -1) {
                updateInitLogicalStepForJobExecutionStep(
                        request.getJobExecutionStep(), LogicalStep.STEP.INIT,
                        DtoHelperService.convertTo(LogicalStep.STATE.class, request.getState()), 
                        request.getState() != null && request.getState().isTerminal() ? 
                                curDateTime : null, request.getRunCount()
                );
            }

            alerter.eventInfo(EventConstants.SOURCE.JOB_EXECUTION, event[0]);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Copies speed, overall and last-retry transferred amounts (compressed and uncompressed),
     * duration and bandwidth limit onto the step row in one DAO update inside a resolver write.
     * Errors are reported, not thrown.
     */
    public void reportStepDataCopyProgress(
            ReportStepDataCopyProgressRequest request
    ) {
        try {
            gr.write(() ->
                    jobExecutionStepDao.update(
                            request.getSpeed(), request.getDataTransferred(), request.getDataTransferredUncompressed(),
                            request.getDataTransferredLastRetry(), request.getDataTransferredUncompressedLastRetry(),
                            request.getDuration(), request.getBandwidthLimit(),
                            request.getJobExecutionStep().getId()
                    )
            );
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * REQUIRES_NEW suspends any caller transaction and commits the WAITING state in its own, so a
     * later rollback of the caller's work does not undo it.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public JobExecutionStep markWaiting(
            JobExecutionStep jobExecutionStep, JobExecutionStep.WAITING_REASON reason,
            String waitingForVid, DateTime startedWaiting, Long waitingTimeout
    ) throws JobExecutionStepServiceException {
        try {
            JobExecutionStep step = gr.reattach(jobExecutionStep);
            step.setState(JobExecutionStep.STATE.WAITING);
            step.setWaitingReason(reason);
            step.setWaitingForVid(waitingForVid);
            // Start time and timeout are written together and only when a start time is given.
            // With a null startedWaiting, the values from an earlier wait stay as they were, while
            // state, reason and awaited vid are always overwritten.
            if (startedWaiting != null) {
                step.setStartedWaiting(startedWaiting);
                step.setWaitingTimeout(waitingTimeout);
            }

            return gr.save(step);
        } catch (Throwable t) {
            throw new JobExecutionStepServiceException(t);
        }
    }

    /**
     * Clears only the waiting reason and start time, in its own new transaction; the state,
     * awaited vid and timeout keep their values.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void markNotWaiting(
            JobExecutionStep jobExecutionStep
    ) throws JobExecutionStepServiceException {
        try {
            JobExecutionStep step = gr.reattach(jobExecutionStep);
            step
                    .setWaitingReason(null)
                    .setStartedWaiting(null);
            gr.save(step);
        } catch (Throwable t) {
            throw new JobExecutionStepServiceException(t);
        }
    }

    /**
     * Sets one state on all given steps in a single DAO update keyed by their ids in list order,
     * in a new transaction. Only the ids of the passed objects are read; their in-memory state
     * fields are not changed.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void markStepsByState(
            List<JobExecutionStep> jobExecutionSteps, JobExecutionStep.STATE state
    ) throws JobExecutionStepServiceException {
        try {
            jobExecutionStepDao.updateState(
                    state,
                    jobExecutionSteps
                            .stream()
                            .map(JobExecutionStep::getId)
                            .toArray(Long[]::new)
            );
        } catch (Throwable t) {
            throw new JobExecutionStepServiceException(t);
        }
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<JobExecutionStep> getByJob(
            Job job
    ) throws JobExecutionStepServiceException {
        try {
            // A null restriction applies no ordering or limit; the array holds attribute name and
            // value pairs, here a single pair matching steps by job.
            return gr.getMultipleByAttribute(JobExecutionStep.class, null, new Object[]{"job", job});
        } catch (Throwable t) {
            throw new JobExecutionStepServiceException(t);
        }
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<String> getSourcesFromJobExecutionStepsForJob(
            Job job
    ) throws JobExecutionStepServiceException {
        try {
            // Returns the source vids recorded on the job's steps, as the DAO's query yields them.
            return jobExecutionStepDao.getSourcesFromJobExecutionStepsForJob(job);
        } catch (Throwable t) {
            throw new JobExecutionStepServiceException(t);
        }
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<JobExecutionStep> getByJobExecution(
            JobExecution jobExecution
    ) throws JobExecutionStepServiceException {
        try {
            return gr.getMultipleByAttribute(JobExecutionStep.class, null, new Object[]{"jobExecution", jobExecution});
        } catch (Throwable t) {
            throw new JobExecutionStepServiceException(t);
        }
    }

    /**
     * Counts an execution's steps per state.
     */
    public Map<JobExecutionStep.STATE, Long> getSummary(
            JobExecution jobExecution
    ) throws JobExecutionStepServiceException {
        try {
            Map<JobExecutionStep.STATE, Long> counters = new HashMap<>();

            // Each row holds a state followed by its count. States with no steps get no entry, so
            // a missing key means zero. Example: three succeeded steps and one failed step give
            // {SUCCEEDED=3, FAILED=1}.
            List<Object[]> countPerState = gr.getInstanceCountByCategory(
                    JobExecutionStep.class, null, "state",
                    new Object[]{"jobExecution", jobExecution});

            for (Object[] result : countPerState) {
                counters.put((JobExecutionStep.STATE) result[0], (Long) result[1]);
            }

            return counters;
        } catch (Throwable t) {
            throw new JobExecutionStepServiceException(t);
        }
    }

    public void removeByJob(
            Job job
    ) throws JobExecutionStepServiceException {
        try {
            // Passes the screenshot callback so the removal can delete each removed step's
            // verification screenshot file along with the row.
            gr.removeByAttribute(JobExecutionStep.class, getScreenshotRemovalCallback(), null, new Object[]{"job", job});
        } catch (Throwable t) {
            throw new JobExecutionStepServiceException(t);
        }
    }

    public void removeByJobExecution(
            JobExecution jobExecution
    ) throws JobExecutionStepServiceException {
        try {
            gr.removeByAttribute(JobExecutionStep.class, getScreenshotRemovalCallback(), null, new Object[]{"jobExecution", jobExecution});
        } catch (Throwable t) {
            throw new JobExecutionStepServiceException(t);
        }
    }

    /**
     * Same removal as by job, narrowed to steps whose sourceVid equals the given one, in a
     * transaction that rolls back on any Throwable.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void removeByJobAndSource(
            Job job, String sourceVid
    ) throws JobExecutionStepServiceException {
        try {
            gr.removeByAttribute(JobExecutionStep.class, getScreenshotRemovalCallback(), null, new Object[]{"job", job, "sourceVid", sourceVid});
        } catch (Throwable t) {
            throw new JobExecutionStepServiceException(t);
        }
    }

    /**
     * Re-points every step of this job from oldSourceVid to newSourceVid; steps of other jobs with
     * the same vid are untouched.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateSourceVid(
            Job job, String oldSourceVid, String newSourceVid
    ) throws JobExecutionStepServiceException {
        try {
            List<JobExecutionStep> jobExecutionSteps = gr.getMultipleByAttribute(
                    JobExecutionStep.class, null, new Object[]{"job", job, "sourceVid", oldSourceVid});
            // When no step matches, the save is skipped and nothing is written.
            if (!jobExecutionSteps.isEmpty()) {
                for (JobExecutionStep jobExecutionStep : jobExecutionSteps) {
                    jobExecutionStep.setSourceVid(newSourceVid);
                }
                gr.save(jobExecutionSteps);
            }
        } catch (Throwable t) {
            throw new JobExecutionStepServiceException(t);
        }
    }

    /**
     * Stores only the file's name, not its directory. The removal callback resolves that name
     * against the screenshot-data folder, so only a file in that folder is later deleted.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateScreenshotPath(
            JobExecutionStep jobExecutionStep, File screenshot
    ) {
        try {
            JobExecutionStep step = gr.reattach(jobExecutionStep);

            step.setVerificationScreenshotName(screenshot.getName());
            gr.save(step);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Overwrites the verification state on the reattached step and saves it; errors are reported,
     * not thrown.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateVerificationState(
            JobExecutionStep jobExecutionStep, JobExecutionStep.VERIFICATION_STATE verificationState
    ) {
        try {
            JobExecutionStep step = gr.reattach(jobExecutionStep);

            step.setVerificationState(verificationState);
            gr.save(step);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Moves each non-terminal step of the execution to the given state and returns a map of step
     * id to source vid for the steps it moved. Any pending verification is also closed with the
     * matching terminal verification state.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public Map<Long, String> updateStepStateOnJobExecutionStoppedOrFailed(
            JobExecution jobExecution, JobExecutionStep.STATE state
    ) {
        Map<Long, String> jesIdToSourceVidUpdatedMap = new HashMap<>();
        try {
            List<JobExecutionStep> jobExecutionSteps = this.getByJobExecution(jobExecution);
            for (JobExecutionStep jes : jobExecutionSteps) {
                if (!jes.getState().isTerminal()) {
                    jes.setState(state);
                    // Only FAILED copies the execution's finish time. For other states, finished
                    // stays as it was, and updateFinishedOnJobExecutionStoppedOrFailed stamps it
                    // later for terminal steps that still lack one.
                    if (state.equals(JobExecutionStep.STATE.FAILED)) {
                        jes.setFinished(jobExecution.getFinished());
                    }
                    // The first vid seen for an id is kept if an id appears twice.
                    if (!jesIdToSourceVidUpdatedMap.containsKey(jes.getId())) {
                        jesIdToSourceVidUpdatedMap.put(jes.getId(), jes.getSourceVid());
                    }
                }

                // Checked for every step, terminal or not. A pending verification met with a state
                // other than STOPPED, FAILED, SUCCEEDED or SKIPPED makes the mapping throw; the
                // loop stops, the error is reported, and the map returned holds only the steps
                // moved before that point.
                if (jes.getVerificationState() != null && !jes.getVerificationState().isTerminal()) {
                    jes.setVerificationState(this.toTerminalVerificationState(state));
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }

        return jesIdToSourceVidUpdatedMap;
    }

    /**
     * Stamps one shared timestamp, through the DAO, on each terminal step of the execution that
     * has no finish time yet; steps that already have one keep it.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateFinishedOnJobExecutionStoppedOrFailed(
            JobExecution jobExecution
    ) {
        try {
            DateTime now = DateTime.now();
            List<JobExecutionStep> jobExecutionSteps = this.getByJobExecution(jobExecution);
            for (JobExecutionStep jes : jobExecutionSteps) {
                if (jes.getState().isTerminal() && jes.getFinished() == null) {
                    jobExecutionStepDao.updateFinishedDate(now , jes.getId());
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Adds each reported transporter mode to the step and saves once after all are added; an empty
     * collection still saves the step unchanged.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void reportTransportModes(
            JobExecutionStep jobExecutionStep, Collection<JobOptions.TRANSPORTER_MODE> transportModes, boolean isSource
    ) {
        try {
            JobExecutionStep step = gr.reattach(jobExecutionStep);

            for (JobOptions.TRANSPORTER_MODE transportMode : transportModes) {
                step.addTransporterMode(transportMode);
            }
            gr.save(step);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Turns the source and target transporter host ids into transporter vids before the DAO
     * update; errors are reported only.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void reportUsedTransporters(Long jobExecutionStepId, Long sourceTransporterHostId, Long targetTransporterHostId) {
        try {
            jobExecutionStepDao.updateUsedTransporters(jobExecutionStepId,
                    InventoryTypeService.toVid(ResourceConstants.TYPE.TRANSPORTER, sourceTransporterHostId),
                    InventoryTypeService.toVid(ResourceConstants.TYPE.TRANSPORTER, targetTransporterHostId));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Applies a batch of logical-step reports for one run and rebuilds the step's processed
     * counters from them. Returns true also when there is nothing to apply, and false only after
     * reporting an exception.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public boolean reportLogicalStep(JobExecutionStep jobExecutionStep, List<LogicalStepInfo> logicalStepsInfo, int runCount) {
        try {
            JobExecutionStep localJobExecutionStep = gr.reattach(jobExecutionStep);
            
            // The job is read from the passed step, not the reattached one, and serves only as the
            // log prefix.
            Job job = jobExecutionStep.getJob();
            if (
                    CollectionUtils.isNullOrEmpty(localJobExecutionStep.getLogicalSteps()) ||
                            CollectionUtils.isNullOrEmpty(logicalStepsInfo)
            ) {
                return true;
            }

            // convert to logical step map to use it in the processing
            Map<LogicalStep.STEP, LogicalStep> logicalStepMap = localJobExecutionStep.getLogicalSteps().stream()
                    .filter(logicalStep -> logicalStep.getRunCount().intValue() == runCount)
                    .collect(Collectors.toMap(LogicalStep::getStep, item -> item));

            // The map holds only this run's logical steps, keyed by step kind. Two logical steps
            // with the same kind in one run make toMap throw IllegalStateException, and the method
            // returns false. The totals start at zero and come only from the steps in this batch.
            long totalProcessedItem = 0;
            long totalNewProcessedItem = 0;

            for (LogicalStepInfo logicalStepInfo : logicalStepsInfo) {
                // Logs one line per reported entry, prefixed by the job, with the source vid and
                // the entry's text.
                alerter.l7info(
                        Options.prefixedBy(new Identifiable[]{job}),
                        "services.jobrunner.jo.action.vm.processing.report.logical.step",
                        new Object[]{jobExecutionStep.getSourceVid(), logicalStepInfo.toString()}
                );

                LogicalStep.STEP step = DtoHelperService.convertTo(LogicalStep.STEP.class, logicalStepInfo.getStep());
                LogicalStep.STATE state = DtoHelperService.convertTo(LogicalStep.STATE.class, logicalStepInfo.getState());

                // A reported kind with no logical step in this run gives null here and the next
                // call throws; the loop stops before the counters are set and saved, and false is
                // returned.
                LogicalStep logicalStep = logicalStepMap.get(step);
                logicalStep.setState(state);
                // Null fields in an entry keep the stored values, so a partial report updates only
                // what it carries.
                if (logicalStepInfo.getStartedDate() != null) {
                    logicalStep.setStarted(logicalStepInfo.getStartedDate());
                }
                if (logicalStepInfo.getFinishedDate() != null) {
                    logicalStep.setFinished(logicalStepInfo.getFinishedDate());
                }
                if (logicalStepInfo.getProcessedItem() != null) {
                    logicalStep.setProcessedItem(logicalStepInfo.getProcessedItem());
                }
                if (logicalStepInfo.getNewProcessedItem() != null) {
                    logicalStep.setNewProcessedItem(logicalStepInfo.getNewProcessedItem());
                }
                
                // Add values to total processed items and new processed items
                // if item need to be processed.
                if (logicalStep.isProcessExecutionInfo()) {
                    totalProcessedItem += logicalStep.getProcessedItem();
                    totalNewProcessedItem += logicalStep.getNewProcessedItem();
                }
            }

            // Example: entries A (processed 10, new 4) and B (processed 5, new 1) that count, and
            // C (processed 7) that does not, set the step to processed 15 and new 5. Logical steps
            // missing from the batch add nothing, even if they counted earlier.
            localJobExecutionStep.setProcessedItem(totalProcessedItem)
                    .setNewProcessedItem(totalNewProcessedItem);
            
            gr.save(localJobExecutionStep);
            return true;
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }

    /**
     * Stores one logical step's progress for a run: max progress is progressFinish minus
     * progressStart, and processed progress is the raw value, which may be null. Example: start
     * 20, finish 60 and progress 35 store max 40 and processed 35. Returns false when the step has
     * no logical steps or anything throws.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public boolean reportLogicalStep(JobExecutionStep jobExecutionStep, @N Integer progress, LogicalStep.STEP logicalStep,
                                     int runCount, int progressStart, int progressFinish) {
        try {
            JobExecutionStep localJobExecutionStep = gr.reattach(jobExecutionStep);

            if (CollectionUtils.isNullOrEmpty(localJobExecutionStep.getLogicalSteps())) {
                return false;
            }

            // The query uses the passed step, not the reattached one, plus kind and run count, to
            // pick the single logical step of that run.
            LogicalStep localLogicalStep = gr.getSingleByAttribute(LogicalStep.class, null, new Object[]{"jobExecutionStep", jobExecutionStep,
                    "step", logicalStep, "runCount", runCount});
            localLogicalStep.setMaxProgress(progressFinish - progressStart);
            localLogicalStep.setProcessedProgress(progress);

            gr.save(localLogicalStep);
            return true;
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }

    /**
     * Moves one logical step of a run to a new state, but only while it is not in a finish state;
     * finished or missing ones are left alone, and errors are reported only.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateLogicalStep(JobExecutionStep jobExecutionStep, LogicalStep.STEP step, LogicalStep.STATE state, int runCount) {
        try {
            JobExecutionStep localJobExecutionStep = gr.reattach(jobExecutionStep);

            if (CollectionUtils.isNullOrEmpty(localJobExecutionStep.getLogicalSteps())) {
                return ;
            }
            DateTime currentTime = DateTime.now();
            LogicalStep logicalStep = gr.getSingleByAttribute(LogicalStep.class, null, new Object[]{"jobExecutionStep", jobExecutionStep,
                    "step", step, "runCount", runCount});
            if (logicalStep == null || !logicalStep.isNotFinishState()) {
                return;
            }

            logicalStep.setState(state);
            // Repeated RUNNING reports keep the first start time, but for INIT each RUNNING report
            // overwrites startedJobExecutionStep. Any other state, WAITING included, sets finished
            // to now.
            if (state.equals(LogicalStep.STATE.RUNNING)) {
                if (Objects.isNull(logicalStep.getStarted())) {
                    logicalStep.setStarted(currentTime);
                }
                if (logicalStep.getStep() == LogicalStep.STEP.INIT) {
                    logicalStep.setStartedJobExecutionStep(DatetimeUtils.getCurrentDatetime()); 
                }
            } else {
                logicalStep.setFinished(currentTime);
            }
            gr.save(logicalStep);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Closes the logical steps using the step's own state converted to a logical-step state. A
     * state with no logical-step counterpart logs a warning and changes nothing.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void finishLogicalStepRun(JobExecutionStep jobExecutionStep) {
        try {
            LogicalStep.STATE finishState = DtoHelperService.convertTo(LogicalStep.STATE.class, jobExecutionStep.getState());
            if (finishState == null) {
                alerter.l7warn("services.jobrunner.jo.action.vm.processing.logical.step.state.not.found", new Object[]{jobExecutionStep.getState()});
                return;
            }
            this.finishLogicalStepRun(jobExecutionStep, finishState);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Sets every logical step not yet in a finish state, of any run count, to finishState with one
     * shared finish time, saving each one it changes.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void finishLogicalStepRun(JobExecutionStep jobExecutionStep, LogicalStep.STATE finishState) {
        try {
            JobExecutionStep localJobExecutionStep = gr.reattach(jobExecutionStep);

            List<LogicalStep> logicalSteps = localJobExecutionStep.getLogicalSteps();

            // The finish time is the passed step's own finish time, or now when it has none.
            DateTime finished = jobExecutionStep.getFinished() == null ? DateTime.now() : jobExecutionStep.getFinished();

            if (CollectionUtils.isNullOrEmpty(logicalSteps)) {
                return;
            }

            for (LogicalStep logicalStep : logicalSteps) {
                if (logicalStep.isNotFinishState()) {
                    logicalStep.setState(finishState).setFinished(finished);
                    gr.save(logicalStep);
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
    
    /**
     * Builds a callback that deletes a step's verification screenshot from the screenshot-data
     * folder, which is resolved once per call. A null or empty name is skipped. If resolving the
     * folder throws, the error is reported and null is returned in place of a callback.
     */
    private IteratorCallback<JobExecutionStep> getScreenshotRemovalCallback() {
        IteratorCallback<JobExecutionStep> callback = null;
        try {
            File screenshotDir = storageFolderService.getFolder("screenshot-data");
            callback = step -> {
                String verificationScreenshotName = step.getVerificationScreenshotName();
                if (!StringUtils.isEmpty(verificationScreenshotName)) {
                    CommonUtils.deleteIfExists(new File(screenshotDir, verificationScreenshotName), alerter);
                }
            };
        } catch (Exception e) {
            alerter.error(e);
        }
        
        return callback;
    }

    /**
     * Failed steps of the execution, latest start first; unlike the other lookups, exceptions
     * reach the caller unwrapped.
     */
    public List<JobExecutionStep> getFailedSteps(JobExecution jobExecution) {
        return gr.getMultipleByAttribute(JobExecutionStep.class,
                Restriction.desc("started"), new Object[]{"state", JobExecutionStep.STATE.FAILED, "jobExecution", jobExecution});
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public JobExecutionStep.VERIFICATION_STATE getLastVerificationStateFor(
            String sourceVid, Long jobId
    ) throws JobExecutionStepServiceException {
        try {
            // The DAO picks the last verification state for this source within the job.
            return jobExecutionStepDao.getLastVerificationStateFor(sourceVid, jobId);
        } catch (Throwable t) {
            throw new JobExecutionStepServiceException(t);
        }
    }
    
    /**
     * Sets the full-backup flag inside gr.readAndReturn and returns what save returns, through an
     * unchecked cast from the closure's type parameter; exceptions propagate as thrown.
     */
    public JobExecutionStep updateLastRunBackupType(JobExecutionStep jes, boolean isFullBackup) throws Exception {
        return (JobExecutionStep) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                JobExecutionStep localJes = gr.reattach(jes);

                localJes.setFullBackup(isFullBackup);

                return (T) gr.save(localJes);
            }
        });
    }

    /**
     * Maps the four terminal step states to the verification states of the same names; any other
     * state, WAITING for example, throws FeatureNotSupportedException.
     */
    private JobExecutionStep.VERIFICATION_STATE toTerminalVerificationState(JobExecutionStep.STATE state) {
        JobExecutionStep.VERIFICATION_STATE verificationState;
        switch (state) {
            case STOPPED:
                verificationState = JobExecutionStep.VERIFICATION_STATE.STOPPED;
                break;
            case FAILED:
                verificationState = JobExecutionStep.VERIFICATION_STATE.FAILED;
                break;
            case SUCCEEDED:
                verificationState = JobExecutionStep.VERIFICATION_STATE.SUCCEEDED;
                break;
            case SKIPPED:
                verificationState = JobExecutionStep.VERIFICATION_STATE.SKIPPED;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported state: " + state);
        }
        
        return verificationState;
    }

    /**
     * Returns the execution's step with the latest start whose state is in the list, or null; the
     * restriction limits the query to one row.
     */
    public JobExecutionStep getLastStepByJobExecutionAndStates(JobExecution jobExecution,
                                                               @NN List<JobExecutionStep.STATE> states) throws JobExecutionStepServiceException {
        try {
            List<JobExecutionStep> jesList = gr.getMultipleByAttribute(JobExecutionStep.class,
                    Restriction.desc("started").max(1), new Object[]{"jobExecution", jobExecution, "state", states});
            // A null or empty result means no step matched and is returned as null.
            if (!CollectionUtils.isNotNullAndNotEmpty(jesList) || jesList.size() <= 0) {
                return null;
            }

            return jesList.get(0);
        } catch (Throwable t) {
            throw new JobExecutionStepServiceException(t);
        }
    }

    /**
     * Same as the execution variant, but across one job and any of the given source vids.
     */
    public JobExecutionStep getLastStepBySourceVidsAndStates(List<String> vidList, Job job,
                                                             @NN List<JobExecutionStep.STATE> states) throws JobExecutionStepServiceException {
        try {
            List<JobExecutionStep> jesList = gr.getMultipleByAttribute(JobExecutionStep.class,
                    Restriction.desc("started").max(1), new Object[]{"job", job, "sourceVid", vidList, "state", states});
            if (!CollectionUtils.isNotNullAndNotEmpty(jesList) || jesList.size() <= 0) {
                return null;
            }

            return jesList.get(0);
        } catch (Throwable t) {
            throw new JobExecutionStepServiceException(t);
        }
    }

    /**
     * Ordered by id, not start time, so the two steps created last for this job and source come
     * back, newest first, or fewer if fewer exist.
     */
    public List<JobExecutionStep> getTwoLastExecutionSteps(@NN Job job, @NN String sourceVid)
            throws JobExecutionStepServiceException {
        try {
            return gr.getMultipleByAttribute(JobExecutionStep.class, Restriction.desc("id").max(2), new Object[]{"job", job, "sourceVid", sourceVid});
        } catch (Throwable t) {
            throw new JobExecutionStepServiceException(t);
        }
    }


    /**
     * Writes a step-level state and finish time onto one logical step's StateJobExecutionStep and
     * FinishedJobExecutionStep fields; reportStepProgress calls it with INIT. Errors are reported
     * only.
     */
    public void updateInitLogicalStepForJobExecutionStep(JobExecutionStep jobExecutionStep, LogicalStep.STEP step, LogicalStep.STATE state, 
                                                        DateTime finished, int runCount) {
        try {
            // With nothing to write, no load or query is made.
            if (state == null && finished == null) {
                return ;
            }
           
            boolean needSave = false;
            // Loads the step fresh with its logical steps initialized instead of reattaching. If
            // that load fails it returns null, the next line throws, and the error is reported.
            JobExecutionStep localJobExecutionStep = this.getJobExecutionStepWithLogicalSteps(jobExecutionStep.getId());
            if (CollectionUtils.isNullOrEmpty(localJobExecutionStep.getLogicalSteps())) {
                return ;
            }
            LogicalStep logicalStep = gr.getSingleByAttribute(LogicalStep.class, null, new Object[]{"jobExecutionStep", jobExecutionStep,
                    "step", step, "runCount", runCount});
            // A missing logical step is skipped, and the save runs only when a value was set on
            // it.
            if (Objects.nonNull(logicalStep)) {
                if (Objects.nonNull(state)) {
                    logicalStep.setStateJobExecutionStep(state);
                    needSave = true;
                }
                if (Objects.nonNull(finished)) {
                    logicalStep.setFinishedJobExecutionStep(finished);
                    needSave = true;
                }
                if (needSave) {
                    gr.save(logicalStep);
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Reads the step by id inside gr.read and initializes its logical step collection there, so
     * the collection is loaded before the read ends. Any exception is reported and null is
     * returned.
     */
    private JobExecutionStep getJobExecutionStepWithLogicalSteps(Long jobExecutionStepId) {
        try {
            JobExecutionStep[] jobExecutionStep = new JobExecutionStep[1];
            gr.read(() -> {
                jobExecutionStep[0] = gr.get(JobExecutionStep.class, jobExecutionStepId);
                gr.initialize(jobExecutionStep[0].getLogicalSteps());
            });

            return jobExecutionStep[0];
        } catch (Exception e) {
            alerter.error(e);
            return null;
        }
    }

    /**
     * True only when the DAO finds a last step for this job and source and JobUtils judges its
     * state and full-backup flag as a failed full backup; no step gives false.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public boolean checkLastFullFailed(Job job, String sourceVid) throws JobExecutionStepServiceException {
        try {
            JobExecutionStepStateAndFullBackupDto dto = jobExecutionStepDao.getLastJobExecutionStepStateAndFullBackup(
                    job, sourceVid);
            
            return dto != null && JobUtils.isFailedWithFullBackup(dto.getState(), dto.getFullBackup());
        } catch (Throwable t) {
            throw new JobExecutionStepServiceException(t);
        }
    }
}
