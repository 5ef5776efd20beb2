/*
 * Finishes file indexing for one backup job object once the backup has run, using the
 * FileIndexingState kept in the job object run context. The main run polls until indexing is no
 * longer in progress or the job is stopped. It then resolves the repository that holds the latest
 * savepoint, using the member repository for a federated one. Next it moves a metadata file plus
 * one CSV per indexed volume into the indexing archive through a writer session. Last, it creates
 * a file-indexing savepoint, and its ids are written back into the state. The cleanup run uses
 * those ids to delete indexing data when the job stopped or did not succeed. Both run weights are
 * 1 when the job's file indexing option is on and 0 otherwise.
 */
package com.company.product.services.job.run.processing.action.jobObject.fileIndexing;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.indexing.core.FileIndexingService;
import com.company.product.services.indexing.core.FileIndexingServiceException;
import com.company.product.services.indexing.core.FileSystemIndexWriterSession;
import com.company.product.services.indexing.core.call.CreateSavepointRequest;
import com.company.product.services.indexing.core.call.FileIndexingArchiveDataRequest;
import com.company.product.services.indexing.core.dto.FileIndexingVolumeIndex;
import com.company.product.services.indexing.core.model.FileIndexingSavepoint;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.EventErrorFileIndexing1;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(FileIndexingFinishAction.BEAN_NAME)
@Scope("prototype")
public class FileIndexingFinishAction extends AbstractJobObjectAction implements SupportsMainJoRun, SupportsCleanupJoRun {

    public static final String BEAN_NAME = "FileIndexingFinishAction";

    @Autowired
    private FileIndexingService fileIndexingService;

