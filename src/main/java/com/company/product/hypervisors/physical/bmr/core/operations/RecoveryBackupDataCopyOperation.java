/*
 * Runs the data copy step of a bare-metal recovery. It turns a recovery session and a pair of
 * transporters that are already selected and locked into a plugin job request, then hands that
 * request to the inherited data copy call. run loads the backup object, sizes the disk workload
 * from the allocated load and builds the request inside a resolver read closure. preparePluginCall
 * resolves the savepoint, its encryption settings and the disk mapping, then wires up listeners
 * that share one account info and the session's progress listener. Any failure is returned as a
 * retryable failed response instead of being thrown.
 */
package com.company.product.hypervisors.physical.bmr.core.operations;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.BareMetalRecoveryJob;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.BmrMappingInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.physical.bmr.core.call.SelectAndLockTransportersResponse;
import com.company.product.hypervisors.physical.bmr.core.listeners.BmrCustomStateListener;
import com.company.product.hypervisors.physical.bmr.core.listeners.BmrPluginEventListener;
import com.company.product.hypervisors.physical.bmr.core.listeners.BmrProgressListener;
import com.company.product.hypervisors.physical.bmr.core.listeners.BmrStopListener;
import com.company.product.hypervisors.physical.bmr.core.model.RecoveryInfo;
import com.company.product.hypervisors.physical.bmr.core.services.exception.BareMetalRecoveryServiceException;
import com.company.product.hypervisors.physical.job.run.action.jobObject.dataCopy.AbstractDataCopyPhysical;
import com.company.product.hypervisors.physical.job.run.action.jobObject.listener.PhysicalJobVolatileObjectListener;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.dataCopy.DataCopyProcessingService;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.integration.PluginEventIntegration;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.LocaleUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class RecoveryBackupDataCopyOperation extends AbstractDataCopyPhysical {

	@Autowired
	private PluginEventIntegration bmrPluginEventIntegration;

	@Autowired
	private SavepointService savepointService;

	@Autowired
	private DataCopyProcessingService dataCopyProcessingService;

	@Autowired
	private PluginService pluginService;

	@Autowired
	private RunAsService runAsService;

	@Autowired
	private LockService lockService;

	@Autowired
	private GenericResolver gr;

	@Autowired
	@Qualifier("AlerterDump")
	private Alerter alerterDump;

	/**
	 * Every plugin lock service this class creates uses this one owner, so all locks taken during
	 * a backup data copy are attributed to the same owner.
	 */
	private static LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("BMR - Backup data copy");

	/**
	 * Put in front of the target disk names from the session's disk mapping, so a mapped value
	 * "sda" becomes "/dev/sda".
	 */
	private static final String DISK_PREFIX = "/dev/";

	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
		return null;
	}

	/**
	 * Performs the copy for one recovery session. The detection response must already hold the
	 * locked source and target transporters and the allocated load, because all three feed the
	 * plugin request. The outcome of the inherited runDataCopyCall is converted by createResponse,
	 * and its result name is logged with the session id.
	 */
	public RunJobObjectActionResponse run(RecoveryInfo recoveryInfo,
		SelectAndLockTransportersResponse detectionResponse) {

		try {
			alerter.l7info("physical.bmr.recovery.backup.data.copy.starting", recoveryInfo.getSessionUuid());

			// The factory lambda below captures this log service, so each plugin instance it
			// creates writes to both the job alerter and the dump alerter.
			PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);

			// The holder gets a factory that maps a hypervisor type to a plugin type and creates a
			// plugin instance for it; only the physical type is requested below.
			HypervisorPluginHolder jobServiceHolder = new HypervisorPluginHolder(
				hvType -> {
					PluginConstants.PLUGIN_TYPE type = PluginDtoHelperService.toPluginType(hvType);
					return pluginService.createPluginInstance(type, pluginLogService, true);
				}
			);

			JobService pluginJobService = jobServiceHolder.getJobService(CommonConstants.HvType.PHYSICAL);

			// The object is looked up here for its name, and preparePluginCall reattaches it
			// inside the read closure before it uses it again.
			BackupObject backupObject =
				(BackupObject) InventoryUtils.getExisting(gr, recoveryInfo.getBackupObjectVid());

			SourceObjectInfo srcInfo = new SourceObjectInfo(
				recoveryInfo.getBackupObjectVid(),
				backupObject.getName(),
				null,
				CommonConstants.HvType.PHYSICAL,
				false
			);

			int disksToProcess = dataCopyProcessingService
				.determineProcessedDiskCount(false, detectionResponse.getAllocatedLoad(), 0);

			// The request is built inside gr.readAndReturn, so the savepoint, repository and
			// inventory lookups in preparePluginCall run within the resolver's read. Any exception
			// they throw, such as a missing savepoint, ends up in the catch below.
			ExecuteJobRequest pluginJobRequest =
				(ExecuteJobRequest) gr.readAndReturn(new ExecuteAndReturnClosure() {
					@Override
					public <T> T execute() throws Exception {
						return (T) preparePluginCall(
							recoveryInfo,
							backupObject,
							detectionResponse.getSourceTransporter(),
							detectionResponse.getTargetTransporter(),
							disksToProcess
						);
					}
				});

			RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
				.setSrcInfo(srcInfo)
				.setPluginRequest(pluginJobRequest)
				.setPluginJobService(pluginJobService)
				.setContext(null);

			RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);

			RunJobObjectActionResponse response = createResponse(runDataCopyResponse);

			alerter.l7info(
				"physical.bmr.recovery.backup.data.copy.done",
				recoveryInfo.getSessionUuid(),
				response.getResult().name()
			);

			return response;

		} catch (Throwable t) {
			alerter.error(t);
			return RunJobObjectActionResponse.failed(t).setCanRetry(true);
		}
	}

	/**
	 * Builds the plugin's BareMetalRecoveryJob and the listeners around it. It changes its inputs:
	 * the target transporter's logging level is overwritten, and the generated job UUID is written
	 * back onto recoveryInfo.
	 */
	private ExecuteJobRequest preparePluginCall(
		RecoveryInfo recoveryInfo,
		BackupObject sourceItem,
		TransporterHostInfo sourceTransporter,
		TransporterHostInfo targetTransporter,
		int disksToProcess) throws Exception {

		sourceItem = gr.reattach(sourceItem);

		BareMetalRecoveryJob pluginJob = new BareMetalRecoveryJob();

		// The target host is described only by the name and host of the session's transporter; the
		// other fields stay null.
		HostInfo targetHostInfo = new HostInfo(
			recoveryInfo.getTransporterHostInfo().getName(),
			recoveryInfo.getTransporterHostInfo().getHost(),
			null,
			null,
			null
		);

		// get savepoint
		Pair<String, Long> spInfo = InventoryTypeService.fromVid(recoveryInfo.getSavepointVid());
		// fromVid gives a pair whose second element is the savepoint id; when fromVid returns
		// null, a null id is passed to selectSavepoint.
		SavepointSelectionResponse spSelectionResult =
			savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(), sourceItem, false);

		// get encryption from savepoint
		BackupEncryptionInfo backupEncryptionInfo =
			savepointEncryptionOptionsService.getSavepointEncryptionInfo(spSelectionResult.getSavepoint(), null);

		// mapping
		Map<String, String> diskMapping = createDiskMappingForRecovery(
			recoveryInfo,
			sourceItem,
			spSelectionResult
		);

		BmrMappingInfo mappingInfo = new BmrMappingInfo(diskMapping);

		BackupRepository backupRepository = getSourceRecoveryRepository(sourceItem, spSelectionResult);

		// This changes the transporter object taken from the detection response, so the caller's
		// instance also carries the new level.
		targetTransporter.setLoggingLevel(
			GlobalSettingsService.isDebugMode() ? TransporterConstants.LOGGING_LEVEL.DEBUG :
				TransporterConstants.LOGGING_LEVEL.AUTO
		);

		// Each call gets a fresh random UUID, so a retried copy runs as a new plugin job. The
		// options are fixed: synthetic recovery, automatic network acceleration, no data
		// encryption, no profiling and no bandwidth limit. The savepoint's own encryption is
		// passed separately through backupEncryptionInfo.
		pluginJob.setName(Lang.get(
			"physical.bmr.job.name",
			sourceItem.getName(),
			targetTransporter.getHost(),
			recoveryInfo.getSessionUuid()
		))
			.setUuid(UUID.randomUUID().toString())
			.setJobStartDate(recoveryInfo.getExecutionStartTime())
			.setSourceTransporter(sourceTransporter)
			.setTargetTransporter(targetTransporter)
			.setDisksToProcess(disksToProcess)
			.setSourceBackupRepository(PluginDtoHelperService.toPluginType(gr, backupRepository, false))
			.setTargetHostInfo(targetHostInfo)
			.setSourceBackupObject(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
			.setMappingInfo(mappingInfo)
			.setSourceSavepointIdentifier(spSelectionResult.getSavepoint().getUuid())
			.setRecoveryType(PluginDtoHelperService.toPluginType(JobOptions.RECOVERY_TYPE.SYNTHETIC))
			.setNetworkAccelerationMode(JobConstants.NETWORK_ACCELERATION_MODE.AUTO)
			.setEncryptData(false)
			.setFormattedJobStartDate(LocaleUtils.toStringEnglish(
				recoveryInfo.getExecutionStartTime(), LocaleUtils.getTimestampFormat10())
			)
			.setProfilingEnabled(false)
			.setBandwidthLimit(null)
			.setBackupEncryptionInfo(backupEncryptionInfo);

		// The generated UUID is stored on the shared session object, overwriting any value set by
		// an earlier attempt.
		recoveryInfo.setPluginUuid(pluginJob.getUuid());

		pluginJob.setCustomState(recoveryInfo.getCustomState());

		// One account info instance is shared by the custom state, volatile object, event and lock
		// listeners created below.
		BasicAccountInfo accountInfo = BasicAccountInfo.create();
		BmrCustomStateListener csl = new BmrCustomStateListener(alerter, runAsService, recoveryInfo, accountInfo);

		PhysicalJobVolatileObjectListener vol = new PhysicalJobVolatileObjectListener(
			volatileObjectService,
			gr,
			runAsService,
			accountInfo,
			null,
			null,
			null,
			EventConstants.ACTIVITY.RECOVER_BACKUP
		);

		PluginEventListener jel = new BmrPluginEventListener(
			EventConstants.SOURCE.JOB_EXECUTION,
			EventConstants.ACTIVITY.RECOVER_BACKUP,
			bmrPluginEventIntegration,
			alerter,
			accountInfo,
			recoveryInfo.getSessionUuid(),
			recoveryInfo.getBackupObjectVid(),
			sourceTransporter,
			targetTransporter,
			InventoryTypeService.toVid(backupRepository)
		);

		PluginLockService pluginLockService = new PluginLockServiceImpl(
			alerter,
			runAsService,
			lockService,
			DEFAULT_LOCK_OWNER,
			LockingConstants.LOCK_REASON.BARE_METAL_RECOVERY,
			accountInfo
		);

		BmrProgressListener processListener = recoveryInfo.getProgressListener();

		// The stop listener wraps the progress listener held inside the session's
		// BmrProgressListener, and that BmrProgressListener is itself passed as the job progress
		// listener.
		JobStopListener jsl = new BmrStopListener(processListener.getProgressListener());

		return new ExecuteJobRequest()
			.setJob(pluginJob)
			.setJobProgressListener(processListener)
			.setCustomStateListener(csl)
			.setJobVolatileObjectListener(vol)
			.setJobStopListener(jsl)
			.setJobEventListener(jel)
			.setLockService(pluginLockService);
	}

	/**
	 * Builds the map the plugin uses to place each backed-up disk. Keys are the savepoint's disk
	 * identifiers and values are target device paths. Throws when the selection holds no
	 * savepoint.
	 */
	private Map<String, String> createDiskMappingForRecovery(
		RecoveryInfo recoveryInfo,
		BackupObject sourceItem,
		SavepointSelectionResponse selectionResult) throws BareMetalRecoveryServiceException {

		if (!selectionResult.hasSavepoint()) {
			throw new BareMetalRecoveryServiceException(Lang
				.get("physical.bmr.recovery.no.sp", recoveryInfo.getSessionUuid()));
		}

		Savepoint sp = selectionResult.getSavepoint();

		// When the selection reports that the latest savepoint was forced, recovery goes on with
		// it but logs a warning naming the requested savepoint vid and the savepoint actually
		// used.
		if (selectionResult.isLatestSavepointForced()) {
			alerter.l7warn(
				"physical.bmr.recovery.point.not.exists",
				recoveryInfo.getSessionUuid(),
				recoveryInfo.getSavepointVid(),
				sourceItem.getName(),
				sp.getName()
			);
		}

		Map<String, String> diskMapping = new HashMap<>();

		// Only disks whose inventory vid is a key in the session mapping are included; others are
		// skipped, and if none match the map is empty. Example: a disk whose vid maps to "sdb"
		// adds its identifier → "/dev/sdb". Two disks with the same identifier keep only the later
		// one.
		for (Disk disk : sp.getVirtualDisks()) {

			String diskVid = InventoryTypeService.toVid(disk);

			if (recoveryInfo.getDisksMapping().containsKey(diskVid)) {

				diskMapping
					.put(disk.getDiskIdentifier(), DISK_PREFIX + recoveryInfo.getDisksMapping().get(diskVid));
			}
		}

		return diskMapping;
	}

}
