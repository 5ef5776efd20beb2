/*
 * Creates a storage array snapshot in a backup job's main run and cleans it up in the post-run
 * phase. run checks the job type and skips when the context says storage snapshots are not used or
 * every source VM is a template. Otherwise it builds a short random snapshot id and a timestamped
 * description, and asks the integration for the storage type to take the snapshot. On success the
 * device's id and the generated name are written to the BackupFromStorageSnapshotInfo held in the
 * context. postRun reads that same object to remove the snapshot.
 */
package com.company.product.services.job.run.processing.action.job.storagesnapshot;

import com.company.product.constants.CommonConstants;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.events.EventError296;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.events.EventError297;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.storagesnapshot.call.DoStorageSnapshotActionRequest;
import com.company.product.services.storagesnapshot.call.DoStorageSnapshotActionResponse;
import com.company.product.services.storagesnapshot.integration.StorageSnapshotDeviceServiceIntegration;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(CreateStorageSnapshot.BEAN_NAME)
@Scope("prototype")
public class CreateStorageSnapshot extends AbstractStorageSnapshotAction implements SupportsPostRun {
    public static final String BEAN_NAME = "StorageSnapshotCreateStorageSnapshot";

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getContext();
            Job job = jobRunContext.getJob();
            // Any exception from this check or from later steps ends in the catch below, as a
            // failure that cannot be retried.
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            if (isSkipStorageSnapshotAction(jobRunContext)) {
                return RunJobActionResponse.skipped();
            }
            if (isAllSourceVmTemplate(jobRunContext)) {
                return RunJobActionResponse.skipped();
            }
            BackupFromStorageSnapshotInfo storageSnapshotInfo = getBackupFromStorageSnapshotInfo(jobRunContext);
            CommonConstants.StorageSnapshotDeviceType storageType = storageSnapshotInfo.getStorageType();
            // The timestamp goes only into the description; the id gets its uniqueness from a
            // random UUID instead.
            String timestamp = LocaleUtils.toStringEnglish(DatetimeUtils.getCurrentDatetime(), LocaleUtils.getTimestampFormat10());
            String storageVid = storageSnapshotInfo.getStorageVid();
            String storageName = storageSnapshotInfo.getStorageName();
            String storageSnapshotId = createSnapshotId();
            String snapshotDescription = createSnapshotDescription(timestamp);
            // If the lookup yields null for this storage type, the doSnapshot call throws
            // NullPointerException and the catch reports a non-retryable failure.
            StorageSnapshotDeviceServiceIntegration integration = this.integrationLocatorService.getIntegrations(StorageSnapshotDeviceServiceIntegration.class).get(storageType);
            DoStorageSnapshotActionRequest createSnapshotActionRequest = DoStorageSnapshotActionRequest.createSnapshotRequest(storageVid, storageSnapshotId, snapshotDescription, request.getJobRunListener().getProgressListener(), jobRunContext.getCurrentRunCount());
            this.alerter.l7info(Options.prefixedBy(job), "storage.snapshot.services.jobrunner.job.action.snapshot.create", storageSnapshotId, storageType, storageName);
            DoStorageSnapshotActionResponse response = integration.doSnapshot(createSnapshotActionRequest);
            // A stop is checked before the response is examined, so a stopped job reports stopped
            // even when the device call failed, and nothing is cleaned up here.
            if (request.getJobRunListener().getProgressListener().isStopped()) {
                return RunJobActionResponse.stopped();
            }
            if (response.isFailed()) {
                // On failure the snapshot id and name stay unset. The job options decide whether
                // the job fails or carries on.
                return handleStorageSnapshotActionFailed(job, jobRunContext, storageName, response.getReason(), response.isCanRetry());
            }
            this.alerter.l7info(Options.prefixedBy(job), "storage.snapshot.services.jobrunner.job.action.snapshot.create.success", response.getSnapshotId(), storageType, storageSnapshotInfo.getStorageVid());
            // The id returned by the device becomes the snapshot id, while the locally generated
            // id is kept as the snapshot name; the two need not match.
            storageSnapshotInfo.setStorageSnapshotId(response.getSnapshotId());
            storageSnapshotInfo.setStorageSnapshotName(storageSnapshotId);
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            this.alerter.error(t);
            return RunJobActionResponse.failed(t).setCanRetry(false);
        }
    }

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getContext();
            if (isSkipStorageSnapshotAction(jobRunContext)) {
                return RunJobActionResponse.skipped();
            }
            // Unlike run, postRun does not check for all-template sources, so cleanup is attempted
            // whenever storage snapshots are not skipped.
            Job job = this.gr.reattach(jobRunContext.getJob());
            BackupFromStorageSnapshotInfo storageSnapshotInfo = getBackupFromStorageSnapshotInfo(jobRunContext);
            // Runs whether run succeeded, failed or was stopped, using whatever id the info object
            // holds.
            cleanupStorageSnapshot(job, storageSnapshotInfo);
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            this.alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return CommonConstants.STORAGE_SNAPSHOT_CREATE_SNAPSHOT_ACTION_WEIGHT;
    }

    /**
     * The same weight as the main run, so creation and cleanup count equally toward progress.
     */
    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return CommonConstants.STORAGE_SNAPSHOT_CREATE_SNAPSHOT_ACTION_WEIGHT;
    }

    private String createSnapshotId() {
        // Fills the id format with the product acronym and the first five characters of a random
        // UUID. For example, a UUID beginning "3f2a9c1e" contributes "3f2a9".
        return Lang.get("storage.snapshot.services.jobrunner.job.storage.snapshot.id.format", VersionService.getProductVersion().getProductAcronymName(), StringUtils.substring(UUID.randomUUID().toString(), 0, 5));
    }

    private String createSnapshotDescription(String timestamp) {
        return Lang.get("storage.snapshot.services.jobrunner.job.storage.snapshot.description.format", BrandingResolver.getApplicationName(), timestamp);
    }

    /**
     * When the device says no retry is possible, the snapshot is cleaned up at once, because no
     * later attempt will reuse it.
     */
    private RunJobActionResponse handleStorageSnapshotActionFailed(Job job, JobRunContext jobRunContext, String storageName, String reason, boolean canRetry) {
        if (!canRetry) {
            cleanupStorageSnapshot(job, jobRunContext);
        }
        // With the fail option set, EventError296 is raised and the failure keeps the device's
        // retry flag. Otherwise EventError297 is raised and success is returned, so the run
        // continues without the snapshot.
        if (isFailedActionWhenCanNotUseStorageSnapshot(job.getJobOptions())) {
            this.alerter.alarmError(EventConstants.SOURCE.JOB, new EventError296(job, storageName, reason));
            return RunJobActionResponse.failed().setCanRetry(canRetry);
        }
        this.alerter.alarmError(EventConstants.SOURCE.JOB, new EventError297(job, storageName, reason));
        return RunJobActionResponse.succeeded();
    }
}
