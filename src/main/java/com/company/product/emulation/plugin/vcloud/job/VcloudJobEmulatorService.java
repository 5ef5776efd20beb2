/*
 * Emulates vCloud backup and recovery jobs. It reads the source VM's hardware, but data copy is
 * faked with sleeps, random sizes and progress reports. execute picks a path by job type. For
 * backups, doBackup locks the target repository and reads its metadata, then hands off to backupVm
 * or backupVapp. Each of these adds a savepoint, saves the metadata, releases the lock early
 * through the shared AtomicBoolean and then reports results. doRecoveryBackup reports staged
 * progress and either creates a fresh VM with createVmFromBackup or looks up an existing one, and
 * every hypervisor session is logged out in a finally block.
 */
package com.company.product.emulation.plugin.vcloud.job;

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
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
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
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.misc.call.ExtendedCallResultImpl;
import com.company.product.api.plugin.plugins.vcloud.common.Constants;
import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vcloud.job.backup.VmBackupJob;
import com.company.product.api.plugin.plugins.vcloud.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vcloud.job.recovery.backup.BackupRecoveryJob;
import com.company.product.api.plugin.plugins.vcloud.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.vcloud.repository.model.VcloudPluginBackupObject;
import com.company.product.api.plugin.plugins.vcloud.repository.model.VcloudPluginSavepoint;
import com.company.product.api.plugin.plugins.vcloud.transporter.model.VcloudTransporterHostInfo;
import com.company.product.dto.Triplet;
import com.company.product.emulation.common.job.UnfinishedJobStateInfoImpl;
import com.company.product.emulation.plugin.universal.job.AbstractJobEmulatorService;
import com.company.product.emulation.plugin.universal.repository.BackupEmulatorMetadata;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineFileInfo;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.util.MorUtil;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;

public class VcloudJobEmulatorService extends AbstractJobEmulatorService {
	@SuppressWarnings("WeakerAccess")
	public static final boolean BACKUP_JOB_LONG_RUN = false;
	@SuppressWarnings("WeakerAccess")
	public static final boolean BACKUP_JOB_FAIL_RUN = false;
	@SuppressWarnings("WeakerAccess")
	public static final boolean BACKUP_JOB_ALLOW_STOP = true;
	@SuppressWarnings("WeakerAccess")
	public static final boolean BACKUP_JOB_RANDOM_FAIL_RUN = false;
	public static final boolean EMULATE_SOURCE_VM_TEMP_SNAPSHOT_REMOVE_FAIL = true;

	public VcloudJobEmulatorService(LogService log,
									ProductMetadataService productMetadataService,
									LocalizationService translationService) {
		super(log, productMetadataService, translationService);
	}

	/**
	 * Dispatches on the runtime class of the job. Only backups receive the volatile object
	 * listener and the lock service. Any other job class throws FeatureNotSupportedException
	 * instead of returning a failed result.
	 */
	@Override
	public ExtendedCallResult execute(ExecuteJobRequest req) {
		if (req.getJob() instanceof VmBackupJob) {
			return doBackup((VmBackupJob) req.getJob(), req.getJobProgressListener(),
					req.getCustomStateListener(), req.getJobVolatileObjectListener(),
					req.getJobStopListener(), req.getJobEventListener(), req.getLockService());
		} else if (req.getJob() instanceof BackupRecoveryJob) {
			return doRecoveryBackup((BackupRecoveryJob) req.getJob(), req.getJobProgressListener(),
					req.getCustomStateListener(), req.getJobStopListener(), req.getJobEventListener());
		}
		throw new FeatureNotSupportedException();
	}

