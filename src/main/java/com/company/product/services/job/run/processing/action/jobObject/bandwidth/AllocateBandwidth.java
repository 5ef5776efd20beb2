/*
 * Runs the bandwidth-allocation step for one job object by handing the request to
 * JobRunAllocateBandwidthService and keeping the request UUID it builds. run creates the UUID,
 * runCleanupAfterMainRun passes it back to the service and then clears it, and stop forwards
 * whatever UUID is currently held. The held UUID can be null when stop or cleanup comes before run
 * has made one.
 */
package com.company.product.services.job.run.processing.action.jobObject.bandwidth;

import static com.company.product.services.job.executionStep.model.LogicalStep.STEP.BANDWIDTH_ALLOCATION;
import static com.company.product.services.job.management.core.model.Job.TYPE.BACKUP;
import static com.company.product.services.job.management.core.model.Job.TYPE.BACKUP_COPY;
import static com.company.product.services.job.management.core.model.Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE;
import static com.company.product.services.job.management.core.model.Job.TYPE.RECOVERY_VMS;
import static com.company.product.services.job.management.core.model.Job.TYPE.RECOVERY_VMS_FROM_TAPE;
import static com.company.product.services.job.management.core.model.Job.TYPE.REPLICATION;
import static com.company.product.services.job.management.core.model.Job.TYPE.REPLICA_FAILBACK;

import com.company.product.constants.CommonConstants;
import com.company.product.services.job.executionStep.model.LogicalStep.STEP;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.bandwidth.JobRunAllocateBandwidthService;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each bean lookup a new instance, so the requestUuid field is not shared
 * between lookups.
 */
@Component(AllocateBandwidth.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class AllocateBandwidth extends AbstractJobObjectAction implements SupportsMainJoRun, SupportsCleanupJoRun {

    public static final String BEAN_NAME = "AllocateBandwidth";

    @Autowired
    private JobRunAllocateBandwidthService jobRunAllocateBandwidthService;

    /**
     * Job types that pass assertSupportedJob in run; any other type throws inside the try block
     * and ends as a failed, non-retryable response.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            BACKUP,
            BACKUP_COPY,
            RECOVERY_VMS,
            REPLICATION,
            REPLICA_FAILBACK,
            RECOVERY_VMS_FROM_TAPE,
            RECOVERY_BACKUPS_FROM_TAPE);

    /**
     * Links run to its later cleanup and stop calls; remains null if run skipped or failed before
     * building it.
     */
    private String requestUuid;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            // Backup copies from or to a federated repository get no allocation, and requestUuid
            // stays unset.
            if (jobObjectRunContext.isBackupCopyFromOrToFederatedRepository()) {
                return RunJobObjectActionResponse.skipped();
            }

            // The UUID is derived from both the parent context and this object's context.
            this.requestUuid = JobRunAllocateBandwidthService.createRequestUuid(jobObjectRunContext.getParentContext(),
                    jobObjectRunContext);
            return jobRunAllocateBandwidthService.run(request, requestUuid);
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
        RunJobObjectActionResponse response = jobRunAllocateBandwidthService.runCleanupAfterMainRun(request, requestUuid);
        // Clearing it keeps a later stop from passing the UUID of a request whose cleanup has
        // already run.
        requestUuid = null;
        return response;
    }

    @Override
    public void stop() {
        // The base stop runs first, then the service is told to stop the request held at that
        // moment.
        super.stop();
        jobRunAllocateBandwidthService.stop(requestUuid);
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return CommonConstants.ALLOCATE_BANDWIDTH_WEIGHT;
    }

    @Override
    public STEP getStartLogicalStep(int mainRunCounter, Job.TYPE jobType) {
        // Start and finish both map to BANDWIDTH_ALLOCATION, whatever the counter or job type.
        return BANDWIDTH_ALLOCATION;
    }

    @Override
    public STEP getFinishLogicalStep(Job.TYPE jobType) {
        return BANDWIDTH_ALLOCATION;
    }
}
