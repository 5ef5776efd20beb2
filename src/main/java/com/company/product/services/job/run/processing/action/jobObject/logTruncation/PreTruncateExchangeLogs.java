/*
 * Sets up and finishes Microsoft Exchange log truncation for one source machine in backup and
 * replication jobs, around a separate truncation step. The main run checks the truncation mode,
 * the license, the source's own setting, direct-connect skipping and the guest OS, then calls the
 * service's preTruncation and records the outcome as a PreTruncateExchangeLogsState in the run
 * context. TruncateExchangeLogs reads that state to decide whether to truncate, and records its
 * own state when it proceeds. The cleanup run reads both states. In ALWAYS mode it truncates
 * itself if that step did not, and then it always asks the service to clean up after a successful
 * pre-truncation.
 */
package com.company.product.services.job.run.processing.action.jobObject.logTruncation;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError105;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype-scoped bean; the pre-truncation result shared between run and cleanup is kept in the
 * run context's action state, not in fields of this instance.
 */
@Component(PreTruncateExchangeLogs.BEAN_NAME)
@Scope("prototype")
public class PreTruncateExchangeLogs extends AbstractJobObjectAction implements
    SupportsMainJoRun, SupportsCleanupJoRun {

  /**
   * Bean name
   */
  public static final String BEAN_NAME = "PreTruncateExchangeLogs";

  /**
   * Action name for processing step
   */
  private static final String ACTION_NAME = Lang.get("services.job.scripting.exchange.title");

  @Autowired
  private LicensingService licensingService;

  @Autowired
  private ExchangeLogTruncationService logTruncation;

  /**
   * Supported job type
   */
  private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.REPLICATION);

  /**
   * Pre-truncate state
   */
  static class PreTruncateExchangeLogsState {

    /**
     * Pre-truncate result
     */
    private boolean preTruncationSuccess;

    /**
     * @param preTruncationSuccess Pre-truncate result
     */
    PreTruncateExchangeLogsState(boolean preTruncationSuccess) {
      this.preTruncationSuccess = preTruncationSuccess;
    }

    /**
     * @return Pre-truncation result
     */
    boolean isPreTruncationSuccess() {
      return preTruncationSuccess;
    }
  }

  /**
   * Main run action for Pre truncate Microsoft Exchange logs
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

      SourceObject sourceObject = jobObjectRunContext.getSourceObject();
      ProgressListener pl = request.getJobObjectRunListener().getProgressListener();
      // Drops any result left by an earlier run on this context. Every skip below then leaves no
      // state, so cleanup does nothing and TruncateExchangeLogs skips.
      jobObjectRunContext.removeActionState(PreTruncateExchangeLogsState.class);

      JobOptions.LOG_TRUNCATION_MODE logTruncationMode = job.getJobOptions().getExchangeLogTruncationMode();
      // Only ALWAYS and JOB_SUCCESS enable truncation; any other mode, including null, skips. This
      // matches willRun, which gives the step weight 0 in those cases.
      if (JobOptions.LOG_TRUNCATION_MODE.ALWAYS != logTruncationMode
          && JobOptions.LOG_TRUNCATION_MODE.JOB_SUCCESS != logTruncationMode) {
        return RunJobObjectActionResponse.skipped();
      }

      // check license
      if (!licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_LOG_TRUNCATION, false)) {
        // Without the license, a warning is raised and nothing is recorded, so the later
        // truncation and cleanup are skipped too.
        alerter.l7warn("services.jobrunner.jo.action.truncation.no.license");
        return RunJobObjectActionResponse.skipped();
      }

      // The per-source setting can turn truncation off even when the job mode enables it.
      if (!sourceObject.getExchangeLogTruncationEnabled()) {
        return RunJobObjectActionResponse.skipped();
      }

      VirtualMachine sourceVm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
      // Cleanup repeats this check, so a source skipped here is also skipped at cleanup with the
      // same warning.
      if (isSkipForDirectConnect(sourceVm)) {
        alerter.l7warn("services.jobrunner.jo.action.truncation.skip.direct.connect");
        return RunJobObjectActionResponse.skipped();
      }

      VirtualMachine.OS_TYPE osType = sourceVm.getOsType();
      // Any OS type other than LINUX goes on to pre-truncation; a null OS type also counts as
      // valid, because LINUX.equals(null) is false.
      boolean isValidOsType = !(VirtualMachine.OS_TYPE.LINUX.equals(osType));
      boolean preTruncationSuccess = false;

      if (isValidOsType) {
        Identifiable credential = InventoryUtils.get(gr, sourceObject.getExchangeLogTruncationCredentialVid());
        preTruncationSuccess = logTruncation.preTruncation(sourceVm, credential, pl, jobObjectRunContext);
        // The state is stored even on failure. A false result makes TruncateExchangeLogs skip, and
        // cleanup neither truncates nor cleans up.
        jobObjectRunContext.addActionState(new PreTruncateExchangeLogsState(preTruncationSuccess));

        if (preTruncationSuccess) {
          return RunJobObjectActionResponse.succeeded();
        }
      } else {
        // Linux guests are not supported, warn that logs will not be truncated
        alerter.alarmWarning(
            EventConstants.SOURCE.JOB_EXECUTION,
            new EventError105(ACTION_NAME, sourceVm.getName(), Lang.get("notification.error105.reason.os"))
        );
      }

      // Reached after a failed pre-truncation or on a Linux guest; both end as skipped rather than
      // failed, so the job carries on.
      return RunJobObjectActionResponse.skipped();
    } catch (Throwable t) {
      alerter.error(t);
      // Any throwable, including errors, ends the action as failed with retry turned off.
      return RunJobObjectActionResponse.failed(t).setCanRetry(false);
    }
  }

  /**
   * Post cleanup
   *
   * @param request Request with context
   * @return Action result
   */
  @Override
  public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {

    try {

      JobObjectRunContext jobObjectRunContext = request.getContext();
      Job job = jobObjectRunContext.getJob();
      SourceObject sourceObject = jobObjectRunContext.getSourceObject();
      ProgressListener pl = request.getJobObjectRunListener().getProgressListener();

      // Null when the main run skipped early or never ran; isPretruncationSuccess below treats
      // null as failure.
      PreTruncateExchangeLogsState preTruncateState = jobObjectRunContext.getActionState(PreTruncateExchangeLogsState.class);

      boolean isStopped = jobObjectRunContext.isStopped();
      boolean isAlwaysMode = JobOptions.LOG_TRUNCATION_MODE.ALWAYS == job.getJobOptions().getExchangeLogTruncationMode();
      // This state exists only if TruncateExchangeLogs got past its pre-truncation check, so
      // cleanup won't truncate a second time.
      boolean isTruncateCalled = jobObjectRunContext.hasActionState(TruncateExchangeLogs.TruncateExchangeLogsState.class);
      boolean isPretruncationSuccess = preTruncateState != null && preTruncateState.isPreTruncationSuccess();

      // The VM is loaded and its OS read before the direct-connect check, which needs the VM.
      VirtualMachine sourceVm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

      VirtualMachine.OS_TYPE osType = sourceVm.getOsType();
      boolean isValidOsType = !(VirtualMachine.OS_TYPE.LINUX.equals(osType));

      boolean isSkipForDirectConnect = isSkipForDirectConnect(sourceVm);
      if (isSkipForDirectConnect) {
        alerter.l7warn("services.jobrunner.jo.action.truncation.skip.direct.connect");
        return RunJobObjectActionResponse.skipped();
      }

      // Truncation and cleanup only follow a successful pre-truncation on a non-Linux guest;
      // otherwise cleanup just reports success.
      if (isValidOsType && isPretruncationSuccess) {
        Identifiable credential = InventoryUtils.get(gr, sourceObject.getExchangeLogTruncationCredentialVid());

        // For example, in ALWAYS mode with a stopped job the truncation is skipped, and cleanup is
        // then told the job was stopped. In JOB_SUCCESS mode truncation happens only in the
        // TruncateExchangeLogs step, never here.
        if (isAlwaysMode && isPretruncationSuccess && !isStopped && !isTruncateCalled) {
          logTruncation.truncate(sourceVm, credential, pl, jobObjectRunContext);
        }

        // Exchange logs CLEANUP
        logTruncation.cleanup(sourceVm, credential, pl, isStopped);
      }

      // Returns success whether or not any guest work was done.
      return RunJobObjectActionResponse.succeeded();
    } catch (Throwable t) {
      alerter.error(t);
      return RunJobObjectActionResponse.failed(t).setCanRetry(false);
    }
  }

  /**
   * Get Run weight. It will return 1 for jobs ALWAYS and JOB_SUCCESS modes and 0 for all other.
   *
   * @param jobObjectRunContext Job object run context
   * @return Run weight
   */
  @Override
  public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
    // Weight 1 counts this step toward progress when the mode enables truncation; otherwise it
    // counts 0.
    boolean willRun = willRun(jobObjectRunContext);
    return willRun ? 1 : 0;
  }

  /**
   * Get Cleanup Run weight
   *
   * @param jobObjectRunContext Job object run context
   * @return Run weight
   */
  @Override
  public int getCleanupRunWeight(JobObjectRunContext jobObjectRunContext) {
    // Uses the same rule as the main run, so both phases are weighted alike, even though cleanup
    // may find no pre-truncation state.
    boolean willRun = willRun(jobObjectRunContext);
    return willRun ? 1 : 0;
  }

  /**
   * Main validation method. The action should run only if job option is set either JOB_SUCCESS or ALWAYS
   *
   * @param jobObjectRunContext Job object run context
   * @return true if JobOption.LOG_TRUNCATION_MODE is either JOB_SUCCESS or ALWAYS.
   */
  private boolean willRun(JobObjectRunContext jobObjectRunContext) {
    // The mode is read from the job returned by gr.reattach rather than from the context's job
    // object as it stands.
    Job job = gr.reattach(jobObjectRunContext.getJob());
    JobOptions.LOG_TRUNCATION_MODE logTruncationMode = job.getJobOptions().getExchangeLogTruncationMode();
    return JobOptions.LOG_TRUNCATION_MODE.ALWAYS == logTruncationMode
        || JobOptions.LOG_TRUNCATION_MODE.JOB_SUCCESS == logTruncationMode;
  }

  /**
   * Start logical step for processing screen
   *
   * @param mainRunCounter Main run counter
   * @param jobType        Type of the job
   * @return STEP
   */
  @Override
  public LogicalStep.STEP getStartLogicalStep(int mainRunCounter, Job.TYPE jobType) {
    // On the processing screen, this action starts under the data-transfer step, while the
    // truncation itself has its own step.
    return LogicalStep.STEP.DATA_TRANSFER;
  }
}
