/*
 * Defines the run plan for Oracle RMAN backup jobs. On bean initialisation it registers itself
 * with jobRunnerService for BACKUP jobs of the ORACLERMAN hypervisor type. getJobActions returns
 * two ordered lists of actions, one for the main run and one for the post run. The lock, job-state
 * and local-executable actions are single instances that appear in both lists.
 */
package com.company.product.hypervisors.oraclerman.job.run.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.services.job.run.processing.strategy.job.AbstractJobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.JobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.utils.CollectionUtils;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component("OracleRmanBackupJobRunStrategy")
public class BackupJobRunStrategy extends AbstractJobRunStrategy {

    @PostConstruct
    private void init() {
        // The registered instance is fetched from beanFactory under beanName rather than passed as
        // this.
        jobRunnerService.register(Job.TYPE.BACKUP
                , CommonConstants.HvType.ORACLERMAN
                , (JobRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobActionsResponse getJobActions(JobRunContext jobRunContext) {
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.BACKUP;
        // These three instances are shared by both lists, so the object that runs in the main
        // phase also receives the post run.
        JobAction lockJob = create(type, "LockJob");
        JobAction declareJobState = create(type, "DeclareJobState");
        JobAction runLocalExecutable = create(type, "RunLocalExecutable");
        // Each created action must implement the interface it is cast to, or a ClassCastException
        // is thrown here. The main run locks first and runs execution steps last. In the post run,
        // the lock action comes after the report and ICT actions but before the two slot actions.
        return new GetJobActionsResponse(
                CollectionUtils.arl(
                        (SupportsMainRun) lockJob
                        , (SupportsMainRun) create(type, "CreateExecutionSteps")
                        , (SupportsMainRun) declareJobState
                        , (SupportsMainRun) runLocalExecutable
                        , (SupportsMainRun) create(type, "RunExecutionSteps")
                )
                , CollectionUtils.arl(
                        (SupportsPostRun) runLocalExecutable
                        , (SupportsPostRun) declareJobState
                        , (SupportsPostRun) create(type, "SendJobReport")
                        , (SupportsPostRun) create(type, "RunIctAfterJobRun")
                        , (SupportsPostRun) lockJob
                        , (SupportsPostRun) create(type, "ApplySaveSlot")
                        , (SupportsPostRun) create(type, "ApplyMergeJobSlot")
                )
        );


    }
}