    /**
     * Only BACKUP jobs pass assertSupportedJob; a failing check is handled by the catch in run,
     * which reports and skips.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        JobRunContext jobRunContext = request.getParentContext();
        JobObjectRunContext jobObjectRunContext = request.getContext();
        Job job = jobObjectRunContext.getJob();
        SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());

        try {
            // check enough information passed to make necessary logic
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            ProgressListener pl = request.getJobObjectRunListener().getProgressListener();

            // Without a FileIndexingState there is no indexing to finish, so the action is skipped
            // rather than failed.
            if (!jobObjectRunContext.hasActionState(FileIndexingState.class)) {
                return RunJobObjectActionResponse.skipped();
            }
            FileIndexingState state = jobObjectRunContext.getActionState(FileIndexingState.class);

            // Wait for the indexing in progress to finish
            while (state.isIndexingInProgress() && !pl.isStopped() && !jobRunContext.isStopped()) {
                try {
                    // add another sleep to avoid constantly checking that the job was stopped
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that sleep cleared, so callers further up can
                    // still see the interrupt.
                    Thread.currentThread().interrupt();
                }
            }

            // The stop check comes before the failure check, so a stopped job reports stopped even
            // when indexing also failed.
            if (pl.isStopped() || jobRunContext.isStopped()) {
                alerter.l7info("services.job.indexing.skipped", state.getSourceVm().getName(), "job stopped");
                return RunJobObjectActionResponse.stopped();
            }
            if (state.isIndexingFailed()) {
                alerter.l7info("services.job.indexing.skipped", state.getSourceVm().getName(), "File Indexing failed");
                return RunJobObjectActionResponse.skipped();
            }

            saveFileIndexingData(job, sourceObject, state);

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // On any error the state is marked failed, and its savepoint is deleted if the state
            // holds one. A cleanup error is only logged, so the FSI alarm is still sent, and the
            // action ends skipped with the throwable rather than failed.
            FileIndexingState state = jobObjectRunContext.getActionState(FileIndexingState.class);
            if (state != null) {
                state.setFailedState();
                try {
                    cleanupFileIndexingDataOnFail(state);
                } catch (Throwable t1) {
                    alerter.error(t1);
                }
            }
            // Falls back to the source object when there is no state, or no VM was recorded, so
            // the alarm always names some inventory item.
            Identifiable sourceVm = (state != null && state.getSourceVm() != null) ? state.getSourceVm() : sourceObject;
            sendFsi1Alarm(job, sourceVm, Utils.getDescription(t));
            return RunJobObjectActionResponse.skipped(t);
        }
    }

    private void saveFileIndexingData(Job job, SourceObject sourceObject, FileIndexingState state) throws Exception {
        BackupObject backupObject = InventoryUtils.get(gr, sourceObject.getTargetVid());
        BackupRepository backupRepository = gr.reattach(backupObject.getRepository());
        // The last savepoint is read inside readAndReturn so that the savepoint this indexing
        // belongs to is the newest one after the backup.
        Savepoint savepoint = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                BackupObject bo = InventoryUtils.get(gr, sourceObject.getTargetVid());
                return (T) bo.getLastSavepoint();
            }
        });
        String backupRepositoryUuid;
        // For a federated repository the data is stored under the member that actually holds the
        // savepoint, found through the savepoint's actualRepositoryId, not under the federated
        // parent.
        if (backupRepository.isFederatedRepository()) {
            BackupRepository repositoryMember = gr.get(BackupRepository.class, savepoint.getActualRepositoryId());
            backupRepositoryUuid = repositoryMember.getUuid();
        } else {
            backupRepositoryUuid = backupRepository.getUuid();
        }

        long timeStart = state.getTimeStart();
        List<File> files = new ArrayList<>();
        String indexUuid = state.getUuid();
        String backupObjectUuid = backupObject.getUuid();
        // These ids are recorded before any file is moved, so the failure path in run can find the
        // savepoint id even if archiving throws.
        state.setBackupObjectUuid(backupObjectUuid)
                .setBackupRepositoryUuid(backupRepositoryUuid)
                .setSavepointId(savepoint.getId());

        Identifiable sourceVm = (state.getSourceVm() != null) ? state.getSourceVm() : sourceObject;
        // The archive holds the metadata file first, followed by one CSV file per indexed volume,
        // in the state's volume order.
        File metadataFile = fileIndexingService.createFileIndexingMetadataFile(indexUuid, savepoint.getUuid(),
                                                job.getId(), job.getName(), sourceVm.getName());
        files.add(metadataFile);
        for (FileIndexingVolumeIndex item : state.getFileIndexingVolumeIndexList()) {
            files.add(item.getCsvFile());
        }

        FileIndexingArchiveDataRequest fileIndexingArchiveDataRequest = new FileIndexingArchiveDataRequest()
                .setFileIndexingFolder(fileIndexingService.getFileIndexingFolder())
                .setBackupObjectUuid(backupObjectUuid)
                .setBackupRepositoryUuid(backupRepositoryUuid)
                .setIndexUuid(indexUuid)
                .setFiles(files);
        // Uses the session kept in the state when there is one, otherwise a new one; the returned
        // size is logged and stored on the savepoint.
        long fileIndexingDataSize = createWriterSession(state).moveFileIndexingDataToArchive(fileIndexingArchiveDataRequest);
        alerter.l7info("services.job.indexing.result.save.finish", fileIndexingDataSize, System.currentTimeMillis() - timeStart);

        // The savepoint records the backup savepoint's id and creation time and one disk volume
        // entry per indexed volume, in the same order as the CSV files.
        CreateSavepointRequest request = new CreateSavepointRequest()
                .setBackupObjectUuid(backupObjectUuid)
                .setBackupRepositoryUuid(backupRepositoryUuid)
                .setJobId(job.getId())
                .setJobName(job.getName())
                .setIndexUuid(indexUuid)
                .setSavepointId(savepoint.getId())
                .setSavepointCreated(savepoint.getCreated())
                .setFileIndexingDataSize(fileIndexingDataSize)
                .setFileIndexingDiskVolumeInfoDtos(state.getFileIndexingVolumeIndexList().stream().map(FileIndexingVolumeIndex::getDiskVolume).collect(Collectors.toList()));

        FileIndexingSavepoint fileIndexingSavepoint = fileIndexingService.createSavepoint(request);
        // This id is what existFileIndexingData checks, so cleanup only acts once this step has
        // completed.
        state.setFileIndexingSavepointId(fileIndexingSavepoint.getId());

        long spentTime = System.currentTimeMillis() - timeStart;
        alerter.l7info("services.job.indexing.finished", sourceVm.getName(), spentTime);
    }

    private void sendFsi1Alarm(Job job, Identifiable sourceVm, String reason) {
        String sourceVid = InventoryTypeService.toVid(sourceVm);
        // The descriptor is built from the action's activity, the job's hypervisor type and the
        // VM's vid for the EventErrorFileIndexing1 alarm.
        JobTypeDescriptor descriptor = eventRenderingService.describe(activity, job.getHvType(), sourceVid);
        alarm(new EventErrorFileIndexing1(job, sourceVm, descriptor, reason));
    }

    /**
     * Deletes indexing data only when the job object did not end successfully and a file-indexing
     * savepoint was created. Any error is logged and fails the cleanup with retry disabled.
     */
    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
        JobObjectRunContext jobObjectRunContext = request.getContext();
        FileIndexingState state = jobObjectRunContext.getActionState(FileIndexingState.class);

