/*
 * Carries the two emulated job flows that the hypervisor job emulators reuse. A repository backup
 * locks the repository, adds the caller's savepoint to the stored metadata, writes and unlocks,
 * then emulates the transfer. A backup copy locks any tape drives, finds the source savepoint,
 * checks a target cartridge and emulates the transfer. Only then does it write a copy of the
 * savepoint. Both report through the request's listeners, turn unexpected exceptions into an
 * error17 event and a failed result, and release their locks in finally blocks.
 */
package com.company.product.emulation.plugin.universal.job;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.CleanupJobRequest;
import com.company.product.api.plugin.features.job.call.CloseJobRequest;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.call.RepositoryQueryResponse;
import com.company.product.api.plugin.features.repository.call.RepositoryResponse;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.features.tape.model.PluginTapeBackupLocation;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridge;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryBackupLocation;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDriveBackupLocation;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.misc.call.ExtendedCallResultImpl;
import com.company.product.dto.Triplet;
import com.company.product.emulation.common.job.BackupCopyFinishedJobStateInfoImpl;
import com.company.product.emulation.common.job.BackupFinishedJobStateInfoImpl;
import com.company.product.emulation.common.job.UnfinishedJobStateInfoImpl;
import com.company.product.emulation.plugin.universal.repository.BackupEmulatorMetadata;
import com.company.product.emulation.plugin.universal.repository.UniversalRepositoryServiceEmulator;
import com.company.product.emulation.plugin.universal.tape.UniversalTapeDriveServiceEmulator;
import com.company.product.emulation.plugin.universal.tape.UniversalTapeLibraryServiceEmulator;
import com.company.product.emulation.plugin.universal.tape.UniversalTapeServiceEmulator;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * What the job emulators of the hypervisor plugins share: the services the plugin was given, the
 * emulated repository their jobs write to, and the backup copy, which moves a savepoint between
 * emulated repositories and emulated tape cartridges in the same way for every hypervisor.
 */
public abstract class AbstractJobEmulatorService implements JobService {

    /**
     * Used only to copy backup objects and savepoints of a known class.
     */
    private static final Gson gson = SerializationUtils.createGsonSerializer().create();

    /**
     * The emulated transfer is split into this many progress steps.
     */
    private static final int COPY_STEPS = 10;
    /**
     * Pause before each step, passed to Utils.sleepPeacefully.
     */
    private static final long COPY_STEP_WAIT = 100L;

    protected final LogService ls;
    protected final ProductMetadataService pms;
    protected final LocalizationService locs;
    protected final Logger log;
    /**
     * All metadata reads, writes and repository locks of both flows go through this instance.
     */
    protected final UniversalRepositoryServiceEmulator repositoryService;

    protected AbstractJobEmulatorService(LogService ls, ProductMetadataService pms, LocalizationService locs) {
        this.ls = ls;
        this.pms = pms;
        this.locs = locs;
        this.log = ls.getDefaultLogger();
        this.repositoryService = new UniversalRepositoryServiceEmulator(ls, pms, locs);
    }

    /**
     * An emulated run keeps nothing open on a host after it returns, so closing it only records
     * the close.
     */
    @Override
    public void close(CloseJobRequest request) {
        log.info("Emulator: closing the last run of " + request.getJob());
    }

    /**
     * The custom state that emulated runs report names nothing on a host, so there is nothing to
     * remove; the cleanup is only recorded.
     */
    @Override
    public void cleanup(CleanupJobRequest request) {
        log.info("Emulator: cleanup of a " + request.getJobType() + " job on " + request.getHostInfo() + ", custom state of "
                + (request.getCustomState() == null ? 0 : request.getCustomState().length) + " bytes");
    }

