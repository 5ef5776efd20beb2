/*
 * Runs Hyper-V jobs: execute sends each job, by its runtime type, to a private handler, and each
 * handler reports states through the listeners carried in the request and returns an
 * ExtendedCallResult. Calls to the Hyper-V host do real work: they look up, define, snapshot,
 * power or destroy VMs and read a VM's disks, NICs, memory and processors. The data copy itself is
 * simulated with sleeps and random byte totals. The backup path also changes metadata through the
 * inherited repositoryService: it locks the target repository, reads the metadata, adds a
 * savepoint, writes it back and unlocks before the simulated copy. Progress values are hundredths
 * of a percent, so 2000 means 20%.
 */
package com.company.product.emulation.plugin.hyperv.job;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.call.RepositoryQueryResponse;
import com.company.product.api.plugin.features.repository.call.RepositoryResponse;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PboNic;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.misc.call.ExtendedCallResultImpl;
import com.company.product.api.plugin.plugins.hyperv.common.Constants;
import com.company.product.api.plugin.plugins.hyperv.common.HypervHypervisorHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.backup.VmBackupJob;
import com.company.product.api.plugin.plugins.hyperv.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.BackupRecoveryJob;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.flash.VmBootJob;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.vm.VmRecoveryJob;
import com.company.product.api.plugin.plugins.hyperv.job.replication.VmReplicationJob;
import com.company.product.api.plugin.plugins.hyperv.job.replication.backup.BackupReplicationJob;
import com.company.product.api.plugin.plugins.hyperv.repository.model.HypervPluginBackupObject;
import com.company.product.api.plugin.plugins.hyperv.repository.model.HypervPluginSavepoint;
import com.company.product.dto.Triplet;
import com.company.product.emulation.common.job.UnfinishedJobStateInfoImpl;
import com.company.product.emulation.plugin.universal.job.AbstractJobEmulatorService;
import com.company.product.emulation.plugin.universal.repository.BackupEmulatorMetadata;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.GetSummaryInformationResponse;
import intel.management.wsman.core.model.hyperv.GetVirtualHardDiskSettingData;
import intel.management.wsman.core.model.hyperv.GetVirtualHardDiskState;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_MemorySettingData;
import intel.management.wsman.core.model.hyperv.Msvm_StorageAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_SummaryInformation;
import intel.management.wsman.core.model.hyperv.Msvm_SyntheticEthernetPortSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualHardDiskSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualSystemSettingData;
import intel.management.wsman.core.model.hyperv.services.Msvm_VirtualSystemSnapshotService;
import intel.management.wsman.core.services.HypervService;
import intel.management.wsman.core.services.HypervVirtualMachineService;
import intel.management.wsman.core.util.Filter;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Handles each supported Hyper-V job type in a private method that returns succeeded, stopped, or
 * failed with a flag and a reason. Finished job states go through the progress listener before the
 * result returns. Several early failures, such as a failed lock, a detached repository or a failed
 * metadata update, return without any finished state.
 */
public class HypervJobEmulatorService extends AbstractJobEmulatorService {

    public static final boolean JOB_ALLOW_STOP = true;

    public static final boolean FB_JOB_LONG_RUN = false;
    public static final boolean FB_JOB_RANDOM_FAIL = false;

    public static final boolean REPLICATION_JOB_LONG_RUN = false;
    public static final boolean REPLICATION_JOB_RANDOM_FAIL_RUN = false;
    public static final boolean BACKUP_JOB_RANDOM_FAIL_RUN = false;
    public static final boolean BACKUP_JOB_LONG_RUN = false;
    public static final boolean BACKUP_JOB_FAIL_RUN = false;
    public static final boolean EMULATE_SOURCE_VM_TEMP_SNAPSHOT_REMOVE_FAIL = false;

    /**
     * Passes the log, metadata and localization services to the superclass; no other state is set
     * here.
     */
    public HypervJobEmulatorService(LogService ls, ProductMetadataService pms, LocalizationService locs) {
        super(ls, pms, locs);
    }


    @Override
    public ExtendedCallResult execute(ExecuteJobRequest request) {
        if (request.getJob() instanceof BackupCopyJob) {
            return doBackupCopy((BackupCopyJob)request.getJob(), request.getJobProgressListener(), request.getCustomStateListener(), request.getJobStopListener(), request.getJobEventListener());
        }
        if (request.getJob() instanceof VmBackupJob) {
            return doBackup((VmBackupJob)request.getJob(), request.getJobProgressListener(), request.getCustomStateListener(), request.getJobVolatileObjectListener(), request.getJobStopListener(), request.getJobEventListener());
        }
        if (request.getJob() instanceof VmReplicationJob) {
            return doVmReplication((VmReplicationJob) request.getJob(), request.getJobProgressListener(), request.getCustomStateListener(), request.getJobVolatileObjectListener(), request.getJobStopListener(), request.getJobEventListener());
        }
        if (request.getJob() instanceof BackupReplicationJob) {
            return doBackupReplication((BackupReplicationJob) request.getJob(), request.getJobProgressListener(), request.getCustomStateListener(), request.getJobVolatileObjectListener(), request.getJobStopListener(), request.getJobEventListener());
        }
        if (request.getJob() instanceof VmRecoveryJob) {
            return doReplicaRecovery((VmRecoveryJob) request.getJob(), request.getJobProgressListener(), request.getCustomStateListener(), request.getJobVolatileObjectListener(), request.getJobStopListener(), request.getJobEventListener());
        }
        if (request.getJob() instanceof BackupRecoveryJob) {
            return doBackupRecovery((BackupRecoveryJob) request.getJob(), request.getJobProgressListener(), request.getCustomStateListener(), request.getJobVolatileObjectListener(), request.getJobStopListener(), request.getJobEventListener());
        }
        if (request.getJob() instanceof VmBootJob) {
            return doFlashBoot((VmBootJob) request.getJob(), request.getJobProgressListener(), request.getCustomStateListener(), request.getJobVolatileObjectListener(), request.getJobStopListener(), request.getJobEventListener());
        }
        throw new FeatureNotSupportedException();
    }