	/**
	 * Order is lock repository, read metadata, check detached, then back up. Lock failures and
	 * exceptions return failed(true, ...); the missing-file and detached cases return
	 * failed(false, ...).
	 */
	private ExtendedCallResult doBackup(VmBackupJob job,
										JobProgressListener jobProgressListener,
										JobCustomStateListener customStateListener,
										JobVolatileObjectListener jobVolatileObjectListener,
										JobStopListener jobStopListener,
										PluginEventListener jobEventListener,
										PluginLockService lockService) {
		// Shared with the backup helpers, which release the lock early once the metadata is saved.
		AtomicBoolean locked = new AtomicBoolean(false);
		LockResponse lr = null;
		try {
			// A notification with the empty ID is posted before the repository lock is requested,
			// so it goes out even when locking fails.
			jobEventListener.create(NotificationService.ID.empty).post();
			// The lock result is stored in the shared flag, so the finally block below releases
			// the lock only if this call actually got it.
			locked.set(repositoryService.lock(job.getTargetBackupRepository(), false));
			if (!locked.get()) {
				return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
			}
			// The metadata is read under the lock, so the write below keeps other calls' changes.
			Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> result =
					repositoryService.getMetadata(job.getTargetBackupRepository());
			// The File element of the triplet is the only part checked. When it is null the job
			// stops here, and the finally block still releases the lock taken above.
			if (result.getTwo() == null) {
				return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
			}

			if (repositoryService.isDetached(job.getTargetBackupRepository().getUuid())) {
				return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
			}

			// Only identifiers with the "vm-" prefix take the VM path. Every other identifier is
			// handled as a vApp, and a null identifier throws here and is caught below.
			if (job.getSourceVm().getIdentifier().startsWith("vm-")) {
				return backupVm(job, result, jobEventListener, jobProgressListener, jobVolatileObjectListener,
						jobStopListener, customStateListener, locked);
			} else {
				return backupVapp(job, result, jobEventListener, jobProgressListener, jobVolatileObjectListener,
						jobStopListener, customStateListener, locked);
			}
		} catch (Exception e) {
			// This also catches exceptions thrown by the helpers, such as hypervisor or I/O
			// errors, so every failure inside the try posts error17 with the exception.
			e.printStackTrace();
			jobEventListener.create(NotificationService.ID.error17, e).post();
			return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
		} finally {
			// Runs on every exit, including the early failure returns and exceptions. It releases
			// only a lock this method actually acquired and a helper has not already released.
			if (locked.get()) {
				repositoryService.unlock(job.getTargetBackupRepository(), false);
			}
			if (lr != null && lr.isSuccess()) {
				UnlockRequest lrq = new UnlockRequest(lr.getLockHolder());
				lockService.unlock(lrq);
			}
		}
	}

	/**
	 * Records a vApp savepoint without contacting the hypervisor. Hardware fields get placeholders
	 * (empty strings, zero memory and cores, null disk and NIC lists), and the finished state is
	 * reported at once with fixed totals of 10000.
	 */
	private ExtendedCallResult backupVapp(VmBackupJob job,
										  Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> result,
										  PluginEventListener jobEventListener,
										  JobProgressListener jobProgressListener,
										  JobVolatileObjectListener jobVolatileObjectListener,
										  JobStopListener jobStopListener,
										  JobCustomStateListener customStateListener,
										  AtomicBoolean locked) throws Exception {

		BackupEmulatorMetadata md = result.getOne();
		Map<String, AbstractPluginBackupObject> boMap = md.getMap();
		VcloudPluginBackupObject bo = null;
		List<VcloudPluginSavepoint> savepoints = null;
		DateTime now = DatetimeUtils.getCurrentDatetime();
		String spUuid = UUID.randomUUID().toString();
		// A savepoint is FULL when the repository's storage type is FOREVER_INCREMENTAL or the job
		// asks for a full backup, and INCREMENTAL otherwise. For example, a forever-incremental
		// repository with isFullBackup false still gets FULL.
		RepositoryConstants.SAVEPOINT_TYPE savepointType = (job.getTargetBackupRepository().getDataStorageType() == RepositoryConstants.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL || job.isFullBackup()) ? RepositoryConstants.SAVEPOINT_TYPE.FULL : RepositoryConstants.SAVEPOINT_TYPE.INCREMENTAL;

		VcloudPluginSavepoint sp = new VcloudPluginSavepoint();
		sp.setHwVersion("").setMemorySize(0L)
				.setHwUuid("")
				.setCoreCount(0).setCreated(now).setType(savepointType).setName(job.getSourceVm().getName()).setUuid(spUuid)
				.setVirtualDisks(null).setVirtualNics(null)
				.setSourceItemMetadata(job.getSourceVmMetadata());
		addConsumedSize(sp, job.getTargetBackupRepository());
		// When the job names a backup object that is already in the metadata map, the savepoint is
		// added to the list that object returns. If the named object is absent or none is named, a
		// new object with a fresh random UUID is created instead of reusing the job's identifier.
		if (job.getTargetBackupObject() != null && boMap.containsKey(job.getTargetBackupObject().getIdentifier())) {
			bo = (VcloudPluginBackupObject) boMap.get(job.getTargetBackupObject().getIdentifier());
			savepoints = bo.getSavepoints();
			savepoints.add(sp);
		} else {
			savepoints = new ArrayList<>(5);
			savepoints.add(sp);
			bo = new VcloudPluginBackupObject();
			bo.setUuid(UUID.randomUUID().toString());
			bo.setLastUpdated(now);
			bo.setSavepoints(savepoints);
			bo.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VCLOUD_VAPP);

			addConsumedSize(bo, job.getTargetBackupRepository());
			// Only new objects are registered here. An existing object is already reachable
			// through the metadata map that is saved next.
			md.addOrUpdateObject(bo);
		}

