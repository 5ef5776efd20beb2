/*
 * Applies the job's savepoint retention rules to the target object of one source object, reported
 * as the APPLY_RETENTION_POLICY logical step. The main run checks the job type and the stop flag,
 * then calls applyPolicy. applyPolicy logs and swallows every error, so once the checks pass the
 * action always succeeds. Backup jobs skip the job policy when schedule retention or a
 * run-specific custom retention applies.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.ApplySavepointPolicyRequest;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(ApplySavepointPolicyToTargetObject.BEAN_NAME)
@Scope("prototype")
public class ApplySavepointPolicyToTargetObject extends AbstractJobObjectAction
    implements SupportsMainJoRun {

  public static final String BEAN_NAME = "ApplySavepointPolicyToTargetObject";

  @Autowired
  private SavepointService savepointService;

  private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE =
      CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.REPLICATION, Job.TYPE.FILE_LEVEL);

  @Override
  public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
    try {
      JobObjectRunContext jobObjectRunContext = request.getContext();
      Job job = jobObjectRunContext.getJob();
      assertSupportedJob(job, SUPPORTED_JOB_TYPE);

      // A stopped run skips the action instead of failing it.
      if (isStopped()) {
        alerter.l7info("services.jobrunner.jo.action.vm.sp.check.skip.stop");
        return RunJobObjectActionResponse.skipped();
      }

      applyPolicy(request);

      // Reached even when applyPolicy hit an error, because applyPolicy logs and swallows it.
      return RunJobObjectActionResponse.succeeded();
    } catch (Exception e) {
      return RunJobObjectActionResponse.failed(e);
    }
  }

  private void applyPolicy(RunJobObjectActionRequest request) {
    try {
      JobObjectRunContext jobObjectRunContext = request.getContext();

      SourceObject sourceObject =
          gr.reattach(jobObjectRunContext.getSourceObject());

      Job job =
          gr.reattach(jobObjectRunContext.getJob());

      JobOptions jobOptions = job.getJobOptions();
      JobRunContext jobRunContext = jobObjectRunContext.getParentContext();

      JobOptions.SAVEPOINT_RETENTION_MODE savepointRetentionMode =
          jobOptions.getSavepointRetentionMode();

      // Only the RULESET mode, or no mode at all, is handled. Any other mode throws, and the catch
      // at the end of this method only logs it.
      if (savepointRetentionMode != null
          && !JobOptions.SAVEPOINT_RETENTION_MODE.RULESET.equals(savepointRetentionMode)) {
        throw new FeatureNotSupportedException(Lang
            .get("services.jobrunner.jo.action.sp.retention.not.supported", savepointRetentionMode));
      }

      // For a backup job, the job policy is skipped if schedule retention is on, or if it is off
      // and the run has custom retention. For example, schedule retention false with custom
      // retention true skips it.
      if (Job.TYPE.BACKUP.equals(job.getType())) {
        // The job retention policy is skipped when the schedule retention is used, or when the
        // run has a custom retention setting.
        boolean isManualJobRunWithCustomSavepointRetention =
            !job.getScheduleRetention() && jobRunContext.hasCustomRetentionSetting();

        boolean isSkipApplyJobSavepointRetentionPolicy =
            job.getScheduleRetention() || isManualJobRunWithCustomSavepointRetention;

        if (isSkipApplyJobSavepointRetentionPolicy) {
          alerter.l7info("services.jobrunner.jo.action.sp.retention.skip");
          return;
        }
      }

      // Without a target vid no policy is sent, but the change is still reported below.
      if (sourceObject.getTargetVid() != null) {
        // apply
        ApplySavepointPolicyRequest applyRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
          // Reattaches the job inside a read so the counts are taken from current job options; the
          // target vid comes from the source object captured outside.
          @Override
          public <T> T execute() throws Exception {
            Job localJob = gr.reattach(job);
            JobOptions localJobOptions = localJob.getJobOptions();
            return (T) new ApplySavepointPolicyRequest()
                .setMaxSavepointCount(localJobOptions.getMaxSavepointCount())
                .setKeepDayCount(localJobOptions.getKeepDayCount())
                .setKeepMonthCount(localJobOptions.getKeepMonthCount())
                .setKeepWeekCount(localJobOptions.getKeepWeekCount())
                .setKeepYearCount(localJobOptions.getKeepYearCount())
                .setKeepImmutableSavepointCount(localJobOptions.getKeepImmutableCount())
                .setTargetObjectVid(sourceObject.getTargetVid())
                .setTargetTimezoneId(localJob.resolveTimezone());
          }
        });

        // apply the policy on the target object
        savepointService.applySavepointPolicy(applyRequest);
      }
      // Reported whenever this point is reached, including when there is no target vid.
      request.getJobObjectRunListener()
          .reportChangeApplied(JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION);
    } catch (Throwable t) {
      alerter.error(t);
      // do not fail the job just "for that"...
    }
  }

  /**
   * Start and finish both map to the same retention step; the counter and job type are not used.
   */
  @Override
  public LogicalStep.STEP getStartLogicalStep(int mainRunCounter, Job.TYPE jobType) {
    return LogicalStep.STEP.APPLY_RETENTION_POLICY;
  }

  @Override
  public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
    return LogicalStep.STEP.APPLY_RETENTION_POLICY;
  }
}