    /**
     * Records a new savepoint for the source VM in the target repository's metadata, then
     * simulates the data copy. The lock is held only from lock to updateRepo, and each return in
     * that span relies on the finally block to release it. Returns failed(true) for a lock failure
     * or any exception, and failed(false) for an unopened or detached repository or a failed
     * update.
     */
    private ExtendedCallResult doBackup(VmBackupJob job, JobProgressListener jobProgressListener, JobCustomStateListener customStateListener, JobVolatileObjectListener jobVolatileObjectListener, JobStopListener jobStopListener, PluginEventListener jobEventListener) {
        // Tracks whether this call currently holds the lock, so the finally block releases it at
        // most once.
        boolean locked = false;
        try {
            // Posted before the lock is taken, so a listener receives it even when locking fails.
            jobEventListener.create(NotificationService.ID.empty).post();
            locked = repositoryService.lock(job.getTargetBackupRepository(), false);
            if (!locked) {
                // failed to lock
                return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
            }
            // The metadata is read under the lock, so the write below keeps other calls' changes.
            // A null file means the repository could not be opened.
            final Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> result = repositoryService.getMetadata(job.getTargetBackupRepository());
            if (result.getTwo() == null) {
                return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
            }
            // Checked after the metadata read while still under the lock; a detached repository
            // fails before the metadata is touched.
            if (repositoryService.isDetached(job.getTargetBackupRepository().getUuid())) {
                return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
            }

            final BackupEmulatorMetadata md = result.getOne();
            // Keyed by backup-object identifier; the lookup below matches the job's target object
            // against these keys.
            final Map<String, AbstractPluginBackupObject> boMap = md.getMap();
            HypervPluginBackupObject bo = null;
            List<HypervPluginSavepoint> savepoints = null;
            // One timestamp serves as the savepoint's creation time and, for a new backup object,
            // its lastUpdated value.
            final DateTime now = DatetimeUtils.getCurrentDatetime();
            // spUuid names the savepoint, goes into the temporary snapshot's name and is sent in
            // the finished report's savepoint list, which ties the three together.
            final String spUuid = UUID.randomUUID().toString();
            // INCREMENTAL only when the repository is not FOREVER_INCREMENTAL and the job is not a
            // full backup; every other case gives FULL. For example, a FOREVER_INCREMENTAL
            // repository with a non-full job gives FULL, and a FOREVER_INCREMENTAL repository with
            // a full job also gives FULL.
            final RepositoryConstants.SAVEPOINT_TYPE savepointType = job.getTargetBackupRepository().getDataStorageType() != RepositoryConstants.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL && !job.isFullBackup() ? RepositoryConstants.SAVEPOINT_TYPE.INCREMENTAL : RepositoryConstants.SAVEPOINT_TYPE.FULL;

            String sourceVmUuid = job.getSourceVm().getIdentifier();
            // Looked up on the source host from the job's identifier. The memory, processor, disk
            // and NIC data below are all read from this object, and a failed lookup throws into
            // the catch block while the lock is still held.
            Msvm_ComputerSystem sourceVm = HypervUtils.createVm(sourceVmUuid, job.getSourceHostInfo());

            // Posts two notifications with localized hints; the second passes a custom reason
            // string as the hint's argument.
            jobEventListener.create(NotificationService.ID.error24, LocalizedStringHint.of("notification.hint.hyperv.rct")).post();
            jobEventListener.create(NotificationService.ID.error26, LocalizedStringHint.of("notification.reason.generic.custom", "some custom reason")).post();

            // create source snapshot
            String tempSpName = "Snapshot " + spUuid;
            ReportCreationRequest request = new ReportCreationRequest(Constants.TYPE.VM, sourceVmUuid, Constants.TYPE.SNAPSHOT, tempSpName, RoleHint.source());
            // The snapshot's creation is reported before the copy. Its removal is reported only on
            // the success path near the end, not on the stop or exception paths.
            jobVolatileObjectListener.reportCreation(request);

            // create data transporter disk(s)
            final boolean canUseHotAdd = false;
            if (canUseHotAdd && job.getSourceTransporter() != null) {
                final ReportCreationRequest requestAttachedDisk = new ReportCreationRequest(Constants.TYPE.VM, sourceVmUuid, Constants.TYPE.VDISK, "diskId-1", RoleHint.sourceTransporter());
                jobVolatileObjectListener.reportCreation(requestAttachedDisk);
            }

            // Built before the object lookup, so both branches below attach the same savepoint
            // instance that is later sent in the finished report.
            HypervPluginSavepoint sp = new HypervPluginSavepoint();
            List<PboDisk> disks = new ArrayList<PboDisk>(5);
            List<PboNic> nics = new ArrayList<PboNic>(5);
            // Both helpers append to the lists passed in. A storage mapping without exactly one
            // host resource throws, which fails the whole backup through the catch block.
            collectVmDisks(sourceVm, disks);
            collectVmNics(sourceVm, nics);
            Msvm_MemorySettingData memoryInfo = sourceVm.getMemorySettingData();
            Msvm_VirtualSystemSettingData vmSettingsData = sourceVm.getVirtualSystemSettingData();
            GetSummaryInformationResponse summary = sourceVm.getSummaryInformation();
            Msvm_SummaryInformation summaryInformation = summary.getSummaryInformation();
            // The value is taken as megabytes and stored as bytes. memoryMb is a long, so for 4096
            // the product 4096 * 1024 * 1024 = 4,294,967,296 does not overflow.
            long memoryMb = memoryInfo.getVirtualQuantity().longValue();
            int coreCount = summaryInformation.getNumberOfProcessors();

            // The BIOS serial number fills the hardware UUID and the settings version fills the
            // hardware version.
            sp
                    .setMemorySize(memoryMb * 1024 * 1024)
                    .setHwUuid(vmSettingsData.getBIOSSerialNumber())
                    .setHwVersion(vmSettingsData.getVersion())
                    .setCoreCount(coreCount)
                    .setCreated(now)
                    .setType(savepointType)
                    .setName(sourceVm.getElementName())
                    .setUuid(spUuid)
                    .setVirtualDisks(disks)
                    .setVirtualNics(nics)
                    .setSourceItemMetadata(job.getSourceVmMetadata());

            addConsumedSize(sp, job.getTargetBackupRepository());

            // Appends to an existing object only when the job names one and the metadata still
            // holds it. A named object that is missing from the map gets a new object with a
            // random UUID instead.
            if (job.getTargetBackupObject() != null && boMap.containsKey(job.getTargetBackupObject().getIdentifier())) {
                bo = (HypervPluginBackupObject) boMap.get(job.getTargetBackupObject().getIdentifier());
                // The savepoint goes into the list returned by getSavepoints; this branch neither
                // calls addOrUpdateObject nor changes lastUpdated or the consumed size.
                savepoints = bo.getSavepoints();
                savepoints.add(sp);
            } else {
                savepoints = new ArrayList<HypervPluginSavepoint>(5);
                savepoints.add(sp);
                bo = new HypervPluginBackupObject();
                bo.setUuid(UUID.randomUUID().toString());
                bo.setLastUpdated(now);
                bo.setSavepoints(savepoints);
                bo.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP);
                // A new object is sized and registered in the metadata before the write below, so
                // it is saved together with its first savepoint.
                addConsumedSize(bo, job.getTargetBackupRepository());
                md.addOrUpdateObject(bo);
            }

            // The metadata written here is the copy read under the lock, now holding
            // the new savepoint. If the update fails, the method returns before any progress is
            // reported, and the finally block releases the lock.
            RepositoryResponse updateResult = repositoryService.updateRepo(job.getTargetBackupRepository(), md);
            if (!updateResult.isSuccess()) {
                return ExtendedCallResultImpl.failed(false, null);
            }

            // Releases the lock before the simulated copy so the loop does not hold it. Setting
            // locked to false keeps the finally block from unlocking a second time.
            if (locked) {
                repositoryService.unlock(job.getTargetBackupRepository(), false);
                locked = false;
            }

            // The total ranges from 100,000,000 to just under 200,000,000 and the uncompressed
            // figure is 1.5 times it. For example, a random 0.4 gives 140,000,000 and 210,000,000.
            Long total = 100_000_000L + (long)(100_000_000 * Math.random());
            Long totalUncompressed = (long)((double)total * 1.5);
            int waitPeriod = 1000; // 1000 ms
            int waited = 0;
            int progress = 1200; // 12%
            int progressIncrement = 1500; // 15%
            // Steps of 100 ms, so ten steps fill the one-second period.
            int waitTime = waitPeriod / 10;

            // The first report shows 10% in RUNNING before the copy loop starts.
            jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, 1000, Job.JobState.RUNNING, ""));
            // emulate data copy until the wait period has elapsed or a stop is requested
            while(true) {
                // Checked once per pass, before the sleep. A stopped job reports STOPPED and
                // returns without reporting the temporary snapshot's removal.
                if(jobStopListener.isStopped()) {
                    jobProgressListener.report(new HypervVmBackupFinishedJobStateInfoImpl(Job.JobState.STOPPED));
                    return ExtendedCallResultImpl.stopped();
                }
                // Each pass reports twice: once before the sleep with the old values and once
                // after it with the grown ones.
                jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, progress, Job.JobState.DATA_COPY, ""));
                Utils.sleepPeacefully(waitTime);
                waited += waitTime;
                if (progress < 10000) {
                    progress += progressIncrement;
                }
                // report increased total & total uncompressed
                total += 100_000_000; // + 100 MB at a time
                totalUncompressed += 150_000_000;
                jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, progress, Job.JobState.DATA_COPY, ""));
                if (waited >= waitPeriod) {
                    break;
                }
            }
            // After the loop the state goes back to RUNNING with the final totals, before the
            // finished report.
            jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, progress, Job.JobState.RUNNING, ""));
            // The finished report carries a new object that holds only this run's savepoint, with
            // the UUID, lastUpdated and consumed size copied from the stored object. A run that
            // appends to an existing object therefore does not resend its earlier savepoints.
            HypervPluginBackupObject boWithSingleSp = (HypervPluginBackupObject) new HypervPluginBackupObject()
                                    .setSavepoints(CollectionUtils.arl(sp))
                                    .setLastUpdated(bo.getLastUpdated())
                                    .setConsumedSize(bo.getConsumedSize())
                                    .setUuid(bo.getUuid());
            jobProgressListener.report(new HypervVmBackupFinishedJobStateInfoImpl(boWithSingleSp, total, totalUncompressed, new String[]{spUuid}));

            // A fixed two-byte custom state is reported after the finished state.
            byte[] customState = new byte[]{10,11};
            customStateListener.report(customState);

            // remove the temporary recovery point
            ReportRemovalRequest removalRequest = new ReportRemovalRequest(Constants.TYPE.VM, sourceVmUuid, Constants.TYPE.SNAPSHOT, tempSpName);
            jobVolatileObjectListener.reportRemoval(removalRequest);
            return ExtendedCallResultImpl.succeeded();
        } catch (Exception e) {
            e.printStackTrace();
            jobEventListener.create(NotificationService.ID.error17, e).post();
            return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
        } finally {
            if (locked) {
                repositoryService.unlock(job.getTargetBackupRepository(), false);
            }
        }
    }


    /**
     * Finds or defines the replica on the target host, snapshots it and simulates one copy step.
     * With no target VM, a new replica is defined from the job's target name and initial
     * annotation; otherwise the existing VM is looked up by identifier. Any exception posts
     * error17 and returns failed(true).
     */
    private ExtendedCallResult doVmReplication(VmReplicationJob job, JobProgressListener jobProgressListener, JobCustomStateListener customStateListener, JobVolatileObjectListener jobVolatileObjectListener, JobStopListener jobStopListener, PluginEventListener jobEventListener) {
        try {
            log.info("Starting replication.");


            // This one target-host connection is used both to define or find the replica and to
            // take its snapshot.
            HypervService targetHypervService = HypervUtils.createHypervService(job.getTargetHostInfo());
            Msvm_ComputerSystem replica;
            if (job.getTargetVm() == null) {

                replica = createReplica(targetHypervService, job);
            } else {
                replica = HypervUtils.createVm(job.getTargetVm().getIdentifier(), targetHypervService);
            }


            // A replica that cannot be found or created is reported FAILED with no object info,
            // and the method returns failed(false) before any progress is reported.
            if (replica == null) {
                jobProgressListener.report(new HypervVmReplicationFinishedJobStateInfoImpl(null, null, 0L, 0L, Job.JobState.FAILED, "Cannot create/find replica.", null));
                return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
            }

            // Reports 20% in RUNNING once the replica exists.
            jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 2000, Job.JobState.RUNNING, ""));


            // The size is in MiB: 1000 extra when a new replica is defined, plus one random 100 to
            // 1099 per mapped disk, with the same random figure for every disk. For example, a new
            // replica with 2 disks and a random 0.5 gives 1000 + 2 * 600 = 2200 MiB, so total is
            // 2,306,867,200 bytes and uncompressed is 3,460,300,800.
            Long total = (job.getTargetVm() == null ? 1000 : 0) + job.getVdiskMapping().keySet().size() * (100L + (long)(1000 * Math.random()));
            total = total * 1024 * 1024;
            Long totalUncompressed = (long)(1.5 * (double)total);

            // The snapshot's InstanceID is included in each later STOPPED or SUCCEEDED report for
            // this run.
            String snapUuid = createSnapshot(targetHypervService, replica);

            if (snapUuid == null) {
                jobProgressListener.report(new HypervVmReplicationFinishedJobStateInfoImpl(new JobObjectInfo(replica.getInstanceId().toString(), replica.getElementName()), null, 0L, 0L, Job.JobState.FAILED, "Cannot create snapshot.", null));
            }

            jobEventListener.create(NotificationService.ID.error23, LocalizedStringHint.of("notification.hint.hyperv.rct")).post();
            jobEventListener.create(NotificationService.ID.error26, LocalizedStringHint.of("notification.reason.generic.custom", "custom!")).post();

            // Enters DATA_COPY at 30% with the sizes computed above.
            jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, 3000, Job.JobState.DATA_COPY, ""));

            // With times at 1 the body runs once, sleeps 0.5 to 1.5 s and reports 100 * (30 + 0 *
            // 5) = 3000, which is still 30%.
            int times = 1;
            for (int i = 0; i < times; i++) {
                // Stop is checked before the sleep and again after the loop, so a stop that
                // arrives during the sleep is still seen before SUCCEEDED is reported.
                if(jobStopListener.isStopped()) {
                    jobProgressListener.report(new HypervVmReplicationFinishedJobStateInfoImpl(new JobObjectInfo(replica.getInstanceId().toString(), replica.getElementName()), new String[]{snapUuid}, total, totalUncompressed, Job.JobState.STOPPED, "Stop signal was received.", null));
                    return ExtendedCallResultImpl.stopped();
                }
                try {
                    long millis = 500 + (long)(1000 * Math.random()); // sleep between 0.5 and 1.5 seconds
                    System.out.println("Emulator: faking work during replication, sleeping for (ms): " + millis);
                    Thread.sleep(millis);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
                jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, 100 * (30 + i * 5), Job.JobState.DATA_COPY, ""));
            }

            if(jobStopListener.isStopped()) {
                jobProgressListener.report(new HypervVmReplicationFinishedJobStateInfoImpl(new JobObjectInfo(replica.getInstanceId().toString(), replica.getElementName()), new String[]{snapUuid}, total, totalUncompressed, Job.JobState.STOPPED, "Stop signal was received.", null));
                return ExtendedCallResultImpl.stopped();
            }

            // Success reports the replica's instance ID and name, the snapshot ID, the totals and
            // the current time.
            jobProgressListener.report(new HypervVmReplicationFinishedJobStateInfoImpl(new JobObjectInfo(replica.getInstanceId().toString(), replica.getElementName()), new String[]{snapUuid}, total, totalUncompressed, Job.JobState.SUCCEEDED, "", new DateTime()));
            log.info("Finished replication.");
            return ExtendedCallResultImpl.succeeded();
        }
        catch(Exception e) {
            e.printStackTrace();
            jobEventListener.create(NotificationService.ID.error17, e).post();
            return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
        }
    }


    /**
     * Follows the same flow as doVmReplication, with three differences. A detached source
     * repository fails first with failed(false, null) and no progress report. A missing target VM
     * is defined through createVmFromBackup from the target name and annotation. The sizes are
     * counted over the mapping info's disk map.
     */
    private ExtendedCallResult doBackupReplication(BackupReplicationJob job, JobProgressListener jobProgressListener, JobCustomStateListener customStateListener, JobVolatileObjectListener jobVolatileObjectListener, JobStopListener jobStopListener, PluginEventListener jobEventListener) {
        try {
            log.info("Starting replication.");

            if (repositoryService.isDetached(job.getSourceBackupRepository().getUuid())) {
                return ExtendedCallResultImpl.failed(false, null);
            }

            // This connection is used for the snapshot; createVmFromBackup and createVm each work
            // from the host info instead.
            HypervService targetHypervService = HypervUtils.createHypervService(job.getTargetHostInfo());
            Msvm_ComputerSystem replica = null;
            if (job.getTargetVm() == null) {
                // createVmFromBackup returns null instead of throwing, so its failures reach the
                // null check below.
                replica = createVmFromBackup(job.getTargetHostInfo(), job.getTargetVmName(), job.getInitialAnnotation());
            } else {
                // An existing target is looked up from the host info, and a failed lookup throws
                // into the catch block.
                replica = HypervUtils.createVm(job.getTargetVm().getIdentifier(), job.getTargetHostInfo());
            }

            if (replica == null) {
                jobProgressListener.report(new HypervVmReplicationFinishedJobStateInfoImpl(null, null, 0L, 0L, Job.JobState.FAILED, "Cannot create/find replica.", null));
                return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
            }

            jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 2000, Job.JobState.RUNNING, ""));


            // Uses the same MiB formula as doVmReplication, with one random figure shared by all
            // disks in the mapping info's map.
            Long total = (job.getTargetVm() == null ? 1000 : 0) + job.getMappingInfo().getVdiskMapping().keySet().size() * (100L + (long) (1000 * Math.random()));
            total = total * 1024 * 1024;
            Long totalUncompressed = (long)(1.5 * (double)total);

            String snapUuid = createSnapshot(targetHypervService, replica);

            if (snapUuid == null) {
                jobProgressListener.report(new HypervVmReplicationFinishedJobStateInfoImpl(new JobObjectInfo(replica.getInstanceId().toString(), replica.getElementName()), null, 0L, 0L, Job.JobState.FAILED, "Cannot create snapshot.", null));
            }

            jobEventListener.create(NotificationService.ID.error23, LocalizedStringHint.of("notification.hint.hyperv.rct")).post();
            jobEventListener.create(NotificationService.ID.error26, LocalizedStringHint.of("notification.reason.generic.custom", "custom!")).post();

            jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, 3000, Job.JobState.DATA_COPY, ""));

            int times = 1;
            // One pass of 0.5 to 1.5 s, with stop checks before it and after the loop, as in
            // doVmReplication.
            for (int i = 0; i < times; i++) {
                if (jobStopListener.isStopped()) {
                    jobProgressListener.report(new HypervVmReplicationFinishedJobStateInfoImpl(new JobObjectInfo(replica.getInstanceId().toString(), replica.getElementName()), new String[]{snapUuid}, total, totalUncompressed, Job.JobState.STOPPED, "Stop signal was received.", null));
                    return ExtendedCallResultImpl.stopped();
                }
                try {
                    long millis = 500 + (long) (1000 * Math.random()); // sleep between 0.5 and 1.5 seconds
                    System.out.println("Emulator: faking work during replication, sleeping for (ms): " + millis);
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, 100 * (30 + i * 5), Job.JobState.DATA_COPY, ""));
            }

            if (jobStopListener.isStopped()) {
                jobProgressListener.report(new HypervVmReplicationFinishedJobStateInfoImpl(new JobObjectInfo(replica.getInstanceId().toString(), replica.getElementName()), new String[]{snapUuid}, total, totalUncompressed, Job.JobState.STOPPED, "Stop signal was received.", null));
                return ExtendedCallResultImpl.stopped();
            }

            // Reports the replica and the snapshot as succeeded, with the current time.
            jobProgressListener.report(new HypervVmReplicationFinishedJobStateInfoImpl(new JobObjectInfo(replica.getInstanceId().toString(), replica.getElementName()), new String[]{snapUuid}, total, totalUncompressed, Job.JobState.SUCCEEDED, "", new DateTime()));
            log.info("Finished replication.");
            return ExtendedCallResultImpl.succeeded();
        } catch (Exception e) {
            e.printStackTrace();
            jobEventListener.create(NotificationService.ID.error17, e).post();
            return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
        }
    }


    /**
     * Simulates restoring a backup object to a new or existing VM on the target host, with two
     * stop checks around a three-second pause. Only the VM creation or lookup is inside a try
     * block; an exception there, or a null VM, is reported FAILED and returns failed(false). On
     * success the VM's instance ID and name are reported, followed by the fixed custom state.
     */
    private ExtendedCallResult doBackupRecovery(BackupRecoveryJob job, JobProgressListener jobProgressListener, JobCustomStateListener customStateListener, JobVolatileObjectListener jobVolatileObjectListener, JobStopListener jobStopListener, PluginEventListener jobEventListener) {
        log.info("Starting BO recovery: " + job.getSourceBackupObject().getName());
        // The source is a backup repository or a tape location. Only a PluginBackupRepository
        // gets the detached check, so tape locations skip it.
        PluginBackupDataStorage sourceBr = job.getSourceBackupRepository();
        if (sourceBr instanceof PluginBackupRepository) {
            if (repositoryService.isDetached(job.getSourceBackupRepository().getUuid())) {
                return ExtendedCallResultImpl.failed(false, null);
            }
        }

        // Reports 20% in RUNNING, then checks for a stop before the pause.
        jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 2000, Job.JobState.RUNNING, ""));
        if (jobStopListener.isStopped()) {
            jobProgressListener.report(new HypervBackupRecoveryFinishedJobStateInfoImpl(0L, 0L, Job.JobState.STOPPED, "Stop signal was received."));
            return ExtendedCallResultImpl.stopped();
        }
        // The stop flag is not checked during this three-second pause, only before and after it.
        Utils.sleepPeacefully(3000);
        jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 4000, Job.JobState.DATA_COPY, ""));

        // These totals, 1,000,000 and 2,000,000, appear only in a STOPPED report from the next
        // check; otherwise random figures replace them.
        long total = 1_000_000;
        long totalUncompressed = 2 * total;

        if (jobStopListener.isStopped()) {
            jobProgressListener.report(new HypervBackupRecoveryFinishedJobStateInfoImpl(total, totalUncompressed, Job.JobState.STOPPED, "Stop signal was received."));
            return ExtendedCallResultImpl.stopped();
        }
        // The total ranges from 100,000,000 to just under 200,000,000 and the uncompressed figure
        // is 1.5 times it, as in doBackup.
        total = 100_000_000L + (long)(100_000_000 * Math.random());
        totalUncompressed = (long)((double)total * 1.5);
        jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, 4000, Job.JobState.DATA_COPY, ""));
        Msvm_ComputerSystem recovered = null;
        try {
            // With no target VM, a new VM is defined from the target name and annotation;
            // otherwise the named VM is looked up on the target host.
            if (job.getTargetVm() == null) {
                recovered = createVmFromBackup(job.getTargetHostInfo(), job.getTargetVmName(), job.getInitialAnnotation());
            } else {
                recovered = HypervUtils.createVm(job.getTargetVm().getIdentifier(), job.getTargetHostInfo());
            }
        } catch(Exception e) {
            e.printStackTrace();
            jobProgressListener.report(new HypervBackupRecoveryFinishedJobStateInfoImpl(total, totalUncompressed, Job.JobState.FAILED, ""));
            return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
        }
        if (recovered == null) {
            jobProgressListener.report(new HypervBackupRecoveryFinishedJobStateInfoImpl(total, totalUncompressed, Job.JobState.FAILED, ""));
            return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
        }
        // The finished state is reported before the custom state.
        jobProgressListener.report(new HypervBackupRecoveryFinishedJobStateInfoImpl(total, totalUncompressed, Job.JobState.SUCCEEDED, new JobObjectInfo(recovered.getInstanceId().toString(), recovered.getElementName())));

        byte[] customState = new byte[]{10,11};
        customStateListener.report(customState);

        log.info("Finished VM recovery.");
        return ExtendedCallResultImpl.succeeded();
    }


    /**
     * Sends destroy jobs to doFlashBootDestroy and all other boot jobs to doFlashBootCreate. An
     * exception that either branch throws, such as the name and lookup checks in
     * doFlashBootDestroy, posts error17 and returns failed(true). doFlashBootCreate catches its
     * own VM-step failures and returns failed(false).
     */
    private ExtendedCallResult doFlashBoot(VmBootJob job, JobProgressListener jobProgressListener, JobCustomStateListener customStateListener, JobVolatileObjectListener jobVolatileObjectListener, JobStopListener jobStopListener, PluginEventListener jobEventListener) {
        try {
            if (job.isDestroy()) {
                return doFlashBootDestroy(job, jobProgressListener, customStateListener);
            } else {
                return doFlashBootCreate(job, jobProgressListener, customStateListener, jobStopListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
            jobEventListener.create(NotificationService.ID.error17, e).post();
            return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
        }
    }

    /**
     * Follows the doBackupRecovery sequence, with three differences: the source repository is
     * always checked for detachment, a named VM that is not found falls back to defining a new
     * one, and the VM is optionally powered on.
     */
    private ExtendedCallResult doFlashBootCreate(VmBootJob job, JobProgressListener jobProgressListener, JobCustomStateListener customStateListener, JobStopListener jobStopListener) {
        log.info("Starting BO FB: " + job.getBackupObject());
        if (repositoryService.isDetached(job.getSourceBackupRepository().getUuid())) {
            return ExtendedCallResultImpl.failed(false, null);
        }

        jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 2000, Job.JobState.RUNNING, ""));
        if (jobStopListener.isStopped()) {
            jobProgressListener.report(new HypervBackupRecoveryFinishedJobStateInfoImpl(0L, 0L, Job.JobState.STOPPED, "Stop signal was received."));
            return ExtendedCallResultImpl.stopped();
        }
        Utils.sleepPeacefully(3000);
        jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 4000, Job.JobState.DATA_COPY, ""));

        long total = 1_000_000;
        long totalUncompressed = 2 * total;

        if (jobStopListener.isStopped()) {
            jobProgressListener.report(new HypervBackupRecoveryFinishedJobStateInfoImpl(total, totalUncompressed, Job.JobState.STOPPED, "Stop signal was received."));
            return ExtendedCallResultImpl.stopped();
        }
        total = 100_000_000L + (long)(100_000_000 * Math.random());
        totalUncompressed = (long)((double)total * 1.5);
        jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, 4000, Job.JobState.DATA_COPY, ""));
        Msvm_ComputerSystem recovered = null;
        try {
            if (job.getTargetVm() == null) {
                recovered = createVmFromBackup(job.getTargetHostInfo(), job.getTargetVmName(), job.getInitialAnnotation());
            } else {
                // Only a HypervException whose condition is NOT_FOUND falls back to defining a new
                // VM from the backup. Any other condition leaves recovered as null, which skips the
                // power-on below and reports the boot FAILED.
                try {
                    recovered = HypervUtils.createVm(job.getTargetVm().getIdentifier(), job.getTargetHostInfo());
                } catch (HypervException hypervException) {
                    hypervException.printStackTrace();
                    if (HypervUtils.resolveCondition(hypervException) == Hierarchical.CONDITION.NOT_FOUND) {
                        // vm wasn't found
                        recovered = createVmFromBackup(job.getTargetHostInfo(), job.getTargetVmName(), job.getInitialAnnotation());
                    }
                }
            }
            // A power-on is requested only when a VM exists and the job asks for one. A nonzero
            // return is logged, and the job still succeeds.
            if (recovered != null && job.isPowerVmOn()) {
                if (recovered.requestStateChange(2) != 0) {
                    log.error("Failed to power on the VM, ignoring.");
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            jobProgressListener.report(new HypervBackupRecoveryFinishedJobStateInfoImpl(total, totalUncompressed, Job.JobState.FAILED, ""));
            return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
        }
        // Reached when the lookup failed with a condition other than NOT_FOUND, or when the
        // fallback definition returned null.
        if (recovered == null) {
            jobProgressListener.report(new HypervBackupRecoveryFinishedJobStateInfoImpl(total, totalUncompressed, Job.JobState.FAILED, ""));
            return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
        }
        jobProgressListener.report(new HypervBackupRecoveryFinishedJobStateInfoImpl(total, totalUncompressed, Job.JobState.SUCCEEDED, new JobObjectInfo(recovered.getInstanceId().toString(), recovered.getElementName())));

        byte[] customState = new byte[]{10,11};
        customStateListener.report(customState);

        log.info("Finished BO FB.");
        return ExtendedCallResultImpl.succeeded();
    }

    /**
     * Finds the single VM whose name equals the job's target name, requests a state change on it
     * and destroys it. A missing name throws FeatureNotSupportedException, and a lookup that finds
     * zero or several VMs throws HypervException; doFlashBoot turns either one into an error17
     * event and failed(true).
     */
    private ExtendedCallResult doFlashBootDestroy(VmBootJob job, JobProgressListener jobProgressListener, JobCustomStateListener customStateListener) throws HypervException {
        log.info("Starting BO FB destroy: " + job.getBackupObject());
        jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 2000, Job.JobState.RUNNING, ""));
        String targetVmName = job.getTargetVmName();
        if (targetVmName == null) {
            throw new FeatureNotSupportedException("VM name must be set");
        }
        // The VM service is built on the host service's connection, so listing and destroying
        // share one connection.
        HypervService hypervService = HypervUtils.createHypervService(job.getTargetHostInfo());
        HypervVirtualMachineService service = new HypervVirtualMachineService(hypervService.getConnection());
        // The query matches by name prefix, so a target name "vm" also lists "vm-2"; only the VMs
        // with exactly that name are kept. No match or more than one match throws, and nothing is
        // destroyed.
        List<Msvm_ComputerSystem> vmList = service.listVirtualMachines(Filter.startsWith("ElementName", targetVmName));
        vmList.removeIf(vm -> !targetVmName.equals(vm.getElementName()));
        if (vmList.isEmpty()) {
            throw new HypervException("VM was not found");
        } else {
            if (vmList.size() != 1) {
                throw new HypervException("too many VMs were found");
            }
            Msvm_ComputerSystem vm = vmList.get(0);
            if (vm.requestStateChange(3) != 0) {
                // a failed power-off is ignored
            }
            // Destroys the VM by instance ID. If this throws, the exception reaches doFlashBoot's
            // catch block and no SUCCEEDED state is reported.
            hypervService.getVirtualSystemManagementService().destroySystem(vm.getInstanceId());
        }

        // The cast selects the constructor that takes JobObjectInfo; a bare null would match the
        // String overload as well and would not compile.
        jobProgressListener.report(new HypervBackupRecoveryFinishedJobStateInfoImpl(0L, 0L, Job.JobState.SUCCEEDED, (JobObjectInfo)null));

        byte[] customState = new byte[]{10,11};
        customStateListener.report(customState);

        log.info("Finished BO FB destroy.");
        return ExtendedCallResultImpl.succeeded();
    }


    /**
     * Simulates a recovery from a replica. The source VM is resolved only to log its name, then
     * two three-second pauses run with a stop check before each, and every report carries zero
     * totals. A failed source lookup posts error17 and returns failed(true).
     */
    private ExtendedCallResult doReplicaRecovery(VmRecoveryJob job, JobProgressListener jobProgressListener, JobCustomStateListener customStateListener, JobVolatileObjectListener jobVolatileObjectListener, JobStopListener jobStopListener, PluginEventListener jobEventListener) {
        try {
            Msvm_ComputerSystem sourceVm = HypervUtils.createVm(job.getSourceVm().getIdentifier(), job.getSourceHostInfo());
            log.info("Starting VM recovery: " + sourceVm.getElementName());

            jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 2000, Job.JobState.RUNNING, ""));
            if (jobStopListener.isStopped()) {
                jobProgressListener.report(new HypervVmRecoveryFinishedJobStateInfoImpl(0L, 0L, Job.JobState.STOPPED, "Stop signal was received."));
                return ExtendedCallResultImpl.stopped();
            }
            Utils.sleepPeacefully(3000);
            jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 4000, Job.JobState.DATA_COPY, ""));
            if (jobStopListener.isStopped()) {
                jobProgressListener.report(new HypervVmRecoveryFinishedJobStateInfoImpl(0L, 0L, Job.JobState.STOPPED, "Stop signal was received."));
                return ExtendedCallResultImpl.stopped();
            }
            // Reports 40% in DATA_COPY again before the second pause.
            jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 4000, Job.JobState.DATA_COPY, ""));
            Utils.sleepPeacefully(3000);

            jobProgressListener.report(new HypervVmRecoveryFinishedJobStateInfoImpl(0L, 0L, Job.JobState.SUCCEEDED, ""));
            log.info("Finished VM recovery.");
            return ExtendedCallResultImpl.succeeded();
        } catch (Exception e) {
            e.printStackTrace();
            jobEventListener.create(NotificationService.ID.error17, e).post();
            return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
        }
    }


    /**
     * Defines a new VM on the host with the given name and a one-entry notes array that holds the
     * description. Any exception is printed and turned into a null return, and each caller reports
     * that null as a FAILED job.
     */
    private Msvm_ComputerSystem createVmFromBackup(TargetHostInfo hostInfo, String targetVmName, String targetVmDescription) {
        try {
            HypervService hypervService = HypervUtils.createHypervService(hostInfo);
            Msvm_VirtualSystemSettingData vmInfo = new Msvm_VirtualSystemSettingData().setElementName(targetVmName).setNotes(new String[]{targetVmDescription});
            return hypervService.getVirtualSystemManagementService().defineSystem(vmInfo, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Looks up the source VM on its host first, so a missing source throws before anything is
     * defined on the target. It then defines a VM named after the job's target name, with the
     * initial annotation as its notes, on the given target service.
     */
    private Msvm_ComputerSystem createReplica(HypervService hypervService, VmReplicationJob job) throws HypervException {
        HypervUtils.createVm(job.getSourceVm().getIdentifier(), job.getSourceHostInfo());

        Msvm_VirtualSystemSettingData settings = new Msvm_VirtualSystemSettingData()
                .setElementName(job.getTargetVmName())
                .setNotes(new String[]{job.getInitialAnnotation()}
                );

        return hypervService.getVirtualSystemManagementService().defineSystem(settings, null);
    }


    /**
     * Appends one PboNic for each synthetic Ethernet port setting, using its InstanceID as the
     * identifier and its ElementName as the name; a VM with no such settings adds nothing.
     */
    private void collectVmNics(Msvm_ComputerSystem sourceVm, List<PboNic> nics) throws HypervException {
        List<Msvm_SyntheticEthernetPortSettingData> nicMappings = sourceVm.getSyntheticEthernetPortSettingData();
        for (Msvm_SyntheticEthernetPortSettingData mapping: nicMappings) {
            String uuid = mapping.getInstanceID();
            PboNic nic = new PboNic()
                    .setIdentifier(uuid)
                    .setName(mapping.getElementName());
            nics.add(nic);
        }
    }

    /**
     * Turns each storage allocation of the VM into a PboDisk, reading disk settings through the
     * mapping's single host path. The host-resource check runs before the type filter, so even an
     * entry that would be skipped, such as a CD/DVD disk, throws when it lacks exactly one path.
     */
    private void collectVmDisks(Msvm_ComputerSystem sourceVm, List<PboDisk> disks) throws HypervException, HypervDiscoveryServiceException {
        List<Msvm_StorageAllocationSettingData> storageMappings = sourceVm.getStorageAllocationSettingData();
        for (Msvm_StorageAllocationSettingData mapping: storageMappings) {
            String[] hostResource = mapping.getHostResource();
            if (hostResource == null || hostResource.length != 1) {
                throw new HypervDiscoveryServiceException(Lang.get("hyperv.services.vm.unknown.host.resource"));
            }
            if (mapping.getResourceType().intValue() != 31 || "Microsoft:Hyper-V:Virtual CD/DVD Disk".equals(mapping.getResourceSubType())) {
                // only resource type 31 is collected, CD/DVD disks are skipped
                continue;
            }
            String fullPath = hostResource[0];
            GetVirtualHardDiskSettingData settingDataResponse = sourceVm.getVirtualHardDiskSettingData(fullPath);
            // A disk whose settings cannot be read is skipped. A disk whose state cannot be read
            // is still added, with only a console message.
            if (settingDataResponse.getReturnValue() != 0) {
                System.out.println("Error when reading disk info");
                continue;
            }
            GetVirtualHardDiskState stateResponse = sourceVm.getVirtualHardDiskState(fullPath);
            if (stateResponse.getReturnValue() != 0) {
                System.out.println("Error when reading disk info");
            }

            Msvm_VirtualHardDiskSettingData diskSetting = settingDataResponse.getSettingData();
            stateResponse.getState();

            String uuid = diskSetting.getInstanceID();
            // Capacity is MaxInternalSize divided by 1024 with truncation; for example,
            // 10,737,418,240 gives 10,485,760 and 1,500 gives 1.
            PboDisk disk = new PboDisk()
                    .setIdentifier(uuid)
                    .setName(diskSetting.getElementName())
                    .setCapacityKb(diskSetting.getMaxInternalSize().divide(BigInteger.valueOf(1024)).longValue());
            disks.add(disk);
        }
    }


    /**
     * Asks the host's snapshot service for a snapshot of the VM by its instance ID and returns the
     * new snapshot's InstanceID, which the replication handlers include in their finished reports.
     */
    private String createSnapshot(HypervService hyperv, Msvm_ComputerSystem vm) throws HypervException {
        Msvm_VirtualSystemSnapshotService service = hyperv.getVirtualSystemSnapshotService();
        Msvm_VirtualSystemSettingData snapshot = service.createSnapshot(vm.getInstanceId(), 2);
        return snapshot.getInstanceID();
    }


}
