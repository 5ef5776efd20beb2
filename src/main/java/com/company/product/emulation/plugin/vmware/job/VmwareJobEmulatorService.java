/*
 * Runs VMware plugin jobs against a live vSphere endpoint without copying any data. execute picks
 * a handler by the job's runtime type. Each handler opens a ServiceInstance from the job's host
 * info and does a small amount of real vSphere work, such as reading VM hardware, creating an
 * empty VM, taking a snapshot, or powering off and destroying a VM. It then reports made-up sizes
 * and progress through the job's listeners. Only the backup path writes to the repository: it
 * takes the repository lock, reads the metadata, appends a savepoint, saves, and releases the lock
 * before the simulated copy. Every handler that opens a ServiceInstance logs it out in a finally
 * block, and most handlers post an error17 event from their outer catch before returning failed.
 */
package com.company.product.emulation.plugin.vmware.job;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.lock.UnlockRequest;
import com.company.product.api.plugin.factory.services.lock.call.LockResponse;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.call.RepositoryQueryResponse;
import com.company.product.api.plugin.features.repository.call.RepositoryResponse;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PboNic;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.misc.call.ExtendedCallResultImpl;
import com.company.product.api.plugin.plugins.vmware.common.Constants;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.backup.VmBackupJob;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryJob;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.flash.VmBootJob;
import com.company.product.api.plugin.plugins.vmware.job.recovery.vm.VmRecoveryJob;
import com.company.product.api.plugin.plugins.vmware.job.replication.VmReplicationJob;
import com.company.product.api.plugin.plugins.vmware.job.replication.VmReplicationMappingInfo;
import com.company.product.api.plugin.plugins.vmware.job.replication.backup.BackupReplicationJob;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginBackupObject;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginSavepoint;
import com.company.product.api.plugin.plugins.vmware.transporter.model.VmwareTransporterHostInfo;
import com.company.product.dto.Triplet;
import com.company.product.emulation.common.job.UnfinishedJobStateInfoImpl;
import com.company.product.emulation.plugin.universal.job.AbstractJobEmulatorService;
import com.company.product.emulation.plugin.universal.repository.BackupEmulatorMetadata;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.vmware.vim25.ManagedObjectNotFound;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualDiskRawDiskMappingVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer2BackingInfo;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineFileInfo;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.util.MorUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;

/**
 * Emulator service for vmware plugin jobs
 */
public class VmwareJobEmulatorService extends AbstractJobEmulatorService {

    /**
     * These public static final booleans are compile-time constants. Other classes that read them
     * get the value inlined when they are compiled, so changing a flag means recompiling those
     * readers as well.
     */
    public final static boolean BACKUP_JOB_LONG_RUN = false;
    public final static boolean BACKUP_JOB_FAIL_RUN = false;
    public final static boolean BACKUP_JOB_ALLOW_STOP = true;
    public final static boolean REPLICATION_JOB_RANDOM_FAIL_RUN = false;
    public final static boolean BACKUP_JOB_RANDOM_FAIL_RUN = false;
    public final static boolean EMULATE_SOURCE_VM_TEMP_SNAPSHOT_REMOVE_FAIL = true;

    /**
     * Only forwards the services to the superclass. The log and repositoryService fields that the
     * handlers use are inherited from it.
     */
    public VmwareJobEmulatorService(LogService log, ProductMetadataService productMetadataService,
                                    LocalizationService localizationService) {
        super(log, productMetadataService, localizationService);

    }

    /**
     * The handler is chosen by an instanceof chain in a fixed order, so a job that matches more
     * than one tested type goes to the first matching branch; BackupCopyJob is tested before
     * VmBackupJob. Each handler gets only the listeners it uses, and only doBackup gets the lock
     * service. A job of any other type throws FeatureNotSupportedException rather than returning a
     * failed result.
     */
    @Override
    public ExtendedCallResult execute(ExecuteJobRequest request) {
        if (request.getJob() instanceof BackupCopyJob) {
            return doBackupCopy((BackupCopyJob) request.getJob(),
                    request.getJobProgressListener(),
                    request.getCustomStateListener(),
                    request.getJobStopListener(),
                    request.getJobEventListener());
        } else if (request.getJob() instanceof VmBackupJob) {
            // doBackup is the only handler that receives the PluginLockService from the request.
            return doBackup((VmBackupJob) request.getJob(),
                    request.getJobProgressListener(),
                    request.getCustomStateListener(),
                    request.getJobVolatileObjectListener(),
                    request.getJobStopListener(),
                    request.getJobEventListener(),
                    request.getLockService());
        } else if (request.getJob() instanceof BackupRecoveryJob) {
            return doRecoveryBackup((BackupRecoveryJob) request.getJob(),
                    request.getJobProgressListener(),
                    request.getCustomStateListener(),
                    request.getJobStopListener(),
                    request.getJobEventListener());
        } else if (request.getJob() instanceof VmReplicationJob) {
            // Live-VM replication gets no custom-state listener, so this path never reports custom
            // state bytes.
            return doVmReplication((VmReplicationJob) request.getJob(),
                    request.getJobProgressListener(),
                    request.getJobStopListener(),
                    request.getJobEventListener());
        } else if (request.getJob() instanceof BackupReplicationJob) {
            return doBackupReplication((BackupReplicationJob) request.getJob(),
                    request.getJobProgressListener(),
                    request.getCustomStateListener(),
                    request.getJobStopListener(),
                    request.getJobEventListener());
        } else if (request.getJob() instanceof VmRecoveryJob) {
            return doRecoveryReplica((VmRecoveryJob) request.getJob(),
                    request.getJobProgressListener(),
                    request.getJobStopListener(),
                    request.getJobEventListener());
        } else if (request.getJob() instanceof VmBootJob) {
            // Flash boot handles both creating and destroying the booted VM; doFlashBoot picks one
            // of the two from the job's isDestroy flag.
            return doFlashBoot((VmBootJob) request.getJob(),
                    request.getJobProgressListener(),
                    request.getCustomStateListener(),
                    request.getJobVolatileObjectListener(),
                    request.getJobStopListener(),
                    request.getJobEventListener());
        } else {
            // The exception escapes execute itself, unlike handler failures, which come back as
            // ExtendedCallResult values.
            throw new FeatureNotSupportedException();
        }
    }