    /**
     * Gives the savepoint the room it takes in a repository that keeps full backups beside
     * incremental ones; other repositories deduplicate and keep no size per savepoint. A full
     * savepoint takes 1 to 2 GB, an incremental one 100 to 200 MB. A size already set is kept.
     */
    protected void addConsumedSize(AbstractPluginSavepoint sp, PluginBackupRepository br) {
        if (!keepsSizes(br) || sp.getConsumedSize() != null) {
            return;
        }
        // Any type other than FULL, a null type included, gets the smaller base. A full savepoint
        // gets 1,000,000,000 plus a random share of it, so from 1e9 to just under 2e9.
        long base = RepositoryConstants.SAVEPOINT_TYPE.FULL.equals(sp.getType()) ? 1_000_000_000L : 100_000_000L;
        sp.setConsumedSize(base + (long) (base * Math.random()));
    }

    /**
     * In a repository that keeps sizes, the backup object takes the room of its savepoints.
     */
    protected void addConsumedSize(AbstractPluginBackupObject bo, PluginBackupRepository br) {
        if (!keepsSizes(br)) {
            return;
        }
        // The total is recomputed from every savepoint, so this must run after a new savepoint is
        // added. Savepoints without a size count as zero.
        long size = 0;
        if (bo.getSavepoints() != null) {
            for (AbstractPluginSavepoint sp : bo.getSavepoints()) {
                size += sp.getConsumedSize() == null ? 0 : sp.getConsumedSize();
            }
        }
        bo.setConsumedSize(size);
    }

    private boolean keepsSizes(PluginBackupRepository br) {
        // equals on the constant makes a null storage type count as keeping no sizes.
        return RepositoryConstants.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS.equals(br.getDataStorageType());
    }

    /**
     * Copies one savepoint of a backup object from the source data storage to the target one, into
     * the target backup object or a new one. Either side is an emulated repository or a cartridge
     * in an emulated tape drive or library. The data transfer is emulated with progress reports;
     * the savepoint is written to the target only once the transfer has ended, so a stopped copy
     * leaves the target unchanged. A cartridge without room for the savepoint ends the copy with
     * INCOMPLETE_BACKUP_WITH_FULL and one that is write protected with
     * INCOMPLETE_BACKUP_WITH_WRITE_PROTECTED, before anything is written, so that the program
     * changes the cartridge.
     */
    protected ExtendedCallResult doBackupCopy(BackupCopyJob job,
                                              JobProgressListener jobProgressListener,
                                              JobCustomStateListener customStateListener,
                                              JobStopListener jobStopListener,
                                              PluginEventListener jobEventListener) {
        PluginBackupDataStorage source = job.getSourceBackupDataStorage();
        PluginBackupDataStorage target = job.getTargetBackupDataStorage();
        // These flags record which drive locks were really taken, so the finally block releases
        // exactly those. A storage that is not a tape counts as locked.
        boolean sourceTapeLocked = false;
        boolean targetTapeLocked = false;
        try {
            log.info("Emulator: starting backup copy of " + job.getSourceBackupObject() + ", savepoint "
                    + job.getSourceSavepointIdentifier());
            // Only repositories can be detached. Such a copy fails at once with a null reason,
            // before any lock is taken.
            if (isDetached(source) || isDetached(target)) {
                return ExtendedCallResultImpl.failed(false, null);
            }

            sourceTapeLocked = lockTape(source);
            if (!sourceTapeLocked) {
                return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.INCOMPLETE_BACKUP_WITH_DEVICE_BUSY);
            }
            // If this lock fails after the source lock succeeded, the finally block still releases
            // the source.
            targetTapeLocked = lockTape(target);
            if (!targetTapeLocked) {
                return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.INCOMPLETE_BACKUP_WITH_DEVICE_BUSY);
            }

