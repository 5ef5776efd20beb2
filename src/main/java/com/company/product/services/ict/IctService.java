/*
 * Routes ICT runs to per-hypervisor IctServiceIntegration strategies found through
 * IntegrationLocatorService. runIctOnAllJobs turns the request's reason into a list of job types
 * and loads the matching jobs through GenericResolver. It then runs each job in turn through
 * runIctOnJob, which hands the job to the integration for the job's hypervisor type. Async
 * requests are queued as system tasks whose failures go to the alerter instead of the caller. Job
 * runs and monitoring runs are serialized on one static lock, while source-object validation runs
 * without it.
 */
package com.company.product.services.ict;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.ict.call.RunIctOnJobRequest;
import com.company.product.services.ict.call.RunIctOnMonitoringRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.integration.IctServiceIntegration;
import com.company.product.services.ict.utility.IctOperationUtilityService;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.task.TaskExecutorService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class IctService {

    /**
     * Maps a hypervisor type to its IctServiceIntegration; every dispatch in this class is looked
     * up here.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Loads jobs by attribute filter and gives canSkipIct a read callback for reattaching a job.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Receives the start messages and any errors that cannot reach a caller, such as those from
     * queued tasks or from single jobs inside an all-jobs loop.
     */
    @Autowired
    @Qualifier("AlerterIct")
    private Alerter alerter;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private IctOperationUtilityService ictOperationUtilityService;

    /**
     * The reason decides which job types getAffectedJobTypes returns, and only
     * AFTER_BACKUP_JOB_RUN can make canSkipIct skip a job.
     */
    public enum REASON {
        AFTER_HYPERVISOR_DISCOVERY,
        AFTER_REPOSITORY_DISCOVERY,
        AFTER_JOB_GROUP_CHANGE,
        JOB_RUN,
        AFTER_REPLICATION_JOB_RUN, AFTER_BACKUP_JOB_RUN, AFTER_FILE_LEVEL_BACKUP_JOB_RUN,
        AFTER_BACKUP_COPY_JOB_RUN,
        AFTER_REPLICA_FAILOVER_JOB_RUN,
        AFTER_SITE_RECOVERY_RUN,
        AFTER_REPLICA_FAILBACK_JOB_RUN,
        AFTER_CREATED_BACKUP_OBJECT,
        AFTER_BACKUP_OBJECT_SAVEPOINT_REMOVE
    }

    /**
     * Static, so it is shared by every instance; doRunIctOnAllJobs holds it while calling
     * doRunIctOnJob, which takes it again, and this works because Java monitors are reentrant.
     */
    private static final Object LOCK = new Object();

    /**
     * When async, the caller returns right after queueing, runs under the system account and never
     * sees an exception. When sync, the work runs on the caller's thread and IctServiceException
     * propagates.
     */
    public void runIctOnAllJobs(RunIctOnAllJobsRequest request) throws IctServiceException {
        if (request.isAsync()) {
            String name = Lang.get("services.ict.all.job.task", request.getReason());
            taskExecutorService.queue(name, BasicAccountInfo.createSystem(), (taskFactory) -> {
                try {
                    doRunIctOnAllJobs(request);
                } catch (IctServiceException ex) {
                    // No caller is waiting on a queued task, so the failure can only be reported.
                    alerter.error(ex);
                }
            });
        } else {
            doRunIctOnAllJobs(request);
        }
    }

    /**
     * Same async/sync split as runIctOnAllJobs, but for a single job.
     */
    private void runIctOnJob(RunIctOnJobRequest request) throws IctServiceException {
        if (request.isAsync()) {
            String name = Lang.get("services.ict.job.task", request.getReason());
            taskExecutorService.queue(name, BasicAccountInfo.createSystem(), (taskFactory) -> {
                try {
                    doRunIctOnJob(request);
                } catch (IctServiceException ex) {
                    alerter.error(ex);
                }
            });
        } else {
            doRunIctOnJob(request);
        }
    }

    /**
     * Logs the start, resolves the hypervisor type from the source object's parent and lets that
     * type's strategy validate the object and build the response. This path does not take LOCK.
     */
    public RunIctOnSourceObjectResponse runIctOnSourceObject(RunIctOnSourceObjectRequest request) throws IctServiceException {
        try {
            alerter.l7info(ictOperationUtilityService.createLogPrefixOptions(request.getSourceObjectParent()),
                    "services.ict.so.start",
                    request.getReason(),
                    request.isIgnoreParentEntityStateDuringIct());
            CommonConstants.HvType hvType = ictOperationUtilityService.getHvType(request.getSourceObjectParent());

            IctServiceIntegration strategy = integrationLocatorService.getIntegrations(IctServiceIntegration.class).get(hvType);
            // The holder returns null when no integration is registered for this hypervisor type.
            if (strategy == null) {
                throw new FeatureNotSupportedException("Unknown source type");
            }

            return strategy.validateSourceObject(request);
        } catch (Throwable t) {
            // Catching Throwable also wraps the FeatureNotSupportedException thrown just above, so
            // callers only ever see IctServiceException.
            throw new IctServiceException(t);
        }
    }

    private void doRunIctOnAllJobs(RunIctOnAllJobsRequest request) throws IctServiceException {
        synchronized (LOCK) {
            try {
                // Throws FeatureNotSupportedException for a reason without a case, and this is
                // wrapped below.
                List<Job.TYPE> affectedJobTypes = getAffectedJobTypes(request);

                // Stays null unless hypervisor types were given and BACKUP_COPY is among the
                // affected types, so only then is a second query run.
                Object[] bcjFilter = null;

                List<CommonConstants.HvType> hvTypes = request.getHvTypes();
                // The filter alternates attribute names and values.
                Object[] filter;
                // With no hypervisor types, no hvType condition is added, so jobs of the affected
                // types are loaded for every hypervisor.
                if (hvTypes.isEmpty()) {
                    filter = new Object[]{"type", affectedJobTypes};
                } else {
                    // backup copy jobs are loaded separately, without the hypervisor type filter
                    if (affectedJobTypes.contains(Job.TYPE.BACKUP_COPY)) {
                        // For example, AFTER_BACKUP_COPY_JOB_RUN with one hypervisor type starts
                        // as [BACKUP_COPY, RECOVERY_VMS, FLASH_BOOT]. The first query then loads
                        // RECOVERY_VMS and FLASH_BOOT jobs of that type, and the second loads all
                        // BACKUP_COPY jobs. This relies on getAffectedJobTypes returning a fresh
                        // mutable list.
                        affectedJobTypes.remove(Job.TYPE.BACKUP_COPY);
                        bcjFilter = new Object[]{"type", Job.TYPE.BACKUP_COPY};
                    }
                    filter = new Object[]{"type", affectedJobTypes, "hvType", hvTypes};
                }

                List<Job> jobs = gr.getMultipleByAttribute(Job.class, null, filter);
                if (bcjFilter != null) {
                    List<Job> bcJobs = gr.getMultipleByAttribute(Job.class, null, bcjFilter);
                    if (!bcJobs.isEmpty()) {
                        jobs.addAll(bcJobs);
                    }
                }

                for (Job job : jobs) {
                    // Stopping is checked only between jobs, so a job already handed to its
                    // integration is not interrupted here.
                    if (request.isStopped()) {
                        break;
                    }

                    // Only some replication jobs run after AFTER_BACKUP_JOB_RUN; see canSkipIct.
                    if (canSkipIct(request.getReason(), job)) {
                        continue;
                    }

                    try {
                        // Async is false, so each job runs on this thread while LOCK is held, and
                        // the jobs run one after another. The stop listener is passed on to each
                        // job request.
                        RunIctOnJobRequest jobRequest = (RunIctOnJobRequest) new RunIctOnJobRequest(job, request.getReason(), false)
                                .setStopListener(request.getStopListener());
                        runIctOnJob(jobRequest);
                    } catch (Throwable t) {
                        // A failing job is logged and the loop moves on, so one bad job does not
                        // block the rest.
                        alerter.error(t);
                    }
                }
            } catch (Throwable t) {
                // Covers failures while choosing types or loading jobs; failures of single jobs
                // are already handled inside the loop.
                throw new IctServiceException(t);
            }
        }
    }

    /**
     * Returns true only when the reason is AFTER_BACKUP_JOB_RUN, the job is REPLICATION or
     * REAL_TIME_REPLICATION, and the first job object's source vid does not resolve to a
     * BACKUP_OBJECT type. A job with no objects is never skipped.
     */
    private boolean canSkipIct(REASON reason, Job job) throws Exception {
        // A one-element array lets the lambda set the result, since captured locals must be
        // effectively final.
        boolean[] skipIct = {false};
        if (!REASON.AFTER_BACKUP_JOB_RUN.equals(reason)) {
            return false;
        }

        if (!Job.TYPE.REPLICATION.equals(job.getType()) && !Job.TYPE.REAL_TIME_REPLICATION.equals(job.getType())) {
            return false;
        }

        // replication jobs whose source is not a backup object are skipped
        gr.read(() -> {
            // The job is reattached inside the read callback before its objects are read; only the
            // first object decides the outcome.
            Job localJob = gr.reattach(job);
            List<JobObject> jobObjects = localJob.getObjects();
            if (!CollectionUtils.isEmpty(jobObjects)) {
                JobObject jobObject = jobObjects.get(0);

                String sourceVid = jobObject.getSourceVid();
                TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(sourceVid);
                if (!InventoryUtils.is(typeInfo, ResourceConstants.TYPE.BACKUP_OBJECT)) {
                    skipIct[0] = true;
                }
            }
        });

        return skipIct[0];
    }

    /**
     * Dispatches one job to the integration for its hypervisor type while holding LOCK.
     */
    private void doRunIctOnJob(RunIctOnJobRequest request) throws IctServiceException {
        synchronized (LOCK) {
            try {
                Job job = request.getJob();

                alerter.l7info(Options.prefixedBy(job),
                        "services.ict.job.start",
                        request.getReason());

                IctServiceIntegration integration = integrationLocatorService.getIntegrations(IctServiceIntegration.class).get(job.getHvType());
                // A missing integration becomes FeatureNotSupportedException naming the hypervisor
                // type, and is then wrapped in IctServiceException.
                if (integration == null)
                    throw new FeatureNotSupportedException("unknown source hypervisor type: " + job.getHvType());

                integration.runIctOnJob(request);
            } catch (Throwable t) {
                throw new IctServiceException(t);
            }
        }
    }

    /**
     * Builds a new ArrayList on each call, which the caller may change. Each current REASON
     * constant has a case, and the default throws for any constant without one.
     */
    private List<Job.TYPE> getAffectedJobTypes(RunIctOnAllJobsRequest request) {
        List<Job.TYPE> affectedJobTypes = new ArrayList<>();
        switch (request.getReason()) {
            case JOB_RUN:
            case AFTER_BACKUP_OBJECT_SAVEPOINT_REMOVE:
                affectedJobTypes.add(Job.TYPE.BACKUP);
                affectedJobTypes.add(Job.TYPE.REPLICATION);
                affectedJobTypes.add(Job.TYPE.BACKUP_COPY);
                affectedJobTypes.add(Job.TYPE.RECOVERY_VMS);
                affectedJobTypes.add(Job.TYPE.FLASH_BOOT);
                affectedJobTypes.add(Job.TYPE.REPLICA_FAILOVER);
                affectedJobTypes.add(Job.TYPE.SITE_RECOVERY);
                affectedJobTypes.add(Job.TYPE.REPLICA_FAILBACK);
                affectedJobTypes.add(Job.TYPE.RECOVERY_ORACLE_DATABASE);
                affectedJobTypes.add(Job.TYPE.REAL_TIME_REPLICATION);
                affectedJobTypes.add(Job.TYPE.REAL_TIME_REPLICA_FAILOVER);
                affectedJobTypes.add(Job.TYPE.FILE_LEVEL);
                break;
            case AFTER_JOB_GROUP_CHANGE:
                affectedJobTypes.add(Job.TYPE.BACKUP_COPY);
                affectedJobTypes.add(Job.TYPE.RECOVERY_VMS);
                affectedJobTypes.add(Job.TYPE.FLASH_BOOT);
                affectedJobTypes.add(Job.TYPE.REPLICA_FAILOVER);
                affectedJobTypes.add(Job.TYPE.SITE_RECOVERY);
                affectedJobTypes.add(Job.TYPE.REPLICA_FAILBACK);
                break;
            case AFTER_HYPERVISOR_DISCOVERY:
                affectedJobTypes.add(Job.TYPE.BACKUP);
                affectedJobTypes.add(Job.TYPE.REPLICATION);
                affectedJobTypes.add(Job.TYPE.REPLICA_FAILOVER);
                affectedJobTypes.add(Job.TYPE.SITE_RECOVERY);
                affectedJobTypes.add(Job.TYPE.REPLICA_FAILBACK);
                affectedJobTypes.add(Job.TYPE.RECOVERY_ORACLE_DATABASE);
                affectedJobTypes.add(Job.TYPE.REAL_TIME_REPLICATION);
                affectedJobTypes.add(Job.TYPE.REAL_TIME_REPLICA_FAILOVER);
                affectedJobTypes.add(Job.TYPE.FILE_LEVEL);
                break;
            case AFTER_REPOSITORY_DISCOVERY:
            case AFTER_BACKUP_COPY_JOB_RUN:
            case AFTER_BACKUP_JOB_RUN:
            case AFTER_CREATED_BACKUP_OBJECT:
                List<CommonConstants.HvType> hvTypes = request.getHvTypes();
                affectedJobTypes.add(Job.TYPE.BACKUP_COPY);
                affectedJobTypes.add(Job.TYPE.RECOVERY_VMS);
                affectedJobTypes.add(Job.TYPE.FLASH_BOOT);

                // REPLICATION is added at most once, and only if some requested hypervisor type
                // has an integration that supports replication from backup. For example, with [A,
                // B], where A has no integration and B supports it, REPLICATION is added at B. An
                // empty list never adds it.
                if (!hvTypes.isEmpty()) {
                    IntegrationHolder<IctServiceIntegration> ictIntegrations = integrationLocatorService.getIntegrations(IctServiceIntegration.class);
                    for (CommonConstants.HvType hvType : hvTypes) {
                        // exists is checked first so that get is only called for registered types.
                        if (ictIntegrations.exists(hvType) && ictIntegrations.get(hvType).isReplicationFromBackupJobTypeSupported()) {
                            affectedJobTypes.add(Job.TYPE.REPLICATION);
                            break;
                        }
                    }
                }
                break;
            case AFTER_FILE_LEVEL_BACKUP_JOB_RUN:
                affectedJobTypes.add(Job.TYPE.BACKUP_COPY);
                break;
            case AFTER_REPLICATION_JOB_RUN:
            case AFTER_REPLICA_FAILBACK_JOB_RUN:
                affectedJobTypes.add(Job.TYPE.REPLICA_FAILOVER);
                affectedJobTypes.add(Job.TYPE.REAL_TIME_REPLICA_FAILOVER);
                affectedJobTypes.add(Job.TYPE.SITE_RECOVERY);
                affectedJobTypes.add(Job.TYPE.REAL_TIME_REPLICATION);
                break;
            case AFTER_REPLICA_FAILOVER_JOB_RUN:
                affectedJobTypes.add(Job.TYPE.SITE_RECOVERY);
                affectedJobTypes.add(Job.TYPE.REPLICA_FAILBACK);
                break;
            case AFTER_SITE_RECOVERY_RUN:
                affectedJobTypes.add(Job.TYPE.SITE_RECOVERY);
                affectedJobTypes.add(Job.TYPE.REPLICA_FAILBACK);
                break;
            default:
                throw new FeatureNotSupportedException();
        }
        return affectedJobTypes;
    }

    /**
     * Runs synchronously under LOCK. Unlike the job and source-object paths, a hypervisor type
     * with no integration is skipped silently instead of raising FeatureNotSupportedException.
     */
    public void runIctOnMonitorings(RunIctOnMonitoringRequest request) throws IctServiceException {
        synchronized (LOCK) {
            try {
                IctServiceIntegration integration = integrationLocatorService.getIntegrations(IctServiceIntegration.class).get(request.getHvType());

                if (integration != null) {
                    integration.runIctOnMonitoring(request);
                }
            } catch (Throwable t) {
                throw new IctServiceException(t);
            }
        }
    }
}
