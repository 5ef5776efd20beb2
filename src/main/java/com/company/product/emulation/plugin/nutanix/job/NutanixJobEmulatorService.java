/*
 * Emulates Nutanix VM backup and backup recovery jobs for the plugin job framework without copying
 * any data. execute picks a handler by the job's runtime type. doBackup locks the target
 * repository and reads the source VM's real configuration through the Nutanix REST client. It then
 * writes a new savepoint into the emulated repository metadata and simulates a timed data copy,
 * reporting growing random totals through the progress listener. doBackupRecovery simulates
 * progress, then either creates a minimal VM from the disk and network mappings or looks up an
 * existing target VM, and reports the result as a finished state.
 */
package com.company.product.emulation.plugin.nutanix.job;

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
import com.company.product.api.plugin.plugins.nutanix.common.Constants;
import com.company.product.api.plugin.plugins.nutanix.common.NutanixHypervisorHostInfo;
import com.company.product.api.plugin.plugins.nutanix.job.backup.VmBackupJob;
import com.company.product.api.plugin.plugins.nutanix.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.nutanix.job.recovery.backup.BackupRecoveryJob;
import com.company.product.api.plugin.plugins.nutanix.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.nutanix.repository.model.NutanixPluginBackupObject;
import com.company.product.api.plugin.plugins.nutanix.repository.model.NutanixPluginSavepoint;
import com.company.product.dto.Triplet;
import com.company.product.emulation.common.job.UnfinishedJobStateInfoImpl;
import com.company.product.emulation.plugin.universal.job.AbstractJobEmulatorService;
import com.company.product.emulation.plugin.universal.repository.BackupEmulatorMetadata;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import io.swagger.client.api.VmsApi;
import io.swagger.client.model.CreateDtoAcropolisReturnValueDTOTaskIdDTO;
import io.swagger.client.model.CreateDtoAcropolisVMNicSpecDTO;
import io.swagger.client.model.CreateDtoUhuraVMDiskDTO;
import io.swagger.client.model.CreateDtoUhuraVmConfigDTO;
import io.swagger.client.model.CreateDtoUhuraVmDiskCreateDTO;
import io.swagger.client.model.GetDtoAcropolisVMNicSpecDTO;
import io.swagger.client.model.GetDtoErgonEntityIdDTO;
import io.swagger.client.model.GetDtoErgonTaskDTO;
import io.swagger.client.model.GetDtoUhuraVmConfigDTO;
import io.swagger.client.model.GetDtoUhuraVmDiskInfoDTO;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import nutanix.v2.ApiClient2;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class NutanixJobEmulatorService extends AbstractJobEmulatorService
{

    /**
     * When true, the backup loop and the recovery steps poll the stop listener and end the job as
     * STOPPED; when false, stop requests are never checked.
     */
    public final static boolean JOB_ALLOW_STOP = true;

    public final static boolean FB_JOB_LONG_RUN = false;
    public final static boolean FB_JOB_RANDOM_FAIL = false;

    public final static boolean REPLICATION_JOB_LONG_RUN = false;
    public final static boolean REPLICATION_JOB_RANDOM_FAIL_RUN = false;

    // BACKUP_JOB
    public final static boolean BACKUP_JOB_RANDOM_FAIL_RUN = false;
    public final static boolean BACKUP_JOB_LONG_RUN = false;
    public final static boolean BACKUP_JOB_FAIL_RUN = false;

    public static final boolean EMULATE_SOURCE_VM_TEMP_SNAPSHOT_REMOVE_FAIL = false;

    public NutanixJobEmulatorService(LogService ls, ProductMetadataService pms, LocalizationService locs) {
        super(ls, pms, locs);
    }

    @Override
    public ExtendedCallResult execute(ExecuteJobRequest request) {
        if (request.getJob() instanceof BackupCopyJob) {
            return doBackupCopy((BackupCopyJob)request.getJob(), request.getJobProgressListener(), request.getCustomStateListener(),
                    request.getJobStopListener(), request.getJobEventListener());
        } else if (request.getJob() instanceof VmBackupJob) {
            return doBackup((VmBackupJob)request.getJob(), request.getJobProgressListener(), request.getCustomStateListener(),
                    request.getJobVolatileObjectListener(), request.getJobStopListener(), request.getJobEventListener());
        } else if (request.getJob() instanceof BackupRecoveryJob) {
            return doBackupRecovery((BackupRecoveryJob)request.getJob(), request.getJobProgressListener(), request.getCustomStateListener(),
                    request.getJobVolatileObjectListener(), request.getJobStopListener(), request.getJobEventListener());
        } else {
            throw new FeatureNotSupportedException();
        }

    }

    /**
     * Holds the repository lock only until the metadata is written; the simulated copy that
     * follows runs unlocked. Returns failed with true when the lock is not obtained or an
     * exception is thrown, and failed with false when the metadata file is missing, the repository
     * is detached or the write fails.
     */
    private ExtendedCallResult doBackup(VmBackupJob job, JobProgressListener jobProgressListener,
            JobCustomStateListener customStateListener, JobVolatileObjectListener jobVolatileObjectListener, JobStopListener jobStopListener,
            PluginEventListener jobEventListener) {
        // Tracks whether this call holds the lock, so the finally block releases it on every exit
        // between acquiring it and the explicit unlock further down.
        boolean locked = false;
        try {

            jobEventListener.create(NotificationService.ID.empty).post();

            locked = repositoryService.lock(job.getTargetBackupRepository(), false);

            if (!locked) {
                return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
            }

            // The metadata is read under the lock, so the write below keeps other calls' changes.
            Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> result = repositoryService
                    .getMetadata(job.getTargetBackupRepository());
            if (result.getTwo() == null) { // metadata file does not exist
                return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
            }

            // Checked after locking and reading, so a detached repository still returns through
            // the finally block that releases the lock.
            if (repositoryService.isDetached(job.getTargetBackupRepository().getUuid())) {
                return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
            }

            BackupEmulatorMetadata md = result.getOne();

            Map<String, AbstractPluginBackupObject> boMap = md.getMap();

            NutanixPluginBackupObject bo = null;
            List<NutanixPluginSavepoint> savepoints = null;

            DateTime now = DatetimeUtils.getCurrentDatetime();
            // This one UUID names the new savepoint and the temporary snapshot reported below, and
            // it is the savepoint id in the finished state, which ties the three together.
            String spUuid = UUID.randomUUID().toString();

            // A forever-incremental repository always gets a FULL savepoint; any other repository
            // gets FULL only when the job asks for a full backup. For example, a
            // non-forever-incremental repository with isFullBackup false yields INCREMENTAL.
            RepositoryConstants.SAVEPOINT_TYPE spType = RepositoryConstants.SAVEPOINT_TYPE.INCREMENTAL;

            if (job.getTargetBackupRepository().getDataStorageType() == RepositoryConstants.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL) {
                spType = RepositoryConstants.SAVEPOINT_TYPE.FULL;
            } else if (job.isFullBackup()) {
                spType = RepositoryConstants.SAVEPOINT_TYPE.FULL;
            }

            String sourceVmUuid = job.getSourceVm().getIdentifier();

            // The source VM is read from the real cluster given by the job's source host info, so
            // the savepoint mirrors its actual disks, NICs, memory and CPU layout.
            ApiClient2 apiClient = NutanixUtils.createApiClient(job.getSourceHostInfo());

            // get source VM
            GetDtoUhuraVmConfigDTO sourceVm = NutanixUtils.getVm(apiClient, sourceVmUuid, true, true);

            // These two error notifications are posted on every run that gets this far, before the
            // outcome is known and whatever it turns out to be.
            jobEventListener.create(NotificationService.ID.error24, LocalizedStringHint.of("notification.hint.nutanix.crt")).post();
            jobEventListener.create(NotificationService.ID.error26, LocalizedStringHint.of("notification.reason.generic.custom",
                    "some custom reason")).post();

            // report the temporary snapshot of the source VM
            String tempSpName = "Snapshot " + spUuid;
            // Reports the temporary snapshot as a volatile object on the source VM; the removal
            // request near the end names the same parent VM, type and name, so the two match.
            ReportCreationRequest request = new ReportCreationRequest(Constants.TYPE.VM, sourceVmUuid, Constants.TYPE.SNAPSHOT,
                    tempSpName, RoleHint.source());
            jobVolatileObjectListener.reportCreation(request);

            boolean canUseHotAdd = false;
            if (canUseHotAdd) {
                //create disks attachment, if needed by source transporter
                if (job.getSourceTransporter() != null) {
                    ReportCreationRequest requestAttachedDisk = new ReportCreationRequest(Constants.TYPE.VM, sourceVmUuid,
                            Constants.TYPE.VDISK, "diskId-1", RoleHint.sourceTransporter());
                    jobVolatileObjectListener.reportCreation(requestAttachedDisk);
                }
            }

            // backup "Snapshot"
            NutanixPluginSavepoint sp = new NutanixPluginSavepoint();

            List<PboDisk> disks = new ArrayList<>(5);
            List<PboNic> nics = new ArrayList<>(5);

            collectVmDisks(sourceVm, disks);
            collectVmNics(sourceVm, nics);

            long memoryMb = sourceVm.getMemoryMb().longValue();

            // The core count is cores per vCPU times vCPUs; for example, 2 cores per vCPU and 4
            // vCPUs give 8.
            int coreCount = sourceVm.getNumCoresPerVcpu().intValue() * sourceVm.getNumVcpus().intValue();

            // Memory is converted from megabytes to bytes: 2048 MB gives 2048 × 1024 × 1024 =
            // 2,147,483,648.
            sp.setMemorySize(memoryMb * 1024L * 1024L)
                    .setHwUuid(sourceVm.getUuid())
                    .setHwVersion(sourceVm.getGuestDriverVersion())
                    .setCoreCount(coreCount)
                    .setCreated(now)
                    .setType(spType)
                    .setName(sourceVm.getName())
                    .setUuid(spUuid)
                    .setVirtualDisks(disks)
                    .setVirtualNics(nics)
                    .setSourceItemMetadata(job.getSourceVmMetadata());

            // A new backup object with a fresh UUID is created and registered in the metadata when
            // the job names no target object, or names one the repository does not hold. Otherwise
            // the savepoint is appended to the existing object's list, which belongs to the
            // metadata written next.
            if (job.getTargetBackupObject() == null
                    || !boMap.containsKey(job.getTargetBackupObject().getIdentifier())) {
                savepoints = new ArrayList<>(5);
                savepoints.add(sp);
                bo = new NutanixPluginBackupObject();
                bo.setUuid(UUID.randomUUID().toString());
                bo.setLastUpdated(now);
                bo.setSavepoints(savepoints);
                bo.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP);
                md.addOrUpdateObject(bo);
            } else {
                bo = (NutanixPluginBackupObject)boMap.get(job.getTargetBackupObject().getIdentifier());
                savepoints = bo.getSavepoints();
                savepoints.add(sp);
            }

            // Persists the whole metadata object read above, including the new savepoint; nothing
            // is written when an earlier step has already returned.
            RepositoryResponse result2 = repositoryService.updateRepo(job.getTargetBackupRepository(), md);

            if (!result2.isSuccess()) {
                return ExtendedCallResultImpl.failed(false, null);
            }

            // The lock is released as soon as the metadata is written, and the flag is cleared so
            // the finally block does not unlock a second time.
            if (locked) {
                repositoryService.unlock(job.getTargetBackupRepository(), false);
                locked = false;
            }

            // The starting total is random in [100,000,000, 200,000,000), and the uncompressed
            // total is 1.5 times it; for example, 120,000,000 gives 180,000,000.
            Long total = 100000000 + (long)(100000000 * Math.random());
            Long totalUncompressed = (long)(total * 1.5);

            int waitPeriod = 1000;
            int waited = 0;
            int progress = 1200;
            int progressIncrement = 1500;
            // With waitPeriod 1000 and waitTime 100, the loop below runs ten times and sleeps
            // about one second in all.
            int waitTime = (waitPeriod / 10);
            jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, 1000, Job.JobState.RUNNING, ""));

            // Each pass checks for a stop first, then reports, sleeps, advances progress and grows
            // the totals. Progress goes 1200, 2700, 4200, 5700, 7200, 8700, 10200 and then stays
            // at 10200, because the increment only applies below 10000. The totals grow by
            // 100,000,000 and 150,000,000 per pass, so a 120,000,000 start ends at 1,120,000,000.
            do {
                if (JOB_ALLOW_STOP) {
                    if (jobStopListener.isStopped()) {
                        // A stop ends the job with a STOPPED finished state; by then the
                        // repository already holds the new savepoint, since the metadata was
                        // written before the loop.
                        jobProgressListener.report(new NutanixVmBackupFinishedJobStateInfoImpl(Job.JobState.STOPPED));
                        return ExtendedCallResultImpl.stopped();
                    }
                }

                jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, progress, Job.JobState.DATA_COPY, ""));

                Utils.sleepPeacefully(waitTime);

                waited += waitTime;
                if (progress < 10000) {
                    progress += progressIncrement;
                }

                total += 100000000;
                totalUncompressed += 150000000;

                jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, progress, Job.JobState.DATA_COPY, ""));

            } while (waited < waitPeriod);

            jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, progress, Job.JobState.RUNNING, ""));

            // The finished state carries a copy of the backup object that holds only the new
            // savepoint, with the stored object's UUID and last-updated time, rather than its full
            // savepoint list.
            NutanixPluginBackupObject boWithSingleSp = (NutanixPluginBackupObject)new NutanixPluginBackupObject()
                    .setSavepoints(CollectionUtils.arl(sp)).setLastUpdated(bo.getLastUpdated()).setUuid(bo.getUuid());

            jobProgressListener.report(new NutanixVmBackupFinishedJobStateInfoImpl(boWithSingleSp, total, totalUncompressed,
                    new String[] {spUuid}));

            // Reports a fixed two-byte custom state after the finished state has been reported.
            customStateListener.report(new byte[] {10, 11});

            //free needed structures
            ReportRemovalRequest removalRequest = new ReportRemovalRequest(Constants.TYPE.VM, sourceVmUuid, Constants.TYPE.SNAPSHOT, tempSpName);
            // Reached only on the success path, after the finished state and custom state have
            // been reported.
            jobVolatileObjectListener.reportRemoval(removalRequest );
            
            return ExtendedCallResultImpl.succeeded();
        } catch (Exception e) {
            // Any exception after the lock attempt, including Nutanix API errors, posts error17
            // with the exception and returns failed with true; the finally block still releases a
            // held lock.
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
     * Simulates recovery without copying data: reports RUNNING at 2000, waits three seconds and
     * reports DATA_COPY at 4000. It then obtains the target VM and reports SUCCEEDED with its UUID
     * and name, or FAILED when the VM cannot be obtained. Stop is checked only at the two points
     * before the VM is obtained.
     */
    private ExtendedCallResult doBackupRecovery(BackupRecoveryJob job, JobProgressListener jobProgressListener,
            JobCustomStateListener customStateListener, JobVolatileObjectListener jobVolatileObjectListener, JobStopListener jobStopListener,
            PluginEventListener jobEventListener) {
        log.info("Starting BO recovery: " + job.getSourceBackupObject().getName());

        GetDtoUhuraVmConfigDTO recovered;
        // The source is a backup repository or a tape location. The detached check below applies
        // only to a PluginBackupRepository.
        PluginBackupDataStorage sourceBr = job.getSourceBackupRepository();

        // Only a PluginBackupRepository source is checked for detachment; other data storage kinds
        // skip the check.
        if (sourceBr instanceof PluginBackupRepository) {
            if (repositoryService.isDetached(job.getSourceBackupRepository().getUuid())) {
                return ExtendedCallResultImpl.failed(false, null);
            }
        }

        jobProgressListener.report(new UnfinishedJobStateInfoImpl(0l, 0l, 2000, Job.JobState.RUNNING, ""));

        if (JOB_ALLOW_STOP) {
            if (jobStopListener.isStopped()) {
                jobProgressListener
                        .report(new NutanixBackupRecoveryFinishedJobStateInfoImpl(0l, 0l, Job.JobState.STOPPED, "Stop signal was received."));
                return ExtendedCallResultImpl.stopped();
            }
        }
        
        Utils.sleepPeacefully(3000);

        jobProgressListener.report(new UnfinishedJobStateInfoImpl(0l, 0l, 4000, Job.JobState.DATA_COPY, ""));

        // These placeholder totals of 1,000,000 and 2,000,000 are reported only if a stop arrives
        // at the next check; after that they are replaced by random ones.
        long total = 1000000;
        long totalUncompressed = total * 2;

        if (JOB_ALLOW_STOP) {
            if (jobStopListener.isStopped()) {
                jobProgressListener
                        .report(new NutanixBackupRecoveryFinishedJobStateInfoImpl(total, totalUncompressed, Job.JobState.STOPPED, "Stop signal was received."));
                return ExtendedCallResultImpl.stopped();
            }
        }

        // Same range as in doBackup: [100,000,000, 200,000,000), with the uncompressed total 1.5
        // times larger.
        total = 100000000 + (long)(100000000 * Math.random());
        totalUncompressed = (long)(total * 1.5);

        jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, 4000, Job.JobState.DATA_COPY, ""));

        try {
            // With no target VM, a new VM is built from the mappings; otherwise the existing VM is
            // fetched by identifier from the target host, and any exception from that lookup is
            // caught below.
            if (job.getTargetVm() == null) {
                recovered = createVmFromBackup(job.getMappingInfo(), job.getTargetHostInfo(), job.getTargetVmName(), job.getInitialAnnotation());
            } else {
                ApiClient2 apiClient = NutanixUtils.createApiClient(job.getTargetHostInfo());
                recovered = NutanixUtils.getVm(apiClient, job.getTargetVm().getIdentifier());
            }
        } catch (Exception e) {
            e.printStackTrace();
            jobProgressListener.report(new NutanixBackupRecoveryFinishedJobStateInfoImpl(total, totalUncompressed, Job.JobState.FAILED, ""));

            return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
        }

        // VM creation failures are swallowed and yield null
        if (recovered == null) {
            jobProgressListener.report(new NutanixBackupRecoveryFinishedJobStateInfoImpl(total, totalUncompressed, Job.JobState.FAILED, ""));

            return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
        }

        jobProgressListener.report(new NutanixBackupRecoveryFinishedJobStateInfoImpl(total, totalUncompressed, Job.JobState.SUCCEEDED,
                new JobObjectInfo(recovered.getUuid(), recovered.getName())));

        customStateListener.report(new byte[] {10, 11});

        log.info("Finished VM recovery.");

        return ExtendedCallResultImpl.succeeded();
    }

    /**
     * Builds and submits a minimal VM spec and returns the created VM as read back from the API,
     * or null when any step throws, including this method's own checks of the task result.
     */
    private GetDtoUhuraVmConfigDTO createVmFromBackup(BackupRecoveryMappingInfo mappingInfo, TargetHostInfo hostInfo, String targetVmName,
            String targetVmDescription) {
        try {
            ApiClient2 apiClient = NutanixUtils.createApiClient(hostInfo);
            VmsApi vmsApi = new VmsApi(apiClient);

            // prepare spec of VM to create.

            CreateDtoUhuraVmConfigDTO vmConfigDTO = new CreateDtoUhuraVmConfigDTO();
            final List<CreateDtoUhuraVMDiskDTO> vmDisks = new ArrayList<>();
            final List<CreateDtoAcropolisVMNicSpecDTO> vmNics = new ArrayList<>();

            // Only the first entry of the vdisk mapping is used: its value becomes the storage
            // container for one new disk of size 1048576 and for the VM itself. With an empty
            // mapping, the VM gets no disks and a null container.
            String containerUuid = null;
            for (Map.Entry<String, String> vsd : mappingInfo.getVdiskMapping().entrySet()) {
                containerUuid = vsd.getValue();
                CreateDtoUhuraVmDiskCreateDTO diskCreateDTO = new CreateDtoUhuraVmDiskCreateDTO();
                diskCreateDTO.storageContainerUuid(containerUuid).size(1048576L);
                vmDisks.add(new CreateDtoUhuraVMDiskDTO().vmDiskCreate(diskCreateDTO));
                break;
            }

            // Likewise, only the first vnic mapping entry is used, giving one E1000 NIC on that
            // network that requests an IP.
            for (Map.Entry<String, String> vnic : mappingInfo.getVnicMapping().entrySet()) {
                String networkUuid = vnic.getValue();
                CreateDtoAcropolisVMNicSpecDTO vmNic = new CreateDtoAcropolisVMNicSpecDTO();
                vmNic.adapterType(CreateDtoAcropolisVMNicSpecDTO.AdapterTypeEnum.E1000).requestIp(true).networkUuid(networkUuid);
                vmNics.add(vmNic);
                break;
            }

            // The VM gets fixed values, 1024 MB of memory and one core on one vCPU, independent of
            // the backed-up savepoint.
            vmConfigDTO.name(targetVmName).description(targetVmDescription).memoryMb(1024L).numCoresPerVcpu(1).numVcpus(1)
                    .storageContainerUuid(containerUuid).vmNics(vmNics).vmDisks(vmDisks);

            // createVM only starts an asynchronous task; the VM UUID is taken from the task's
            // entity list once the task finishes.
            CreateDtoAcropolisReturnValueDTOTaskIdDTO apiResponse = vmsApi.createVM(vmConfigDTO);

            // get response & check

            if ((apiResponse.getTaskUuid() == null) || apiResponse.getTaskUuid().isEmpty()) {
                throw new RuntimeException("Cannot create the VM creation task");
            }

            GetDtoErgonTaskDTO taskDTO = NutanixUtils.waitForTask(apiResponse.getTaskUuid(), null, apiClient);

            // Success needs a SUCCEEDED status and a non-empty first entity id; any other outcome
            // throws and turns into a null return.
            if (taskDTO.getProgressStatus() != GetDtoErgonTaskDTO.ProgressStatusEnum.SUCCEEDED || taskDTO.getEntityList().size() <= 0
                    || StringUtils.isEmpty(taskDTO.getEntityList().get(0).getEntityId())) {
                throw new RuntimeException("VM creation task has failed");
            }

            String vmUuid = taskDTO.getEntityList().get(0).getEntityId();
            // Re-reads the new VM so the caller gets its assigned UUID and name.
            GetDtoUhuraVmConfigDTO vm = vmsApi.getVM(vmUuid, false, false);

            return vm;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each NIC's MAC address becomes the identifier and its model the name; entries are appended
     * to the caller's list in the order the API returns them.
     */
    private void collectVmNics(GetDtoUhuraVmConfigDTO sourceVm, List<PboNic> nics) {
        List<GetDtoAcropolisVMNicSpecDTO> vmNics = sourceVm.getVmNics();

        for (GetDtoAcropolisVMNicSpecDTO vmNic : vmNics) {
            PboNic nic = new PboNic().setIdentifier(vmNic.getMacAddress()).setName(vmNic.getModel());
            nics.add(nic);
        }
    }

    private void collectVmDisks(GetDtoUhuraVmConfigDTO sourceVm, List<PboDisk> disks) {

        List<GetDtoUhuraVmDiskInfoDTO> vmDiskInfoList = sourceVm.getVmDiskInfo();
        for (GetDtoUhuraVmDiskInfoDTO vmDiskInfo : vmDiskInfoList) {
            if (vmDiskInfo.getSize() == null) { // not valid VM disk(no store
                                                // capacity)
                continue;
            }
            // Disks are keyed by their vmdisk UUID and named by disk label; the reported size is
            // stored as the capacity without conversion.
            PboDisk disk = new PboDisk().setIdentifier(vmDiskInfo.getDiskAddress().getVmdiskUuid())
                    .setName(vmDiskInfo.getDiskAddress().getDiskLabel()).setCapacityKb(vmDiskInfo.getSize());
            disks.add(disk);
        }
    }
}
