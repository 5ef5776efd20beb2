/*
 * Keeps the database records of file indexes for savepoints in step with the index archives stored
 * on disk under the "file-indexing-data" storage folder. Creating a savepoint saves a
 * FileIndexingSavepoint row and then the disk-volume rows that point at it. Deleting first removes
 * the archive files through a FileSystemIndexWriterSession, then deletes the volume rows before
 * the savepoint row inside gr.write. Cloning copies the rows and the archive under a fresh random
 * index UUID; it writes a metadata file into a temp folder that the finally block removes. Most
 * public methods wrap any Throwable in FileIndexingServiceException.
 */
package com.company.product.services.indexing.core;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.indexing.core.call.CloneIndexRequest;
import com.company.product.services.indexing.core.call.CreateSavepointRequest;
import com.company.product.services.indexing.core.call.FileIndexingArchiveCloneRequest;
import com.company.product.services.indexing.core.dto.FileIndexingDiskVolumeInfoDto;
import com.company.product.services.indexing.core.model.FileIndexingDiskVolumeInfo;
import com.company.product.services.indexing.core.model.FileIndexingMetadata;
import com.company.product.services.indexing.core.model.FileIndexingSavepoint;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.serialization.SerializationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring singleton. Writer sessions are built per call and share only the main alerter and the
 * storage folder, so the service itself keeps no per-index state.
 */
@Service
public class FileIndexingService {

    /**
     * Main alerter, used for every progress log here and handed to each writer session it creates.
     */
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    @Qualifier("AlerterDump")
    protected Alerter alerterDump;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private StorageFolderService storageFolderService;

    @Autowired
    private FileIndexingDao fileIndexingDao;

    /**
     * Runs once after injection, and getFileIndexingFolder relies on this registration having
     * happened; an exception here makes bean creation fail.
     */
    @PostConstruct
    private void init() throws StorageFolderServiceException {
        storageFolderService.register("file-indexing-data", true, false);
    }

    /**
     * The folder is resolved again on each call rather than cached, and every session and
     * data-folder path below is rooted in it.
     */
    public File getFileIndexingFolder() throws StorageFolderServiceException {
        return storageFolderService.getFolder("file-indexing-data");
    }