		// The metadata is written while the lock is still held. On failure the shared flag is
		// still set, so doBackup's finally block releases the lock.
		RepositoryResponse p = repositoryService.updateRepo(job.getTargetBackupRepository(), md);
		if (!p.isSuccess()) {
			return ExtendedCallResultImpl.failed(false, null);
		}

		// The repository lock is released as soon as the metadata is saved, so the reporting below
		// runs without holding it. Clearing the shared flag keeps the caller from releasing it again.
		if (locked.get()) {
			repositoryService.unlock(job.getTargetBackupRepository(), false);
			locked.set(false);
		}
		// The report carries a separate object holding only this run's savepoint, with the stored
		// object's UUID, last-updated time and consumed size. The listener therefore sees just the
		// new savepoint, not the whole history.
		VcloudPluginBackupObject boWithSingleSp = (VcloudPluginBackupObject) (new VcloudPluginBackupObject())
				.setSavepoints(CollectionUtils.arl(sp)).setLastUpdated(bo.getLastUpdated())
				.setConsumedSize(bo.getConsumedSize()).setUuid(bo.getUuid());
		jobProgressListener.report(new VcloudVmBackupFinishedJobStateInfoImpl(boWithSingleSp, 10000L, 10000L, new
				String[]{spUuid}));

		// The same two-byte custom state is reported just before each of the three successful
		// returns in this class.
		customStateListener.report(new byte[]{10, 11});
		return ExtendedCallResultImpl.succeeded();
	}

	/**
	 * Opens a session to the source host and reads the VM's configuration to build a savepoint
	 * with real hardware, disk and NIC details. It saves the metadata and releases the lock, then
	 * simulates a data copy with a stoppable loop before reporting the finished state. The session
	 * is logged out in finally on every exit, but only if it was created.
	 */
	private ExtendedCallResult backupVm(VmBackupJob job,
										Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> result,
										PluginEventListener jobEventListener,
										JobProgressListener jobProgressListener,
										JobVolatileObjectListener jobVolatileObjectListener,
										JobStopListener jobStopListener,
										JobCustomStateListener customStateListener,
										AtomicBoolean locked) throws IOException {

		ServiceInstance si = null;
		try {
			BackupEmulatorMetadata md = result.getOne();
			Map<String, AbstractPluginBackupObject> boMap = md.getMap();
			VcloudPluginBackupObject bo = null;
			List<VcloudPluginSavepoint> savepoints = null;
			DateTime now = DatetimeUtils.getCurrentDatetime();
			String spUuid = UUID.randomUUID().toString();
			RepositoryConstants.SAVEPOINT_TYPE savepointType = (job.getTargetBackupRepository().getDataStorageType() == RepositoryConstants.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL || job.isFullBackup()) ? RepositoryConstants.SAVEPOINT_TYPE.FULL : RepositoryConstants.SAVEPOINT_TYPE.INCREMENTAL;

			VcloudHypervisorHostInfo hostInfo = job.getSourceHostInfo();
			si = VcloudUtils.createServiceInstance(hostInfo.getHost(),
					hostInfo.getPort(), hostInfo.getUsername(), hostInfo.getPassword());

			VirtualMachine sourceVm = VcloudUtils.createVm(job.getSourceVm().getIdentifier(), si);
			// These three notifications are posted on every VM backup, before any device data is
			// read.
			jobEventListener.create(NotificationService.ID.error24, LocalizedStringHint.of("notification.hint"
					+ ".vmware.cbt")).post();

			jobEventListener.create(NotificationService.ID.error26, LocalizedStringHint.of("notification"
					+ ".reason.vmware.quiescing.encrypted.vm")).post();
			jobEventListener.create(NotificationService.ID.error27, RoleHint.target()).post();

			// The snapshot name comes from the savepoint UUID, so the snapshot reported here and
			// the disk linked to it below share one generated name.
			String tempSpName = "Snapshot " + spUuid;
			ReportCreationRequest request = new ReportCreationRequest(Constants.TYPE.VM,
					sourceVm.getMOR().getVal(),
					Constants.TYPE.SNAPSHOT,
					tempSpName,
					RoleHint.source());
			jobVolatileObjectListener.reportCreation(request);
			// Hot-add counts as possible when the job's mode is HOT_ADD or AUTO, and any other
			// mode skips the transporter disk report.
			boolean canUseHotAdd = JobConstants.TRANSPORT_MODE.HOT_ADD.equals(job.getTransportMode()) || JobConstants.TRANSPORT_MODE.AUTO.equals(job.getTransportMode());

			String tempSpDiskName = "Snapshot disk " + spUuid;
			// with hot-add, the snapshot disk is attached to the source transporter VM
			if (canUseHotAdd && job.getSourceTransporter() != null && ((VcloudTransporterHostInfo) (Object) job.getSourceTransporter()).getVmMorId() != null) {
				ReportCreationRequest rr2 = new ReportCreationRequest(Constants.TYPE.VM,
						((VcloudTransporterHostInfo) (Object) job.getSourceTransporter()).getVmMorId(),
						Constants.TYPE.VIRTUAL_DISK, tempSpDiskName, RoleHint.sourceTransporter()).linkTo(Constants.TYPE.VM, sourceVm.getMOR().getVal(), Constants.TYPE.SNAPSHOT, tempSpName);
				jobVolatileObjectListener.reportCreation(rr2);

			}

			// The reported transport mode is the LAN set, independent of the hot-add check above.
			jobProgressListener.reportTransportModes(CollectionUtils.set(JobConstants.TRANSPORT_MODE.LAN), true);

			VcloudPluginSavepoint sp = new VcloudPluginSavepoint();

			VirtualMachineConfigInfo config = sourceVm.getConfig();

			VirtualDevice[] devices = config.getHardware().getDevice();
			Map<String, Boolean> diskMapping = job.getVmMappingInfo().getVdiskMapping();
			List<PboDisk> disks = new ArrayList<>(5);
			List<PboNic> nics = new ArrayList<>(5);
			// Devices without device info are skipped. A disk is kept only when the job's disk
			// mapping has an entry for its key whose value is true, while every NIC with device
			// info is kept.
			for (VirtualDevice device : devices) {
				if (device.getDeviceInfo() == null) {
					System.out.println("No device info, skipping.");
				} else if (device instanceof VirtualDisk) {
					boolean validDisk = false;
					// Disk keys are compared as decimal strings against the mapping keys, e.g.
					// device key 2000 matches "2000". The matching entry's value decides whether
					// the disk is kept.
					for (String diskName : diskMapping.keySet()) {
						if (diskName.equals(Integer.toString(device.getKey()))) {
							validDisk = diskMapping.get(diskName);
							break;
						}
					}
					// A disk whose key matches no mapping entry keeps validDisk false and is left
					// out of the savepoint.
					if (validDisk) {
						PboDisk disk = new PboDisk();
						// The device label serves as both identifier and name, so two disks with
						// the same label get the same identifier.
						disk.setIdentifier(device.getDeviceInfo().getLabel());
						disk.setName(device.getDeviceInfo().getLabel());
						disk.setCapacityKb(((VirtualDisk) device).getCapacityInKB());

						disks.add(disk);
					}
				} else if (device instanceof VirtualEthernetCard) {
					PboNic nic = new PboNic();
					// NICs are identified by MAC address and named by their device label.
					nic.setIdentifier(((VirtualEthernetCard) device).getMacAddress());
					nic.setName(device.getDeviceInfo().getLabel());
					nics.add(nic);
				}
			}


			// The name is cut at its last hyphen, so "app-server-3" becomes "app-server". A name
			// with no hyphen, or whose only hyphen is at index 0, is kept whole because idx is
			// then -1 or 0.
			String sourceVmName = sourceVm.getName();
			int idx = sourceVmName.lastIndexOf("-");
			if (idx > 0) {
				sourceVmName = sourceVmName.substring(0, idx);
			}
			// Memory is stored in bytes. Java evaluates the multiplications left to right, and the
			// result widens to long at the 1024L step, so 2048 MB becomes 2,097,152 and then
			// 2,147,483,648.
			sp.setHwVersion(config.getVersion())
					.setMemorySize((config.getHardware().getMemoryMB() * 1024 * 1024L))
					.setHwUuid(config.getUuid())
					.setCoreCount(config.getHardware().getNumCPU()).setCreated(now).setType(savepointType).setName(sourceVmName).setUuid(spUuid)
					.setVirtualDisks(disks).setVirtualNics(nics)
					.setSourceItemMetadata(job.getSourceVmMetadata());

			addConsumedSize(sp, job.getTargetBackupRepository());
			if (job.getTargetBackupObject() != null && boMap.containsKey(job.getTargetBackupObject().getIdentifier())) {
				bo = (VcloudPluginBackupObject) boMap.get(job.getTargetBackupObject().getIdentifier());
				savepoints = bo.getSavepoints();
				savepoints.add(sp);
			} else {
				savepoints = new ArrayList<>(5);
				savepoints.add(sp);
				bo = new VcloudPluginBackupObject();
				bo.setUuid(UUID.randomUUID().toString());
				bo.setLastUpdated(now);
				bo.setSavepoints(savepoints);
				bo.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VCLOUD_VM);

				addConsumedSize(bo, job.getTargetBackupRepository());
				md.addOrUpdateObject(bo);
			}

			RepositoryResponse p = repositoryService.updateRepo(job.getTargetBackupRepository(), md);
			if (!p.isSuccess()) {
				return ExtendedCallResultImpl.failed(false, null);
			}

			// This is the same early release as in backupVapp. From here on, a stop or failure
			// leaves the saved savepoint in the repository.
			if (locked.get()) {
				repositoryService.unlock(job.getTargetBackupRepository(), false);
				locked.set(false);
			}


			// The starting total is random in [100,000,000, 200,000,000), and uncompressed is 1.5
			// times that. For example, 140,000,000 gives 210,000,000.
			Long total = 100_000_000L + (long) ((Math.random() * 100_000_000L));
			Long totalUncompressed = (long) (total.longValue() * 1.5);
			// The loop sleeps 100 ms per pass until 1000 ms are counted, which makes ten passes.
			// Progress goes 1200, 2700, 4200, 5700, 7200, 8700, 10200 and then stays at 10200,
			// because it only grows while below 10000.
			int waitPeriod = 1000;
			int waited = 0;
			int progress = 1200;
			int progressIncrement = 1500;
			int waitTime = waitPeriod / 10; //this is to be interrupted at will
			// This first report passes waitPeriod, 1000, in the progress position.
			jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, waitPeriod, Job.JobState.RUNNING, ""));
			do {
				// The stop check runs at the top of each pass, so a stop request is seen within
				// about one 100 ms sleep.
				if (jobStopListener.isStopped()) {
					jobProgressListener.report(new VcloudVmBackupFinishedJobStateInfoImpl(Job.JobState.STOPPED));
					return ExtendedCallResultImpl.stopped();
				}
				jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, progress, Job.JobState.DATA_COPY, ""));
				Utils.sleepPeacefully(waitTime);
				waited += waitTime;
				if (progress < 10000) {
					progress += progressIncrement;
				}
				// Each pass adds 100,000,000 to the total and 150,000,000 to uncompressed. Over
				// the ten passes this adds 1,000,000,000 and 1,500,000,000 to the starting values.
				total += 100_000_000L;
				totalUncompressed += 150_000_000L;
				jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, progress, Job.JobState.DATA_COPY, ""));
			} while (waited < waitPeriod);

			jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, progress, Job.JobState.RUNNING, ""));
			VcloudPluginBackupObject boWithSingleSp = (VcloudPluginBackupObject) (new VcloudPluginBackupObject())
					.setSavepoints(CollectionUtils.arl(sp)).setLastUpdated(bo.getLastUpdated())
					.setConsumedSize(bo.getConsumedSize()).setUuid(bo.getUuid());
			// The finished report uses the totals after the loop, not the starting random values.
			jobProgressListener.report(new VcloudVmBackupFinishedJobStateInfoImpl(boWithSingleSp, total.longValue(),
					totalUncompressed.longValue()
					, new String[]{spUuid}));

			customStateListener.report(new byte[]{10, 11});
			return ExtendedCallResultImpl.succeeded();
		} finally {
			if (si != null) {
				si.getServerConnection().logout();
			}
		}
	}

	/**
	 * Opens a session to the target host, then reports progress in stages (2000, then 4000 after a
	 * 3 s sleep), checking for a stop request between stages. The target VM is created or looked
	 * up and reported with the finished state. VM creation failures return failed(false), and any
	 * other exception posts error17 and returns failed(true).
	 */
	private ExtendedCallResult doRecoveryBackup(BackupRecoveryJob job,
												JobProgressListener jobProgressListener,
												JobCustomStateListener customStateListener,
												JobStopListener jobStopListener, PluginEventListener jobEventListener) {
		ServiceInstance si = null;
		try {
			log.info("Starting BO recovery: " + job.getSourceBackupObject().getName());
			TargetHostInfo hostInfo = job.getTargetHostInfo();
			// The session is opened before the detached check, so a detached source repository
			// still connects and is then logged out in finally.
			si = VcloudUtils.createServiceInstance(hostInfo.getHost(),
					hostInfo.getPort(), hostInfo.getUsername(), hostInfo.getPassword());

			if (repositoryService.isDetached(job.getSourceBackupRepository().getUuid())) {
				return ExtendedCallResultImpl.failed(false, null);
			}
			jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 2000, Job.JobState.RUNNING, ""));
			if (jobStopListener.isStopped()) {
				jobProgressListener.report(new VcloudBackupRecoveryFinishedJobStateInfoImpl(0L, 0L, Job.JobState.STOPPED, "Stop signal was received."));
				return ExtendedCallResultImpl.stopped();
			}
			Utils.sleepPeacefully(3000L);
			jobProgressListener.report(new UnfinishedJobStateInfoImpl(0L, 0L, 4000, Job.JobState.DATA_COPY, ""));

			// These fixed totals appear only in a stop report sent at this point. After the check
			// they are replaced by random values in the same range as the backup path.
			long total = 1_000_000;
			long totalUncompressed = total * 2;
			if (jobStopListener.isStopped()) {
				jobProgressListener.report(new VcloudBackupRecoveryFinishedJobStateInfoImpl(total, totalUncompressed, Job.JobState.STOPPED, "Stop signal was received."));
				return ExtendedCallResultImpl.stopped();
			}

			total = 100_000_000L + (long) ((Math.random() * 100_000_000L));
			totalUncompressed = (long) (total * 1.5);
			jobProgressListener.report(new UnfinishedJobStateInfoImpl(total, totalUncompressed, 4000, Job.JobState
					.DATA_COPY, ""));

			VirtualMachine vm2 = null;
			try {
				// With no target VM, a new one is created under the job's target name. Otherwise
				// the existing VM is only looked up by identifier, and no data is written to it.
				if (job.getTargetVm() == null) {
					vm2 = createVmFromBackup(si, job.getTargetHostInfo(), job.getTargetVmName(),
							job.getMappingInfo(), job.getSourceBackupObject().getIdentifier());
				} else {
					vm2 = VcloudUtils.createVm(job.getTargetVm().getIdentifier(), si);
				}

			} catch (Exception e) {
				e.printStackTrace();
				// Here vm2 is still null, because both assignments above throw before they
				// complete, so the FAILED report carries no VM.
				jobProgressListener.report(new VcloudBackupRecoveryFinishedJobStateInfoImpl(total, totalUncompressed,
						Job.JobState.FAILED, vm2));
				return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
			}

			jobProgressListener.report(new VcloudBackupRecoveryFinishedJobStateInfoImpl(total, totalUncompressed,
					Job.JobState.SUCCEEDED, vm2));

			customStateListener.report(new byte[]{10, 11});

			log.info("Finished VM recovery.");
			return ExtendedCallResultImpl.succeeded();
		} catch (Exception e) {
			e.printStackTrace();
			// Failures outside VM creation, such as the connection or the detached check, land
			// here and set the first argument of failed to true.
			jobEventListener.create(NotificationService.ID.error17, e).post();
			return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
		} finally {
			if (si != null) {
				si.getServerConnection().logout();
			}
		}
	}

	/**
	 * Creates a minimal VM (128 MB, one CPU, fixed guest ID and annotation) on the target. The
	 * resource pool and datacenter VM folder come from the target host info, and the method waits
	 * for the creation task to finish. Every failure is rethrown as GenericException.
	 */
	private VirtualMachine createVmFromBackup(ServiceInstance si,
											  TargetHostInfo targetHostInfo,
											  String targetVmName,
											  BackupRecoveryMappingInfo mappingInfo,
											  String sourceBackupObjectUuid) throws GenericException {
		try {
			ResourcePool rp = null;
			ManagedObjectReference mor = new ManagedObjectReference();
			mor.setVal(targetHostInfo.getUuid());
			// A VDC target's UUID is used directly as a ResourcePool reference. Any other target
			// type is treated as a cluster, and its root resource pool is used.
			if (Constants.TYPE.VDC.equals(targetHostInfo.getType())) {
				mor.setType("ResourcePool");
				rp = new ResourcePool(si.getServerConnection(), mor);
			} else {
				mor.setType("ClusterComputeResource");
				ClusterComputeResource cr = new ClusterComputeResource(si.getServerConnection(), mor);
				rp = cr.getResourcePool();
			}

			VirtualMachineConfigSpec vmSpec = new VirtualMachineConfigSpec();
			vmSpec.setName(targetVmName);
			vmSpec.setAnnotation("Acme VMware replication emulator did this.");
			vmSpec.setMemoryMB(128L);
			vmSpec.setNumCPUs(1);
			vmSpec.setGuestId("sles10Guest");

			BackupRecoveryMappingInfo mapping = mappingInfo;
			// A null datastore UUID throws here, and the outer catch wraps the exception again.
			if (mapping.getDatastoreUuid() == null) {
				throw new GenericException("There is no target datastore mapping for " +
						sourceBackupObjectUuid + " BO. Using source ds.");
			}

			String dsName;
			// Both branches pick the same datastore name, so the mapping's datastore UUID matters
			// only for the null check above.
			if (mapping.getDatastoreUuid().equals("*")) {
				dsName = "datastore1 (3)";
			} else {
				dsName = "datastore1 (3)";
			}

			VirtualMachineFileInfo vmfi = new VirtualMachineFileInfo();
			vmfi.setVmPathName("[" + dsName + "]");
			vmSpec.setFiles(vmfi);
			Task task = null;
			// getVmFolder returns null when no datacenter is found above the pool. The resulting
			// NullPointerException is wrapped by the catch below.
			task = getVmFolder(rp).createVM_Task(vmSpec, rp, null);

			// waitForTask blocks until the task ends, and any status other than "success"
			// (ignoring case) throws GenericException.
			String result = task.waitForTask();
			if (!result.equalsIgnoreCase("success")) {
				System.out.println("VM could not be created: " + task.getTaskInfo().getError().getLocalizedMessage());
				throw new GenericException("VM already exists/cannot be created.");
			} else {
				System.out.println("VM created successfully");
			}

			// The result of a successful create task is the new VM's reference, which is turned
			// into a managed entity bound to the same connection.
			ManagedObjectReference resultMor = (ManagedObjectReference) task.getTaskInfo().getResult();
			return (VirtualMachine) MorUtil.createExactManagedEntity(si.getServerConnection(), resultMor);
		} catch (Exception e) {
			// This wraps every exception, including the GenericExceptions thrown above, in a new
			// GenericException.
			throw new GenericException(e);
		}
	}

	// walks up from the resource pool to its datacenter
	private Folder getVmFolder(ResourcePool rp) throws RemoteException {
		ManagedEntity parentEntity = rp.getParent();
		// The walk stops at the first Datacenter ancestor or at the top of the hierarchy. If it
		// reaches the top, the method returns null.
		while (null != parentEntity && !(parentEntity instanceof Datacenter)) {
			parentEntity = parentEntity.getParent();
		}
		return (parentEntity != null) ? ((Datacenter) parentEntity).getVmFolder() : null;
	}
}