        try {
            boolean isJobNotSuccessfully = isJobNotSuccessfully(request);
            boolean existFileIndexingData = existFileIndexingData(state);
            if (isJobNotSuccessfully && existFileIndexingData) {
                cleanupFileIndexingDataOnFail(state);
            }
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    private boolean isJobNotSuccessfully(RunJobObjectActionRequest request) {
        ProgressListener pl = request.getJobObjectRunListener().getProgressListener();
        JobRunContext jobRunContext = request.getParentContext();
        // Counts as not successful when the object's progress listener or the whole job run was
        // stopped, or when the object context reports failure.
        return pl.isStopped() || jobRunContext.isStopped() || !request.getContext().isSuccess();
    }

    private boolean existFileIndexingData(FileIndexingState state) {
        // Requires the file-indexing savepoint id, which saveFileIndexingData sets only as its
        // last state change, so a run that failed earlier does not count as having data.
        return state != null && state.getSourceVm() != null && state.getFileIndexingSavepointId() != null;
    }

    private void cleanupFileIndexingDataOnFail(FileIndexingState state) throws FileIndexingServiceException {
        alerter.l7info("services.file.indexing.run.cleanup.failed", state.getSourceVm().getName());
        // Deletes the savepoint id stored in the state as a single-element set; if no id was
        // recorded there is nothing to delete.
        if (state.getSavepointId() != null) {
            fileIndexingService.deleteSavepoint(Collections.singleton(state.getSavepointId()));
        }
    }

    private FileSystemIndexWriterSession createWriterSession(FileIndexingState state) throws StorageFolderServiceException {
        // Reuses the session stored in the state, so archiving writes through the session indexing
        // already used; a new session is created only when none exists.
        if (state == null || state.getSession() == null) {
            return fileIndexingService.createWriterSession();
        } else {
            return state.getSession();
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        boolean willRun = willRun(jobObjectRunContext);
        return willRun ? 1 : 0;
    }

    @Override
    public int getCleanupRunWeight(JobObjectRunContext jobObjectRunContext) {
        boolean willRun = willRun(jobObjectRunContext);
        return willRun ? 1 : 0;
    }

    /**
     * Both weights come from the job's file indexing option, re-read from a reattached job, so the
     * main and cleanup steps are counted or ignored together.
     */
    private boolean willRun(JobObjectRunContext jobObjectRunContext) {
        Job job = gr.reattach(jobObjectRunContext.getJob());
        return job.getJobOptions().getFileIndexing();
    }

}