    /**
     * Because rollbackFor is Throwable, any failure, including checked exceptions, rolls back both
     * the savepoint row and the volume rows saved in this call.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public FileIndexingSavepoint createSavepoint(CreateSavepointRequest request) throws FileIndexingServiceException {
        try {
            //save to db
            FileIndexingSavepoint fileIndexingSavepoint = new FileIndexingSavepoint()
                    .setUuid(request.getIndexUuid())
                    .setCreated(request.getSavepointCreated())
                    .setJobId(request.getJobId())
                    .setJobName(request.getJobName())
                    .setSavepointId(request.getSavepointId())
                    .setBackupObjectUuid(request.getBackupObjectUuid())
                    .setBackupRepositoryUuid(request.getBackupRepositoryUuid())
                    .setSize(request.getFileIndexingDataSize());
            // The instance returned by save is the one the volume rows reference, so they point at
            // the persisted savepoint.
            fileIndexingSavepoint = gr.save(fileIndexingSavepoint);

            List<FileIndexingDiskVolumeInfo> diskVolumeInfoList = new ArrayList<>();
            // One volume row is built per DTO. An empty list saves a savepoint with no volumes; a
            // null list throws, is wrapped, and rolls back the savepoint row.
            for (FileIndexingDiskVolumeInfoDto diskDto : request.getFileIndexingDiskVolumeInfoDtos()) {
                FileIndexingDiskVolumeInfo info = new FileIndexingDiskVolumeInfo()
                        .setUuid(diskDto.getUuid())
                        .setFileIndexingSavepoint(fileIndexingSavepoint)
                        .setDriveLabel(diskDto.getDriveLabel())
                        .setDriveLetter(diskDto.getDriveLetter())
                        .setDriveUuid(diskDto.getDriveUuid());
                diskVolumeInfoList.add(info);
            }
            // All volume rows are saved in one batch call after the loop.
            gr.save(diskVolumeInfoList);
            return fileIndexingSavepoint;
        } catch (Throwable t) {
            throw new FileIndexingServiceException(t);
        }
    }

    public void deleteSavepoint(Collection<Long> savepointIds) throws FileIndexingServiceException {
        try {
            alerter.l7info("services.file.indexing.delete.sp.list", savepointIds);
            long start = System.currentTimeMillis();
            int total = 0;

            for (Long savepointId : savepointIds) {
                FileIndexingSavepoint fileIndexingSavepoint = getFileIndexingSavepointsBySavepointId(savepointId);
                if (fileIndexingSavepoint == null) {
                    continue;
                }

                // The session logs and swallows its own errors, so the database rows below are
                // deleted even when the archive file could not be removed.
                createWriterSession().deleteFileIndexingArchiveFiles(
                        getFileIndexingFolder(), fileIndexingSavepoint.getUuid(), fileIndexingSavepoint.getBackupRepositoryUuid(), fileIndexingSavepoint.getBackupObjectUuid());


                // Copied into a final local so the lambda below can capture it.
                final long fileIndexingSavepointId = fileIndexingSavepoint.getId();
                alerter.l7info("services.file.indexing.delete.sp", fileIndexingSavepointId);

                // A lambda cannot assign to a local, so the counter carries the rows deleted per
                // id: for example, 2 volume rows plus 1 savepoint row gives 3.
                AtomicInteger deletedCount = new AtomicInteger();
                gr.write(() -> {
                    // Volume rows are removed before the savepoint row they reference.
                    deletedCount.set(fileIndexingDao.deleteDiskVolumeInfos(fileIndexingSavepointId));
                    deletedCount.addAndGet(fileIndexingDao.deleteFileIndexingSavepoint(fileIndexingSavepointId));
                });
                total += deletedCount.get();

                // Elapsed time is measured from the start of the whole call, not from this id, and
                // is logged only when above 3 ms.
                long elapsed = System.currentTimeMillis() - start;
                if (elapsed > 3) {
                    alerter.l7info("services.file.indexing.delete.sp.result", deletedCount, elapsed);
                }
            }

            long elapsed = System.currentTimeMillis() - start;
            if (elapsed > 3) {
                alerter.l7info("services.file.indexing.delete.sp.result", total, elapsed);
            }
        } catch (Throwable t) {
            throw new FileIndexingServiceException(t);
        }
    }

    /**
     * Removes every index of one repository. The whole repository folder is deleted on disk, then
     * all volume and savepoint rows keyed by that repository UUID.
     */
    public void deleteSavepointsByRepository(String backupRepositoryUuid) throws FileIndexingServiceException {
        try {
            alerter.l7info("services.file.indexing.delete.repository", backupRepositoryUuid);
            long start = System.currentTimeMillis();

            createWriterSession().deleteFileIndexingArchiveFiles(getFileIndexingFolder(), backupRepositoryUuid);

            // Same order as per-savepoint deletion: volume rows first, then savepoints.
            gr.write(() -> {
                fileIndexingDao.deleteDiskVolumeInfos(backupRepositoryUuid);
                fileIndexingDao.deleteFileIndexingSavepoint(backupRepositoryUuid);
            });

            long elapsed = System.currentTimeMillis() - start;
            if (elapsed > 3) {
                alerter.l7info("services.file.indexing.delete.repository.result", elapsed);
            }
        } catch (Throwable t) {
            throw new FileIndexingServiceException(t);
        }
    }

