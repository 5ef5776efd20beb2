/*
 * Builds per-object logical step lists for a job, covering a current run and a last run. The
 * executions are chosen from the requested id or from the two most recent executions. Each
 * execution's steps are indexed by source vid. Every source object, in the job's execution order,
 * then gets two lists of step DTOs, which are empty where it has no step. Durations are computed
 * in milliseconds, and open-ended steps are measured up to now.
 */
package com.company.product.services.job.summary.facade.operation;

import com.company.product.api.services.job.summary.dto.logicalsteps.JobLogicalStepInfoDto;
import com.company.product.api.services.job.summary.dto.logicalsteps.JobObjectLogicalStepInfo;
import com.company.product.api.services.job.summary.dto.logicalsteps.LogicalStepDto;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.JobExecutionStepServiceException;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.exceptions.JobExecutionServiceException;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.summary.facade.JobSummaryServiceException;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class GetLogicalStepsOperation {

    @Autowired
    private JobService jobService;

    @Autowired
    private JobExecutionService jobExecutionService;

    @Autowired
    private JobExecutionStepService jobExecutionStepService;

    @Autowired
    private GenericResolver gr;

    @Transactional(readOnly = true)
    public JobLogicalStepInfoDto run(Job job, @N Long jobExecutionId) throws JobSummaryServiceException {
        try {
            JobExecution currentRun = null;
            JobExecution lastRun = null;

            boolean useRecentExecutions = false;
            // A finished execution requested by id becomes the last run and currentRun stays null.
            // A running one only sends the code to the recent executions, which may not include
            // it.
            if (ValidationUtils.isValidId(jobExecutionId)) {
                JobExecution candidateJobExecution = gr.get(JobExecution.class, jobExecutionId);
                if (candidateJobExecution.getState() == JobExecution.STATE.RUNNING) {
                    useRecentExecutions = true;
                } else {
                    lastRun = candidateJobExecution;
                }
            } else {
                useRecentExecutions = true;
            }

            if (useRecentExecutions) {
                Pair<JobExecution, JobExecution> recentExecutions = getTwoLastExecutions(job);
                currentRun = recentExecutions.getOne();
                lastRun = recentExecutions.getTwo();
            }

            // A null execution maps to an empty map, so every object then gets an empty list for
            // that run.
            Map<String, JobExecutionStep> sourceToCrStep = toMap(currentRun);
            Map<String, JobExecutionStep> sourceToLrStep = toMap(lastRun);

            // The output keeps this order, with one entry per source object.
            List<SourceObject> orderedList = jobService.resolveExecutionOrder(job);
            JobLogicalStepInfoDto jobInfo = new JobLogicalStepInfoDto().
                    setObjects(new ArrayList<>(orderedList.size()));
            for (SourceObject sourceObject : orderedList) {
                JobObjectLogicalStepInfo joInfo = new JobObjectLogicalStepInfo().setId(sourceObject.getId());
                jobInfo.getObjects().add(joInfo);

                // Steps are matched by source vid, so objects sharing a source vid get the same
                // step.
                JobExecutionStep crStep = sourceToCrStep.get(sourceObject.getSourceVid());
                JobExecutionStep lrStep = sourceToLrStep.get(sourceObject.getSourceVid());
                joInfo.setCrLogicalSteps(crStep == null ? Collections.emptyList() : toDto(crStep.getLogicalSteps())).
                        setLrLogicalSteps(lrStep == null ? Collections.emptyList() : toDto(lrStep.getLogicalSteps()));
            }
            return jobInfo;
        } catch (Throwable t) {
            // Every failure, including lookup and service errors, is wrapped in
            // JobSummaryServiceException.
            throw new JobSummaryServiceException(t);
        }
    }

    private List<LogicalStepDto> toDto(List<LogicalStep> logicalSteps) {
        List<LogicalStepDto> logicalStepDtoList = new ArrayList<>();

        // A null or empty step list yields a new empty list rather than null.
        if (CollectionUtils.isNullOrEmpty(logicalSteps)) {
            return logicalStepDtoList;
        }

        for (LogicalStep logicalStep : logicalSteps) {
            LogicalStepDto logicalStepDto = new LogicalStepDto().
                    setId(logicalStep.getId()).
                    setStep(DtoHelperService.convertTo(LogicalStepDto.STEP.class, logicalStep.getStep())).
                    setState(DtoHelperService.convertTo(LogicalStepDto.STATE.class, logicalStep.getState())).
                    setProcessedItem(logicalStep.getProcessedItem()).
                    setNewProcessedItem(logicalStep.getNewProcessedItem()).
                    setStarted(logicalStep.getStarted()).
                    setFinished(logicalStep.getFinished()).
                    setRunCount(logicalStep.getRunCount()).
                    setProcessedProgress(logicalStep.getProcessedProgress()).
                    setMaxProgress(logicalStep.getMaxProgress()).
                    setStartedJobExecutionStep(logicalStep.getStartedJobExecutionStep()).
                    setFinishedJobExecutionStep(logicalStep.getFinishedJobExecutionStep()).
                    setStateJobExecutionStep(DtoHelperService.convertTo(LogicalStepDto.STATE.class, logicalStep.getStateJobExecutionStep()));

            DateTime startedTime = logicalStep.getStarted();
            // A running step is measured to now. A step that is not running and has no finish time
            // gets no duration.
            DateTime finishTime = logicalStep.isRunning() ? DateTime.now() : logicalStep.getFinished();
            if (startedTime != null && finishTime != null) {
                logicalStepDto.setDuration(getDuration(startedTime, finishTime));
            }

            // Only INIT steps also get the job execution step duration; a missing finish counts as
            // now, so only a missing start skips it.
            if (logicalStep.getStep() == LogicalStep.STEP.INIT) {
                DateTime startedJobExecutionStepTime = logicalStep.getStartedJobExecutionStep();
                DateTime finishedJobExecutionStepTime = Objects.isNull(logicalStep.getFinishedJobExecutionStep()) ? DateTime.now() : logicalStep.getFinishedJobExecutionStep();
                if (startedJobExecutionStepTime != null && finishedJobExecutionStepTime != null) {
                    logicalStepDto.setDurationJobExecutionStep(getDuration(startedJobExecutionStepTime, finishedJobExecutionStepTime));
                }
            }

            logicalStepDtoList.add(logicalStepDto);
        }

        return logicalStepDtoList;
    }

    private long getDuration(DateTime startedTime, DateTime finishTime) {
        // Joda's Interval throws when the end precedes the start, so such pairs are clamped to 0.
        // For example, 10:00:05 to 10:00:00 gives 0, and 10:00:00 to 10:00:02.5 gives 2500.
        if (finishTime.isBefore(startedTime)) {
            return 0;
        } else {
            return new Interval(startedTime, finishTime).toDurationMillis();
        }
    }

    private Pair<JobExecution, JobExecution> getTwoLastExecutions(Job job) throws JobExecutionServiceException {
        // The first entry is treated as the newest execution.
        List<JobExecution> jobExecutions = jobExecutionService.getTwoLastExecutionsWithSkipped(job);
        JobExecution lastRun = null;
        JobExecution currentRun = null;

        // An empty list leaves both runs null.
        if (!jobExecutions.isEmpty()) {
            JobExecution current = jobExecutions.get(0);
            boolean isCurrentTerminal = JobExecution.STATE.isTerminal(current.getState());
            boolean isCurrentJustCreated = JobExecution.STATE.isJustCreated(current.getState());
            // If the newest execution is terminal, it becomes the last run and any second entry is
            // ignored.
            if (isCurrentTerminal) {
                currentRun = null;
                lastRun = current;
            } else {
                // A just-created execution is not reported as current, but an older second entry
                // still becomes the last run.
                currentRun = isCurrentJustCreated ? null : current;
                lastRun = jobExecutions.size() == 2 ? jobExecutions.get(1) : null;
            }
        }

        return new ImmutablePair<>(currentRun, lastRun);
    }

    private Map<String, JobExecutionStep> toMap(@N JobExecution jobExecution) throws JobExecutionStepServiceException {
        if (jobExecution == null) {
            return Collections.emptyMap();
        }
        // 50 is only the initial capacity.
        Map<String, JobExecutionStep> map = new HashMap<>(50);
        List<JobExecutionStep> steps = jobExecutionStepService.getByJobExecution(jobExecution);
        for (JobExecutionStep jes : steps) {
            // A later step with the same source vid overwrites an earlier one, so the last one in
            // service order wins.
            map.put(jes.getSourceVid(), jes);
        }

        return map;
    }
}
