package com.company.product.services.job.run.processing.action.jobObject.logTruncation;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Action for truncate Microsoft Exchange logs.
 */
@Component(TruncateExchangeLogs.BEAN_NAME)
@Scope("prototype")
public class TruncateExchangeLogs extends AbstractJobObjectAction implements
    SupportsMainJoRun {

  /**
   * Bean name
   */
  public static final String BEAN_NAME = "TruncateExchangeLogs";

  @Autowired
  private ExchangeLogTruncationService logTruncation;

  /**
   * Supported job type
   */
  private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.REPLICATION);

  /**
   * State
   */
  static class TruncateExchangeLogsState { }

  /**
   * Main run
   * Truncate Logs
   *
   * @param request Request with context
   * @return Action result
   */
  @Override
  public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
    try {

      JobObjectRunContext jobObjectRunContext = request.getContext();
      Job job = jobObjectRunContext.getJob();
      assertSupportedJob(job, SUPPORTED_JOB_TYPE);

      ProgressListener pl = request.getJobObjectRunListener().getProgressListener();
      PreTruncateExchangeLogs.PreTruncateExchangeLogsState preTruncateState =
          jobObjectRunContext.getActionState(PreTruncateExchangeLogs.PreTruncateExchangeLogsState.class);
      // Runs only after pre-truncation succeeded in this run. Missing state, for example after a
      // skipped pre-truncation, means skipped.
      if (preTruncateState == null || !preTruncateState.isPreTruncationSuccess()) {
        return RunJobObjectActionResponse.skipped();
      }

      // Stored before truncation is attempted. Cleanup in PreTruncateExchangeLogs then will not
      // truncate again, even if the call below fails or throws.
      jobObjectRunContext.addActionState(new TruncateExchangeLogsState());

      SourceObject sourceObject = jobObjectRunContext.getSourceObject();
      Identifiable sourceVm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
      Identifiable credential = InventoryUtils.get(gr, sourceObject.getExchangeLogTruncationCredentialVid());
      boolean isSuccess = logTruncation.truncate(sourceVm, credential, pl, jobObjectRunContext);

      // A failed truncation is reported as skipped, not failed.
      return isSuccess ? RunJobObjectActionResponse.succeeded() : RunJobObjectActionResponse.skipped();
    } catch (Throwable t) {
      alerter.error(t);
      return RunJobObjectActionResponse.failed(t).setCanRetry(false);
    }
  }

  /**
   * Get Run weight. It will return 1 for jobs ALWAYS and JOB_SUCCESS modes and 0 for all other.
   *
   * @param jobObjectRunContext Job Object run context
   * @return Run weight
   */
  @Override
  public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
    Job job = gr.reattach(jobObjectRunContext.getJob());
    JobOptions.LOG_TRUNCATION_MODE logTruncationMode = job.getJobOptions().getExchangeLogTruncationMode();
    // Depends on the mode only. The weight is 1 even when run() will skip because pre-truncation
    // did not succeed.
    boolean willRun = JobOptions.LOG_TRUNCATION_MODE.ALWAYS == logTruncationMode
        || JobOptions.LOG_TRUNCATION_MODE.JOB_SUCCESS == logTruncationMode;
    return willRun ? 1 : 0;
  }

  /**
   * Start logical step for processing log screen
   *
   * @param mainRunCounter Main run counter
   * @param jobType Type of the job
   * @return Step
   */
  @Override
  public LogicalStep.STEP getStartLogicalStep(int mainRunCounter, Job.TYPE jobType) {
    // Start and finish use the same step, so this action appears as a single
    // EXCHANGE_LOGS_TRUNCATION step.
    return LogicalStep.STEP.EXCHANGE_LOGS_TRUNCATION;
  }

  /**
   * Finish logical step for processing log screen
   *
   * @param jobType Type of the job
   * @return Step
   */
  @Override
  public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
    return LogicalStep.STEP.EXCHANGE_LOGS_TRUNCATION;
  }
}