    /**
     * When the source savepoint has no index record, nothing is saved or copied and indexUuid
     * stays null, so the finally block does nothing.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void cloneIndex(CloneIndexRequest request) throws FileIndexingServiceException {
        FileSystemIndexWriterSession session = null;
        String indexUuid = null;
        try {
            long sourceSavepointId = request.getSourceSavepointId();
            long targetSavepointId = request.getTargetSavepointId();
            alerter.l7info("services.file.indexing.clone.index", sourceSavepointId);
            session = createWriterSession();

            FileIndexingSavepoint sourceFileIndexingSavepoint = getFileIndexingSavepointsBySavepointId(sourceSavepointId);
            if (sourceFileIndexingSavepoint != null) {
                // A new random UUID keeps the target rows and archive name apart from the
                // source's.
                indexUuid = UUID.randomUUID().toString();

                String targetBackupObjectUuid = request.getTargetBackupObjectUuid();
                String targetBackupRepositoryUuid = request.getTargetBackupRepositoryUuid();

                //save cloned DB data
                FileIndexingSavepoint newFileIndexingSavepoint = new FileIndexingSavepoint()
                        .setUuid(indexUuid)
                        .setCreated(request.getTargetSavepointCreated())
                        .setJobId(request.getTargetJobId())
                        .setJobName(request.getTargetJobName())
                        .setSavepointId(targetSavepointId)
                        .setBackupRepositoryUuid(targetBackupRepositoryUuid)
                        .setBackupObjectUuid(targetBackupObjectUuid)
                        .setSize(sourceFileIndexingSavepoint.getSize());
                newFileIndexingSavepoint = gr.save(newFileIndexingSavepoint);

                List<FileIndexingDiskVolumeInfo> sourceDiskVolumeInfoList = getFileIndexingDiskVolumeInfos(sourceFileIndexingSavepoint);
                List<FileIndexingDiskVolumeInfo> targetDiskVolumeInfoList = new ArrayList<>();
                // Volume UUIDs and drive details are copied unchanged; only the parent savepoint
                // changes to the new row.
                for (FileIndexingDiskVolumeInfo sourceDiskVolume : sourceDiskVolumeInfoList) {
                    String diskUuid = sourceDiskVolume.getUuid();
                    FileIndexingDiskVolumeInfo targetDiskVolume = new FileIndexingDiskVolumeInfo()
                            .setUuid(diskUuid)
                            .setFileIndexingSavepoint(newFileIndexingSavepoint)
                            .setDriveLabel(sourceDiskVolume.getDriveLabel())
                            .setDriveLetter(sourceDiskVolume.getDriveLetter())
                            .setDriveUuid(sourceDiskVolume.getDriveUuid());
                    targetDiskVolumeInfoList.add(targetDiskVolume);
                }
                gr.save(targetDiskVolumeInfoList);

                //cloning FS data required:
                File metadataFile = createFileIndexingMetadataFile(indexUuid,
                        getSavepointUuid(targetSavepointId),
                        request.getTargetJobId(),
                        request.getTargetJobName(),
                        request.getVmName());

                // Source and target data folders come from the repository/object UUID pairs in the
                // request, not from the stored rows.
                File fileIndexingFolder = getFileIndexingFolder();
                File sourceFileIndexingDataFolder = FileIndexingUtils.getDataFolderForBackupObject(fileIndexingFolder, request.getSourceBackupRepositoryUuid(), request.getSourceBackupObjectUuid());
                File targetFileIndexingDataFolder = FileIndexingUtils.getDataFolderForBackupObject(fileIndexingFolder, request.getTargetBackupRepositoryUuid(), request.getTargetBackupObjectUuid());
                FileIndexingArchiveCloneRequest cloneRequest = new FileIndexingArchiveCloneRequest()
                        .setMetadata(metadataFile)
                        .setSourceFileIndexingDataFolder(sourceFileIndexingDataFolder)
                        .setTargetFileIndexingDataFolder(targetFileIndexingDataFolder)
                        .setSourceIndexUuid(sourceFileIndexingSavepoint.getUuid())
                        .setTargetIndexUuid(indexUuid);
                // This runs after the rows are saved. If the copy throws, the transaction rolls
                // the rows back and the session deletes any partial target archive.
                session.cloneFileIndexingArchive(cloneRequest);
            }
        } catch (Throwable t) {
            throw new FileIndexingServiceException(t);
        } finally {
            // Runs only once a UUID was assigned, which means the source was found. An empty CSV
            // list is passed because the temp folder holds only metadata.txt. Cleanup errors are
            // logged, not thrown, so they cannot replace the original exception.
            if (session != null && indexUuid != null) {
                //delete temp files in finally block without throwing exceptions
                session.deleteFileIndexingTempFiles(indexUuid, Collections.emptyList());
            }
        }
    }

    /**
     * Supplies the savepoint UUID that cloneIndex writes into the target metadata.
     */
    private String getSavepointUuid(long savepointId) {
        return gr.get(Savepoint.class, savepointId).getUuid();
    }

