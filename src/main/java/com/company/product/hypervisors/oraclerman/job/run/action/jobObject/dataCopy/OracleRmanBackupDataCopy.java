/*
 * Runs the RMAN backup for one database job object. After checking that the job is a BACKUP, it
 * resolves the source database, builds a tag from its discovery item and asks
 * selectBackupModeService whether this run is a full backup. For that it passes the job start time
 * and the database's last full backup date. It then calls backupDatabase with the job's
 * archived-log options. On success it raises an alarm if the output shows an archive-log failure,
 * applies the retention policy and rediscovers savepoints. Progress rises through fixed
 * checkpoints, and the data copy duration is saved in finally on every path.
 */
package com.company.product.hypervisors.oraclerman.job.run.action.jobObject.dataCopy;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.discovery.core.services.OracleRmanDatabaseService;
import com.company.product.hypervisors.oraclerman.job.run.action.jobObject.event.EventError148;
import com.company.product.hypervisors.oraclerman.job.run.action.jobObject.event.EventError149;
import com.company.product.hypervisors.oraclerman.rman.call.ExecuteCommandResponse;
import com.company.product.hypervisors.oraclerman.util.OracleRmanUtils;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.backupMode.SelectBackupModeService;
import com.company.product.services.job.run.processing.service.backupMode.call.SelectBackupModeResponse;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.text.MessageFormat;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("OracleRmanBackupDataCopy")
@Scope("prototype")
public class OracleRmanBackupDataCopy extends AbstractDataCopyOracleRman {

    public static final String BEAN_NAME = "OracleRmanBackupDataCopy";

    @Autowired
    private SelectBackupModeService selectBackupModeService;
    @Autowired
    private OracleRmanDatabaseService oracleRmanDatabaseService;
    /**
     * Only BACKUP jobs pass assertSupportedJob; a recovery job reaching this action fails in the
     * catch below without retry.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {

        // Taken before the try so the finally block has a start time even when the first statement
        // inside the try throws.
        DateTime startTime = DateTime.now();

        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
            ProgressListener progress = request.getJobObjectRunListener().getProgressListener();
            Job job = jobObjectRunContext.getJob();
            JobOptions options = job.getJobOptions();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            progress.report(1000);


            // This is the same context already held in jobObjectRunContext.
            SourceObject sourceObject = request.getContext().getSourceObject();
            DateTime jobStarted = jobRunContext.getJobRunStatistics().getJobStarted();

            OracleRmanDatabase sourceDatabase = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            // The last full backup date feeds the full-backup decision below together with the
            // time the job started.
            DateTime lastFullBackupCreated = getLastFullBackupDate(sourceDatabase);

            // The discovery item is used only to choose the backup tag format.
            OracleRmanDiscoveryItem di = gr.reattach(sourceDatabase.getDiscoveryItem());
            String backupTag = generateBackupTag(di);

            SelectBackupModeResponse fullBackupResponse = selectBackupModeService.doSelectFullBackupMode(
                    jobRunContext.getJobExecutionId()
                    , job
                    , jobStarted
                    , lastFullBackupCreated
            );
            // Passed to backupDatabase below; when it is false, the non-full mode is left to the
            // service.
            boolean isFullBackup = fullBackupResponse.isFullBackup();
            progress.report(2000);

            // getStopListener lets the RMAN command be interrupted; that interruption is reported
            // through response.isStopped().
            ExecuteCommandResponse response = oracleRmanDatabaseService.backupDatabase(
                    sourceDatabase
                    , options.isArchivedLogBackupMode()
                    , options.isArchivedLogTruncationMode()
                    , backupTag
                    , isFullBackup
                    , getStopListener()
            );

            progress.report(7000);

            // Stopped is checked first, and a stopped run returns without alarms, retention or
            // savepoint discovery.
            if (response.isStopped()) {
                return RunJobObjectActionResponse.stopped();
            } else if (response.isFailed()) {

                // The reason parsed from the RMAN output goes into an EventError148 alarm, and the
                // failure is marked not retryable.
                String reason = OracleRmanUtils.getErrorReason(response.getOutput());
                alerter.alarmError(
                        EventConstants.SOURCE.JOB
                        , new EventError148(
                                job
                                , sourceDatabase
                                , eventRenderingService.describe(activity, job.getHvType())
                                , reason
                        )
                );
                return RunJobObjectActionResponse.failed().setCanRetry(false);
            }

            // Even a successful backup output is scanned: an archive-log failure raises
            // EventError149 but does not fail the action.
            handleArchiveLogFailed(job, sourceDatabase, response.getOutput());

            // Retention errors are logged inside applyRetentionPolicy and never abort the action,
            // so savepoint discovery still runs.
            applyRetentionPolicy(sourceDatabase);

            progress.report(8000);

            // Runs after the retention policy has been applied, so the savepoints discovered are
            // the ones left afterwards.
            oracleRmanDatabaseService.discoverSavepoints(sourceDatabase);
            progress.report(9000);

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        } finally {
            //always write data copy duration
            saveDataCopyDuration(request.getContext().getJobExecutionStep(), startTime);
        }

    }

    /**
     * Alarms only when a reason can be parsed from the output and that reason is classed as a
     * failed archive-log backup; otherwise it does nothing.
     */
    private void handleArchiveLogFailed(Job job, OracleRmanDatabase database, String output) {
        String reason = OracleRmanUtils.getErrorReason(output);
        if (reason != null) {
            if (OracleRmanUtils.isBackupArchiveLogFailedReason(reason)) {
                alerter.alarmError(
                        EventConstants.SOURCE.JOB
                        , new EventError149(job, database, reason)
                );
                return;
            }
        }
    }

