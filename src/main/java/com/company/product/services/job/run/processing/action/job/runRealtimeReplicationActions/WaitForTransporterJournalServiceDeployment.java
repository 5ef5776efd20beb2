/*
 * Runs one job-level step of a real-time replication job. It reattaches the job from the run
 * context, checks that the job type is supported, and hands the job to
 * RealtimeReplicationJobService to wait for journal service deployments on transporters. It also
 * passes a stop listener that reads the run context's stop flag. Any throwable raised in these
 * steps is reported to the alerter and returned as a failed response, not rethrown.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions;

import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.WaitForTransporterDeploymentsRequest;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("WaitForTransporterJournalServiceDeployment")
@Scope("prototype")
public class WaitForTransporterJournalServiceDeployment extends AbstractJobAction implements SupportsMainRun {
    public static final String BEAN_NAME = "WaitForTransporterJournalServiceDeployment";
    protected @Autowired RealtimeReplicationJobService realtimeReplicationJobService;
    /**
     * Only REAL_TIME_REPLICATION jobs are accepted by the type assertion below.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REAL_TIME_REPLICATION);

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getContext();

            // The job from the context is reattached to gr before it is read. If either assertion
            // throws, the catch below turns the throwable into a failed response.
            Job job = gr.reattach(jobRunContext.getJob());
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            assertSupportedRecoveryTapeBackupToVmJob(job);

            realtimeReplicationJobService.waitForTransporterJournalServiceDeployments((WaitForTransporterDeploymentsRequest) new WaitForTransporterDeploymentsRequest()
                    .setJob(job).setStopListener(new DefaultStopListener() {
                        @Override
                        public boolean isStopped() {
                            return jobRunContext.isStopped();
                        }
                    })
            );

            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        // Fixed weight of 2; the context argument is ignored.
        return 2;
    }
}
