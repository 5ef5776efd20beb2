/*
 * Checks how DeclareJobState.postRun settles a job execution's final state and the job's status
 * from step states, the stop flag and job action reports. action() builds a fresh action for each
 * run and injects fields through the class that declares them. OneExecutionResolver always
 * resolves the one jobExecution and runs read and write closures directly. The service overrides
 * append each finished state and each job status to lists that last for the whole test. context()
 * registers one step per given state and can mark a manual stop, and finish() runs postRun and
 * returns the last recorded state.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.services.core.closure.ExecuteClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.call.FinishJobExecutionRequest;
import com.company.product.services.job.jobExecution.call.UpdateSummaryStatisticsRequest;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.jobExecution.model.JobExecutionSummary;
import com.company.product.services.job.jobStatistics.JobStatisticsService;
import com.company.product.services.job.jobStatistics.call.AddJobRunInfoRequest;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.util.logging.core.AlerterImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DeclareJobStateTest {

    /**
     * A backup job with an empty schedule list; it and jobExecution are reused by every finish
     * call within a test.
     */
    private final Job job = new Job().setType(Job.TYPE.BACKUP).setJobSchedules(new ArrayList<>());
    /**
     * Started five minutes before construction, with the last run's savepoint retention setting
     * turned off.
     */
    private final JobExecution jobExecution = new JobExecution().setJob(job).setStarted(DateTime.now().minusMinutes(5))
            .setUseLastRunSavepointRetentionSetting(false);
    /**
     * Grows by one entry per finishExecution call, so its last entry is the state of the latest
     * finish.
     */
    private final List<JobExecution.STATE> finishedStates = new ArrayList<>();
    /**
     * Grows by one entry per updateStatus call, in run order; tests index it by run.
     */
    private final List<Job.STATUS> jobStatuses = new ArrayList<>();

    /** The run's one execution, with the transactions run in place: no database here. */
    private class OneExecutionResolver extends GenericResolver {
        @Override
        @SuppressWarnings("unchecked")
        public <T> T get(Class<T> clazz, Long id) {
            return (T) jobExecution;
        }

        @Override
        public void read(ExecuteClosure closure) throws Exception {
            // Closures run immediately on the calling thread, so whatever postRun does inside them
            // has happened before finish returns.
            closure.execute();
        }

        @Override
        public void write(ExecuteClosure closure) throws Exception {
            closure.execute();
        }
    }

    /**
     * Looks the field up on the given class, because gr and alerter are declared on
     * AbstractJobAction while the services are declared on DeclareJobState.
     */
    private static void inject(Object target, Class<?> declaringClass, String name, Object value) {
        Field field = ReflectionUtils.findField(declaringClass, name);
        ReflectionUtils.makeAccessible(field);
        ReflectionUtils.setField(field, target, value);
    }

    private DeclareJobState action() {
        DeclareJobState action = new DeclareJobState();
        inject(action, AbstractJobAction.class, "gr", new OneExecutionResolver());
        inject(action, AbstractJobAction.class, "alerter", new AlerterImpl(LoggerFactory.getLogger("test"), LoggerFactory.getLogger("test"), null));
        inject(action, DeclareJobState.class, "jobService", new JobService() {
            @Override
            public void updateStatus(Job job, Job.STATUS status) {
                jobStatuses.add(status);
            }
        });
        inject(action, DeclareJobState.class, "jobExecutionService", new JobExecutionService() {
            @Override
            public JobExecution finishExecution(FinishJobExecutionRequest request) {
                finishedStates.add(request.getState());
                // Stores the requested state on the execution and returns that same execution.
                return request.getJobExecution().setState(request.getState());
            }

            @Override
            public JobExecutionSummary updateSummaryStatistics(UpdateSummaryStatisticsRequest request) {
                // An empty summary for any request.
                return new JobExecutionSummary();
            }
        });
        inject(action, DeclareJobState.class, "jobStatisticsService", new JobStatisticsService() {
            @Override
            public void addJobRunInfo(AddJobRunInfoRequest request) {
            }
        });
        inject(action, DeclareJobState.class, "jobExecutionStepService", new JobExecutionStepService() {
            @Override
            public List<JobExecutionStep> getByJobExecution(JobExecution jobExecution) {
                // Reports no stored steps for the execution.
                return Collections.emptyList();
            }
        });
        return action;
    }

    private JobRunContext context(boolean stopped, JobExecutionStep.STATE... stepStates) {
        // Only the job, execution, start time and alerter are given; the other constructor
        // arguments are null or false.
        JobRunContext context = new JobRunContext(job, jobExecution, DateTime.now(), null, false, null, null, null,
                new AlerterImpl(LoggerFactory.getLogger("test"), LoggerFactory.getLogger("test"), null));
        JobRunStatistics statistics = context.getJobRunStatistics();
        // Step ids follow position, 0, 1, 2 and so on, and each step is registered alone with its
        // state.
        for (int i = 0; i < stepStates.length; i++) {
            statistics.registerSteps(Collections.singletonList((long) i), stepStates[i]);
        }
        // A stopped context carries the MANUAL stop reason; a running one has no reason.
        return context.setStopped(stopped, stopped ? JobRunTask.STOP_REASON.MANUAL : null);
    }

    private JobExecution.STATE finish(JobRunContext context) {
        action().postRun(new RunJobActionRequest().setContext(context));
        // Reads the last entry because finishedStates keeps every earlier call's state within the
        // same test.
        return finishedStates.get(finishedStates.size() - 1);
    }

    @Test
    void theStepsDecideTheRunFailedStepsFirstThenStoppedOnesThenThoseLeftUnfinished() {
        // SUCCEEDED plus SKIPPED gives a succeeded run and an OK job status.
        assertEquals(JobExecution.STATE.SUCCEEDED, finish(context(false, JobExecutionStep.STATE.SUCCEEDED, JobExecutionStep.STATE.SKIPPED)));
        assertEquals(Job.STATUS.OK, jobStatuses.get(0));
        // A FAILED step outranks a STOPPED one in the same run.
        assertEquals(JobExecution.STATE.FAILED, finish(context(false, JobExecutionStep.STATE.SUCCEEDED, JobExecutionStep.STATE.FAILED,
                JobExecutionStep.STATE.STOPPED)));
        assertEquals(Job.STATUS.FAILED, jobStatuses.get(1));
        // With no failure, a STOPPED step makes the run stopped.
        assertEquals(JobExecution.STATE.STOPPED, finish(context(false, JobExecutionStep.STATE.SUCCEEDED, JobExecutionStep.STATE.STOPPED)));
        assertEquals(Job.STATUS.STOPPED, jobStatuses.get(2));

        // A step still WAITING counts as stopped when the context itself was stopped.
        assertEquals(JobExecution.STATE.STOPPED, finish(context(true, JobExecutionStep.STATE.SUCCEEDED, JobExecutionStep.STATE.WAITING)));
        // A step still RUNNING in a run that was not stopped makes it fail.
        assertEquals(JobExecution.STATE.FAILED, finish(context(false, JobExecutionStep.STATE.SUCCEEDED, JobExecutionStep.STATE.RUNNING)));
    }

    @Test
    void aRunWithoutAnySucceededStepSucceedsOnlyWhenEveryObjectWasSkipped() {
        // A run with only SKIPPED steps still succeeds.
        assertEquals(JobExecution.STATE.SUCCEEDED, finish(context(false, JobExecutionStep.STATE.SKIPPED, JobExecutionStep.STATE.SKIPPED)));
        // A WAITING step in a run that was not stopped fails it even though nothing failed.
        assertEquals(JobExecution.STATE.FAILED, finish(context(false, JobExecutionStep.STATE.SKIPPED, JobExecutionStep.STATE.WAITING)));
        // The same steps in a stopped run give STOPPED instead.
        assertEquals(JobExecution.STATE.STOPPED, finish(context(true, JobExecutionStep.STATE.SKIPPED, JobExecutionStep.STATE.WAITING)));
    }

    @Test
    void aFailedOrStoppedJobActionOutranksTheStepsButAStoppedFlashBootWaitDoesNot() {
        JobRunContext failedAction = context(false, JobExecutionStep.STATE.SUCCEEDED);
        // The flash-boot wait stop is reported first, and the ApplySaveSlot failure still decides
        // the outcome over the succeeded step.
        failedAction.getJobRunStatistics().reportJobActionStop("WaitForFlashBootStop");
        failedAction.getJobRunStatistics().reportJobActionFailure("ApplySaveSlot");
        assertEquals(JobExecution.STATE.FAILED, finish(failedAction));

        JobRunContext flashBoot = context(false, JobExecutionStep.STATE.SUCCEEDED);
        // A stop reported only by WaitForFlashBootStop leaves a succeeded run succeeded.
        flashBoot.getJobRunStatistics().reportJobActionStop("WaitForFlashBootStop");
        assertEquals(JobExecution.STATE.SUCCEEDED, finish(flashBoot));

        JobRunContext mainRunStopped = context(false, JobExecutionStep.STATE.SUCCEEDED);
        // A stopped main run makes the whole run stopped despite every step succeeding.
        mainRunStopped.getJobRunStatistics().reportJobMainRunStopped();
        assertEquals(JobExecution.STATE.STOPPED, finish(mainRunStopped));

        // jobStatuses belongs to this test instance, so it holds exactly this test's three runs in
        // order.
        assertEquals(Arrays.asList(Job.STATUS.FAILED, Job.STATUS.OK, Job.STATUS.STOPPED), jobStatuses);
    }
}