    /**
     * No post-run work: the backup, retention and savepoint discovery all happen in run.
     */
    @Override
    public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
        return RunJobObjectActionResponse.succeeded();
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return CommonConstants.ORACLERMAN_BACKUP_DATA_COPY_WEIGHT;
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        return CommonConstants.ORACLERMAN_BACKUP_DATA_COPY_OTHER_WEIGHT;
    }

    /**
     * Builds NBR_ followed by the current date-time. For a WINDOWS discovery item the format puts
     * a dash between date and time and appends a zone offset; every other type gets fourteen plain
     * digits, four for the year and two each for month, day, hour, minute and second.
     */
    private String generateBackupTag(OracleRmanDiscoveryItem discoveryItem) {
        String tagFormat = OracleRmanDiscoveryItem.TYPE.WINDOWS == discoveryItem.getType()
                ? "yyyyMMdd-HHmmssZ" : "yyyyMMddHHmmss";
        String savepointTime = DatetimeUtils.getCurrentDatetimeStr(tagFormat);
        return MessageFormat.format("NBR_{0}", savepointTime);
    }

    /**
     * Success and failure are logged under separate message keys with the database name.
     * Exceptions are reported rather than rethrown, so a retention problem never fails the backup.
     */
    private void applyRetentionPolicy(OracleRmanDatabase database) {
        try {
            ExecuteCommandResponse response = oracleRmanDatabaseService.applyDatabaseRetentionPolicy(
                            database
                            , getStopListener()
            );
            if (response.isSuccess()) {
                alerter.l7info(
                        "oracle.rman.services.job.execution.savepoint.remove.success"
                        , database.getName()
                );
            } else {
                alerter.l7error(
                        "oracle.rman.services.job.execution.savepoint.remove.failed"
                        , database.getName()
                );
            }
        } catch (Exception ex) {
            alerter.error(ex);
        }
    }


    private DateTime getLastFullBackupDate(OracleRmanDatabase database) {
        return oracleRmanDatabaseService.getLastFullBackupDate(database);
    }

    /**
     * Start and finish are both DATA_TRANSFER, the middle step of the backup step list.
     */
    @Override
    public LogicalStep.STEP getStartLogicalStep(int mainRunCounter,
                                                Job.TYPE jobType) {
        return LogicalStep.STEP.DATA_TRANSFER;
    }

    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        return LogicalStep.STEP.DATA_TRANSFER;
    }

}
