/*
 * A post-run job action that maps the job type to an IctService reason and, when a reason is
 * found, runs ict on all jobs synchronously. For replication, real-time replication, backup and
 * file-level jobs it then also queues a license compliance check. Site recovery gets a reason only
 * when its execution is not a test recovery, and other types return skipped. In debug mode a JSON
 * setting can disable either step. Any failure is reported, and the action still returns
 * succeeded.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.utils.JsonUtils;

import java.text.MessageFormat;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("RunIctAfterJobRun")
@Scope("prototype")
public class RunIctAfterJobRun extends AbstractJobAction implements SupportsPostRun {
    public static final String BEAN_NAME = "RunIctAfterJobRun";

    @Autowired
    private IctService ictService;

    @Autowired
    private LicensingService licensingService;

    @Autowired @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        // A weight of 0 means this action adds nothing to the post-run weight total.
        return 0;
    }

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getContext();
            Job job = jobRunContext.getJob();
            // Stays null for unmapped types and for test site recovery, which leads to the skipped
            // response below.
            IctService.REASON reason = null;

            switch (job.getType()) {
                case REPLICATION:
                case REAL_TIME_REPLICATION:
                    reason = IctService.REASON.AFTER_REPLICATION_JOB_RUN;
                    break;
                case BACKUP:
                    reason = IctService.REASON.AFTER_BACKUP_JOB_RUN;
                    break;
                case FILE_LEVEL:
                    reason = IctService.REASON.AFTER_FILE_LEVEL_BACKUP_JOB_RUN;
                    break;
                case BACKUP_COPY:
                    reason = IctService.REASON.AFTER_BACKUP_COPY_JOB_RUN;
                    break;
                case REPLICA_FAILOVER:
                case REAL_TIME_REPLICA_FAILOVER:
                    reason = IctService.REASON.AFTER_REPLICA_FAILOVER_JOB_RUN;
                    break;
                case REPLICA_FAILBACK:
                    reason = IctService.REASON.AFTER_REPLICA_FAILBACK_JOB_RUN;
                    break;
                case SITE_RECOVERY:
                    // The execution is loaded by the context's execution id only to tell a test
                    // site recovery from a real one; a test recovery leaves reason null.
                    JobExecution jobExecution = gr.get(JobExecution.class, request.getContext().getJobExecutionId());
                    if (!jobExecution.isTestSiteRecovery()) {
                        reason = IctService.REASON.AFTER_SITE_RECOVERY_RUN;
                    }
                    break;
                default:
                    // skip
                    break;
            }

            if(reason != null) {
                // Both flags default to false, so outside debug mode both the ict run and the
                // license check go ahead.
                boolean isRunIctOnAllJobsDisabled = false;
                boolean isCheckJobLicenseCompliance = false;
                // If reading or parsing the setting fails, the flags keep whatever values were set
                // before the failure (false if none), and the action continues.
                try {
                    if (GlobalSettingsService.isDebugMode()) {
                        String actionConfig = settingsService.getStringValue("services.disable.action.config", "");
                        isRunIctOnAllJobsDisabled = JsonUtils.isDisabled("runIctOnAllJobs", actionConfig);
                        // Despite its name, a true value here means the license compliance check
                        // is disabled.
                        isCheckJobLicenseCompliance = JsonUtils.isDisabled("checkJobLicenseCompliance", actionConfig);
                        alerter.info(MessageFormat.format("After ict job run: isRunIctOnAllJobsDisabled={0}, isCheckJobLicenseCompliance={1}",
                                isRunIctOnAllJobsDisabled, isCheckJobLicenseCompliance));
                    }
                } catch (Throwable t) {
                    alerter.error(t);
                }
                if (!isRunIctOnAllJobsDisabled) {
                    // The request is synchronous, built from the reason and the job's getHvType
                    // value.
                    ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.sync(reason, job.getHvType()));
                }

                // Failover, failback, backup copy and site recovery jobs get the ict run but no
                // license check.
                if ((job.getType() == Job.TYPE.REPLICATION || job.getType() == Job.TYPE.REAL_TIME_REPLICATION
                        || job.getType() == Job.TYPE.BACKUP || job.getType() == Job.TYPE.FILE_LEVEL)
                        && !isCheckJobLicenseCompliance) {
                    alerter.l7info("services.licensing.queueing.ict.job.run", new Object[]{request.getContext().getJob().getName()});
                    licensingService.checkJobLicenseCompliance(request.getContext().getJob().getId());
                }

                return RunJobActionResponse.succeeded();
            } else {
                return RunJobActionResponse.skipped();
            }
        } catch(Throwable t) {
            alerter.error(t);
            // Unlike a normal failure path, an exception still produces succeeded, so a failure
            // here does not change the job's post-run outcome.
            return RunJobActionResponse.succeeded();
        }
    }
}