    /**
     * Looks up the row by its "savepointId" attribute. Callers treat a null result as "no index
     * for this savepoint".
     */
    public FileIndexingSavepoint getFileIndexingSavepointsBySavepointId(long savepointId){
        return gr.getSingleByAttribute(FileIndexingSavepoint.class, null, "savepointId", savepointId);
    }

    private List<FileIndexingDiskVolumeInfo> getFileIndexingDiskVolumeInfos(FileIndexingSavepoint fileIndexingSavepoint){
        return gr.getMultipleByAttribute(FileIndexingDiskVolumeInfo.class, null, "fileIndexingSavepoint", fileIndexingSavepoint);
    }

    /**
     * Serialises the metadata, stamped with the running product's short version, to JSON and
     * writes it as temp/<indexUuid>/metadata.txt through a new session.
     */
    public File createFileIndexingMetadataFile(String indexUuid, String savepointUuid, long jobId, String jobName, String vmName) throws FileIndexingServiceException {
        try {
            FileIndexingMetadata metadata = new FileIndexingMetadata()
                    .setSavepointUuid(savepointUuid)
                    .setJobId(jobId)
                    .setJobName(jobName)
                    .setVmName(vmName)
                    .setVersion(VersionService.getProductVersion().getShortVersion());

            return createWriterSession().createFileIndexingMetadataFile(indexUuid, SerializationUtils.getSharedGsonInstance().toJson(metadata));
        } catch (Throwable t) {
            throw new FileIndexingServiceException(t);
        }
    }

    public void deleteFileIndexingTempFolder() throws FileIndexingServiceException {
        try {
            createWriterSession().deleteFileIndexingTempFolder();
        } catch (Throwable t) {
            throw new FileIndexingServiceException(t);
        }
    }

    /**
     * Runs in a read-only transaction; the byte total comes entirely from the DAO query.
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public long getFileIndexingDataSize() throws FileIndexingServiceException {
        try {
            return fileIndexingDao.getFileIndexingDataSizeBytes();
        } catch (Throwable t) {
            throw new FileIndexingServiceException(t);
        }
    }

    /**
     * Sessions hold only the alerter and the folder, and close does nothing, so this class creates
     * them freely and never closes them.
     */
    public FileSystemIndexWriterSession createWriterSession() throws StorageFolderServiceException {
        return new FileSystemIndexWriterSession(alerter, getFileIndexingFolder());
    }

    /**
     * Re-points an existing index record from the old savepoint id to the new one; the index UUID
     * and the archive location stay the same. Nothing is wrapped here, so exceptions propagate as
     * they are.
     */
    public void updateFileSystemIndexingInfo(Savepoint oldSavepoint, Savepoint newSavepoint) {
        FileIndexingSavepoint fileIndexingSavepoint = getFileIndexingSavepointsBySavepointId(oldSavepoint.getId());
        if (fileIndexingSavepoint != null) {
            fileIndexingSavepoint.setSavepointId(newSavepoint.getId());
            gr.save(fileIndexingSavepoint);
        }
    }
}
