/*
 * Queues, runs and records job executions. Callers put JobRunTask items on a bounded queue that a
 * pool of JobRunnerThread workers drains, and a worker claims a job through acceptJob and hands it
 * back through releaseJob. The pool and the queue are built once by authorizeRuns and shared by
 * every tenant, while the job-to-runner map and the authorization flag are kept per tenant. Stored
 * JobExecution records go from createExecution (CREATED) through startExecution (RUNNING) and
 * reportExecutionProgress to finishExecution, and their summary counters are rebuilt from step
 * states. Tenant disable, destroyMe and stopAll post SHUTDOWN tasks and wait for workers, and
 * cleanupOrphans closes executions whose runner is no longer in memory.
 */
package com.company.product.services.job.jobExecution;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.model.UserInfo;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.closure.ExecuteParamClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.RefreshRequest;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.jobExecution.call.FinishJobExecutionRequest;
import com.company.product.services.job.jobExecution.call.QueueJobRunRequest;
import com.company.product.services.job.jobExecution.call.ReportExecutionProgressRequest;
import com.company.product.services.job.jobExecution.call.UpdateSummaryStatisticsRequest;
import com.company.product.services.job.jobExecution.dto.JobExecutionInfo;
import com.company.product.services.job.jobExecution.dto.LiveJobRunStatisticsInfo;
import com.company.product.services.job.jobExecution.events.JobExecutionCreatedEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionFailedEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionsRemovedEvent;
import com.company.product.services.job.jobExecution.exceptions.AlreadyRunningException;
import com.company.product.services.job.jobExecution.exceptions.ExecutionQueueFullException;
import com.company.product.services.job.jobExecution.exceptions.JobExecutionServiceException;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.jobExecution.model.JobExecutionContext;
import com.company.product.services.job.jobExecution.model.JobExecutionSummary;
import com.company.product.services.job.jobExecution.operations.KillExpiredJobExecutionsOperation;
import com.company.product.services.job.jobStatistics.JobStatisticsService;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.NextTriggeredRunInfo;
import com.company.product.services.job.management.core.events.JobSaveSlotAlarm;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.job.management.core.scheduling.JobSchedulingService;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.jobRunner.thread.JobRunnerThread;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError18;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionExecutionService;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionItemExecution;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class JobExecutionService {
    /**
     * Alerter used for log lines, alarms and events throughout the service; most failures that are
     * not rethrown are passed to its error method.
     */
    @Autowired
    @Qualifier(value = "AlerterJobs")
    private Alerter alerter;

    @Autowired
    private JobService jobService;

    @Autowired
    private JobStatisticsService jobStatisticsService;

    @Autowired
    private JobExecutionStepService jobExecutionStepService;

    @Autowired
    private JobSchedulingService jobSchedulingService;

    @Autowired
    private GenericResolver gr;

    /**
     * Used only by authorizeRuns, which fetches one worker bean per pool slot from it.
     */
    @Autowired
    private BeanFactory beanFactory;

    @Autowired
    private RunAsService runAsService;

    /**
     * Source of the stored execution queries; most read methods below just pass their arguments to
     * it and wrap any failure in JobExecutionServiceException.
     */
    @Autowired
    private JobExecutionDao jobExecutionDao;

    @Autowired
    @Qualifier(value = "SettingsService")
    private SettingsService settingsService;

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Autowired
    private SiteRecoveryActionExecutionService siteRecoveryActionExecutionService;

    /**
     * Run only by killExpiredJobExecutions; nothing else here touches it.
     */
    @Autowired
    private KillExpiredJobExecutionsOperation killExpiredJobExecutionsOperation;

    @Autowired
    protected EventRenderingService eventRenderingService;
    @Autowired
    protected AuthenticationInfoService authenticationInfoService;

    /**
     * Guards this class's own changes to taskQueue (removeIf, clear, offer) and the null checks
     * before them. Workers get the queue object directly in authorizeRuns, so what they do with it
     * is outside this monitor.
     */
    private final Object LOCK = new Object();
    /**
     * Null until authorizeRuns first runs, then bounded by the system.job.pool.queue.length
     * setting. queueJobRun treats null as not ready and refuses the run.
     */
    private BlockingQueue<JobRunTask> taskQueue;
    /**
     * Null until authorizeRuns first runs, then holds system.job.pool.thread.max started threads.
     * It is only built while null, so the pool is never rebuilt or resized.
     */
    private List<JobRunnerThread> workers;
    /**
     * Per-tenant map from job id to the context of the runner that claimed that job. Every access
     * in this class synchronizes on this TenantLocal object itself, so claims, lookups and
     * releases are serialized across all tenants. The 25 is only an initial capacity.
     */
    private final TenantLocal<Map<Long, JobExecutionContext>> jobExecutionContextMap = new TenantLocal<Map<Long, JobExecutionContext>>() {
        @Override
        protected Map<Long, JobExecutionContext> initialValue() {
            return new HashMap<>(25);
        }
    };
    /**
     * Per-tenant readiness flag that starts false. authorizeRuns sets it, and acceptJob refuses
     * every claim while it is false.
     */
    private final TenantLocal<AtomicBoolean> isAuthorized = new TenantLocal<AtomicBoolean>() {
        @Override
        protected AtomicBoolean initialValue() {
            return new AtomicBoolean(false);
        }
    };

    /*
     * drops the tenant's queued runs, stops its running jobs,
     * waits for them to end and disables the tenant's jobs
     */
    public void handleTenantDisable() throws JobExecutionServiceException {
        // The tenant id is read once because both the queue filter and the final error message use
        // it. SHUTDOWN tasks are built in shutdownQueue without an account, so the type test runs
        // first and keeps them in the queue for the workers.
        final String tenantIdentifier = MultitenancyInfoService.getTenantIdentifier();

        synchronized (LOCK) {
            if (taskQueue != null) {
                taskQueue.removeIf(task -> task.getType() != JobRunTask.TYPE.SHUTDOWN && task.getAccountInfo().belongsToTenant(tenantIdentifier));
            }
        }

        // Holds every job this tenant had claimed together with its runner, so the wait loop below
        // can keep watching the runners after the tenant's map has been dropped.
        final Map<Long, JobRunnerThread> runningJobs = new HashMap<>(5);
        final String reason = Lang.get("services.job.execution.tenant.destroy.stop.reason");
        //  удаление задач из запущенных потоков
        synchronized (jobExecutionContextMap) {
            final Map<Long, JobExecutionContext> jobRunMap = jobExecutionContextMap.get();

            for (Long jobId : jobRunMap.keySet()) {
                final JobExecutionContext context = jobRunMap.get(jobId);

                // Each runner is asked to stop the whole job. The boolean answer is ignored here,
                // and the wait loop decides whether the job really ended.
                context.getJobRunner().stopJob(
                        jobId,
                        context.getJobRunner(),
                        JobRunTask.STOP_TYPE.ALL,
                        null,
                        JobRunTask.STOP_REASON.TENANT_DISABLE,
                        reason
                );
                runningJobs.put(jobId, context.getJobRunner());
            }

            // Both removals happen while the monitor is still held. The flag then falls back to
            // its initial false, so acceptJob refuses new claims for this tenant until
            // authorizeRuns sets it again.
            jobExecutionContextMap.remove();
            isAuthorized.remove();
        }

        if (!runningJobs.isEmpty()) {
            alerter.l7info(
                    "services.job.execution.tenant.destroy.signal.sent",
                    tenantIdentifier,
                    RenderingUtils.prettyMilliseconds(CommonConstants.TIMEOUT_WAIT_TENANT_JOB_SHUTDOWN)
            );

            // Waits for at most 600 passes with a 500 ms sleep between them, roughly 300 seconds.
            // The counter test ends the loop once the 600th pass is done, even if runners remain.
            int counter = 0;
            int maxCounterValue = 600;

            while (!runningJobs.isEmpty() && (counter++ != maxCounterValue)) {
                final Iterator<Map.Entry<Long, JobRunnerThread>> iterator = runningJobs.entrySet().iterator();

                while (iterator.hasNext()) {
                    final Map.Entry<Long, JobRunnerThread> entry = iterator.next();
                    final JobRunnerThread thread = entry.getValue();
                    final Long jobId = entry.getKey();
                    final JobRunTask task = thread.getCurrentTask();

                    // A runner still counts as busy with the job only while its current task
                    // carries the same job id. Once it goes idle or moves to another job, the
                    // entry is dropped.
                    if ((task != null) && jobId.equals(task.getJob().getId())) {
                        continue;
                    }

                    iterator.remove();
                }

                if (!runningJobs.isEmpty()) {
                    Utils.sleepPeacefully(500L);
                }
            }

            // If any job is still held, the call fails here before reaching the disabling step
            // below, so the tenant's jobs keep their enabled state.
            if (!runningJobs.isEmpty()) {
                throw new JobExecutionServiceException(Lang.get("services.job.execution.tenant.destroy.fail", tenantIdentifier));
            }
        }

        // Every job that is still enabled is disabled with the TENANT_DISABLE reason. A failure on
        // one job is logged and the remaining jobs are still processed.
        final List<Job> jobList = gr.getAll(Job.class);

        for (Job job : jobList) {
            try {
                if (job.getEnabledState()) {
                    jobService.setEnabledState(job, false, Job.DISABLE_REASON.TENANT_DISABLE);
                }
            } catch (JobServiceException e) {
                alerter.error(e);
            }
        }
    }

    /*
     * clears the queue, asks running jobs to stop and waits for the
     * worker threads to end, interrupting them if they don't
     */
    @PreDestroy
    private void destroyMe() {
        // The queue is emptied first so that idle workers take no further runs. Busy workers are
        // then asked to shut down under the account of the task they are running, so the stop runs
        // with the same identity as the run.
        synchronized (LOCK) {
            if (taskQueue != null) {
                taskQueue.clear();
            }
        }

        alerter.l7info("services.job.execution.destroy.start");

        // Workers are null when authorizeRuns never ran. The wait loop below then finds nothing
        // alive and ends on its first pass.
        if (workers != null) {
            final String reason = Lang.get("services.job.execution.destroy.reason");

            for (JobRunnerThread jrt : workers) {
                final JobRunTask currentTask = jrt.getCurrentTask();

                if (currentTask != null) {
                    final AccountInfo accountInfo = currentTask.getAccountInfo();

                    runAsService.runAsNoException(() -> jrt.shutdown(jrt, JobRunTask.STOP_REASON.PRODUCT_SHUTDOWN, reason), accountInfo);
                }
            }

            shutdownQueue();
        }

        alerter.l7info("services.job.execution.destroy.signal.sent", 60);

        // Waits for at most 120 passes with 500 ms sleeps, about 60 seconds, which is the figure
        // given to the log message above. Each pass that still finds a live worker posts SHUTDOWN
        // tasks again, so a worker that reaches the queue later still finds one.
        boolean aliveLeft = true;
        int counter = 0;
        int maxCounterValue = 120;

        while (aliveLeft && (counter++ != maxCounterValue)) {
            aliveLeft = false;

            if (workers != null) {
                for (JobRunnerThread jrt : workers) {
                    if (jrt.isAlive()) {
                        aliveLeft = true;

                        break;
                    }
                }
            }

            if (aliveLeft) {
                shutdownQueue();
                Utils.sleepPeacefully(500L);
            }
        }

        // Threads still alive after the wait are interrupted once, and no further wait follows.
        if (aliveLeft) {
            alerter.l7info("services.job.execution.destroy.alive.present");

            if (workers != null) {
                for (JobRunnerThread jrt : workers) {
                    Utils.interruptPeacefully(jrt);
                }
            }
        }

        alerter.l7info("services.job.execution.destroy.done");
    }

    private void shutdownQueue() {
        // offer never blocks. On the first refusal, which means the queue is full, the loop stops,
        // so fewer tasks than workers may be posted. For example, with 4 workers and 2 free slots
        // only 2 tasks go in. Callers repeat this call inside their wait loops to make up the
        // rest.
        synchronized (LOCK) {
            if ((workers != null) && (taskQueue != null)) {
                // one shutdown task per worker
                for (@SuppressWarnings("unused") JobRunnerThread ignored : workers) {
                    final JobRunTask task = new JobRunTask()
                            .setType(JobRunTask.TYPE.SHUTDOWN)
                            .setRunType(JobRunTask.RUN_TYPE.ALL)
                            .setScheduled(false);

                    if (!taskQueue.offer(task)) {
                        break;
                    }
                }
            }
        }
    }

    /*
     * queue a job run
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public void queueJobRun(QueueJobRunRequest request) throws JobExecutionServiceException {
        try {
            // The job is read again through reattach before its flags and options are checked.
            final Job job = gr.reattach(request.getJob());

            // A job that is not enabled for processing is refused before any task is built.
            if (!job.getEnabledForProcessing()) {
                throw new JobExecutionServiceException(Lang.get("services.job.execution.cannot.run3"));
            }

            JobRunTask.SITE_RECOVERY_RUN_TYPE siteRecoveryRunType = request.getSiteRecoveryRunType();
            JobRunTask.RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType = request.getRecoveryTimeObjectiveType();
            Integer recoveryTimeObjective = request.getRecoveryTimeObjective();

            // A site recovery job queued without a run type defaults to TEST. In that case the
            // recovery time objective type and value both come from the job options and replace
            // whatever the request carried.
            if (job.isSiteRecovery() && (siteRecoveryRunType == null)) {
                siteRecoveryRunType = JobRunTask.SITE_RECOVERY_RUN_TYPE.TEST;
                recoveryTimeObjectiveType = DtoHelperService.convertTo(JobRunTask.RECOVERY_TIME_OBJECTIVE_TYPE.class, job.getJobOptions().getRecoveryTimeObjectiveType());
                recoveryTimeObjective = job.getJobOptions().getRecoveryTimeObjective();
            }

            // A backup copy job that writes to tape always runs with ACTIVE full backup mode.
            // Every other combination keeps the request's value, which may be null.
            JobRunTask.FULL_BACKUP_MODE fullBackupMode = ((Job.TYPE.BACKUP_COPY == job.getType()) && (Job.TARGET_STORAGE_TYPE.TAPE == job.getTargetStorageType())) ? JobRunTask.FULL_BACKUP_MODE.ACTIVE : request.getFullBackupMode();

            // Every field is copied from the request except the three site recovery values and the
            // full backup mode chosen above.
            final JobRunTask task = new JobRunTask()
                    .setJob(job)
                    .setType(JobRunTask.TYPE.RUN)
                    .setDeadline(request.getDeadline())
                    .setAccountInfo(request.getAccount())
                    .setInitiatedByInfo(request.getInitiatedBy())
                    .setScheduled(request.isScheduled())
                    .setRunType(request.getRunType())
                    .setSourceVids(request.getSourceVids())
                    .setBackupType(request.getBackupType())
                    .setFullBackupMode(fullBackupMode)
                    .setSiteRecoveryRunType(siteRecoveryRunType)
                    .setRecoveryTimeObjectiveType(recoveryTimeObjectiveType)
                    .setRecoveryTimeObjective(recoveryTimeObjective)
                    .setFailoverType(request.getFailoverType())
                    .setJobScheduleId(request.getJobScheduleId())
                    .setUseLastRunSavepointRetentionSetting(request.isUseLastRunSavepointRetentionSetting())
                    .setCustomKeepSavepointCount(request.getCustomKeepSavepointCount())
                    .setCustomKeepSavepointType(request.getCustomKeepSavepointType())
                    .setResume(request.isResume());

            // A null queue means authorizeRuns has not built the pool yet, and it is reported with
            // the same exception type as a full queue. Because offer does not block, a full queue
            // fails the call at once, and the message shows the remaining capacity and the current
            // size.
            synchronized (LOCK) {
                if (taskQueue == null) {
                    throw new ExecutionQueueFullException(Lang.get("services.job.execution.cannot.run6"));
                }

                if (!taskQueue.offer(task)) {
                    throw new ExecutionQueueFullException(Lang.get(
                            "services.job.execution.cannot.run5",
                            taskQueue.remainingCapacity(), taskQueue.size()
                    ));
                }
            }
        } catch (Throwable t) {
            // Every failure, including the disabled-job refusal and ExecutionQueueFullException,
            // reaches the caller as the cause of a JobExecutionServiceException.
            throw new JobExecutionServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public List<JobExecution> getTwoLastExecutionsWithSkipped(Job job) throws JobExecutionServiceException {
        try {
            // Returns at most the two latest executions in finish order, skipped runs included.
            // cleanupZombieJob uses it to find runs that were left unfinished.
            return jobExecutionDao.getLatestExecutionsOrderByFinished(job, 2);
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<JobExecution> getTwoLastExecutionsWithoutSkipped(Job job) throws JobExecutionServiceException {
        try {
            // Same limit of two as above, but skipped runs are left out.
            return jobExecutionDao.getLatestExecutionsWithoutSkipped(job, 2);
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public JobExecution getLastExecutionWithoutSkipped(Job job) throws JobExecutionServiceException {
        try {
            // Asks the DAO for one row. A null or empty result returns null, so callers must check
            // for it.
            final List<JobExecution> result = jobExecutionDao.getLatestExecutionsWithoutSkipped(job, 1);
            return CollectionUtils.isNotNullAndNotEmpty(result) ? result.get(0) : null;
        }
        catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    public JobExecution getLastFailedExecutionInRange(Job job, DateTime start, DateTime finish) throws JobExecutionServiceException {
        try {
            return jobExecutionDao.getLastFailedExecutionInRange(job, start, finish);
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<JobExecution> getFinishedExecutions(DateTime start, DateTime finish, int maxResults) throws JobExecutionServiceException {
        try {
            // maxResults is passed straight to the DAO, which decides how the window bounds apply.
            return jobExecutionDao.getFinishedExecutions(start, finish, maxResults);
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<JobExecution> getRunningExecutions(int maxResults) throws JobExecutionServiceException {
        try {
            return jobExecutionDao.getRunningExecutions(maxResults);
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<JobExecution> getSucceededExecutions(Job job, int maxResults) throws JobExecutionServiceException {
        try {
            return jobExecutionDao.getSucceededExecutions(job, maxResults);
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<JobExecution> getExecutions(Job job, DateTime start, @N DateTime finish) throws JobExecutionServiceException {
        try {
            // A missing start is rejected, and the FeatureNotSupportedException arrives wrapped. A
            // missing finish defaults to now, so getExecutions(job, start, null) covers everything
            // from start to the present.
            if (start == null) {
                throw new FeatureNotSupportedException("start date must be present");
            }
            if (finish == null) {
                finish = DatetimeUtils.getCurrentDatetime();
            }
            return jobExecutionDao.get(job, start, finish);
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<DateTime> getExecutionDates(Job job, DateTime start, DateTime finish, List<JobExecution.STATE> states) throws JobExecutionServiceException {
        try {
            // Both dates are required here; unlike getExecutions, a missing finish gets no
            // default.
            if (start == null || finish == null) {
                throw new FeatureNotSupportedException("start and finish dates must be present");
            }
            return jobExecutionDao.getDates(job, start, finish, states);
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    public void removeByJob(Job job) throws JobExecutionServiceException {
        try {
            // Filled inside the write so that the removal event can list the ids after the
            // transaction ends.
            List<Long> jobExecutionIdList = new ArrayList<>();

            // Children go before parents: the job's steps first, then the site recovery action
            // executions of each execution, then the executions themselves. If the write throws,
            // the event below is never raised.
            gr.write(() -> {
                jobExecutionStepService.removeByJob(job);

                List<JobExecution> jes = gr.getMultipleByAttribute(JobExecution.class, null, "job", job);
                for (JobExecution je : jes) {
                    siteRecoveryActionExecutionService.removeByJobExecution(je);
                    jobExecutionIdList.add(je.getId());
                }
                gr.remove(jes);
            });

            // alert after write transaction is completed successfully
            if (!jobExecutionIdList.isEmpty()) {
                alerter.eventWarning(EventConstants.SOURCE.JOB_EXECUTION, new JobExecutionsRemovedEvent(jobExecutionIdList));
            }
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    public JobExecution createExecution(boolean isScheduled,
                                        Long jobScheduleId,
                                        Job job,
                                        JobExecution.RUN_TYPE runType,
                                        String[] sourceVids,
                                        JobExecution.BACKUP_TYPE backupType,
                                        JobExecution.FULL_BACKUP_MODE fullBackupMode,
                                        JobExecution.SITE_RECOVERY_RUN_TYPE siteRecoveryRunType,
                                        JobExecution.RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType,
                                        Integer recoveryTimeObjective,
                                        JobExecution.FAILOVER_TYPE failoverType,
                                        Integer customKeepSavepointCount,
                                        JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType,
                                        @N ExecuteParamClosure<JobExecution> afterExecutionCreated,
                                        boolean useLastRunSavepointRetentionSetting,
                                        Boolean resume
    )
            throws JobExecutionServiceException {
        try {
            // One-element arrays let the lambda pass the saved execution and the event back out,
            // because captured locals must be effectively final.
            final JobExecutionCreatedEvent[] event = new JobExecutionCreatedEvent[1];
            final JobExecution[] jobExecution = new JobExecution[1];

            gr.write(() -> {
                final Job localJob = gr.reattach(job);
                final JobExecutionSummary summary = new JobExecutionSummary().setScheduledRun(isScheduled);

                JobScheduleProperties schedule = null;

                // Both null and -1 mean there is no schedule, and renderJobScheduleName then
                // receives null.
                if (jobScheduleId != null && jobScheduleId != -1) {
                    schedule = gr.get(JobScheduleProperties.class, jobScheduleId);
                }
                String jobScheduleName = JobUtils.renderJobScheduleName(schedule);
                summary.setScheduleName(jobScheduleName);

                DateTime now = DatetimeUtils.getCurrentDatetime();
                // added and started get the same instant, and the state stays CREATED until
                // startExecution moves it to RUNNING and sets started again. The priority is null
                // when the job has no options.
                jobExecution[0] = new JobExecution().setName(localJob.getName()).setUuid(UUID.randomUUID().toString()).setAdded(now).setStarted(now)
                        .setState(JobExecution.STATE.CREATED)
                        .setJob(localJob)
                        .setSummary(summary)
                        .setRunType(runType)
                        .setSourceVids(sourceVids)
                        .setBackupType(backupType)
                        .setFullBackupMode(fullBackupMode)
                        .setSiteRecoveryRunType(siteRecoveryRunType)
                        .setRecoveryTimeObjectiveType(recoveryTimeObjectiveType)
                        .setRecoveryTimeObjective(recoveryTimeObjective)
                        .setFailoverType(failoverType)
                        .setUseLastRunSavepointRetentionSetting(useLastRunSavepointRetentionSetting)
                        .setCustomKeepSavepointCount(customKeepSavepointCount)
                        .setCustomKeepSavepointType(customKeepSavepointType)
                        .setJobExecutionScheduleId(jobScheduleId)
                        .setJobPriority(localJob.getJobOptions() != null ? localJob.getJobOptions().getJobPriority() : null)
                        .setIsResume(resume);
                gr.save(jobExecution[0]);

                // The event is built inside the write because it reads the run count from the
                // reattached job's statistics and needs the id of the saved execution. It is
                // raised only after the write returns.
                event[0] = new JobExecutionCreatedEvent(isScheduled,
                        localJob.getStatistics().getRunCount(),
                        localJob, runType, backupType, fullBackupMode, jobExecution[0].getId(),
                        eventRenderingService.describe(JobUtils.toEventActivity(localJob.getType(), localJob.getTargetStorageType()), localJob.getHvType())
                );
            });

            // The optional callback runs after the write has finished, outside that transaction,
            // and before the alarm and the log line.
            if (afterExecutionCreated != null) {
                afterExecutionCreated.execute(jobExecution[0]);
            }

            alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, event[0]);

            // The log prefix comes from the job the caller passed in, not from the reattached
            // copy.
            alerter.l7info(
                    Options.prefixedBy(job),
                    "services.job.execution.job.execution.info",
                    StringUtils.toString(jobExecution[0]), StringUtils.toString(jobExecution[0].getSummary())
            );

            return jobExecution[0];
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    public void startExecution(JobExecution jobExecution) throws JobExecutionServiceException {
        try {
            gr.write(() -> {
                // Runs in its own write. The execution becomes RUNNING and started is reset, so
                // started measures from the actual start rather than from creation.
                final JobExecution localJobExecution = gr.reattach(jobExecution);

                localJobExecution.setState(JobExecution.STATE.RUNNING).setStarted(DatetimeUtils.getCurrentDatetime());
                gr.save(localJobExecution);
            });
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void reportExecutionProgress(ReportExecutionProgressRequest request) throws JobExecutionServiceException {

        try {
            // Each value is applied only when the request carries it, so a partial report leaves
            // the other summary fields as they were.
            final JobExecution je = gr.reattach(request.getJobExecution());
            final JobExecutionSummary summary = je.getSummary();

            if (request.getPlannedJobObjects() != null) {
                summary.setVmPlannedCount(request.getPlannedJobObjects());
            }

            final Map<JobExecutionStep.STATE, Integer> states = request.getStates();

            if (states != null) {
                // When a states map is given, all five counters are overwritten from it. The map
                // is expected to hold every one of the five states, because SUCCEEDED is unboxed
                // into an int.
                final int vmOkCount = states.get(JobExecutionStep.STATE.SUCCEEDED);

                summary
                        .setVmOkCount(vmOkCount)
                        .setVmFailedCount(states.get(JobExecutionStep.STATE.FAILED))
                        .setVmSkippedCount(states.get(JobExecutionStep.STATE.SKIPPED))
                        .setVmStoppedCount(states.get(JobExecutionStep.STATE.STOPPED))
                        .setVmWaitingCount(states.get(JobExecutionStep.STATE.WAITING));
            }

            if (request.getProgress() != null) {
                // A value above CommonConstants.JOB_RUN_PROGRESS_END is stored as that end value.
                // Lower values, including negative ones, are stored unchanged.
                summary.setProgress(request.getProgress() > CommonConstants.JOB_RUN_PROGRESS_END ? CommonConstants.JOB_RUN_PROGRESS_END : request.getProgress());
            }

            if (request.getDataTransferred() != null) {
                summary.setDataTransferred(request.getDataTransferred());
            }

            if (request.getDataTransferredUncompressed() != null) {
                summary.setDataTransferredUncompressed(request.getDataTransferredUncompressed());
            }

            if (request.getUsedSourceTransporters() != null) {
                // The transporter lists replace the summary's node collections in full rather than
                // merging into them, so an empty list clears them.
                summary.getUsedSourceNodes().clear();
                summary.getUsedSourceNodes().addAll(request.getUsedSourceTransporters());
            }

            if (request.getUsedTargetTransporters() != null) {
                summary.getUsedTargetNodes().clear();
                summary.getUsedTargetNodes().addAll(request.getUsedTargetTransporters());
            }
            gr.save(summary);
        }
        catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public JobExecution finishExecution(FinishJobExecutionRequest request) throws JobExecutionServiceException {
        try {
            JobExecution jobExecution = gr.reattach(request.getJobExecution());

            JobExecution.STATE state = request.getState();
            // The finish time is always now, whatever state is reported.
            jobExecution.setState(state).setFinished(DatetimeUtils.getCurrentDatetime());

            // For FAILED or STOPPED, the execution's steps are moved to the matching step state
            // and their finish times are filled in before the counters are rebuilt, so the
            // counters include those steps. Any other state leaves the steps untouched.
            if (JobExecution.STATE.FAILED.equals(state) || JobExecution.STATE.STOPPED.equals(state)) {
                jobExecutionStepService.updateStepStateOnJobExecutionStoppedOrFailed(jobExecution, JobExecution.STATE.FAILED.equals(state) ? JobExecutionStep.STATE.FAILED : JobExecutionStep.STATE.STOPPED);
                jobExecutionStepService.updateFinishedOnJobExecutionStoppedOrFailed(jobExecution);
            }

            updateSummaryCounters(jobExecution);

            if (JobExecution.STATE.STOPPED.equals(state)) {
                // The user who stopped the run comes from the request's stoppedBy info first, then
                // from the logged-in user, and is null when neither exists.
                Long stoppedByUserId = null;
                if (request.getStoppedByInfo() != null) {
                    stoppedByUserId = request.getStoppedByInfo().getUserId();
                }
                else {
                    UserInfo ui = authenticationInfoService.getLoggedUserInfoCurrent();
                    if (ui != null) {
                        stoppedByUserId = ui.getId();
                    }
                }
                jobExecution.setStoppedByUserId(stoppedByUserId);
            }

            return gr.save(jobExecution);
        }
        catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public JobExecutionSummary updateSummaryStatistics(UpdateSummaryStatisticsRequest request) throws JobExecutionServiceException {
        try {
            final JobExecution jobExecution = gr.reattach(request.getJobExecution());

            final JobExecutionSummary summary = jobExecution.getSummary();

            // Progress is forced to the end value whatever earlier reports said, and duration and
            // speed are stored as given.
            summary.setProgress(CommonConstants.JOB_RUN_PROGRESS_END).setDuration(
                    request.getDuration()).setSpeed(request.getSpeed());

            return gr.save(summary);
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateSummaryCounters(JobExecution jobExecution) throws JobExecutionServiceException {
        try {
            // The step counts are read before the execution is reattached. States missing from the
            // map become 0 through getCounter.
            final Map<JobExecutionStep.STATE, Long> counters = jobExecutionStepService.getSummary(jobExecution);

            jobExecution = gr.reattach(jobExecution);

            final JobExecutionSummary summary = jobExecution.getSummary();

            summary
                    .setVmOkCount(getCounter(counters, JobExecutionStep.STATE.SUCCEEDED))
                    .setVmFailedCount(getCounter(counters, JobExecutionStep.STATE.FAILED))
                    .setVmSkippedCount(getCounter(counters, JobExecutionStep.STATE.SKIPPED))
                    .setVmStoppedCount(getCounter(counters, JobExecutionStep.STATE.STOPPED))
                    .setVmWaitingCount(getCounter(counters, JobExecutionStep.STATE.WAITING));

            gr.save(summary);
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    private Integer getCounter(Map<JobExecutionStep.STATE, Long> counters, JobExecutionStep.STATE state) {
        // Example: with counters {SUCCEEDED=3, FAILED=1}, asking for SUCCEEDED gives 3 and asking
        // for WAITING gives 0. intValue narrows the Long, so a count above Integer.MAX_VALUE would
        // wrap.
        final Long value = counters.get(state);

        return value == null ? 0 : value.intValue();
    }

    public boolean stopJob(Job job, JobRunTask.STOP_TYPE stopType, @N String[] sourceVids, JobRunTask.STOP_REASON reason, String reasonDescription) throws JobExecutionServiceException {
        try {
            final boolean result;

            // Only the current tenant's map is searched. The answer is false when no runner holds
            // the job; otherwise it is whatever the runner's own stopJob returns, and the runner
            // is also passed to itself as the second argument.
            synchronized (jobExecutionContextMap) {
                final JobExecutionContext context = jobExecutionContextMap.get().get(job.getId());

                if (context != null) {
                    result = context.getJobRunner().stopJob(job.getId(), context.getJobRunner(), stopType, sourceVids, reason, reasonDescription);
                } else {
                    result = false;
                }
            }

            return result;
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    public boolean postJobMessage(Job job, CommonConstants.JOB_MESSAGE message) throws JobExecutionServiceException {
        try {
            final boolean result;

            // Same lookup as stopJob. A message for a job with no claim is dropped and the answer
            // is false.
            synchronized (jobExecutionContextMap) {
                final JobExecutionContext context = jobExecutionContextMap.get().get(job.getId());

                if (context != null) {
                    result = context.getJobRunner().postJobMessage(job.getId(), context.getJobRunner(), message);
                } else {
                    result = false;
                }
            }

            return result;
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    public void acceptJob(JobRunnerThread jobRunner, Job job) throws JobExecutionServiceException {
        // Nulls are rejected before the readiness flag is checked. A runner calls this to claim a
        // job before running it.
        if ((job == null) || (jobRunner == null)) {
            throw new JobExecutionServiceException(Lang.get("services.job.execution.invalid.data"));
        }

        if (!isAuthorized.get().get()) {
            throw new JobExecutionServiceException(Lang.get("services.job.execution.not.ready"));
        }

        // The check and the put happen under one monitor, so when two runners race for the same
        // job id one wins and the other gets AlreadyRunningException naming the holder.
        synchronized (jobExecutionContextMap) {
            JobExecutionContext context = jobExecutionContextMap.get().get(job.getId());

            if (context != null) {
                throw new AlreadyRunningException(Lang.get("services.job.execution.cant.accept", context.getJobRunnerName()));
            }

            jobExecutionContextMap.get().put(job.getId(), new JobExecutionContext(jobRunner));
        }
    }

    public void releaseJob(JobRunnerThread jobRunnerThread, Job job) {
        // Null arguments make this a silent no-op.
        if ((job == null) || (jobRunnerThread == null)) {
            return;
        }

        synchronized (jobExecutionContextMap) {
            final JobExecutionContext context = jobExecutionContextMap.get().get(job.getId());

            // The claim is removed only when the same runner holds it, so a late release from
            // another runner cannot drop someone else's claim.
            if ((context != null) && jobRunnerThread.equals(context.getJobRunner())) {
                jobExecutionContextMap.get().remove(job.getId());
            }
        }
    }

    public void runPostJobTasks(Job job, @N JobExecution.STATE lastExecutionState, @N JobExecution.RUN_TYPE lastExecutionRunType, @N Collection<String> diToUpdate, JobScheduleProperties schedule) {
        /*
         * trigger child jobs
         */
        if (lastExecutionState != null) {
            // Child jobs are triggered only when the caller knows how the run ended; the discovery
            // refresh below does not depend on this.
            triggerChildJobs(job, lastExecutionState, lastExecutionRunType, schedule);
        }

        /*
         * update referenced discovery items
         */
        if (diToUpdate != null) {
            for (String diVid : diToUpdate) {
                // Vids that resolve to nothing are skipped, and each item found is cast to
                // DiscoveryItem.
                DiscoveryItem di = (DiscoveryItem) InventoryUtils.get(gr, diVid);

                if (di == null) {
                    continue;
                }

                final RefreshRequest refreshRequest = new RefreshRequest().setDiscoveryItem(di);

                // Each refresh is asynchronous, silent, skipped when its lock cannot be taken, and
                // marked as started by the system. A failure on one item is logged and the loop
                // moves on.
                refreshRequest.setAsync(true).setSilent(true).setSkipOnLockFail(true).setInitiator(AbstractRequest.INITIATOR.SYSTEM);

                try {
                    hypervisorDiscoveryService.refresh(refreshRequest);
                } catch (HypervisorDiscoveryServiceException e) {
                    alerter.error(e);
                }
            }
        }
    }

    private void triggerChildJobs(Job finishedJob, JobExecution.STATE lastExecutionState, JobExecution.RUN_TYPE lastExecutionRunType, JobScheduleProperties schedule) {
        try {
            // A single try wraps the whole loop, so an error on one child job stops the scheduling
            // of the rest, and the error is only logged.
            final List<Job> jobsToTrigger = jobService.getTriggeredJobs(finishedJob);
            final String triggeredJobVid = InventoryTypeService.toVid(finishedJob);
            // The schedule id is null when the finished run had no schedule.
            final Long triggeredScheduleId = schedule != null ? schedule.getId() : null;

            for (Job job : jobsToTrigger) {
                jobSchedulingService.scheduleTriggeredRun(job, triggeredJobVid, finishedJob.getName(), lastExecutionState, lastExecutionRunType, triggeredScheduleId);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    public boolean isRunningNow(Job job) {
        synchronized (jobExecutionContextMap) {
            // Looks only at the in-memory claim for the current tenant, never at stored
            // executions.
            final JobExecutionContext context = jobExecutionContextMap.get().get(job.getId());

            return (context != null) && (context.getJobRunner() != null);
        }
    }

    public boolean isRunningNow(Job job, List<String> sourceVids) {
        // Three conditions must all hold: the job is claimed, its last non-skipped execution is
        // RUNNING, and some step for one of the given vids has not reached a terminal state.
        if (!isRunningNow(job)) {
            return false;
        }

        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    final JobExecution lastExecution = getLastExecutionWithoutSkipped(job);

                    if (lastExecution != null && lastExecution.getState() == JobExecution.STATE.RUNNING) {
                        final List<JobExecutionStep> jobExecutionSteps = jobExecutionStepService.getByJobExecution(lastExecution);

                        for (JobExecutionStep step: jobExecutionSteps) {
                            if (sourceVids.contains(step.getSourceVid()) && !step.getState().isTerminal()) {
                                return (T) Boolean.TRUE;
                            }
                        }
                    }

                    return (T) Boolean.FALSE;
                }
            });
        } catch (Throwable t) {
            // Any failure is logged and the answer becomes false.
            alerter.error(t);
        }

        return false;
    }

    public boolean isRunningNowWithAllVmsInRtrState(Job job) {
        // Only claimed real-time replication jobs can pass.
        if (!isRunningNow(job) || !Job.TYPE.REAL_TIME_REPLICATION.equals(job.getType())) {
            return false;
        }

        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    final JobExecution lastExecution = getLastExecutionWithoutSkipped(job);

                    if (lastExecution != null && lastExecution.getState() == JobExecution.STATE.RUNNING) {
                        final List<JobExecutionStep> jobExecutionSteps = jobExecutionStepService.getByJobExecution(lastExecution);

                        for (JobExecutionStep step: jobExecutionSteps) {
                            // Every step must be RUNNING and its job object must have a non-empty
                            // realtime session id, and one miss gives false. If there are no steps
                            // the loop is skipped and the answer is true.
                            final JobObject jobObject = jobService.collectJobObjectBySourceVidAndJob(step.getSourceVid(), job);

                            if (!step.getState().equals(JobExecutionStep.STATE.RUNNING)
                                    || (jobObject.getRealtimeSessionId() == null || jobObject.getRealtimeSessionId().isEmpty())) {
                                return (T) Boolean.FALSE;
                            }
                        }

                        return (T) Boolean.TRUE;
                    }

                    return (T) Boolean.FALSE;
                }
            });
        } catch (Throwable t) {
            alerter.error(t);
        }

        return false;
    }

    public LiveJobRunStatisticsInfo getLiveJobRunStatisticInfo(Job job) {
        synchronized (jobExecutionContextMap) {
            // The statistics are read while the monitor is held. The answer is null when the job
            // has no claim or the runner has no statistics for it.
            final JobExecutionContext context = jobExecutionContextMap.get().get(job.getId());

            if (context != null && context.getJobRunner() != null) {
                final JobRunStatistics statistics = context.getJobRunner().getLiveJobRunStatistics(job.getId(), context.getJobRunner());
                if (Objects.nonNull(statistics)) {
                    return new LiveJobRunStatisticsInfo()
                            .setDataCopyFinished(statistics.isDataCopyFinished())
                            .setDataCopyInProgress(statistics.isDataCopyInProgress())
                            .setDataCopyStarting(statistics.isDataCopyStarting())
                            .setFinalJobDataCopyReport(statistics.getFinalJobDataCopyReport())
                            .setJobLiveDataCopyReports(statistics.getJobLiveDataCopyReports())
                            .setJobStarted(statistics.getJobStarted());
                }
            }
        }
        return null;
    }

    public String getCurrentActionName(Job job) {
        synchronized (jobExecutionContextMap) {
            // Returns null when the job has no claim in the current tenant.
            final JobExecutionContext context = jobExecutionContextMap.get().get(job.getId());

            if (context != null && context.getJobRunner() != null) {
                return context.getJobRunner().getCurrentActionName(job.getId(), context.getJobRunner());
            }
        }
        return null;
    }

    public int getRunningCount() {
        // An array holder lets the closure add to the count. eachTenantNoException runs the
        // closure with each tenant's map as the current one, and holding the monitor keeps claims
        // from changing while the sizes are added up.
        final int[] jobCount = {0};

        synchronized (jobExecutionContextMap) {
            jobExecutionContextMap.eachTenantNoException(new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    jobCount[0] += jobExecutionContextMap.get().size();

                    return null;
                }
            });
        }

        return jobCount[0];
    }

    public void queueScheduled() {
        try {
            // One try wraps the whole scan, so an exception stops scheduling for the remaining
            // jobs, and it is only logged.
            final List<Job> allJobs = jobService.getJobsWithSchedule();

            if ((allJobs == null) || allJobs.isEmpty()) {
                return;
            }

            alerter.l7info("services.job.execution.init.found.scheduled", allJobs.size());

            for (Job job : allJobs) {
                if (!job.getEnabledForProcessing()) {
                    // Skipped jobs are logged with their enabled and licensed flags, the two
                    // values shown for why processing is off.
                    alerter.l7info(Options.prefixedBy(job), "services.job.execution.init.skipping.scheduled", job.getEnabledState(), job.getLicensed());
                    continue;
                }

                jobSchedulingService.scheduleRuns(job);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    public void queueTriggered() {
        try {
            // Triggered runs are registered again from the schedule properties stored with each
            // pending run, and disabled jobs are skipped and logged the same way as in
            // queueScheduled.
            final List<NextTriggeredRunInfo> jobInfoList = jobService.getJobsWithNextTriggeredRun();

            if ((jobInfoList == null) || jobInfoList.isEmpty()) {
                return;
            }

            alerter.l7info("services.job.execution.init.found.triggered", jobInfoList.size());

            for (NextTriggeredRunInfo info : jobInfoList) {
                final Job job = info.getJob();

                if (!job.getEnabledForProcessing()) {
                    alerter.l7info(Options.prefixedBy(job), "services.job.execution.init.skipping.scheduled", job.getEnabledState(), job.getLicensed());
                    continue;
                }

                jobSchedulingService.rescheduleTriggerRun(job, info.getJobScheduleProperties());
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    public synchronized void authorizeRuns() {
        // The monitor here is the service instance, not LOCK. The flag is set for the calling
        // tenant on every call, while the pool below is built only on the first call and is then
        // shared by every later tenant.
        isAuthorized.get().set(true);

        if (workers == null) {
            final Integer[] max = new Integer[1];
            final Integer[] queueLength = new Integer[1];

            // Both pool settings are read inside runAsMasterSystemNoException.
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    max[0] = settingsService.getIntegerValue("system.job.pool.thread.max");
                    queueLength[0] = settingsService.getIntegerValue("system.job.pool.queue.length");

                    return null;
                }
            }.runAsMasterSystemNoException();

            alerter.l7info("services.job.execution.info", queueLength[0], max[0]);

            // Example: with max 4 and a queue length of 10, four threads share one queue with 10
            // slots. ArrayBlockingQueue rejects a capacity below 1 with IllegalArgumentException.
            workers = new ArrayList<>(max[0]);
            taskQueue = new ArrayBlockingQueue<>(queueLength[0]);

            for (int i = 0; i < max[0]; i++) {
                // Each worker bean is looked up by the simple class name and given the shared
                // queue before start, so the queue is in place when its thread begins.
                final JobRunnerThread t = (JobRunnerThread) beanFactory.getBean(JobRunnerThread.class.getSimpleName());

                t.setQueue(taskQueue);
                workers.add(t);
                t.start();
            }
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void activateDisabledJobs() {
        try {
            // Runs only when the current tenant has no claimed jobs. Every job flagged
            // mustBeEnabled is enabled with the TENANT_ENABLE reason, and a failure on one job is
            // logged without stopping the rest.
            synchronized (jobExecutionContextMap) {
                final Map<Long, JobExecutionContext> contexts = jobExecutionContextMap.get();

                if (contexts.isEmpty()) {
                    final Collection<Job> jobs = gr.getAll(Job.class);

                    for (Job job : jobs) {
                        if (job.getMustBeEnabled()) {
                            try {
                                jobService.setEnabledState(job, true, Job.DISABLE_REASON.TENANT_ENABLE);
                            } catch (Throwable t) {
                                alerter.error(t);
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    public void cleanupOrphans() {
        try {
            synchronized (jobExecutionContextMap) {
                final Map<Long, JobExecutionContext> contexts = jobExecutionContextMap.get();

                // Runs only when the tenant has no claims, so any job that looks active in storage
                // has no runner. A job counts as a zombie when its status is RUNNING or the DAO
                // still finds a running execution for it, and failures are logged per job.
                if (contexts.isEmpty()) {
                    gr.iterateAllWithUpdate(Job.class, job -> {
                        /*
                         * find running jobs but not in memory and peacefully (sic.) clean them up
                         */
                        if (Job.STATUS.RUNNING.equals(job.getStatus()) || (jobExecutionDao.getRunningJobExecutionId(job.getId()) != null)) {
                            try {
                                cleanupZombieJob(job);
                            } catch (Throwable t) {
                                alerter.error(t);
                            }
                        }
                    });
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /*
     * closes the unfinished executions of a job that is marked running
     * but has no runner in memory
     */
    private void cleanupZombieJob(Job job) throws JobExecutionServiceException {
        try {
            // The claim is checked again under the monitor; Java monitors are reentrant, so this
            // works even though cleanupOrphans already holds it. A claimed job is left alone.
            synchronized (jobExecutionContextMap) {
                final JobExecutionContext context = jobExecutionContextMap.get().get(job.getId());

                if (context != null) {
                    return;
                }

                final DateTime now = DatetimeUtils.getCurrentDatetime();
                boolean isRealtimeReplication = job.getType() == Job.TYPE.REAL_TIME_REPLICATION;

                // For real-time replication only the save slot is cleared. The executions and the
                // status stay as they are, so resumeRealtimeReplicationJobs can still find the
                // RUNNING execution and queue a resume for it.
                if (isRealtimeReplication) {
                    try {
                        gr.write(() -> {
                            final Job localJob = gr.reattach(job);

                            localJob.setSaveSlot(null);
                            gr.saveAndFlush(localJob);
                        });
                    }
                    catch (Throwable t) {
                        alerter.error(t);
                    }
                    return;
                }

                // Example: a flash boot job with 3 source objects and 3 running VMs gets its open
                // executions marked SUCCEEDED, while 2 running gives FAILED. Either way
                // flashBootRunning is true, which suppresses statistics, alarms and the FAILED job
                // status.
                final int totalFlashBootRunningVm = (job.getType() == Job.TYPE.FLASH_BOOT ? JobUtils.countFlashBootRunningVm(job) : 0);
                final boolean flashBootRunning = totalFlashBootRunningVm > 0;
                boolean allFlashBootVmRunning = false;

                if (flashBootRunning) {
                    int jobSourceCount = jobService.getSourceObjectsIncludeChildren(job).size();
                    allFlashBootVmRunning = totalFlashBootRunningVm == jobSourceCount;
                }

                final List<JobExecution> executions = getTwoLastExecutionsWithSkipped(job);

                // Only the last two executions are checked, and any already in a terminal state
                // are left untouched.
                for (JobExecution je : executions) {
                    if (JobExecution.STATE.isTerminal(je.getState())) {
                        continue;
                    }

                    // succeeded only if all flash boot VMs are still running
                    je.setState(allFlashBootVmRunning ? JobExecution.STATE.SUCCEEDED : JobExecution.STATE.FAILED);

                    // A missing start falls back to the time the execution was added, so the
                    // interval below has both ends.
                    if (je.getStarted() == null) {
                        je.setStarted(je.getAdded());
                    }

                    // The duration is computed only when no finish was stored. Example: started
                    // 10:00:00 and now 10:05:30 gives 330000 ms, while an existing finish keeps
                    // the stored duration.
                    if (je.getFinished() == null) {
                        je.setFinished(now);

                        final Interval runDuration = new Interval(je.getStarted(), je.getFinished());

                        je.getSummary().setDuration(runDuration.toDurationMillis());
                    }

                    gr.save(je);

                    // Open steps are set to FAILED whatever state the execution got above. The
                    // returned map links each changed step id to its source vid for the alarms
                    // below.
                    final Map<Long, String> jesIdToSourceVidUpdatedMap = jobExecutionStepService
                            .updateStepStateOnJobExecutionStoppedOrFailed(je, JobExecutionStep.STATE.FAILED);

                    updateSummaryCounters(je);

                    if (job.isSiteRecovery()) {
                        siteRecoveryActionExecutionService.updateActionExecutionStateOnJobExecutionStoppedOrFailed(je, SiteRecoveryActionItemExecution.STATE.FAILED);
                    }

                    if (flashBootRunning) {
                        // no statistics or alarms
                        continue;
                    }

                    // A missing summary counts as a run that was not scheduled.
                    final boolean scheduledRun = (je.getSummary() != null) && je.getSummary().getScheduledRun();

                    jobStatisticsService.addFailedJobRunInfo(job, scheduledRun, je.getStarted(), je.getFinished());

                    // For each changed step, its logical step is finished as FAILED and an
                    // EventError18 alarm is raised with the source item and a descriptor for that
                    // vid.
                    for (Map.Entry<Long, String> entry : jesIdToSourceVidUpdatedMap.entrySet()) {
                        final JobExecutionStep jes = gr.get(JobExecutionStep.class, entry.getKey());

                        jobExecutionStepService.finishLogicalStepRun(jes, LogicalStep.STATE.FAILED);

                        final String sourceVid = entry.getValue();
                        final Identifiable sourceItem = (Identifiable) InventoryUtils.getExisting(gr, sourceVid);
                        final JobTypeDescriptor sourceDescriptor = eventRenderingService.describe(JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()), job.getHvType(), sourceVid);

                        alerter.alarmError(
                                EventConstants.SOURCE.JOB_EXECUTION,
                                new EventError18(
                                        job,
                                        sourceItem,
                                        Lang.get("services.job.execution.director.stopped.ungracefully.alert"),
                                        Lang.get("notification.error18.text.vm.learn.more"),
                                        sourceDescriptor
                                )
                        );
                    }

                    final JobTypeDescriptor descriptor = eventRenderingService.describe(JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()), job.getHvType());

                    alerter.alarmInfo(
                            EventConstants.SOURCE.JOB_EXECUTION,
                            new JobExecutionFailedEvent(
                                    job,
                                        null,
                                        0,
                                        je.getId(),
                                    descriptor
                            )
                    );
                }

                // The job status becomes FAILED only when no flash boot VM is running.
                if (!flashBootRunning) {
                    jobService.updateStatus(job, Job.STATUS.FAILED);
                }

                /*
                 * release the save slot
                 */
                if (job.getSaveSlot() != null) {
                    // This runs for every job that is not real-time replication, whether or not an
                    // open execution was found, as long as a save slot is held.
                    alerter.dismissAlarmsWithName(job, JobSaveSlotAlarm.class);
                    job.setSaveSlot(null);
                    gr.saveAndFlush(job);
                }

                alerter.l7info("services.job.execution.cleaning.crashed.job", job.getName());
            }
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    @Transactional
    public void resumeRealtimeReplicationJobs() throws JobExecutionServiceException {
        // Every job is scanned. A run is queued only when a running execution id exists, the
        // execution loads, its state is RUNNING and the job is real-time replication. A
        // queueJobRun failure propagates and stops the scan.
        final Collection<Job> jobs = gr.getAll(Job.class);

        for (Job job : jobs) {
            final Long jobExecutionId = getRunningJobExecutionId(job.getId());

            if (jobExecutionId == null) {
                continue;
            }

            final JobExecution jobExecution = gr.get(JobExecution.class, jobExecutionId);

            if (jobExecution != null && JobExecution.STATE.RUNNING.equals(jobExecution.getState()) && (job.getType() == Job.TYPE.REAL_TIME_REPLICATION)) {
                // The request is not scheduled, covers RUN_TYPE.ALL, and its final flag sets
                // resume to true.
                queueJobRun(new QueueJobRunRequest(
                        job,
                        BasicAccountInfo.createSystem(),
                        BasicAccountInfo.createCurrent(),
                        null,
                        false,
                        JobRunTask.RUN_TYPE.ALL,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        false,
                        true
                ));
            }
        }
    }

    public void runPeriodicWatchdog() {
        // Nothing runs before authorizeRuns has built the pool.
        if ((taskQueue == null) || (workers == null)) {
            return;
        }

        // The counts are read without any lock, so they give a momentary view. Example: 4 workers,
        // 2 with a current task and 3 queued tasks logs 2, 4 and 3.
        int queuedJobCount = taskQueue.size();
        int maxWorkerCount = workers.size();
        int activeWorkerCount = 0;

        for (JobRunnerThread jrt : workers) {
            if (jrt.getCurrentTask() != null) {
                activeWorkerCount++;
            }
        }

        alerter.l7info("services.job.execution.dump.line", activeWorkerCount, maxWorkerCount, queuedJobCount);
    }

    /*
     * returns true if no pool threads alive left
     */
    public boolean stopAll(int timeout, JobRunTask.STOP_REASON reason, String reasonDescription) {
        // Unlike destroyMe, the queue is not cleared first, so runs already queued stay ahead of
        // the SHUTDOWN tasks, and threads still alive at the end are not interrupted.
        if (workers != null) {
            for (JobRunnerThread jrt : workers) {
                final JobRunTask currentTask = jrt.getCurrentTask();

                if (currentTask != null) {
                    AccountInfo accountInfo = currentTask.getAccountInfo();

                    runAsService.runAsNoException(() -> jrt.shutdown(jrt, reason, reasonDescription), accountInfo);
                }
            }

            shutdownQueue();
        }

        boolean aliveLeft = true;
        int counter = 0;
        // The number of passes is timeout divided by the retry delay, while each sleep is a fixed
        // 500 ms. If timeout is below the delay this gives 0: the first test of counter++ != 0
        // fails, the loop never runs, and the method returns false without checking any thread.
        int maxCounterValue = timeout / CommonConstants.RETRY_DELAY_WAIT_JOB_THREADS_SHUTDOWN;

        while (aliveLeft && (counter++ != maxCounterValue)) {
            aliveLeft = false;

            if (workers != null) {
                for (JobRunnerThread jrt : workers) {
                    if (jrt.isAlive()) {
                        aliveLeft = true;
                        break;
                    }
                }
            }

            if (aliveLeft) {
                shutdownQueue();
                Utils.sleepPeacefully(500L);
            }
        }

        return !aliveLeft;
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public Pair<DateTime, List<JobExecutionStep>> getFailedStepsInDateRange(Job targetJob, DateTime startDate, DateTime finishDate) throws JobExecutionServiceException {
        // Returns null when no failed execution falls in the range; otherwise it returns the start
        // of the last failed execution paired with its failed steps.
        final JobExecution lastJobExecution = getLastFailedExecutionInRange(targetJob, startDate, finishDate);
        if (lastJobExecution == null) {
            return null;
        }

        return new ImmutablePair<>(lastJobExecution.getStarted(), jobExecutionStepService.getFailedSteps(lastJobExecution));
    }

    @Transactional(readOnly = true)
    public List<JobExecutionInfo> getExecutionStatusInLastXDays(int days, DateTime endTime) throws JobExecutionServiceException {
        try {
            // The window runs from endTime minus days plus 1 ms up to endTime inclusive. Example:
            // with days = 2, bucket 0 is [start, start+1d) and bucket 1 is [start+1d,
            // endTime+1ms), so endTime itself falls into the last bucket.
            DateTime startTime = endTime.plusDays(-days).plusMillis(1);

            final List<JobExecution> list = gr.getList(JobExecution.class, Filter.create(
                    FilterCriterion.create("started", FilterCriterion.TYPE.GTE, startTime),
                    FilterCriterion.create("started", FilterCriterion.TYPE.LTE, endTime))
            ).getList();
            List<JobExecutionInfo> executionInfo = new ArrayList<>();

            // Each bucket is stamped one second before its end. A days value of 0 or less gives an
            // empty list.
            for (int i = 0; i < days; i++) {
                JobExecutionInfo info = new JobExecutionInfo();
                info.setDate(startTime.plusDays(1).minusSeconds(1));
                final DateTime start = startTime;
                final DateTime end = startTime.plusDays(1);

                Map<Job, List<JobExecution>> collect = list.stream()
                        .filter(je -> je.getStarted().compareTo(start) >= 0 && je.getStarted().compareTo(end) < 0)
                        .collect(Collectors.groupingBy(JobExecution::getJob));

                // The four state counters grow once per execution, and other states such as
                // RUNNING are ignored. count grows once per job that started at least one
                // execution in the bucket, not once per execution.
                for (Job job: collect.keySet()) {
                    for (JobExecution jobExecution: collect.get(job)) {
                        switch (jobExecution.getState()) {
                            case FAILED:
                                info.setFailCount(info.getFailCount() + 1);
                                break;
                            case SUCCEEDED:
                                info.setSuccessCount(info.getSuccessCount() + 1);
                                break;
                            case STOPPED:
                                info.setStopCount(info.getStopCount() + 1);
                                break;
                            case SKIPPED:
                                info.setSkippedCount(info.getSkippedCount() + 1);
                                break;
                            default:
                                break;
                        }
                    }
                    info.setCount(info.getCount() + 1L);
                }
                executionInfo.add(info);
                startTime = end;
            }
            return executionInfo;
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public JobExecutionInfo getLatestExecutionStatus(Long groupId) throws JobExecutionServiceException {
        try {
            JobExecutionInfo filteredInfo = new JobExecutionInfo();
            // The DAO returns the latest execution infos, which are grouped by job so that each
            // job contributes one state.
            final List<JobExecutionInfo> executionInfo = jobExecutionDao.getLatestExecutionStatus();
            Map<Job, List<JobExecutionInfo>> collect = executionInfo.stream()
                    .collect(Collectors.groupingBy(JobExecutionInfo::getJob));

            List<Long> collectedIds = new ArrayList<>();
            int totalJob;

            // For a group other than the root, the group and all of its descendants are collected,
            // and the job total counts only jobs in those groups. The root counts every job.
            if (groupId != JobExecutionInfo.ROOT_GROUP) {
                collectedIds.add(groupId);
                getGroupIdsRelated(collectedIds, groupId);

                totalJob = gr.getMultipleByAttribute(Job.class, Restriction.withAlias("group"), "group.id", collectedIds).size();
            } else {
                totalJob = gr.getInstanceCount(Job.class);
            }

            filteredInfo.setTotalAvailableJob(totalJob);

            for (Job job: collect.keySet()) {
                // Jobs with no group, or with a group outside the collected ids, are left out
                // unless the root group was asked for.
                if (groupId != JobExecutionInfo.ROOT_GROUP && (job.getGroup() == null || !collectedIds.contains(job.getGroup().getId()))) {
                    continue;
                }
                List<JobExecutionInfo> jobExecutionInfos = collect.get(job);
                /* with several executions of which one is running, the job counts as running;
                otherwise the state of the latest started execution counts */
                boolean hasRunning = jobExecutionInfos.size() > 1 &&
                        jobExecutionInfos.stream().anyMatch(je -> JobExecution.STATE.RUNNING == je.getState());
                JobExecution.STATE state = hasRunning ?
                        JobExecution.STATE.RUNNING :
                        jobExecutionInfos.stream().max(Comparator.comparing(JobExecutionInfo::getStarted)).get().getState();
                switch (state) {
                    case FAILED:
                        filteredInfo.setFailCount(filteredInfo.getFailCount() + 1);
                        break;
                    case SUCCEEDED:
                        filteredInfo.setSuccessCount(filteredInfo.getSuccessCount() + 1);
                        break;
                    case STOPPED:
                        filteredInfo.setStopCount(filteredInfo.getStopCount() + 1);
                        break;
                    case SKIPPED:
                        filteredInfo.setSkippedCount(filteredInfo.getSkippedCount() + 1);
                        break;
                    case RUNNING:
                        filteredInfo.setRunningCount(filteredInfo.getRunningCount() + 1L);
                        break;
                    default:
                        break;
                }
            }
            return filteredInfo;
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    public JobExecution getLastExecutionByStates(@NN Job job, List<JobExecution.STATE> states) throws JobExecutionServiceException {
        try {
            return jobExecutionDao.getLastExecutionByStates(job, states);
        }
        catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    public void killExpiredJobExecutions() {
        killExpiredJobExecutionsOperation.run();
    }

    /**
     * Loads the groups whose parent id is groupId, adds each one and recurses into it, so
     * collectedIds ends up holding the whole subtree below the starting group.
     */
    private void getGroupIdsRelated(List<Long> collectedIds, Long groupId) {
        List<Group> list = gr.getMultipleByAttribute(Group.class, Restriction.withAlias("group"), "group.id", groupId);
        list.forEach(group -> {
            collectedIds.add(group.getId());
            if (group.getGroup() != null && group.getGroup().getId() != null) {
                getGroupIdsRelated(collectedIds, group.getId());
            }
        });
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public JobExecution createJobExecutionForSkippedJobRun(Job job,
                                                           JobRunTask.RUN_TYPE runType,
                                                           Integer customKeepSavepointCount,
                                                           JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType,
                                                           Long jobScheduleId,
                                                           String jobScheduleName)
            throws JobExecutionServiceException {
        try {
            // Records a scheduled run that was skipped: the execution is SKIPPED and marked as
            // scheduled, and it has one SKIPPED step with every metric set to zero.
            final DateTime start = DateTime.now();

            // The step's source vid is the first entry in execution order. An empty order list
            // makes get(0) throw, which the caller receives as JobExecutionServiceException.
            final List<SourceObject> orderedList = jobService.resolveExecutionOrder(job);

            final JobExecutionSummary summary = new JobExecutionSummary()
                    .setScheduleName(jobScheduleName)
                    .setScheduledRun(true);
            JobExecution jobExecution = new JobExecution()
                    .setName(job.getName())
                    .setUuid(UUID.randomUUID().toString())
                    .setAdded(start)
                    .setStarted(start)
                    .setFinished(DateTime.now())
                    .setState(JobExecution.STATE.SKIPPED)
                    .setJob(job)
                    .setSummary(summary)
                    .setRunType(DtoHelperService.convertTo(JobExecution.RUN_TYPE.class, runType))
                    .setUseLastRunSavepointRetentionSetting(false)
                    .setCustomKeepSavepointCount(customKeepSavepointCount)
                    .setCustomKeepSavepointType(customKeepSavepointType)
                    .setJobExecutionScheduleId(jobScheduleId);

            jobExecution = gr.save(jobExecution);

            final JobExecutionStep step = new JobExecutionStep()
                    .setJobExecution(jobExecution)
                    .setJob(job)
                    .setProgress(0)
                    .setProcessedItem(0L)
                    .setNewProcessedItem(0L)
                    .setSpeed(0L)
                    .setDataTransferredUncompressed(0L)
                    .setDataTransferredUncompressedLastRetry(0L)
                    .setDataTransferred(0L)
                    .setBandwidthLimit(0L)
                    .setDuration(0L)
                    .setState(JobExecutionStep.STATE.SKIPPED)
                    .setSourceVid(orderedList.get(0).getSourceVid())
                    .setDataTransferredLastRetry(0L)
                    .setStarted(start)
                    .setFinished(DateTime.now())
                    .setScheduleId(jobScheduleId);

            gr.save(step);

            return jobExecution;
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    public List<JobExecution> getAllFinishedExecutionsByJob(@NN Job job, DateTime jobLastStartedExecution) throws JobExecutionServiceException {
        try {
            // Passes the job and the last started time to the DAO unchanged and wraps any failure.
            return jobExecutionDao.getAllFinishedExecutionsByJob(job, jobLastStartedExecution);
        }
        catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<Long> getFinishedExecutionIds(Long jobId) throws JobExecutionServiceException {
        try {
            // Read-only transaction around the DAO; any failure arrives wrapped.
            return jobExecutionDao.getFinishedExecutionIds(jobId);
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public Long getRunningJobExecutionId(Long jobId) throws JobExecutionServiceException {
        try {
            // cleanupOrphans asks the DAO the same question directly, while
            // resumeRealtimeReplicationJobs asks through this method.
            return jobExecutionDao.getRunningJobExecutionId(jobId);
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }
}