            // For a tape source this also throws unless the drive holds the expected cartridge.
            // Null comes only from an unreadable repository.
            List<AbstractPluginBackupObject> sourceObjects = readBackupObjects(source);
            if (sourceObjects == null) {
                return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
            }
            AbstractPluginBackupObject sourceBo = findBackupObject(sourceObjects, job.getSourceBackupObject().getIdentifier());
            AbstractPluginSavepoint sourceSp = sourceBo == null ? null : findSavepoint(sourceBo, job.getSourceSavepointIdentifier(),
                    job.getInternalSourceIdentifier());
            // A missing backup object and a missing savepoint both end here, and the catch block
            // turns this into a failed result with an error17 event.
            if (sourceSp == null) {
                throw new GenericException("Savepoint " + job.getSourceSavepointIdentifier() + " of " + job.getSourceBackupObject()
                        + " is not in the source data storage");
            }
            jobEventListener.create(NotificationService.ID.empty).post();

            // Sizes come from the source savepoint when set. Otherwise the copy size is random
            // from 100,000,000 to 200,000,000, and the uncompressed size is 1.5 times it:
            // 120,000,000 gives 180,000,000.
            long total = sourceSp.getConsumedSize() != null ? sourceSp.getConsumedSize()
                    : 100_000_000L + (long) (100_000_000L * Math.random());
            long totalUncompressed = sourceSp.getUncompressedSize() != null ? sourceSp.getUncompressedSize() : (long) (total * 1.5);

            if (target instanceof PluginTapeBackupLocation) {
                // Only the cartridge's free space is compared with the copy size here; its header
                // is updated later by writeToTape.
                ExtendedCallResult.REASON refusal = checkCartridge((PluginTapeBackupLocation) target, total);
                if (refusal != null) {
                    jobProgressListener.report(new BackupCopyFinishedJobStateInfoImpl(Job.JobState.FAILED));
                    return ExtendedCallResultImpl.failed(true, refusal);
                }
            }

