/*
 * Spring service that turns a recovery job run into an AWS EC2 instance recovery plugin request
 * and, once the plugin finishes, resolves the recovered instance in the target region.
 * preparePluginCall selects a savepoint and builds the volume map and NIC list from component
 * mappings. It then packs them, together with listeners and a lock service, into an
 * ExecuteJobRequest. analyzeTargetObject reads the plugin's last job state, looks the new instance
 * up by id and records its vid on the source object. Errors along both paths surface as
 * JobRunnerException.
 */
package com.company.product.hypervisors.aws.job.run.action.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.plugins.aws.job.common.AwsAccountInfo;
import com.company.product.api.plugin.plugins.aws.job.common.NicInfo;
import com.company.product.api.plugin.plugins.aws.job.recovery.instance.AwsEc2InstanceRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.aws.job.recovery.instance.AwsEc2InstanceRecoveryJob;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.discovery.core.AwsDiscoveryService;
import com.company.product.hypervisors.aws.discovery.core.call.AccountInstanceRequest;
import com.company.product.hypervisors.aws.discovery.core.call.AccountInstanceResponse;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.hypervisors.aws.job.run.action.listener.AwsJobPluginEventListener;
import com.company.product.hypervisors.aws.job.run.action.listener.AwsJobVolatileObjectListener;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.events.SelectedSavepointAbsentAlarm;
import com.company.product.services.job.run.processing.service.dataCopy.AbstractRecoveryVmService;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AwsRecoveryVmService extends AbstractRecoveryVmService {
	/**
	 * Used only by analyzeTargetObject, to look up the recovered instance by its id in the target
	 * region's account.
	 */
	@Autowired
	private AwsDiscoveryService awsDiscoveryService;

	/**
	 * Guards the cast in analyzeTargetObject; only the AWS recovery-finished state type counts as
	 * a finished recovery.
	 */
	@Override
	protected boolean isVmRecoveryFinishedJobStateInfo(JobStateInfo jobState) {
		return jobState instanceof AwsEc2InstanceRecoveryFinishedJobStateInfo;
	}

	/**
	 * Builds the plugin request from the source AMI, the chosen savepoint and the component
	 * mappings; the three listeners are passed through unchanged. Throws JobRunnerException via
	 * createVolumeMapping when no savepoint can be selected.
	 */
	public ExecuteJobRequest preparePluginCall(EventConstants.ACTIVITY activity, DateTime startTime, JobExecution jobExecution,
		SourceObject sourceObject, Ami sourceItem, String savePointVid, List<? extends ComponentMapping> componentMappings,
		String targetInstanceType, String targetKeyPairName, JobProgressListener progressListener,
		JobCustomStateListener customStateListener, JobStopListener stopListener) throws Exception {
		sourceObject = gr.reattach(sourceObject);
		jobExecution = gr.reattach(jobExecution);
		Job job = jobExecution.getJob();
		AwsEc2InstanceRecoveryJob pluginJob = new AwsEc2InstanceRecoveryJob();
		// Source credentials come from the discovery item of the source AMI's region, and the
		// account's region is set to that region's uuid.
		AwsDiscoveryItem sourceDi = sourceItem.getRegion().getDiscoveryItem();
		AwsAccountInfo sourceHostInfo = new AwsAccountInfo(sourceDi.getName(), sourceDi.getAccessKey(),
			sourceDi.getSecretAccessKey(), sourceItem.getRegion().getUuid());
		// A null or unparsable savepoint vid leaves spInfo null, so selectSavepoint receives a
		// null savepoint id.
		Pair<String, Long> spInfo = InventoryTypeService.fromVid(savePointVid);
		SavepointSelectionResponse spSelectionResult = savepointService
			.selectSavepoint(spInfo == null ? null : spInfo.getTwo(), sourceItem, true);
		// Without a savepoint vid the mappings are ignored for volumes, so every savepoint disk
		// gets its full size and a "no mapping" info message; NICs below still use the mappings.
		Map<String, Integer> volumeMapping = createVolumeMapping(job, sourceItem, savePointVid, spSelectionResult,
			savePointVid == null ? Collections.<ComponentMapping> emptyList() : componentMappings);
		List<NicInfo> nicList = createNicInfoList(componentMappings);
		JobOptions jobOptions = job.getJobOptions();
		String targetVmName = jobOperationUtilityService.createTargetObjectName(job.getType(),
			jobOptions.getNamingType(), sourceItem.getName(), sourceObject.getTargetName());
		// Only FORCE_MAGNETIC sets the conversion flag; any other mode, or a null mode, yields
		// false because equals is called on the constant.
		boolean convertToMagneticEbsVolume = JobOptions.EBS_VOLUME_MODE.FORCE_MAGNETIC.equals(jobOptions.getEbsVolumeMode());
		// The start time is shifted into the job's resolved timezone, and that one value feeds
		// both the date field and the English formatted string.
		DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());
		// The source AMI id sent to the plugin is the selected savepoint's name, and the last
		// savepoint uuid comes from the same savepoint; each call generates a new random plugin
		// job uuid.
		pluginJob.setName(job.getName()).setUuid(UUID.randomUUID().toString()).setJobStartDate(jobStart)
			.setSourceHostInfo(sourceHostInfo).setReplicaUuid(sourceItem.getReplicaUuid())
			.setSourceAmiId(spSelectionResult.getSavepoint().getName()).setNetworkInterfaces(nicList)
			.setVolumeMapping(volumeMapping).setTargetInstanceName(targetVmName)
			.setTargetInstanceType(targetInstanceType).setTargetKeyPairName(targetKeyPairName)
			.setLastSavepointUuid(spSelectionResult.getSavepoint().getUuid()).setPowerVmOn(true)
			.setConvertToMagneticEbsVolume(convertToMagneticEbsVolume)
			.setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10En()));
		// The plugin job starts from the custom state stored on the source object.
		pluginJob.setCustomState(sourceObject.getCustomState());
		// The volatile-object listener, the event listener and the lock service all act under the
		// system account.
		BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
		AwsJobVolatileObjectListener vol = new AwsJobVolatileObjectListener(volatileObjectService, gr, runAsService,
			accountInfo, job, sourceDi, null, sourceHostInfo.getRegion(), null, activity);
		PluginEventListener jel = new AwsJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity,
			integrationLocatorService, alerter, accountInfo, job, jobExecution, sourceObject, null, null, null, null);
		// Locks taken by the plugin are owned by the job and carry the recovery-job-run reason.
		PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService,
			LockOwner.create(job), LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN, accountInfo);
		return new ExecuteJobRequest().setJob(pluginJob).setJobProgressListener(progressListener)
			.setCustomStateListener(customStateListener).setJobVolatileObjectListener(vol).setJobStopListener(stopListener)
			.setJobEventListener(jel).setLockService(pluginLockService);
	}

	/** {@inheritDoc} */
	@Override
	public VirtualMachine analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, SourceObject sourceObject,
		SourceObjectInfo sourceInfo, boolean wasStopped) throws JobRunnerException {
		// The plugin gives us the recovered instance Id, which we then match with the instance Id in the target region
		// to resolve the target VM Vid.
		JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
		// A missing state, a state of another type or a stopped run skips the lookup, and the
		// method returns null below.
		if (lastJobState != null && isVmRecoveryFinishedJobStateInfo(lastJobState) && !wasStopped) {
			AwsEc2InstanceRecoveryFinishedJobStateInfo finishedJob = (AwsEc2InstanceRecoveryFinishedJobStateInfo)lastJobState;
			// A finished recovery that reports no instance id is an error (message no.vm2) rather
			// than a null result.
			if (finishedJob.getRecoveredInstanceId() == null) {
				throw new JobRunnerException(
					Lang.get("aws.services.jobrunner.jo.action.backup.recovery.no.vm2", sourceInfo.getName()));
			}
			sourceObject = gr.reattach(sourceObject);
			Ec2Instance newInstance;
			try {
				final String finalTargetLuVid = sourceObject.getTargetLuVid();
				// The target region is the inventory object behind the source object's target LU
				// vid. Its discovery item id is read inside the read closure, before the item is
				// used outside it.
				Region targetRegion = gr.readAndReturn(new ExecuteAndReturnClosure() {
					@Override
					public <T> T execute() throws Exception {
						Region result = (Region)InventoryUtils.getExisting(gr, finalTargetLuVid);
						result.getDiscoveryItem().getId();
						return (T)result;
					}
				});
				AccountInstanceRequest accountRequest = new AccountInstanceRequest().setDi(targetRegion.getDiscoveryItem())
					.setRegionUuid(targetRegion.getUuid()).setInstanceId(finishedJob.getRecoveredInstanceId());
				// If the lookup returns no instance, the target vid is neither set nor saved, and
				// the check after this block throws.
				AccountInstanceResponse accountResponse = awsDiscoveryService.accountInstance(accountRequest);
				newInstance = accountResponse.getEc2Instance();
				if (newInstance != null) {
					newInstance = gr.reattach(newInstance);
					sourceObject.setTargetVid(InventoryTypeService.toVid(newInstance));
					gr.save(sourceObject);
				}
			} catch (Throwable t) {
				throw new JobRunnerException(t);
			}
			// Fails when the recovered instance is not found or no target vid is recorded after the lookup.
			if (newInstance == null || sourceObject.getTargetVid() == null) {
				throw new JobRunnerException(
					Lang.get("aws.services.jobrunner.jo.action.backup.recovery.no.vm1", sourceInfo.getName()));
			}
			try {
				final SourceObject finalSourceObject = sourceObject;
				// Applying the pending edit changes runs as a separate write, after the target vid
				// has been saved, and works on a freshly reattached copy.
				gr.write(() -> {
					SourceObject so = gr.reattach(finalSourceObject);
					so.applyEditChanges();
					gr.save(so);
				});
				return newInstance;
			} catch (Exception e) {
				throw new JobRunnerException(e);
			}
		}
		return null;
	}

	/**
	 * Maps each disk identifier of the selected savepoint to its size in GiB, or to null when its
	 * mapping is skipped. The size is capacityInKb / 1024 / 1024 with integer division, so 8388608
	 * KB gives 8 and 1572864 KB (1.5 GiB) gives 1.
	 */
	private Map<String, Integer> createVolumeMapping(Job job, Identifiable sourceItem, String savepointVid,
		SavepointSelectionResponse selectionResult, List<? extends ComponentMapping> componentMappings)
		throws JobRunnerException {
		if (!selectionResult.hasSavepoint()) {
			throw new JobRunnerException(Lang.get("aws.services.jobrunner.jo.action.recovery.no.sp"));
		}
		Savepoint sp = selectionResult.getSavepoint();
		// When the latest savepoint was forced in place of the requested one, an alarm names the
		// requested vid and the savepoint actually used.
		if (selectionResult.isLatestSavepointForced()) {
			alarm(new SelectedSavepointAbsentAlarm(job, savepointVid, sp.getName(), sourceItem, true,
				describe(CommonConstants.HvType.AWS)));
		}
		// Only virtual-disk mappings are kept, keyed by source identifier; if two share an
		// identifier, the later one wins.
		Map<String, ComponentMapping> existingDiskMapping = new HashMap<>(4);
		for (ComponentMapping cm : componentMappings) {
			if (InventoryTypeService.isVirtualDisk(cm.getSourceVid())) {
				existingDiskMapping.put(cm.getSourceIdentifier(), cm);
			}
		}
		Map<String, Integer> volumeMapping = new HashMap<>(existingDiskMapping.size());
		// Iterates the savepoint's disks, not the mappings, so a mapping for a disk absent from
		// the savepoint has no effect.
		for (Disk disk : sp.getVirtualDisks()) {
			ComponentMapping mapping = existingDiskMapping.get(disk.getIdentifier());
			if (mapping != null) {
				// Skipped disks stay in the map with a null value rather than being removed, and
				// each one is reported through an info message.
				volumeMapping.put(disk.getIdentifier(),
					mapping.isSkipped() ? null : Integer.valueOf((int)(disk.getCapacityInKb() / 1024 / 1024)));
				if (mapping.isSkipped()) {
					alerter.l7info("aws.services.jobrunner.jo.action.skipped.per.job", disk.getIdentifier(),
						RenderingUtils.prettyEmpty(selectionResult.getSavepoint()));
				}
			} else {
				// A disk with no mapping is still recovered at full size, and an info message
				// records the missing mapping.
				alerter.l7info("aws.services.jobrunner.jo.action.recovery.disk.used.but.no.mapping",
					disk.getIdentifier(), RenderingUtils.prettyEmpty(selectionResult.getSavepoint()));
				volumeMapping.put(disk.getIdentifier(), (int)(disk.getCapacityInKb() / 1024 / 1024));
			}
		}
		return volumeMapping;
	}

	/**
	 * Builds one NicInfo per non-skipped NIC mapping. When the mapping's availability zone
	 * resolves, the NIC carries the zone name and security group names, with no subnet or IP.
	 * Otherwise it carries the subnet id, the primary IP and security group ids.
	 */
	private List<NicInfo> createNicInfoList(List<? extends ComponentMapping> componentMappings) {
		List<NicInfo> nicList = new ArrayList<>();
		for (ComponentMapping cm : componentMappings) {
			if (InventoryTypeService.isVirtualNic(cm.getSourceVid()) && !cm.isSkipped()) {
				NicInfo nicInfo = new NicInfo();
				String targetAvailabilityZoneId = null;
				String targetSubnetId = null;
				String primaryIp = null;
				AvailabilityZone availabilityZone = InventoryUtils.get(gr, cm.getAvailabilityZoneVid());
				if (availabilityZone != null) {
					targetAvailabilityZoneId = availabilityZone.getName();
				}
				// The subnet and primary IP are only used when no availability zone name was
				// found; a subnet vid that does not resolve leaves the subnet id null.
				if (targetAvailabilityZoneId == null) {
					primaryIp = cm.getPrimaryIp();
					Subnet subnet = InventoryUtils.get(gr, cm.getTargetVid());
					if (subnet != null) {
						targetSubnetId = subnet.getSubnetId();
					}
				}
				List<String> sgList = new ArrayList<>();
				// Security group vids that do not resolve are dropped without a message, so the
				// list can end up shorter than the mapping's list or empty.
				for (String sgVid : cm.getSecurityGroupVidList()) {
					SecurityGroup securityGroup = InventoryUtils.get(gr, sgVid);
					if (securityGroup != null) {
						sgList.add(targetAvailabilityZoneId == null ? securityGroup.getGroupId() : securityGroup.getName());
					}
				}
				// The network interface id is the mapping's source identifier.
				nicInfo.setNetworkInterfaceId(cm.getSourceIdentifier());
				nicInfo.setSubnetId(targetSubnetId);
				nicInfo.setSecurityGroupIds(sgList);
				nicInfo.setAvailabilityZoneId(targetAvailabilityZoneId);
				nicInfo.setPrimaryIp(primaryIp);
				nicList.add(nicInfo);
			}
		}
		return nicList;
	}
}