    /**
     * Emulates a VM backup. It locks the repository, loads the repository metadata, records a new
     * savepoint built from the source VM's current hardware, saves the metadata, unlocks, and then
     * reports fake progress. No data is read from the VM.
     */
    private ExtendedCallResult doBackup(VmBackupJob job,
                                        JobProgressListener jobProgressListener,
                                        JobCustomStateListener customStateListener,
                                        JobVolatileObjectListener jobVolatileObjectListener,
                                        JobStopListener jobStopListener,
                                        PluginEventListener jobEventListener,
                                        PluginLockService lockService) {
        // This flag tracks whether the repository lock is held, so the finally block releases it
        // at most once. It is cleared right after the explicit unlock that follows the metadata
        // save.
        boolean locked = false;
        LockResponse lockResponse = null;
        // si stays null until the service instance is created. A failure before that point skips
        // the logout in finally.
        ServiceInstance si = null;
        try {
            //fetching BO from EBR

            // Posted before locking; no lock is held yet.
            jobEventListener.create(NotificationService.ID.empty).post();


            // If the lock is not obtained, the job fails at once with failed(true, NONE), the same
            // result the outer catch returns. Nothing has been written at this point.
            locked = repositoryService.lock(job.getTargetBackupRepository(), false);
            if (!locked) {
                return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
            }
            // From here on every early return still has locked set, so the finally block releases
            // the repository lock. The metadata is read under the lock, so the write below keeps
            // other calls' changes.
            Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> result = repositoryService.getMetadata(job.getTargetBackupRepository());
            // getMetadata returns the parsed metadata, a File and the query response. A null File
            // ends the job as failed(false) while the lock is still held, and the finally block
            // then releases it.
            if (result.getTwo() == null) {
                return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
            }
            // The detached check runs after the metadata read and still under the lock. A detached
            // repository ends the job with nothing written.
            if (repositoryService.isDetached(job.getTargetBackupRepository().getUuid())) {
                return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
            }

            // md is the object that is later passed to updateRepo, so every change below must be
            // made on it or on objects reachable from it.
            BackupEmulatorMetadata md = result.getOne();

            Map<String, AbstractPluginBackupObject> boMap = md.getMap();


            VmwarePluginBackupObject bo = null;
            List<VmwarePluginSavepoint> savepoints = null;

            // One timestamp serves as both the savepoint's creation time and a new backup object's
            // lastUpdated, so the two always match.
            DateTime now = DatetimeUtils.getCurrentDatetime();
            // spUuid is the savepoint's uuid. It also goes into the temp snapshot and
            // snapshot-disk names and into the finished report.
            String spUuid = UUID.randomUUID().toString();
            // INCREMENTAL is chosen only when the repository is not FOREVER_INCREMENTAL and the
            // job is not a full backup. For example, a non-forever-incremental repository with
            // isFullBackup false gives INCREMENTAL. Any job on a FOREVER_INCREMENTAL repository,
            // and any full backup, gives FULL.
            RepositoryConstants.SAVEPOINT_TYPE savepointType = job.getTargetBackupRepository().getDataStorageType() !=
                    RepositoryConstants.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL && !job.isFullBackup() ?
                    RepositoryConstants.SAVEPOINT_TYPE.INCREMENTAL : RepositoryConstants.SAVEPOINT_TYPE.FULL;


            // Create service instance
            VmwareHypervisorHostInfo hostInfo = job.getSourceHostInfo();
            // Connects to the source host. From here on, the finally block logs the connection out
            // on every exit, including the early returns below.
            si = VmwareUtils.createServiceInstance(toVmwareHostInfo(hostInfo));

            // The source VM is looked up by the job's identifier. Its MOR value names the VM in
            // the volatile-object reports, and its config supplies the savepoint hardware.
            VirtualMachine sourceVm = VmwareUtils.createVm(job.getSourceVm().getIdentifier(), si);

            //posting job events
            jobEventListener.create(NotificationService.ID.error24, LocalizedStringHint.of("notification.hint.vmware.cbt")).post();
            // Three notifications are posted before any device is read, each with a different
            // hint. The first two carry localized string keys and the third carries the target
            // role.
            jobEventListener.create(NotificationService.ID.error26, LocalizedStringHint.of("notification.reason.vmware.quiescing.encrypted.vm")).post();
            jobEventListener.create(NotificationService.ID.error27, RoleHint.target()).post();


            // signalling creation of temp snapshot to job object listener

            String tempSpName = "Snapshot " + spUuid;
            // The temporary snapshot is only reported to the volatile-object listener, keyed by
            // the source VM's managed object id. No snapshot is taken on the VM.
            ReportCreationRequest request = new ReportCreationRequest(Constants.TYPE.VM, sourceVm.getMOR().getVal(),
                    Constants.TYPE.SNAPSHOT, tempSpName, RoleHint.source());
            jobVolatileObjectListener.reportCreation(request);

            // AUTO counts as hot-add capable just like HOT_ADD. Any other transport mode skips the
            // transporter-disk report entirely.
            boolean canUseHotAdd = JobConstants.TRANSPORT_MODE.HOT_ADD.equals(job.getTransportMode()) ||
                    JobConstants.TRANSPORT_MODE.AUTO.equals(job.getTransportMode());

            String tempSpDiskName = "Snapshot disk " + spUuid;

            if (canUseHotAdd) {
                // The transporter is cast to VmwareTransporterHostInfo, so a transporter of
                // another type throws ClassCastException, which the outer catch turns into a
                // failed job. The disk is reported only when the transporter has a VM mor id.
                if (job.getSourceTransporter() != null && ((VmwareTransporterHostInfo) job.getSourceTransporter()).getVmMorId() != null) {
                    // signalling creation of temp snapshot disk to job object listener
                    // This disk is attached to a VM identified by ((VmwareTransporterHostInfo) job.getSourceTransporter()).getVmMorId()
                    // This is a transporter -VM that we use for hot-adding

                    ReportCreationRequest requestAttachedDisk = new ReportCreationRequest(Constants.TYPE.VM,
                            ((VmwareTransporterHostInfo) job.getSourceTransporter()).getVmMorId(), Constants.TYPE.VDISK,
                            tempSpDiskName, RoleHint.sourceTransporter()).linkTo(Constants.TYPE.VM,
                            sourceVm.getMOR().getVal(), Constants.TYPE.SNAPSHOT, tempSpName);

                    // The disk request is linked, by type and name, to the same source VM and temp
                    // snapshot pair reported earlier, so both reports refer to one snapshot.
                    jobVolatileObjectListener.reportCreation(requestAttachedDisk);


                }
            }


            // LAN is reported as the only transport mode, whatever canUseHotAdd decided above.
            jobProgressListener.reportTransportModes(CollectionUtils.set(new JobConstants.TRANSPORT_MODE[]{JobConstants.TRANSPORT_MODE.LAN}), true);

            // there is no snapshot creation step here

            VmwarePluginSavepoint sp = new VmwarePluginSavepoint();


            // The config is read once. The device list below and the version, memory, CPU count
            // and uuid in the savepoint chain all come from this one config object.
            VirtualMachineConfigInfo config = sourceVm.getConfig();
            VirtualDevice[] devices = config.getHardware().getDevice();
            // Keys are disk file names and values say whether a disk is included. They are matched
            // against each disk's backing file by prefix in the loop below.
            Map<String, Boolean> diskMapping = job.getVmMappingInfo().getVdiskMapping();

            List<PboDisk> disks = new ArrayList<>(5);
            List<PboNic> nics = new ArrayList<>(5);
            // Each device falls into one case. Devices without device info are skipped with a
            // console line, disks are filtered by the mapping, every Ethernet card is kept, and
            // other device types are ignored.
            for (VirtualDevice device : devices) {
                if (device.getDeviceInfo() == null) {
                    System.out.println("No device info, skipping.");
                } else if (device instanceof VirtualDisk) {
                    // Backing types other than the four flat, raw-mapping and sparse kinds leave
                    // this at its initial value.
                    String filename = "";
                    VirtualDeviceBackingInfo bi = device.getBacking();
                    if (bi instanceof VirtualDiskFlatVer2BackingInfo) {
                        filename = ((VirtualDiskFlatVer2BackingInfo) bi).getFileName();
                    } else if (bi instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
                        filename = ((VirtualDiskRawDiskMappingVer1BackingInfo) bi).getFileName();
                    } else if (bi instanceof VirtualDiskSparseVer1BackingInfo) {
                        filename = ((VirtualDiskSparseVer1BackingInfo) bi).getFileName();
                    } else if (bi instanceof VirtualDiskSparseVer2BackingInfo) {
                        filename = ((VirtualDiskSparseVer2BackingInfo) bi).getFileName();
                    }
                    // A disk that matches no mapping key stays excluded.
                    boolean validDisk = false;
                    // Among the mapping entries whose name minus its extension is a prefix of the
                    // disk's backing file name, the longest one decides whether the disk is kept.
                    // Example: key "[ds1] vm/vm.vmdk" gives extension "vmdk" and prefix "[ds1]
                    // vm/vm", which also matches "[ds1] vm/vm_1.vmdk". replace removes every
                    // occurrence of "." plus the extension, not only the suffix, and a key with no
                    // extension loses all its dots.
                    int bestLength = -1;
                    for (String diskName : diskMapping.keySet()) {
                        String ext = FilenameUtils.getExtension(diskName);
                        String diskNameNoExt = diskName.replace("." + ext, "");
                        // A null value for a matching entry fails on unboxing here, which ends
                        // the job in the outer catch.
                        if (filename.startsWith(diskNameNoExt) && diskNameNoExt.length() > bestLength) {
                            // The comparison is strictly greater, so when two keys give prefixes
                            // of the same length, the first one in the map's iteration order
                            // decides.
                            bestLength = diskNameNoExt.length();
                            validDisk = diskMapping.get(diskName);
                        }
                    }
                    if (validDisk) {
                        // Disks are identified and named by their device label, not by their file
                        // name. Capacity is taken from the VirtualDisk in KB.
                        PboDisk disk1 = new PboDisk();
                        disk1.setIdentifier(device.getDeviceInfo().getLabel());
                        disk1.setName(device.getDeviceInfo().getLabel());
                        disk1.setCapacityKb(((VirtualDisk) device).getCapacityInKB());
                        disks.add(disk1);

                    }
                } else if (device instanceof VirtualEthernetCard) {
                    // NICs use the MAC address as identifier and the device label as name. No
                    // mapping filters them.
                    PboNic nic1 = new PboNic();
                    nic1.setIdentifier(((VirtualEthernetCard) device).getMacAddress());
                    nic1.setName(device.getDeviceInfo().getLabel());
                    nics.add(nic1);
                }
            }
            //adding newly persisted SP data
            sp.setHwVersion(config.getVersion())
                    .setMemorySize(config.getHardware().getMemoryMB() * 1024 * 1024L)
                    .setHwUuid(config.getUuid()) //different from vm mor id
                    .setCoreCount(config.getHardware().getNumCPU())
                    .setCreated(now)
                    .setType(savepointType)
                    .setName(sourceVm.getName())
                    .setUuid(spUuid)
                    .setVirtualDisks(disks)
                    .setVirtualNics(nics)
                    .setSourceItemMetadata(job.getSourceVmMetadata());

            // In the chain above, memory is stored in bytes as MB times 1024 times 1024L; for
            // example, 4096 MB becomes 4,294,967,296. addConsumedSize is inherited. It is applied
            // to the savepoint here and, for a new backup object, to the object as well.
            addConsumedSize(sp, job.getTargetBackupRepository());

            // An existing backup object is found by the job's target backup object identifier,
            // used as a key in the metadata map. If the job names no object or the key is missing,
            // a new object is built instead.
            if (job.getTargetBackupObject() != null && boMap.containsKey(job.getTargetBackupObject().getIdentifier())) {
                //just adding a savepoint to existing BO
                bo = (VmwarePluginBackupObject) boMap.get(job.getTargetBackupObject().getIdentifier());
                // On this path only the list returned by getSavepoints gains the new savepoint.
                // addOrUpdateObject is not called, and the object's lastUpdated and consumed size
                // are not touched.
                savepoints = bo.getSavepoints();
                savepoints.add(sp);

            } else {
                //adding the same savepoint to newly added objects

                savepoints = new ArrayList<>(5);
                savepoints.add(sp);
                // A new object gets a fresh random uuid, distinct from spUuid. It is marked as
                // VM_BACKUP and holds a list containing only the new savepoint.
                bo = new VmwarePluginBackupObject();
                bo.setUuid(UUID.randomUUID().toString());
                bo.setLastUpdated(now);
                bo.setSavepoints(savepoints);
                bo.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP);
                addConsumedSize(bo, job.getTargetBackupRepository());

                // Registers the new object in md so the updateRepo call below persists it.
                md.addOrUpdateObject(bo);
            }


            //updating  BO in EBR
            RepositoryResponse result2 = repositoryService.updateRepo(job.getTargetBackupRepository(), md);

            // A failed save returns while locked is still true, so the finally block releases the
            // lock. The result carries a null reason here instead of NONE.
            if (!result2.isSuccess()) {
                return ExtendedCallResultImpl.failed(false, null);
            }

            // The lock is released right after the save, before the sleeping loop, so the
            // repository is not held during the simulated copy. Clearing the flag stops finally
            // from unlocking a second time.
            if (locked) {
                repositoryService.unlock(job.getTargetBackupRepository(), false);
                locked = false;
            }

            //job data gathering begins

            Long total = 100000000 + (long) (100000000 * Math.random());
            // The starting total is a random value from 100,000,000 up to just under 200,000,000.
            // The uncompressed size is 1.5 times that, truncated to a long.
            Long totalUncompressed = (long) (total * 1.5);
            int wait = 1000;
            int partialWait = 0;
            // Progress starts at 1200 and grows by 1500 on each pass while it is below 10000.
            int progress = 1200;
            int progressBite = 1500;
            // With wait 1000 and partialWaitTime 100, the loop runs ten passes of 100 ms each.
            // Progress goes 1200, 2700, 4200, 5700, 7200, 8700, 10200 and then stays at 10200,
            // because the step stops once progress is 10000 or more.
            int partialWaitTime = wait / 10;
            // The first report uses progress 1000 in RUNNING state, before the loop switches to
            // DATA_COPY.
            jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, 1000, Job.JobState.RUNNING, ""));
            do {
                // The stop check runs at the start of each pass. A stop reports a STOPPED finished
                // state and returns stopped; the savepoint saved above is not removed.
                if (jobStopListener.isStopped()) {
                    VmwareVmBackupFinishedJobStateInfoImpl jobStateInfo = new VmwareVmBackupFinishedJobStateInfoImpl(Job.JobState.STOPPED);
                    jobProgressListener.report(jobStateInfo);
                    return ExtendedCallResultImpl.stopped();
                }

                // Each pass reports twice, once before and once after its sleep, with the sizes
                // grown in between.
                jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, progress, Job.JobState.DATA_COPY, ""));
                Utils.sleepPeacefully(partialWaitTime);
                partialWait += partialWaitTime;
                if (progress < 10000) {
                    progress += progressBite;
                }
                // Each pass adds 100,000,000 to total and 150,000,000 to the uncompressed size.
                // After ten passes, total is 1,000,000,000 above its starting value.
                total = total + 100000000;
                totalUncompressed = totalUncompressed + 150000000;
                jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, progress, Job.JobState.DATA_COPY, ""));
            } while (partialWait < wait);
            jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, progress, Job.JobState.RUNNING, ""));
            // The finished state carries a new backup object that holds only this savepoint. It
            // copies the stored object's uuid, lastUpdated and consumed size rather than passing
            // the object with all its savepoints.
            VmwarePluginBackupObject boWithSingleSp = (VmwarePluginBackupObject) new VmwarePluginBackupObject().setSavepoints(
                    CollectionUtils.arl(sp))
                    .setLastUpdated(bo.getLastUpdated())
                    .setConsumedSize(bo.getConsumedSize())
                    .setUuid(bo.getUuid());
            // The array lists only the savepoint created by this run.
            VmwareVmBackupFinishedJobStateInfoImpl jobStateInfo = new VmwareVmBackupFinishedJobStateInfoImpl(
                    boWithSingleSp, total, totalUncompressed, new String[]{spUuid});
            jobProgressListener.report(jobStateInfo);

            // This is the same fixed two-byte custom state that the backup-recovery and flash-boot
            // handlers also send on success.
            customStateListener.report(new byte[]{10, 11});
            return ExtendedCallResultImpl.succeeded();
        } catch (Exception e) {
            // Any exception, including failures in the vSphere calls and the casts above, prints a
            // stack trace, posts error17 with the exception and returns failed(true, NONE). The
            // finally block still releases the lock and logs out.
            e.printStackTrace();
            jobEventListener.create(NotificationService.ID.error17, e).post();
            return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
        } finally {
            // Releases the repository lock only when it is still held, which covers every early
            // return after the lock succeeded.
            if (locked) {
                repositoryService.unlock(job.getTargetBackupRepository(), false);
            }
            if (lockResponse != null && lockResponse.isSuccess()) {
                UnlockRequest unlockRequest = new UnlockRequest(lockResponse.getLockHolder());
                lockService.unlock(unlockRequest);
            }
            if (si != null) {
                // Logs out whenever a ServiceInstance was created, on success and failure alike.
                si.getServerConnection().logout();
            }
        }
    }

    /**
     * Simulates restoring a backup object to a VM. After progress reports and a sleep, it creates
     * an empty VM from the mapping when the job names no target VM, or looks up the named target
     * VM. No backup data is read or written.
     */
    private ExtendedCallResult doRecoveryBackup(BackupRecoveryJob job,
                                                JobProgressListener jobProgressListener,
                                                JobCustomStateListener customStateListener,
                                                JobStopListener jobStopListener,
                                                PluginEventListener jobEventListener) {
        ServiceInstance si = null;
        try {
            // The log line reads the source backup object's name first, so a job without a source
            // backup object fails here through the outer catch.
            log.info("Starting BO recovery: " + job.getSourceBackupObject().getName());
            // The source is a backup repository or a tape location. The detached check below
            // applies only to a PluginBackupRepository.
            PluginBackupDataStorage sourceBr = job.getSourceBackupRepository();
            TargetHostInfo hostInfo = job.getTargetHostInfo();
            // The target host connection is opened before the detached check, so a detached source
            // repository still costs a login and logout.
            si = VmwareUtils.createServiceInstance(toVmwareHostInfo(hostInfo));
            if (sourceBr instanceof PluginBackupRepository) {
                if (repositoryService.isDetached(job.getSourceBackupRepository().getUuid())) {
                    return ExtendedCallResultImpl.failed(false, null);
                }
            }
            // The progress values are fixed: 2000 in RUNNING, then 4000 in DATA_COPY after a 3000
            // ms sleep.
            jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 2000, Job.JobState.RUNNING, ""));
            // This is the first of two stop checks. Both report a STOPPED recovery state with the
            // sizes known at that moment.
            if (jobStopListener.isStopped()) {
                jobProgressListener.report(new VmwareBackupRecoveryFinishedJobStateInfoImpl(0L, 0L, Job.JobState.STOPPED, "Stop signal was received."));
                return ExtendedCallResultImpl.stopped();
            }
            Utils.sleepPeacefully(3000);
            jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 4000, Job.JobState.DATA_COPY, ""));
            //job data gathering begins
            Long total = 1000000L;
            // These first sizes, 1,000,000 and 2,000,000, appear only in a stop report. They are
            // replaced by random sizes right after the second stop check.
            Long totalUncompressed = 2 * total;
            if (jobStopListener.isStopped()) {
                jobProgressListener.report(new VmwareBackupRecoveryFinishedJobStateInfoImpl(total, totalUncompressed, Job.JobState.STOPPED, "Stop signal was received."));
                return ExtendedCallResultImpl.stopped();
            }
            // Same random size formula as the backup path: total from 100,000,000 up to just under
            // 200,000,000, uncompressed 1.5 times that.
            total = 100000000 + (long) (100000000 * Math.random());
            totalUncompressed = (long) (total * 1.5);
            jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, 4000, Job.JobState.DATA_COPY, ""));

            VirtualMachine recovered = null;
            try {
                // With no target VM, a new empty VM is created from the mapping; otherwise the
                // named VM is looked up. Either failure reports FAILED with recovered still null
                // and returns failed(false) without posting an event.
                if (job.getTargetVm() == null) {
                    recovered = createVmFromBackup(si, job.getTargetHostInfo(), job.getTargetVmName(),
                            job.getMappingInfo(), job.getSourceBackupObject().getIdentifier());
                } else {
                    recovered = VmwareUtils.createVm(job.getTargetVm().getIdentifier(), si);

                }
            } catch (Exception e) {
                e.printStackTrace();
                jobProgressListener.report(new VmwareBackupRecoveryFinishedJobStateInfoImpl(total, totalUncompressed, Job.JobState.FAILED, recovered));
                return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
            }
            // The SUCCEEDED report carries the created or found VM.
            jobProgressListener.report(new VmwareBackupRecoveryFinishedJobStateInfoImpl(total, totalUncompressed, Job.JobState.SUCCEEDED, recovered));

            customStateListener.report(new byte[]{10, 11});
            log.info("Finished VM recovery.");
            return ExtendedCallResultImpl.succeeded();
        } catch (Exception e) {
            e.printStackTrace();
            jobEventListener.create(NotificationService.ID.error17, e).post();
            return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
        } finally {
            if (si != null) {
                si.getServerConnection().logout();
            }
        }
    }

    /**
     * Creates an empty VM in the target datacenter's VM folder and returns it as a VirtualMachine.
     * The resource pool comes from the host's parent compute resource for an ESX target, or from
     * the cluster otherwise. The VM files are placed on the mapped datastore, and createVM_Task is
     * run to completion. Every failure, including a missing datastore mapping or a non-success
     * task, is rethrown wrapped in a new GenericException.
     */
    private VirtualMachine
    createVmFromBackup(ServiceInstance si, TargetHostInfo targetHostInfo, String targetVmName,
                       BackupRecoveryMappingInfo mappingInfo, String sourceBackupObjectIdentifier) throws GenericException {
        try {
            ResourcePool rp = null;
            Task task = null;

            // The same reference value, the target's uuid, is used as either a HostSystem or a
            // ClusterComputeResource id, depending on the target type.
            ManagedObjectReference mor = new ManagedObjectReference();
            mor.setVal(targetHostInfo.getUuid());
            if (Constants.TYPE.ESX.equals(targetHostInfo.getType())) {

                mor.setType("HostSystem");

                HostSystem hs = new HostSystem(si.getServerConnection(), mor);

                // For an ESX host, the pool is the resource pool of the host's parent. The cast
                // fails if that parent is not a ComputeResource, and the failure is wrapped as
                // GenericException.
                rp = ((com.vmware.vim25.mo.ComputeResource) hs.getParent()).getResourcePool();


            } else {//assuming cluster
                mor.setType("ClusterComputeResource");

                ClusterComputeResource cr = new ClusterComputeResource(si.getServerConnection(), mor);
                rp = cr.getResourcePool();
            }

            // The datacenter is addressed separately by its own uuid. Its VM folder is where the
            // new VM is registered.
            ManagedObjectReference dcMor = new ManagedObjectReference();
            dcMor.setVal(targetHostInfo.getDatacenterUuid());
            dcMor.setType("Datacenter");
            Datacenter dc = new Datacenter(si.getServerConnection(), dcMor);
            Folder vmFolder = dc.getVmFolder();


            // The spec sets only a name, a fixed annotation, 128 MB of memory, one CPU and a guest
            // id. No disks or NICs are added, so none of the backup's hardware is reproduced.
            VirtualMachineConfigSpec vmSpec =
                    new VirtualMachineConfigSpec();
            vmSpec.setName(targetVmName);
            vmSpec.setAnnotation("Acme VMware replication emulator did this.");
            vmSpec.setMemoryMB(128L);
            vmSpec.setNumCPUs(1);
            vmSpec.setGuestId("sles10Guest");

            BackupRecoveryMappingInfo mapping = mappingInfo;
            // A missing datastore uuid ends creation with a GenericException whose message
            // includes the backup object identifier. This path has no fallback datastore.
            if (mapping.getDatastoreUuid() == null) {
                throw new GenericException("There is no target datastore mapping for " + sourceBackupObjectIdentifier + " BO. Using source ds.");
            } else {

                ManagedObjectReference dsMor = new ManagedObjectReference();
                dsMor.setVal(mapping.getDatastoreUuid());
                dsMor.setType("Datastore");

                Datastore ds = new Datastore(si.getServerConnection(), dsMor);
                String dsName = ds.getName();

                VirtualMachineFileInfo vmfi = new VirtualMachineFileInfo();
                // The VM path holds only the bracketed datastore name, with no folder or file
                // name.
                vmfi.setVmPathName("[" + dsName + "]");
                vmSpec.setFiles(vmfi);
            }

            // The third argument, the host, is null, so only the resource pool is given for
            // placement.
            task = vmFolder.createVM_Task(vmSpec, rp, null);
            // waitForTask blocks until the task ends and returns its state as a string. Only
            // "success", in any letter case, counts as success.
            String result = task.waitForTask();
            if (result.equalsIgnoreCase("success")) {
                System.out.println("VM created successfully");
                ManagedObjectReference resultMor = (ManagedObjectReference) task.getTaskInfo().getResult();
                // The task's result reference is turned into a typed managed entity and cast to
                // VirtualMachine.
                return (VirtualMachine) MorUtil.createExactManagedEntity(si.getServerConnection(), resultMor);
            } else {
                System.out.println(task.getTaskInfo().getError().getLocalizedMessage());
                System.out.println("VM could not be created. ");
                // After printing the task's error message, a non-success task throws with a fixed
                // message. The outer catch then wraps that message as the cause of a new
                // GenericException.
                throw new GenericException("VM already exists.");

            }
        } catch (Exception e) {
            throw new GenericException(e);
        }
    }

    /**
     * Simulates recovery from a replica. It looks up the source VM only to log its name, then
     * sleeps twice for 3000 ms with progress reports at zero sizes and ends SUCCEEDED. No VM is
     * created or changed.
     */
    private ExtendedCallResult doRecoveryReplica(VmRecoveryJob job,
                                                 JobProgressListener jobProgressListener,
                                                 JobStopListener jobStopListener,
                                                 PluginEventListener jobEventListener) {
        ServiceInstance si = null;
        try {
            VmwareHypervisorHostInfo hostInfo = job.getSourceHostInfo();
            // This path connects to the source host, while the other recovery and replication
            // handlers connect to the target host.
            si = VmwareUtils.createServiceInstance(toVmwareHostInfo(hostInfo));

            VirtualMachine sourceVmwareVm = VmwareUtils.createVm(job.getSourceVm().getIdentifier(), si);

            log.info("Starting VM recovery: " + sourceVmwareVm.getName());
            jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 2000, Job.JobState.RUNNING, ""));

            // Stop is checked only here and after the first sleep; the second sleep is not
            // interruptible by a stop.
            if (jobStopListener.isStopped()) {
                jobProgressListener.report(new VmwareVmRecoveryFinishedJobStateInfoImpl(0L, 0L, Job.JobState.STOPPED, "Stop signal was received."));
                return ExtendedCallResultImpl.stopped();
            }
            Utils.sleepPeacefully(3000);
            jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 4000, Job.JobState.DATA_COPY, ""));

            if (jobStopListener.isStopped()) {
                jobProgressListener.report(new VmwareVmRecoveryFinishedJobStateInfoImpl(0L, 0L, Job.JobState.STOPPED, "Stop signal was received."));
                return ExtendedCallResultImpl.stopped();
            }


            // The 4000 DATA_COPY report is repeated before the second sleep, so a successful run
            // takes about six seconds.
            jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 4000, Job.JobState.DATA_COPY, ""));
            Utils.sleepPeacefully(3000);
            jobProgressListener.report(new VmwareVmRecoveryFinishedJobStateInfoImpl(
                    0L, 0L, Job.JobState.SUCCEEDED, ""));

            log.info("Finished VM recovery.");
            return ExtendedCallResultImpl.succeeded();
        } catch (Exception e) {
            e.printStackTrace();
            jobEventListener.create(NotificationService.ID.error17, e).post();
            return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
        } finally {
            if (si != null) {
                si.getServerConnection().logout();
            }
        }
    }

    /**
     * Simulates replicating a live VM. It creates an empty replica on the target when the job
     * names no target VM, or looks up the named one, then takes a real snapshot of the replica. It
     * then runs ten random-length sleeps with progress reports, checking for stop before each one
     * and once after the loop.
     */
    private ExtendedCallResult doVmReplication(VmReplicationJob job,
                                               JobProgressListener jobProgressListener,
                                               JobStopListener jobStopListener,
                                               PluginEventListener jobEventListener) {
        ServiceInstance si = null;
        try {
            log.info("Starting replication.");

            TargetHostInfo hostInfo = job.getTargetHostInfo();
            si = VmwareUtils.createServiceInstance(toVmwareHostInfo(hostInfo));
            // createReplica returns null on any failure instead of throwing, and the null check
            // below turns that into a FAILED report.
            VirtualMachine replica = job.getTargetVm() == null ?
                    createReplica(job, si) :
                    VmwareUtils.createVm(job.getTargetVm().getIdentifier(), si);


            if (replica == null) {
                jobProgressListener.report(new VmwareVmReplicationFinishedJobStateInfoImpl(null, null, 0L, 0L, Job.JobState.FAILED,
                        "Cannot create/find replica.", null));
                return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);

            }

            jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 2000, Job.JobState.RUNNING, ""));
            // The count is 1000 when a new replica was made, plus the number of mapped disks times
            // one random draw from 100 to 1099, then scaled by 1024*1024. For example, a new
            // replica with 2 disks and a draw of 300 gives 1600, or 1,677,721,600 bytes, with an
            // uncompressed size of 2,516,582,400.
            Long total = (job.getTargetVm() == null ? 1000 : 0) + job.getVdiskMapping().keySet().size() * (100 + (long) (Math.random() * 1000));
            total = total * 1024 * 1024;
            Long totalUncompressed = (long) (total * 1.5);


            // The snapshot is taken on the replica, not on the source VM. Its uuid name is what
            // the finished and stopped reports list.
            String snapUuid = createSnapshot(replica);

            if (snapUuid == null) {
                jobProgressListener.report(new VmwareVmReplicationFinishedJobStateInfoImpl(new JobObjectInfo(replica.getMOR().getVal(), replica.getName()), null, 0L, 0L, Job.JobState.FAILED,
                        "Cannot create snapshot.", null));
                return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
            }

            // Both notifications are posted only after the snapshot succeeded.
            jobEventListener.create(NotificationService.ID.error23, LocalizedStringHint.of("notification.hint.vmware.cbt")).post();
            jobEventListener.create(NotificationService.ID.error26, LocalizedStringHint.of("notification.reason.generic.custom", "reason")).post();

            jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, 3000, Job.JobState.DATA_COPY, ""));
            // There are ten passes. Each checks for stop, sleeps a random 500 to 2999 ms and
            // reports progress 100*(30+i*5), which runs 3000, 3500 and so on up to 7500 at i = 9.
            for (int i = 0; i < 10; ++i) {
                if (jobStopListener.isStopped()) {
                    jobProgressListener.report(new VmwareVmReplicationFinishedJobStateInfoImpl(new JobObjectInfo(replica.getMOR().getVal(), replica.getName()), new String[]{snapUuid}, total, totalUncompressed, Job.JobState.STOPPED,
                            "Stop signal was received.", null));
                    return ExtendedCallResultImpl.stopped();
                }


                try {
                    long interval = (500L + (long) (Math.random() * 2500));
                    System.out.println("Emulator: faking work during replication, sleeping for (ms): " + interval);
                    // An interrupt is printed and ignored, so the loop goes on. Thread.sleep
                    // clears the thread's interrupt status when it throws.
                    Thread.sleep(interval);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, 100 * (30 + i * 5), Job.JobState.DATA_COPY, ""));
            }


            // A stop that arrives during the last sleep is caught here before SUCCEEDED is
            // reported.
            if (jobStopListener.isStopped()) {
                jobProgressListener.report(new VmwareVmReplicationFinishedJobStateInfoImpl(new JobObjectInfo(replica.getMOR().getVal(), replica.getName()),
                        new String[]{snapUuid}, total, totalUncompressed, Job.JobState.STOPPED,
                        "Stop signal was received.", null));
                return ExtendedCallResultImpl.stopped();
            }

            // Only the SUCCEEDED report carries a finish time in this handler. The STOPPED reports
            // pass null.
            jobProgressListener.report(new VmwareVmReplicationFinishedJobStateInfoImpl(new JobObjectInfo(replica.getMOR().getVal(), replica.getName()),
                    new String[]{snapUuid}, total, totalUncompressed, Job.JobState.SUCCEEDED,
                    "", new DateTime()));

            log.info("Finished replication.");
            return ExtendedCallResultImpl.succeeded();
        } catch (Exception e) {
            e.printStackTrace();
            jobEventListener.create(NotificationService.ID.error17, e).post();
            return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
        } finally {
            if (si != null) {
                si.getServerConnection().logout();
            }
        }
    }

    /**
     * Replicates from a backup with the same flow as doVmReplication. A new replica comes from
     * createVmFromBackup, which throws instead of returning null, so that failure reaches the
     * outer catch, posts error17 and returns failed(true). The source repository's detached state
     * is checked first.
     */
    private ExtendedCallResult doBackupReplication(BackupReplicationJob job,
                                                   JobProgressListener jobProgressListener,
                                                   JobCustomStateListener customStateListener,
                                                   JobStopListener jobStopListener,
                                                   PluginEventListener jobEventListener) {
        ServiceInstance si = null;
        try {

            log.info("Starting replication.");

            TargetHostInfo hostInfo = job.getTargetHostInfo();
            si = VmwareUtils.createServiceInstance(toVmwareHostInfo(hostInfo));
            // This detached check has no PluginBackupRepository type test, unlike the one in
            // doRecoveryBackup.
            if (repositoryService.isDetached(job.getSourceBackupRepository().getUuid())) {
                return ExtendedCallResultImpl.failed(false, null);
            }

            VirtualMachine replica = null;
            if (job.getTargetVm() == null) {
                replica = createVmFromBackup(si, job.getTargetHostInfo(), job.getTargetVmName(),
                        job.getMappingInfo(), job.getSourceBackupObject().getIdentifier());
            } else {
                replica = VmwareUtils.createVm(job.getTargetVm().getIdentifier(), si);
            }

            // Only a null replica reaches this FAILED report; an exception from either lookup path
            // goes to the outer catch instead.
            if (replica == null) {
                jobProgressListener.report(new VmwareVmReplicationFinishedJobStateInfoImpl(null, null, 0L, 0L, Job.JobState.FAILED,
                        "Cannot create/find replica.", null));
                return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);

            }

            jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 2000, Job.JobState.RUNNING, ""));
            // The total uses the vdisk mapping from the job's mapping info, with the same formula
            // and example as in doVmReplication.
            Long total = (job.getTargetVm() == null ? 1000 : 0) + job.getMappingInfo().getVdiskMapping().keySet()
                    .size() * (100 + (long) (Math.random() * 1000));
            total = total * 1024 * 1024;
            Long totalUncompressed = (long) (total * 1.5);


            String snapUuid = createSnapshot(replica);

            if (snapUuid == null) {
                jobProgressListener.report(new VmwareVmReplicationFinishedJobStateInfoImpl(new JobObjectInfo(replica.getMOR().getVal(), replica.getName()), null, 0L, 0L, Job.JobState.FAILED,
                        "Cannot create snapshot.", null));
                return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
            }

            jobEventListener.create(NotificationService.ID.error23, LocalizedStringHint.of("notification.hint.vmware.cbt")).post();
            jobEventListener.create(NotificationService.ID.error26, LocalizedStringHint.of("notification.reason.generic.custom", "reason")).post();

            jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, 3000, Job.JobState.DATA_COPY, ""));
            for (int i = 0; i < 10; ++i) {
                if (jobStopListener.isStopped()) {
                    jobProgressListener.report(new VmwareVmReplicationFinishedJobStateInfoImpl(new JobObjectInfo(replica.getMOR().getVal(), replica.getName()), new String[]{snapUuid}, total, totalUncompressed, Job.JobState.STOPPED,
                            "Stop signal was received.", null));
                    return ExtendedCallResultImpl.stopped();
                }


                try {
                    long interval = (500L + (long) (Math.random() * 2500));
                    System.out.println("Emulator: faking work during replication, sleeping for (ms): " + interval);
                    Thread.sleep(interval);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, 100 * (30 + i * 5), Job.JobState.DATA_COPY, ""));
            }


            // Unlike doVmReplication, the STOPPED report after the loop carries a finish time.
            if (jobStopListener.isStopped()) {
                jobProgressListener.report(new VmwareVmReplicationFinishedJobStateInfoImpl(new JobObjectInfo(replica.getMOR().getVal(), replica.getName()),
                        new String[]{snapUuid}, total, totalUncompressed, Job.JobState.STOPPED,
                        "Stop signal was received.", new DateTime()));
                return ExtendedCallResultImpl.stopped();
            }

            jobProgressListener.report(new VmwareVmReplicationFinishedJobStateInfoImpl(new JobObjectInfo(replica.getMOR().getVal(), replica.getName()),
                    new String[]{snapUuid}, total, totalUncompressed, Job.JobState.SUCCEEDED,
                    "", new DateTime()));

            log.info("Finished replication.");
            return ExtendedCallResultImpl.succeeded();
        } catch (Exception e) {
            e.printStackTrace();
            jobEventListener.create(NotificationService.ID.error17, e).post();
            return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
        } finally {
            if (si != null) {
                si.getServerConnection().logout();
            }
        }
    }


    /**
     * Creates an empty VM for a live-VM replication, like createVmFromBackup. When the mapping has
     * no datastore, it falls back to the source VM's first datastore, and it returns null instead
     * of throwing on any failure.
     */
    private VirtualMachine createReplica(VmReplicationJob job, ServiceInstance si) {
        try {

            // The source VM is looked up only for its name in a console message and for its
            // datastores.
            VirtualMachine sourceVmwareVm = VmwareUtils.createVm(job.getSourceVm().getIdentifier(), si);

            ResourcePool rp = null;
            Task task = null;

            ManagedObjectReference mor = new ManagedObjectReference();
            mor.setVal(job.getTargetHostInfo().getUuid());
            if (Constants.TYPE.ESX.equals(job.getTargetHostInfo().getType())) {

                mor.setType("HostSystem");

                HostSystem hs = new HostSystem(si.getServerConnection(), mor);

                rp = ((com.vmware.vim25.mo.ComputeResource) hs.getParent()).getResourcePool();


            } else {//assuming cluster
                mor.setType("ClusterComputeResource");

                ClusterComputeResource cr = new ClusterComputeResource(si.getServerConnection(), mor);
                rp = cr.getResourcePool();
            }

            ManagedObjectReference dcMor = new ManagedObjectReference();
            dcMor.setVal(job.getTargetHostInfo().getDatacenterUuid());
            dcMor.setType("Datacenter");
            Datacenter dc = new Datacenter(si.getServerConnection(), dcMor);
            Folder vmFolder = dc.getVmFolder();


            VirtualMachineConfigSpec vmSpec =
                    new VirtualMachineConfigSpec();
            vmSpec.setName(job.getTargetVmName());
            vmSpec.setAnnotation("Acme VMware replication emulator did this.");
            vmSpec.setMemoryMB(128L);
            vmSpec.setNumCPUs(1);
            vmSpec.setGuestId("sles10Guest");

            // Holds the datastore name that goes into the VM path below.
            String type = null;
            VmReplicationMappingInfo mapping = job.getVmMappingInfo();
            if (mapping.getDatastoreUuid() == null) {
                System.out.println("There is no target datastore mapping for " + sourceVmwareVm.getName() + " VM. Using source ds.");

                // Takes the first datastore the source VM uses. An empty datastore array throws,
                // and the catch turns that into null.
                type = sourceVmwareVm.getDatastores()[0].getName();
            } else {

                ManagedObjectReference dsMor = new ManagedObjectReference();
                dsMor.setVal(mapping.getDatastoreUuid());
                dsMor.setType("Datastore");

                Datastore ds = new Datastore(si.getServerConnection(), dsMor);
                type = ds.getName();
            }

            VirtualMachineFileInfo vmfi = new VirtualMachineFileInfo();
            vmfi.setVmPathName("[" + type + "]");
            vmSpec.setFiles(vmfi);

            task = vmFolder.createVM_Task(vmSpec, rp, null);
            String result = task.waitForTask();
            if (result.equalsIgnoreCase("success")) {
                System.out.println("VM created successfully");
                ManagedObjectReference resultMor = (ManagedObjectReference)
                        task.getTaskInfo().getResult();
                return (VirtualMachine) MorUtil.createExactManagedEntity(
                        si.getServerConnection(), resultMor);
            } else {
                System.out.println(task.getTaskInfo().getError().getLocalizedMessage());
                System.out.println("VM could not be created. ");

            }
            // Reached only after a non-success task, once its error has been printed.
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Takes a snapshot of the given VM, named with a fresh random UUID, and returns that name on
     * success. It returns null for a non-success task or any exception, so callers treat null as
     * failure.
     */
    private String createSnapshot(VirtualMachine replica) {
        String snapUuid = UUID.randomUUID().toString();

        Task taskSnap = null;
        try {

            // The snapshot has the description "dummy", does not include memory, and asks for
            // quiescing.
            taskSnap = replica.createSnapshot_Task(snapUuid, "dummy", false, true);
            String result = taskSnap.waitForTask();
            if (result.equalsIgnoreCase("success")) {
                return snapUuid;
            } else {

                return null;
            }
        } catch (Exception e1) {
            e1.printStackTrace();

            return null;
        }
    }

    /**
     * Sends a flash-boot job to destroy or create according to isDestroy. Both inner methods catch
     * Exception themselves and return failed(true) without posting an event. This catch therefore
     * sees only what escapes them, such as an exception from their finally logout.
     */
    private ExtendedCallResult doFlashBoot(VmBootJob job,
                                           JobProgressListener jobProgressListener,
                                           JobCustomStateListener customStateListener,
                                           JobVolatileObjectListener jobVolatileObjectListener, JobStopListener jobStopListener,

                                           PluginEventListener jobEventListener) {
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
     * Creates the flash-boot VM as an empty VM from the mapping after the same progress and stop
     * sequence as doRecoveryBackup. A job that already names a target VM is refused.
     */
    private ExtendedCallResult doFlashBootCreate(VmBootJob job,
                                                 JobProgressListener jobProgressListener,
                                                 JobCustomStateListener customStateListener,
                                                 JobStopListener jobStopListener) {
        ServiceInstance si = null;
        try {
            log.info("Starting BO FB: " + job.getTargetVmName());
            TargetHostInfo hostInfo = job.getTargetHostInfo();
            si = VmwareUtils.createServiceInstance(toVmwareHostInfo(hostInfo));
            // The detached check has no repository type test and runs after the target connection
            // is opened.
            if (repositoryService.isDetached(job.getSourceBackupRepository().getUuid())) {
                return ExtendedCallResultImpl.failed(false, null);
            }
            jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 2000, Job.JobState.RUNNING, ""));
            if (jobStopListener.isStopped()) {
                jobProgressListener.report(new VmwareBackupRecoveryFinishedJobStateInfoImpl(0L, 0L, Job.JobState.STOPPED, "Stop signal was received."));
                return ExtendedCallResultImpl.stopped();
            }
            Utils.sleepPeacefully(3000);
            jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 4000, Job.JobState.DATA_COPY, ""));
            //job data gathering begins
            Long total = 1000000L;
            Long totalUncompressed = 2 * total;
            if (jobStopListener.isStopped()) {
                jobProgressListener.report(new VmwareBackupRecoveryFinishedJobStateInfoImpl(total, totalUncompressed, Job.JobState.STOPPED, "Stop signal was received."));
                return ExtendedCallResultImpl.stopped();
            }


            total = 100000000 + (long) (100000000 * Math.random());
            totalUncompressed = (long) (total * 1.5);
            jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, 4000, Job.JobState.DATA_COPY, ""));


            VirtualMachine recovered = null;
            try {
                // A supplied target VM throws FeatureNotSupportedException, which the catch right
                // below reports as FAILED.
                if (job.getTargetVm() != null) {
                    throw new FeatureNotSupportedException("Cannot createVM, some VM was supplied already.");
                } else {
                    // The job's backup object is passed as the identifier used in the
                    // missing-datastore message.
                    recovered = createVmFromBackup(si, job.getTargetHostInfo(), job.getTargetVmName(),
                            job.getMappingInfo(), job.getBackupObject());
                }
            } catch (Exception e) {
                e.printStackTrace();
                jobProgressListener.report(new VmwareBackupRecoveryFinishedJobStateInfoImpl(total, totalUncompressed, Job.JobState.FAILED, recovered));
                return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
            }
            jobProgressListener.report(new VmwareBackupRecoveryFinishedJobStateInfoImpl(total, totalUncompressed, Job.JobState.SUCCEEDED, recovered));

            customStateListener.report(new byte[]{10, 11});
            log.info("Finished VM recovery.");
            return ExtendedCallResultImpl.succeeded();
        } catch (Exception e) {
            e.printStackTrace();
            // This catch posts no event; the caller's catch posts error17 only for exceptions that
            // escape this method.
            return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
        } finally {
            if (si != null) {
                si.getServerConnection().logout();
            }
        }
    }

    /**
     * Powers off and destroys the VM found by the job's target VM identifier, then reports
     * SUCCEEDED with no VM. A power-off failure is logged or printed and ignored so the destroy
     * still runs. A destroy that ends in a non-success state throws, while ManagedObjectNotFound
     * from destroy is treated as the VM already being gone.
     */
    private ExtendedCallResult doFlashBootDestroy(VmBootJob job,
                                                  JobProgressListener jobProgressListener,
                                                  JobCustomStateListener customStateListener) {
        ServiceInstance si = null;
        try {
            log.info("Starting BO FB destroy: " + job.getBackupObject());
            jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 2000, Job.JobState.RUNNING, ""));
            String targetVmName = job.getTargetVmName();
            // Only the name's presence is checked; the VM itself is looked up below by the target
            // VM identifier, not by this name.
            if (targetVmName == null) {
                throw new FeatureNotSupportedException("VM name must be set");
            }

            TargetHostInfo hostInfo = job.getTargetHostInfo();
            si = VmwareUtils.createServiceInstance(toVmwareHostInfo(hostInfo));

            VirtualMachine vm = VmwareUtils.createVm(job.getTargetVm().getIdentifier(), si);

            try {
                Task powerOffTask = vm.powerOffVM_Task();
                String powerOffResult = powerOffTask.waitForTask();
                if (!"success".equalsIgnoreCase(powerOffResult)) {
                    String errorMessage = VmwareUtils.getTaskFailureReason(powerOffTask);
                    log.info("Error during VM power off, skipping: " + errorMessage);
                }
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
            try {
                Task destroyTask = vm.destroy_Task();
                String destroyResult = destroyTask.waitForTask();
                if (!"success".equalsIgnoreCase(destroyResult)) {
                    String errorMessage = VmwareUtils.getTaskFailureReason(destroyTask);
                    log.info("Error during VM destroy:" + errorMessage);
                    // This GenericException is not a ManagedObjectNotFound, so it passes the inner
                    // catch and reaches the outer one, which returns failed(true).
                    throw new GenericException("Cannot destroy VM: " + errorMessage);
                }
            } catch (ManagedObjectNotFound ignored) {
                // VM is already gone
            }
            VirtualMachine recovered = null;
            // recovered is always null here, so the success report names no VM.
            jobProgressListener.report(new VmwareBackupRecoveryFinishedJobStateInfoImpl(0L, 0L, Job.JobState.SUCCEEDED, recovered));

            customStateListener.report(new byte[]{10, 11});
            log.info("Finished BO FB destroy.");
            return ExtendedCallResultImpl.succeeded();


        } catch (Exception e) {
            e.printStackTrace();
            return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
        } finally {
            if (si != null) {
                si.getServerConnection().logout();
            }
        }
    }

    /**
     * Copies host, port, credentials and the free-ESX flag into a VmwareHostInfo, with null as the
     * last constructor argument. TargetHostInfo values are passed here as well, so TargetHostInfo
     * is a subtype of VmwareHypervisorHostInfo.
     */
    private VmwareHostInfo toVmwareHostInfo(VmwareHypervisorHostInfo hostInfo) {
        return new VmwareHostInfo(hostInfo.getHost(), hostInfo.getPort(), hostInfo.getUsername(),
                hostInfo.getPassword(), hostInfo.isFreeEsx(), null);
    }


}