            // The third value starts at 1000 and after step i is 1000 + 8000 * i / 10, so 1800,
            // 2600 and so on to 9000. The byte counts grow by a tenth of the totals per step.
            jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 1000, Job.JobState.RUNNING, ""));
            for (int i = 1; i <= COPY_STEPS; i++) {
                // The stop flag is polled before every step, so a stop is seen within one pause
                // and nothing is written.
                if (jobStopListener.isStopped()) {
                    jobProgressListener.report(new BackupCopyFinishedJobStateInfoImpl(Job.JobState.STOPPED));
                    return ExtendedCallResultImpl.stopped();
                }
                Utils.sleepPeacefully(COPY_STEP_WAIT);
                jobProgressListener.report(new UnfinishedJobStateInfoImpl(total * i / COPY_STEPS, totalUncompressed * i / COPY_STEPS,
                        1000 + 8000 * i / COPY_STEPS, Job.JobState.DATA_COPY, ""));
            }

            // A JSON copy, so changing it never touches the source object. It gets a fresh UUID,
            // is chained to the job's previous target savepoint and is marked last.
            AbstractPluginSavepoint sp = copyOf(sourceSp);
            sp.setUuid(UUID.randomUUID().toString())
                    .setPreviousSavepointUuid(job.getPreviousTargetSavepointIdentifier())
                    .setLast(true);
            if (job.getSourceSavepointMetadata() != null) {
                sp.setSourceItemMetadata(job.getSourceSavepointMetadata());
            }

            AbstractPluginBackupObject targetBo;
            if (target instanceof PluginBackupRepository) {
                // Tape-only fields are cleared for a repository target.
                sp.setTapeBackupUuid(null)
                        .setInternalSavepointIdentifier(null)
                        .setBlockSize(null);
                targetBo = writeToRepository((PluginBackupRepository) target, job, sourceBo, sp);
            } else if (target instanceof PluginTapeBackupLocation) {
                // On tape the savepoint takes the size used for the transfer, new tape UUIDs and
                // the location's block size.
                sp.setConsumedSize(total)
                        .setUncompressedSize(totalUncompressed)
                        .setTapeBackupUuid(UUID.randomUUID().toString())
                        .setInternalSavepointIdentifier(UUID.randomUUID().toString())
                        .setBlockSize(((PluginTapeBackupLocation) target).getBlockSize());
                targetBo = writeToTape((PluginTapeBackupLocation) target, job, sourceBo, sp, total);
            } else {
                // Any other target kind fails through the catch block.
                throw new FeatureNotSupportedException();
            }
            // Null comes only from writeToRepository, when the repository cannot be locked, read
            // or written; writeToTape throws instead.
            if (targetBo == null) {
                jobProgressListener.report(new BackupCopyFinishedJobStateInfoImpl(Job.JobState.FAILED));
                return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
            }

            // The report gets a copy holding just the new savepoint, because setSavepoints clears
            // the list and would otherwise empty the stored object's list.
            AbstractPluginBackupObject boWithSingleSp = copyOf(targetBo);
            setSavepoints(boWithSingleSp, sp);
            jobProgressListener.report(new BackupCopyFinishedJobStateInfoImpl(boWithSingleSp, total, totalUncompressed,
                    Job.JobState.SUCCEEDED, false));
            customStateListener.report(new byte[]{10, 11});
            log.info("Emulator: finished backup copy into " + targetBo.getUuid() + ", savepoint " + sp.getUuid());
            return ExtendedCallResultImpl.succeeded();
        } catch (Exception e) {
            // Any exception, the not-found GenericException and tape errors included, ends as a
            // failed result with reason NONE.
            e.printStackTrace();
            jobEventListener.create(NotificationService.ID.error17, e).post();
            return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
        } finally {
            // The target drive is released before the source, the reverse of the locking order.
            if (targetTapeLocked) {
                unlockTape(target);
            }
            if (sourceTapeLocked) {
                unlockTape(source);
            }
        }
    }

    /**
     * Emulates a backup of a source that the emulator does not reach on a host, in the manner of
     * the VM backup emulators: the savepoint that the caller built from what the job carries is
     * added, under the repository lock, to the job's target backup object or to the given new one,
     * then the data transfer is emulated with progress reports. A forever-incremental repository
     * always gets a full savepoint. The new object comes with an empty savepoint list.
     */
    protected ExtendedCallResult doRepositoryBackup(ExecuteJobRequest request, PluginBackupRepository br, JobObjectInfo targetBackupObject,
                                                    String customTargetBackupUuid, boolean fullBackup,
                                                    AbstractPluginBackupObject newObject, AbstractPluginSavepoint sp) {
        JobProgressListener jobProgressListener = request.getJobProgressListener();
        PluginEventListener jobEventListener = request.getJobEventListener();
        boolean locked = false;
        try {
            // Posted before the lock, so it is sent even when the backup then fails.
            jobEventListener.create(NotificationService.ID.empty).post();
            // The lock covers only reading, changing and writing the metadata. It is released
            // before the emulated transfer, so a run stopped during the transfer keeps its stored
            // savepoint, unlike a stopped copy.
            locked = repositoryService.lock(br, false);
            if (!locked) {
                return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
            }
            Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> result = repositoryService.getMetadata(br);
            // An unreadable or detached repository fails without changing the metadata. Here
            // detachment is checked under the lock, whereas the copy checks it before locking.
            if (result.getTwo() == null) {
                return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
            }
            if (repositoryService.isDetached(br.getUuid())) {
                return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
            }

            BackupEmulatorMetadata md = result.getOne();
            DateTime now = DatetimeUtils.getCurrentDatetime();
            String spUuid = UUID.randomUUID().toString();
            // A repository of another storage type with fullBackup false gets INCREMENTAL. A
            // forever-incremental repository, or fullBackup true, gets FULL.
            sp.setUuid(spUuid)
                    .setCreated(now)
                    .setLast(true)
                    .setType(br.getDataStorageType() != RepositoryConstants.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL && !fullBackup
                            ? RepositoryConstants.SAVEPOINT_TYPE.INCREMENTAL : RepositoryConstants.SAVEPOINT_TYPE.FULL);
            // Runs after the type is set, since the size base depends on it.
            addConsumedSize(sp, br);

            // When the job names no target, or the repository no longer holds it, the caller's new
            // object is used with the custom UUID or a random one.
            AbstractPluginBackupObject bo = targetBackupObject == null ? null : md.getMap().get(targetBackupObject.getIdentifier());
            if (bo == null) {
                bo = newObject;
                bo.setUuid(customTargetBackupUuid != null ? customTargetBackupUuid : UUID.randomUUID().toString());
                // Called with no savepoints, this empties the list, so the new object starts empty
                // whatever the caller put in it; the list must be modifiable.
                setSavepoints(bo);
            }
            // The previous savepoint is the last one in the object's list, so the chain follows
            // list order.
            sp.setPreviousSavepointUuid(bo.getSavepoints().isEmpty() ? null : bo.getSavepoints().get(bo.getSavepoints().size() - 1).getUuid());
            addSavepoint(bo, sp);
            bo.setLastUpdated(now);
            // Summed after the savepoint is added, so the object's size includes it.
            addConsumedSize(bo, br);
            md.addOrUpdateObject(bo);
            // If writing fails, the finally block releases the lock.
            if (!repositoryService.updateRepo(br, md).isSuccess()) {
                return ExtendedCallResultImpl.failed(false, null);
            }
            // Clearing the flag keeps the finally block from unlocking a second time.
            repositoryService.unlock(br, false);
            locked = false;

            // The reported sizes are random from 100,000,000 to 200,000,000 and unrelated to the
            // consumed size stored above.
            long total = 100_000_000L + (long) (100_000_000L * Math.random());
            long totalUncompressed = (long) (total * 1.5);
            jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 1000, Job.JobState.RUNNING, ""));
            for (int i = 1; i <= COPY_STEPS; i++) {
                if (request.getJobStopListener().isStopped()) {
                    jobProgressListener.report(new BackupFinishedJobStateInfoImpl(Job.JobState.STOPPED));
                    return ExtendedCallResultImpl.stopped();
                }
                Utils.sleepPeacefully(COPY_STEP_WAIT);
                jobProgressListener.report(new UnfinishedJobStateInfoImpl(total * i / COPY_STEPS, totalUncompressed * i / COPY_STEPS,
                        1000 + 8000 * i / COPY_STEPS, Job.JobState.DATA_COPY, ""));
            }

            // As in the copy, a JSON copy holding only the new savepoint is reported, leaving the
            // stored object's list intact.
            AbstractPluginBackupObject boWithSingleSp = copyOf(bo);
            setSavepoints(boWithSingleSp, sp);
            jobProgressListener.report(new BackupFinishedJobStateInfoImpl(boWithSingleSp, total, totalUncompressed, new String[]{spUuid}));
            request.getCustomStateListener().report(new byte[]{10, 11});
            return ExtendedCallResultImpl.succeeded();
        } catch (Exception e) {
            e.printStackTrace();
            jobEventListener.create(NotificationService.ID.error17, e).post();
            return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
        } finally {
            if (locked) {
                repositoryService.unlock(br, false);
            }
        }
    }

    /**
     * Tape locations never count as detached.
     */
    private boolean isDetached(PluginBackupDataStorage storage) {
        return storage instanceof PluginBackupRepository && repositoryService.isDetached(storage.getUuid());
    }

    /**
     * Takes the drive a tape location names; any other storage needs no device lock.
     */
    private boolean lockTape(PluginBackupDataStorage storage) {
        if (storage instanceof PluginTapeStandaloneDriveBackupLocation) {
            return UniversalTapeDriveServiceEmulator.lock(((PluginTapeStandaloneDriveBackupLocation) storage).getDrive());
        }
        if (storage instanceof PluginTapeLibraryBackupLocation) {
            PluginTapeLibraryBackupLocation location = (PluginTapeLibraryBackupLocation) storage;
            // A library location is locked by library and drive together.
            return UniversalTapeLibraryServiceEmulator.lock(location.getLibrary(), location.getDrive());
        }
        return true;
    }

    /**
     * Releases the same devices lockTape took; other storages need nothing.
     */
    private void unlockTape(PluginBackupDataStorage storage) {
        if (storage instanceof PluginTapeStandaloneDriveBackupLocation) {
            UniversalTapeDriveServiceEmulator.unlock(((PluginTapeStandaloneDriveBackupLocation) storage).getDrive());
        } else if (storage instanceof PluginTapeLibraryBackupLocation) {
            PluginTapeLibraryBackupLocation location = (PluginTapeLibraryBackupLocation) storage;
            UniversalTapeLibraryServiceEmulator.unlock(location.getLibrary(), location.getDrive());
        }
    }

    /**
     * The backup objects the storage holds, or null when the repository cannot be read. A tape
     * location must hold the cartridge it names.
     */
    private List<AbstractPluginBackupObject> readBackupObjects(PluginBackupDataStorage storage) throws TapeException {
        if (storage instanceof PluginBackupRepository) {
            Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> result = repositoryService.getMetadata((PluginBackupRepository) storage);
            // Only this branch can return null; tape read failures throw instead.
            return result.getTwo() == null ? null : result.getOne().getObjects();
        }
        // A storage that is neither a repository nor one of the two tape kinds throws
        // FeatureNotSupportedException in readCartridge, before the cast below.
        UniversalTapeServiceEmulator.TapeCartridgeEmulator cartridge = readCartridge(storage);
        checkSameCartridge((PluginTapeBackupLocation) storage, cartridge.getCartridge());
        return cartridge.getBackupObjects();
    }

    private void checkSameCartridge(PluginTapeBackupLocation location, PluginTapeCartridge cartridge) throws TapeException {
        // An empty drive throws with the TAPE_DRIVE_EMPTY reason; a different cartridge throws
        // without a reason.
        if (cartridge == null) {
            throw new TapeException("No cartridge in the drive " + location.getDrive().getPath())
                    .setReason(TapeConstants.REASON.TAPE_DRIVE_EMPTY);
        }
        if (!UniversalTapeServiceEmulator.isCartridgeTheSame(cartridge.getIdentifier(), location.getCartridge())) {
            throw new TapeException("Cartridge is not the same. Please refresh device");
        }
    }

    private UniversalTapeServiceEmulator.TapeCartridgeEmulator readCartridge(PluginBackupDataStorage storage) throws TapeException {
        if (storage instanceof PluginTapeStandaloneDriveBackupLocation) {
            return UniversalTapeDriveServiceEmulator.getBackups((PluginTapeStandaloneDriveBackupLocation) storage);
        }
        if (storage instanceof PluginTapeLibraryBackupLocation) {
            return UniversalTapeLibraryServiceEmulator.getBackups((PluginTapeLibraryBackupLocation) storage);
        }
        throw new FeatureNotSupportedException();
    }

    private void writeCartridge(PluginTapeBackupLocation location, UniversalTapeServiceEmulator.TapeCartridgeEmulator cartridge)
            throws TapeException {
        if (location instanceof PluginTapeStandaloneDriveBackupLocation) {
            UniversalTapeDriveServiceEmulator.updateBackup((PluginTapeStandaloneDriveBackupLocation) location, cartridge);
        } else if (location instanceof PluginTapeLibraryBackupLocation) {
            UniversalTapeLibraryServiceEmulator.updateBackup((PluginTapeLibraryBackupLocation) location, cartridge);
        } else {
            throw new FeatureNotSupportedException();
        }
    }

    /**
     * Why the cartridge in the location cannot take a savepoint of the given size, or null when it
     * can. A missing or another cartridge fails the copy.
     */
    private ExtendedCallResult.REASON checkCartridge(PluginTapeBackupLocation location, long size) throws TapeException {
        // A read-only or cleaning cartridge counts as write protected, and this is checked before
        // free space.
        PluginTapeCartridge cartridge = readCartridge(location).getCartridge();
        checkSameCartridge(location, cartridge);
        if (cartridge.getAccessType() == TapeConstants.TAPE_CARTRIDGE_ACCESS_TYPE.READ_ONLY
                || cartridge.getAccessType() == TapeConstants.TAPE_CARTRIDGE_ACCESS_TYPE.CLEANING) {
            return ExtendedCallResult.REASON.INCOMPLETE_BACKUP_WITH_WRITE_PROTECTED;
        }
        // Unknown free space never counts as full. With 5,000 free and a size of 6,000 the reason
        // is FULL; with null free space the cartridge is accepted.
        if (cartridge.getFreeSpace() != null && cartridge.getFreeSpace() < size) {
            return ExtendedCallResult.REASON.INCOMPLETE_BACKUP_WITH_FULL;
        }
        return null;
    }

    /**
     * Adds the savepoint to the target backup object in the repository, or to a new one copied
     * from the source object. Returns null when the repository cannot be locked or written.
     */
    private AbstractPluginBackupObject writeToRepository(PluginBackupRepository br, BackupCopyJob job,
                                                         AbstractPluginBackupObject sourceBo, AbstractPluginSavepoint sp) {
        // The lock is taken before the try, so the finally block unlocks only a repository that
        // was really locked.
        boolean locked = repositoryService.lock(br, false);
        if (!locked) {
            return null;
        }
        try {
            Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> result = repositoryService.getMetadata(br);
            if (result.getTwo() == null) {
                return null;
            }
            BackupEmulatorMetadata md = result.getOne();
            // A copied savepoint may carry a size from its source. A repository that keeps no
            // sizes drops it; otherwise it is kept, or made up when missing.
            if (!keepsSizes(br)) {
                sp.setConsumedSize(null);
            }
            addConsumedSize(sp, br);
            AbstractPluginBackupObject bo = targetObject(md.getObjects(), job, sourceBo);
            addSavepoint(bo, sp);
            addConsumedSize(bo, br);
            md.addOrUpdateObject(bo);
            RepositoryResponse response = repositoryService.updateRepo(br, md);
            // Null on a failed write makes doBackupCopy report the copy as failed.
            return response.isSuccess() ? bo : null;
        } finally {
            repositoryService.unlock(br, false);
        }
    }

    /**
     * Adds the savepoint to the target backup object on the cartridge, or to a new one copied from
     * the source object, and takes its size from the cartridge's free space.
     */
    private AbstractPluginBackupObject writeToTape(PluginTapeBackupLocation location, BackupCopyJob job,
                                                   AbstractPluginBackupObject sourceBo, AbstractPluginSavepoint sp,
                                                   long size) throws TapeException {
        // The cartridge is read again rather than reused from checkCartridge, and is not compared
        // with the location's cartridge a second time.
        UniversalTapeServiceEmulator.TapeCartridgeEmulator cartridge = readCartridge(location);
        AbstractPluginBackupObject bo = targetObject(cartridge.getBackupObjects(), job, sourceBo);
        addSavepoint(bo, sp);
        // An existing object is already in the list; a new one from targetObject must be added.
        // contains uses the object's equals.
        if (!cartridge.getBackupObjects().contains(bo)) {
            cartridge.getBackupObjects().add(bo);
        }
        PluginTapeCartridge header = cartridge.getCartridge();
        // Free space drops by the savepoint size and never below zero, and an unknown value is
        // taken as 0, which marks the cartridge FULL. For example, 5,000,000,000 free and a size
        // of 1,500,000,000 leave 3,500,000,000.
        long freeSpace = header.getFreeSpace() == null ? 0 : Math.max(0L, header.getFreeSpace() - size);
        header.setFreeSpace(freeSpace)
                .setContent(TapeConstants.TAPE_CARTRIDGE_CONTENT.SUPPORTED)
                .setSupportedState(freeSpace == 0 ? TapeConstants.TAPE_CARTRIDGE_SUPPORTED_STATE.FULL
                        : UniversalTapeServiceEmulator.getSupportedContentState(cartridge.getBackupObjects()));
        writeCartridge(location, cartridge);
        return bo;
    }

    /**
     * The backup object the job names in the target, the one with the job's custom target UUID, or
     * a new one copied from the source object without its savepoints.
     */
    private AbstractPluginBackupObject targetObject(List<AbstractPluginBackupObject> targetObjects, BackupCopyJob job,
                                                    AbstractPluginBackupObject sourceBo) {
        AbstractPluginBackupObject bo = null;
        // The job's target identifier wins over the custom UUID; both lookups match on backup
        // object UUID.
        if (job.getTargetBackupObject() != null) {
            bo = findBackupObject(targetObjects, job.getTargetBackupObject().getIdentifier());
        }
        if (bo == null && job.getCustomTargetBackupUuid() != null) {
            bo = findBackupObject(targetObjects, job.getCustomTargetBackupUuid());
        }
        if (bo == null) {
            // A JSON copy, so the source keeps its savepoints. It starts with an emptied list and
            // no size, and the job's source type replaces the copied one when set.
            bo = copyOf(sourceBo);
            setSavepoints(bo);
            bo.setUuid(job.getCustomTargetBackupUuid() != null ? job.getCustomTargetBackupUuid() : UUID.randomUUID().toString())
                    .setConsumedSize(null);
            if (job.getSourceType() != null) {
                bo.setSourceType(job.getSourceType());
            }
        }
        // Every chosen object, old or new, gets the current time as its last update.
        bo.setLastUpdated(DatetimeUtils.getCurrentDatetime());
        return bo;
    }

    private AbstractPluginBackupObject findBackupObject(List<AbstractPluginBackupObject> objects, String uuid) {
        // The first match wins. Objects with a null UUID are skipped, and a null uuid matches
        // nothing.
        for (AbstractPluginBackupObject object : objects) {
            if (object.getUuid() != null && object.getUuid().equals(uuid)) {
                return object;
            }
        }
        return null;
    }

    /**
     * The savepoint with the UUID; on a tape that holds several parts of it, the part with the
     * internal identifier when one is given.
     */
    private AbstractPluginSavepoint findSavepoint(AbstractPluginBackupObject bo, String uuid, String internalIdentifier) {
        AbstractPluginSavepoint found = null;
        if (bo.getSavepoints() == null) {
            return null;
        }
        for (AbstractPluginSavepoint sp : bo.getSavepoints()) {
            if (sp.getUuid() != null && sp.getUuid().equals(uuid)) {
                // With no internal identifier the first UUID match is returned. Otherwise the
                // match on both is returned, falling back to the first UUID match when none
                // carries that internal identifier.
                if (internalIdentifier == null || internalIdentifier.equals(sp.getInternalSavepointIdentifier())) {
                    return sp;
                }
                if (found == null) {
                    found = sp;
                }
            }
        }
        return found;
    }

    /**
     * The unchecked cast lets a savepoint be added whatever element type getSavepoints declares;
     * the list must exist and be modifiable.
     */
    @SuppressWarnings("unchecked")
    private void addSavepoint(AbstractPluginBackupObject bo, AbstractPluginSavepoint sp) {
        ((List<AbstractPluginSavepoint>) bo.getSavepoints()).add(sp);
    }

    /**
     * Replaces the savepoints of the object with the given ones. The objects handled here are
     * copies of objects that hold savepoints, so their list is there to be refilled.
     */
    @SuppressWarnings("unchecked")
    private void setSavepoints(AbstractPluginBackupObject bo, AbstractPluginSavepoint... savepoints) {
        // The list object is kept and refilled rather than replaced, so a call with no savepoints
        // empties it.
        List<AbstractPluginSavepoint> list = (List<AbstractPluginSavepoint>) bo.getSavepoints();
        list.clear();
        for (AbstractPluginSavepoint sp : savepoints) {
            list.add(sp);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T copyOf(T object) {
        // A JSON round trip with the runtime class gives a copy with new nested lists, and
        // anything the serializer leaves out is lost in the copy.
        return (T) gson.fromJson(gson.toJson(object), object.getClass());
    }
}
