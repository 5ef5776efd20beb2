/*
 * Marks a running real-time replication job as being in test mode while a site recovery failover
 * runs against its replica, then clears or records that mark in cleanup. run() copies the
 * replication object's target vid onto the site recovery object and saves it. Then, if the job is
 * running now for the replication source vid, it sets the test-mode flag on that source's latest
 * RUNNING execution step. runCleanupAfterMainRun branches on whether run() failed. After a failure
 * it clears the flag again; after a success it passes the source vid and the job to the request's
 * test cleanup info.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.realtimeReplication;

import static com.company.product.utils.CollectionUtils.arl;

import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsCleanupSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryFailoverUpdatedRealtimeReplicationJob")
@Scope("prototype")
public class FailoverUpdatedRealtimeReplicationJob extends AbstractActionItemRunAction
    implements SupportsMainSiteRecoveryActionItemRun,SupportsCleanupSiteRecoveryActionItemRun {

  @Autowired
  private JobExecutionService jobExecutionService;

  @Autowired
  private JobExecutionStepService jobExecutionStepService;

  @Override
  public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {

    try {
      RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();
      JobObject replicationSourceObject = actionItemContext.getReplicationJobObject();

      replicationSourceObject = gr.reattach(replicationSourceObject);

      SourceObject actionSourceObject = gr.reattach(request.getSiteRecoveryObject());
      // The target vid is saved before the running check. It therefore stays saved even if a later
      // step throws and run() reports failure.
      actionSourceObject.setTargetVid(replicationSourceObject.getTargetVid());
      gr.save(actionSourceObject);

      Job item = gr.reattach(replicationSourceObject.getJob());
      // When the job is not running now for this source vid, no step is flagged and the action
      // still succeeds.
      boolean isRealtimeReplicationRunning = jobExecutionService.isRunningNow(item, arl(replicationSourceObject.getSourceVid()));
      if (isRealtimeReplicationRunning) {
        JobExecutionStep jobExecutionStep = jobExecutionStepService.getLastStepBySourceVidsAndStates(
            arl(replicationSourceObject.getSourceVid()), item, arl(JobExecutionStep.STATE.RUNNING));
        // If no execution step in the RUNNING state is found, nothing is flagged, and this is not
        // treated as an error.
        if (jobExecutionStep != null) {
          alerter.l7info("vmware.real.time.replication.failover.updated.rtr.job.true");
          jobExecutionStep.setIsTestModeRunning(true);
          gr.save(jobExecutionStep);
        }
      }

      return RunSiteRecoveryActionItemResponse.succeeded();
    } catch (Throwable t) {
      alerter.error(t);
      return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
    }
  }

  @Override
  public RunSiteRecoveryActionItemResponse runCleanupAfterMainRun(RunSiteRecoveryActionItemRequest request) {
    RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();
    JobObject jobObject = actionItemContext.getReplicationJobObject();
    Job item = jobObject.getJob();
    // After a failed run, the flag may already have been set before the failure, so it is cleared
    // on the same running-job and RUNNING-step lookup that run() used.
    if (isRunActionFailed(request)) {
      try {
        boolean isRealtimeReplicationRunning = jobExecutionService.isRunningNow(item, arl(jobObject.getSourceVid()));
        if (isRealtimeReplicationRunning) {
          JobExecutionStep jobExecutionStep = jobExecutionStepService.getLastStepBySourceVidsAndStates(arl(jobObject.getSourceVid()), item, arl(JobExecutionStep.STATE.RUNNING));
          if (jobExecutionStep != null) {
            alerter.l7info("vmware.real.time.replication.failover.updated.rtr.job.false");
            jobExecutionStep.setIsTestModeRunning(false);
            gr.save(jobExecutionStep);
          }
        }
      } catch (Throwable e) {
        // Errors while clearing the flag are only logged and do not change the cleanup's result.
        alerter.error(e);
      }
    } else {
      // After a successful run the flag is left set here, and the source vid and job are handed to
      // the test cleanup info taken from the request.
      getTestCleanupInfo(request).accountRtrJob(jobObject.getSourceVid(), item);
    }
    // Both branches end here, so the cleanup reports success whatever happened above.
    return RunSiteRecoveryActionItemResponse.succeeded();
  }

}
