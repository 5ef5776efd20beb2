/*
 * Assembles, but does not submit, the request that starts a VM recovery job in the hypervisor
 * plugin. It uses a reattached job execution and source object, the selected savepoint and an
 * optional NIC mapping. For realtime replica failover it also locates the journal service
 * transporter and requires an existing replica VM to be powered off. On that path it chooses
 * either a recovery point or the latest journal extent, and attaches a transporter lock and
 * transporter host info. Failures there raise an alarm event first and then throw an Exception
 * with a localized message, so callers get both a notification and an abort.
 */
package com.company.product.hypervisors.vmware.job.run.action.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.realtime.replication.model.JournalExtent;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.vm.VmRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.vm.VmRecoveryJobImpl;
import com.company.product.api.plugin.plugins.vmware.job.recovery.vm.VmRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.vmware.job.replication.RealtimeReplicationHostInfo;
import com.company.product.api.plugin.plugins.vmware.transporter.model.VmwareTransporterHostInfo;
import com.company.product.api.services.job.management.dto.RealtimeRecoveryPointDto;
import com.company.product.api.services.job.management.dto.RealtimeRecoveryPointResponseDto;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.NetworkService;
import com.company.product.hypervisors.vmware.job.run.action.dataCopy.call.ResolveTransporterVmResponse;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.mapping.RecoveryMappingResolver;
import com.company.product.hypervisors.vmware.job.run.action.listener.VmwareJobPluginEventListener;
import com.company.product.hypervisors.vmware.job.run.action.listener.VmwareJobVolatileObjectListener;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrf1;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrf2;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrf3;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrf5;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobException;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.TransporterExclusiveLock;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError18;
import com.company.product.services.job.run.processing.service.dataCopy.AbstractRecoveryVmService;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.realtimeRecoveryPoint.RealtimeRecoveryPoint;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.Utils;
import com.nakivo.nbr.controller.vmware.utils.Vm;
import com.nakivo.nbr.controller.vmware.utils.VmwareService;
import com.vmware.vim25.VirtualMachinePowerState;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class VmwareRecoveryVmService extends AbstractRecoveryVmService {

	/**
	 * Mode value compared with the latest journal extent's getMode(); when it matches and no time
	 * was selected, the failover uses that extent even if recovery points were returned.
	 */
	private static final Integer MODE_ROLLBACK = 1;

	@Autowired
	private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;

	/**
	 * The qualifier selects this resolver bean; it is only handed on to the NIC mapping builders,
	 * never called directly here.
	 */
	@Autowired
	@Qualifier("VmwareRecoveryMappingResolver")
	private RecoveryMappingResolver mappingResolver;

	@Autowired
	private NetworkService networkService;

	@Autowired
	private JobService jobService;

	@Autowired
	protected VmwareTransporterVmResolver vmwareTransporterVmResolver;

	/**
	 * Lets the inherited recovery logic recognise the plugin's finished-state object; any other
	 * JobStateInfo subtype yields false.
	 */
	@Override
	protected boolean isVmRecoveryFinishedJobStateInfo(JobStateInfo jobState) {
		return jobState instanceof VmRecoveryFinishedJobStateInfo;
	}

	/**
	 * Only builds the request; on the failover path it can throw after raising an alarm, for
	 * example when no journal service transporter is found or the replica VM is not powered off.
	 */
	public ExecuteJobRequest preparePluginCall(
			EventConstants.ACTIVITY activity,
			DateTime startTime,
			JobExecution jobExecution,
			SourceObject sourceObject,
			VirtualMachine sourceItem,
			String savePointVid,
			String targetName,
			VirtualMachine sourceItemOfReplicationJob,
			boolean isNetworkTestMode,
			JobProgressListener progressListener,
			JobCustomStateListener customStateListener,
			JobStopListener stopListener,
			boolean isRealtimeFailover
	) throws Exception {
		// Both parameters are replaced by the results of gr.reattach before any getter is read,
		// and every later step uses the returned instances.
		sourceObject = gr.reattach(sourceObject);
		jobExecution = gr.reattach(jobExecution);
		Job job = jobExecution.getJob();

		VmRecoveryJobImpl pluginJob = new VmRecoveryJobImpl();

		VmwareDiscoveryItem sourceDi = sourceItem.getDiscoveryItem();
		VmwareHypervisorHostInfo sourceHostInfo = vmwarePluginDtoHelperService.toPluginType(sourceDi);

		// Find selected savepoint for restore
		Pair<String, Long> spInfo = InventoryTypeService.fromVid(savePointVid);
		// If the vid cannot be parsed, spInfo is null and a null id is passed; if the response
		// holds no savepoint, the plugin gets a null source savepoint identifier.
		SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(
				spInfo == null ? null : spInfo.getTwo(),
				sourceItem,
				false
		);

		// Stays empty unless the job maps networks ALWAYS and a replication source VM is given;
		// test mode only changes which builder is used, and both receive the networks of the
		// recovery source VM's host.
		Map<String, String> vnicMapping = Collections.emptyMap();
		if (JobOptions.NETWORK_MAPPING_MODE.ALWAYS.equals(job.getJobOptions().getNetworkMappingMode()) && sourceItemOfReplicationJob != null) {
			List<Network> availableTargetNetworks = networkService.getNetworks(sourceItem.getHost());
			if (isNetworkTestMode) {
				vnicMapping = dataCopyProcessingService.createNicMappingFromNetworkMappingForFailoverJobInTestMode(
						job.getJobOptions(),
						sourceItemOfReplicationJob,
						sourceObject,
						mappingResolver,
						availableTargetNetworks
				);
			} else {
				vnicMapping = dataCopyProcessingService.createNicMappingFromNetworkMappingForFailoverJob(
						job.getJobOptions(),
						sourceItemOfReplicationJob,
						sourceObject,
						mappingResolver,
						availableTargetNetworks
				);
			}
		}

		VmRecoveryMappingInfo mappingInfo = new VmRecoveryMappingInfo(vnicMapping);

		// Converted once to the job's timezone and reused for both the date value and the English
		// formatted string, so the two always agree.
		DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());

		// Power-on and MAC generation are always off here, and a new random UUID is assigned on
		// each call.
		pluginJob.setName(job.getName())
				.setUuid(UUID.randomUUID().toString())
				.setJobStartDate(jobStart)
				.setSourceHostInfo(sourceHostInfo)
				.setSourceVm(new JobObjectInfo(sourceItem.getMorId(), sourceItem.getName()))
				.setMappingInfo(mappingInfo)
				.setTargetVmName(targetName)
				.setSourceSavepointIdentifier(spSelectionResult.getSavepoint() == null ? null : spSelectionResult.getSavepoint().getUuid())
				.setLastSavepointUuid(sourceItem.getLastSavepointUuid())
				.setPowerVmOn(false)
				.setGenerateMac(false)
				.setFormattedJobStartDate(
						LocaleUtils.toStringEnglish(
								jobStart,
								LocaleUtils.getTimestampFormat10()
						)
				);

		TransporterHost sourceTransporterHost = null;
		// Either the job type or the isRealtimeFailover flag enables this path; otherwise
		// sourceTransporterHost stays null for the event listener below.
		if (job.getType() == Job.TYPE.REAL_TIME_REPLICA_FAILOVER || isRealtimeFailover) {
			RealtimeRecoveryPoint realtimeRecoveryPoint = sourceObject.getSelectedRealtimeRecoveryPoint();
			// A null RemoveJournalDisks option counts as false.
			boolean removeJournalDisks = job.getJobOptions().getRemoveJournalDisks() == null ? false : job.getJobOptions().getRemoveJournalDisks();

			// A null time means no specific point was chosen; it lets an empty point list pass and
			// allows the latest journal extent to be used.
			Long time = realtimeRecoveryPoint == null ? null : realtimeRecoveryPoint.getTime();

			TransporterHost journalServiceTransporter = jobService.detectJournalServiceTransporter(sourceObject.getSourceVid());

			String journalServiceHost = journalServiceTransporter == null ? null : journalServiceTransporter.getHost();

			// Without a host name, EventError18 is alarmed and the call aborts before any lock or
			// remote request.
			if (journalServiceHost == null) {
				String reason = Lang.get("service.realtime.replication.selected.transporter.not.found");
				alarmInternalError(job, sourceObject, reason);
				throw new Exception(reason);
			}

			// Kept for the event listener built after this block.
			sourceTransporterHost = journalServiceTransporter;

			if (sourceObject.getTargetVid() != null) {
				// if target VM is not powered off, then throw error and stop job
				checkReplicaVmPowerOn(sourceObject);
			}

			// Throws after an alarm when a time was selected and no point matches; with a null
			// time the result may be null or empty.
			List<RealtimeRecoveryPointDto> realtimeRecoveryPoints = getRealtimeRecoveryPointDtos(job, sourceObject, time, journalServiceTransporter);

			JournalExtent latestJournalExtent = null;
			// handleError always throws, so execution only continues here when the service call
			// itself returned.
			try {
				latestJournalExtent = jobService.getLatestJournalExtent(journalServiceTransporter, sourceObject.getSourceVid());
			} catch (Throwable t) {
				handleError(job, sourceObject, journalServiceTransporter, t);
			}

			// Example: time null, one point returned and extent mode 1 takes this branch; time
			// null, one point and any other mode takes the else branch. With a selected time the
			// else branch always runs, and getRealtimeRecoveryPointDtos has already ensured a
			// non-empty list.
			if (time == null && (realtimeRecoveryPoints == null || realtimeRecoveryPoints.isEmpty() || latestJournalExtent.getMode() == MODE_ROLLBACK)) {
				pluginJob.setSelectedTime(null)
						.setJournalExtentId(latestJournalExtent.getId())
						.setJournalExtentTime(latestJournalExtent.getTime());
			} else {
				// The last list element wins; the lookup passed the selected time in both of its
				// time arguments.
				RealtimeRecoveryPointDto latestRealtimeRecoveryPoint = realtimeRecoveryPoints.get(realtimeRecoveryPoints.size() - 1);
				// The int extent id is passed as a string to match the setter used in the extent
				// branch.
				pluginJob.setSelectedTime(latestRealtimeRecoveryPoint.getTime())
						.setJournalExtentId(Integer.toString(latestRealtimeRecoveryPoint.getJournalExtentId()));
			}
			pluginJob.setRemoveJournalDisks(removeJournalDisks);
			pluginJob.setRealtimeReplicaFailover(true);
			// Connection info for the journal service is taken from the same transporter, with its
			// runtime key and fingerprint bytes.
			pluginJob.setJournalServiceHostInfo(new RealtimeReplicationHostInfo(
					journalServiceHost,
					33089,
					journalServiceTransporter == null ? null : journalServiceTransporter.getRuntimeInfo().getKeyInBytes(),
					journalServiceTransporter == null ? null : journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes()
			));
			// Locks the journal service transporter with the failover-run reason, separately from
			// the plugin lock service built below with the recovery-run reason.
			pluginJob.setTargetTransporterLock(
					TransporterExclusiveLock.createLock(
							lockService,
							journalServiceTransporter,
							LockingConstants.LOCK_REASON.REALTIME_REPLICA_FAILOVER_JOB_RUN
					)
			);

			// The journal transporter also serves as the plugin's source transporter; its VM and
			// host are resolved against the source discovery item and converted to plugin host
			// info.
			ResolveTransporterVmResponse targetTransporterVmResponse = vmwareTransporterVmResolver.resolveTransporterVm(
					sourceDi,
					journalServiceTransporter
			);
			VmwareTransporterHostInfo targetTransporterInfo = vmwarePluginDtoHelperService.toPluginType(
					journalServiceTransporter,
					targetTransporterVmResponse.getHostInfo(),
					targetTransporterVmResponse.getVirtualMachine()
			);
			pluginJob.setSourceTransporter(targetTransporterInfo);
		}

		// Custom state is passed on whichever path was taken.
		pluginJob.setCustomState(sourceObject.getCustomState());

		// Both listeners and the plugin lock service act under this system account.
		BasicAccountInfo runas = BasicAccountInfo.createSystem();
		VmwareJobVolatileObjectListener vol = new VmwareJobVolatileObjectListener(
				volatileObjectService,
				gr,
				runAsService,
				runas,
				job,
				sourceDi,
				null,
				null,
				null,
				activity
		);

		// Receives the journal transporter only on the failover path; otherwise null.
		PluginEventListener jel = new VmwareJobPluginEventListener(
				EventConstants.SOURCE.JOB_EXECUTION,
				activity,
				integrationLocatorService,
				alerter,
				runas,
				job,
				jobExecution,
				sourceObject,
				sourceTransporterHost,
				null,
				targetName,
				null,
				null
		);

		// The job itself is the lock owner for locks taken through this service.
		PluginLockService pluginLockService = new PluginLockServiceImpl(
				alerter,
				runAsService,
				lockService,
				LockOwner.create(job),
				LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN,
				runas
		);

		return new ExecuteJobRequest()
				.setJob(pluginJob)
				.setJobProgressListener(progressListener)
				.setCustomStateListener(customStateListener)
				.setJobVolatileObjectListener(vol)
				.setJobStopListener(stopListener)
				.setJobEventListener(jel)
				.setLockService(pluginLockService);
	}

	/**
	 * Get realtime recovery points list
	 * @param job
	 * @param sourceObject
	 * @param time
	 * @param journalServiceTransporter
	 * @return List<RealtimeRecoveryPointDto>
	 * @throws Exception
	 */
	private List<RealtimeRecoveryPointDto> getRealtimeRecoveryPointDtos(Job job,
			SourceObject sourceObject, Long time,
			TransporterHost journalServiceTransporter) throws Exception {
		// Stays null only if the call fails, and handleError then throws.
		List<RealtimeRecoveryPointDto> realtimeRecoveryPoints = null;

		try {
			// Queries the journal service with the transporter's host, key and fingerprint; the
			// selected time is passed twice, followed by fixed arguments.
			RealtimeRecoveryPointResponseDto realtimeRecoveryResponsePoint = jobService.getRealtimeRecoveryPoints(
					journalServiceTransporter.getHost(),
					journalServiceTransporter.getRuntimeInfo().getKeyInBytes(),
					journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes(),
					sourceObject.getSourceVid(),
					time,
					time,
					0,
					100,
					1
			);

			realtimeRecoveryPoints = realtimeRecoveryResponsePoint.getRealtimeRecoveryPointDtoList();
		} catch (Throwable t) {
			handleError(job, sourceObject, journalServiceTransporter, t);
		}

		// An empty or null result is only an error when a time was selected: EventRtrf1 is alarmed
		// and the call aborts.
		if (time != null && (realtimeRecoveryPoints == null || realtimeRecoveryPoints.size() == 0)) {
			BasicEvent event = new EventRtrf1(sourceObject.getName());
			alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
			throw new Exception(Lang.get("vmware.event.real.time.replication.rtrf1.recovery.point.not.available.text"));
		}

		return realtimeRecoveryPoints;
	}

	/**
	 * Handle error
	 * @param job
	 * @param sourceObject
	 * @param journalServiceTransporter
	 * @param t
	 * @throws Exception
	 */
	private void handleError(Job job,
			SourceObject sourceObject, TransporterHost journalServiceTransporter,
			Throwable t) throws Exception {
		// Every path through this method throws, so callers never continue after it; the original
		// throwable is logged first.
		alerter.error(t);
		// The root cause picks the event: connection timeout, refused or error gives EventRtrf3;
		// the SCSI controller limit gives EventRtrf5 naming the transporter; any other API error
		// gives EventError18 with the exception message.
		Throwable rootCause = Utils.getRootCause(t);
		if (rootCause instanceof RealtimeReplicationJobException) {
			RealtimeReplicationJobException ex = (RealtimeReplicationJobException) rootCause;
			switch (ex.getApiError()) {
				case CONNECTION_TIMEOUT:
				case CONNECTION_REFUSED:
				case CONNECTION_ERROR:
					BasicEvent event = new EventRtrf3(sourceObject.getName());
					alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
					throw new Exception(Lang.get("vmware.event.real.time.replication.rtrf3.journal.service.not.established.text"));
				case API_ERRCODE_SCSI_CONTROLLER_LIMIT_REACHED:
					event = new EventRtrf5(job, sourceObject.getName(), journalServiceTransporter);
					alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
					throw new Exception(Lang.get("vmware.event.real.time.replication.rtrf5.text"));
				default:
					String reason = ex.getMessage();
					alarmInternalError(job, sourceObject, reason);
					throw new Exception(reason);
			}
		}

		// Any other throwable becomes an EventError18 alarm and a new Exception carrying only its
		// message, without the original as cause.
		alarmInternalError(job, sourceObject, t.getMessage());
		throw new Exception(t.getMessage());
	}

	/**
	 * Also used by preparePluginCall when no journal transporter is found; the event is always
	 * described as realtime replica failover activity, whatever the caller.
	 */
	public void alarmInternalError(
			Job job,
			SourceObject sourceObject,
			String reason) {
		Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
		// The inventory item is cast to VirtualMachine to read its hypervisor type, so the source
		// vid must resolve to a VM.
		JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(
				EventConstants.ACTIVITY.REAL_TIME_REPLICA_FAILOVER,
				((VirtualMachine) sourceItem).getHvType(),
				sourceObject.getSourceVid()
		);
		BasicEvent event = new EventError18(
				job,
				sourceItem,
				reason,
				Lang.get("notification.error18.text.vm.learn.more"),
				jobTypeDescriptor
		);
		alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
	}

	/**
	 * Check replica VM power on
	 * @param sourceObject
	 * @throws Exception
	 */
	private void checkReplicaVmPowerOn(SourceObject sourceObject) throws Exception {
		// Reads the replica's current power state from the hypervisor through a VmwareService
		// built from its discovery item; any state other than poweredOff raises EventRtrf2 and
		// aborts.
		VirtualMachine replicateItem = InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
		VmwareDiscoveryItem replicateDi = replicateItem.getDiscoveryItem();
		VmwareHypervisorHostInfo replicateHostInfo = vmwarePluginDtoHelperService.toPluginType(replicateDi);
		VmwareService vmwareService = new VmwareService(replicateHostInfo);
		if (Vm.newObject(replicateItem.getMorId(), vmwareService).getRuntime().getPowerState() != VirtualMachinePowerState.poweredOff) {
			BasicEvent event = new EventRtrf2(replicateItem.getName());
			alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
			throw new Exception(Lang.get("vmware.event.real.time.replication.rtrf2.replica.power.on.text"));
		}
	}

}
