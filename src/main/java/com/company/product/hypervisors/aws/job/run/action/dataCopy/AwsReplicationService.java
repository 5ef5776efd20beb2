/*
 * Runs the AWS EC2 side of a replication job. preparePluginCall builds the request that starts a
 * plugin replication run. It packs the source instance and target region into account infos, adds
 * an optional existing target AMI and its last savepoint, and attaches the listeners and lock
 * service. After the run, analyzeTargetObject reads the plugin's final state and records the
 * resulting AMI and its savepoints in inventory. applyTargetToLastPluginJob copies the stored
 * target AMI onto a plugin job. Inventory entities are reattached through gr before each use,
 * because callers may pass objects loaded elsewhere.
 */
package com.company.product.hypervisors.aws.job.run.action.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.plugins.aws.job.common.AwsAccountInfo;
import com.company.product.api.plugin.plugins.aws.job.common.Ec2AmiInfo;
import com.company.product.api.plugin.plugins.aws.job.common.Ec2InstanceInfo;
import com.company.product.api.plugin.plugins.aws.job.replication.AwsEc2ReplicationFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.aws.job.replication.AwsEc2ReplicationJob;
import com.company.product.hypervisors.aws.discovery.core.AwsDiscoveryService;
import com.company.product.hypervisors.aws.discovery.core.call.AccountAmiRequest;
import com.company.product.hypervisors.aws.discovery.core.call.AccountAmiResponse;
import com.company.product.hypervisors.aws.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.job.run.action.listener.AwsJobPluginEventListener;
import com.company.product.hypervisors.aws.job.run.action.listener.AwsJobVolatileObjectListener;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.service.dataCopy.AbstractReplicationService;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AwsReplicationService extends AbstractReplicationService {

	@Autowired
	private AwsDiscoveryService awsDiscoveryService;

	/**
	 * Returns the savepoint UUIDs of a finished run, or null if the last plugin state is not a
	 * replication-finished state. It also returns null if no AMI was produced and the job was
	 * stopped. Records the AMI in inventory, points the source object at it and saves the edit
	 * changes. Any failure is wrapped in JobRunnerException.
	 */
	@Override
	public String[] analyzeTargetObject(final RunDataCopyResponse runDataCopyResponse, final DateTime executionStartTime,
			SourceObject sourceObject, final SourceObjectInfo srcInfo, boolean wasStopped) throws JobRunnerException {
		String[] savePointUuidList = null;
		JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
		if (lastJobState != null && lastJobState instanceof AwsEc2ReplicationFinishedJobStateInfo) {
			AwsEc2ReplicationFinishedJobStateInfo finishedJob = (AwsEc2ReplicationFinishedJobStateInfo) lastJobState;
			// A null AMI id means the plugin produced no image. The else branch below chooses
			// between a quiet null return and an error.
			if (finishedJob.getAmiId() != null) {
				sourceObject = gr.reattach(sourceObject);
				try {
					final String finalTargetLuVid = sourceObject.getTargetLuVid();
					// The region is read inside a gr read. Its discovery item is accessed there,
					// so the later request builders can use it after the read ends.
					Region targetRegion = gr.readAndReturn(new ExecuteAndReturnClosure() {

						@SuppressWarnings("unchecked")
						@Override
						public <T> T execute() throws Exception {
							Region result = InventoryUtils.getExisting(gr, finalTargetLuVid);
							result.getDiscoveryItem().getId(); // touch object
							return (T) result;
						}
					});
					// The target AMI already recorded for this source object. It is null on a
					// first replication, or if the recorded AMI is no longer in inventory.
					Ami targetItem = InventoryUtils.get(gr, sourceObject.getTargetVid());

					try {
						AccountAmiRequest accountRequest = new AccountAmiRequest()
								.setDi(targetRegion.getDiscoveryItem()).setRegionUuid(targetRegion.getUuid())
								.setAmiId(finishedJob.getAmiId()).setReplicaUuid(finishedJob.getReplicaUuid());

						// Asks discovery to register the AMI the plugin reported under the target
						// region, tagged with the replica UUID. A returned AMI replaces the
						// previous target.
						AccountAmiResponse accountResponse = awsDiscoveryService.accountAmi(accountRequest);

						// reattach
						Ami updatedAmi = accountResponse.getAmi();
						// If discovery returns no AMI, targetItem stays the previously recorded
						// one and the target vid is not changed.
						if (updatedAmi != null) {
							updatedAmi = gr.reattach(updatedAmi);
							sourceObject.setTargetVid(InventoryTypeService.toVid(updatedAmi));

							gr.save(sourceObject);
							targetItem = updatedAmi;
						}
					} catch (AwsDiscoveryServiceException e) {
						// A discovery failure is fatal only when there is no earlier AMI to fall
						// back on. Otherwise it is sent to the alerter and savepoints are recorded
						// against the old target item.
						if (targetItem == null) {
							throw e;
						}
						alerter.error(e);
					}

					// Savepoints are recorded only when some AMI exists, either newly registered
					// or previously recorded. Otherwise savePointUuidList stays null.
					if (targetItem != null && finishedJob.getAmiId() != null) {
						Ec2Instance sourceInstance = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
						// The source instance's type is passed along, so each savepoint records
						// the instance type it was taken from.
						AccountSavepointsRequest request = new AccountSavepointsRequest()
								.setDi(targetRegion.getDiscoveryItem()).setRegionId(targetRegion.getUuid())
								.setAmi(targetItem).setReplicaUuid(finishedJob.getReplicaUuid())
								.setInstanceType(sourceInstance.getInstanceType());

						awsDiscoveryService.accountSavepoints(request);

						savePointUuidList = finishedJob.getSavepointUuid();
					}
				} catch (Throwable t) {
					throw new JobRunnerException(t);
				}

				// Even without a new AMI, a previously recorded target vid passes this check. Only
				// a source object that never had a target fails with the no-vm1 message.
				if (sourceObject.getTargetVid() != null) {
					try {

						final SourceObject finalSourceObject = sourceObject;
						// Reattaches inside the write so the edit changes are applied and saved
						// within that write.
						gr.write(() -> {
							SourceObject so = gr.reattach(finalSourceObject);
							so.applyEditChanges();
							gr.save(so);
						});

					} catch (Exception e) {
						throw new JobRunnerException(e);
					}
				} else {
					throw new JobRunnerException(
							Lang.get("aws.services.jobrunner.jo.action.replication.no.vm1", srcInfo.getName()));
				}
			} else {
				// A stopped job with no AMI is treated as normal. An unstopped one is an error.
				if (wasStopped) {
					// regular expected situation
					return null;
				} else {
					throw new JobRunnerException(
							Lang.get("aws.services.jobrunner.jo.action.replication.no.vm2", srcInfo.getName()));
				}
			}
		}
		return savePointUuidList;
	}

	/**
	 * Sets the replication target ami of the source object on the given plugin
	 * job, if the source object has an existing target.
	 * 
	 * @param pluginJob
	 * @param sourceObject
	 */
	@Override
	public void applyTargetToLastPluginJob(Job pluginJob, SourceObject sourceObject) {
		// A null plugin job is left alone and the source object is not reattached.
		if (pluginJob != null) {
			sourceObject = gr.reattach(sourceObject);

			if (sourceObject.getTargetVid() != null) {
				Ami ami = InventoryUtils.get(gr, (sourceObject.getTargetVid()));
				// The target vid may point to an AMI no longer in inventory. Then the plugin job
				// keeps whatever target it had. The cast requires the plugin job to be an
				// AwsEc2ReplicationJob.
				if (ami != null) {
					((AwsEc2ReplicationJob) pluginJob).setTargetAmi(new Ec2AmiInfo(ami.getAmiId()));
				}
			}
		}
	}

	/**
	 * Builds the ExecuteJobRequest for one plugin run. A null targetItem means no earlier AMI, so
	 * both the target AMI and the last savepoint are sent as null. Parameters are reattached
	 * before their associations are read.
	 */
	public ExecuteJobRequest preparePluginCall(EventConstants.ACTIVITY activity,
			com.company.product.services.job.management.core.model.Job replicationJob, JobExecution jobExecution,
			JobOptions jobOptions, SourceObject sourceObject, Ec2Instance sourceItem, Ami targetItem, String targetName,
			DateTime startTime, JobProgressListener progressListener, JobCustomStateListener customStateListener,
			JobStopListener stopListener, QuiescingService quiescingService) throws Exception {

		sourceObject = gr.reattach(sourceObject);
		replicationJob = gr.reattach(replicationJob);
		jobExecution = gr.reattach(jobExecution);
		com.company.product.services.job.management.core.model.Job currentJob = jobExecution.getJob();

		AwsEc2ReplicationJob pluginJob = new AwsEc2ReplicationJob();

		// Source and target account infos carry each discovery item's name and keys. The region
		// comes from the source instance for the source, and from the source object's target
		// region for the target.
		Region targetRegion = InventoryUtils.getExisting(gr, sourceObject.getTargetLuVid());
		AwsDiscoveryItem sourceDi = sourceItem.getDiscoveryItem();
		AwsDiscoveryItem targetDi = targetRegion.getDiscoveryItem();
		AwsAccountInfo sourceHostInfo = new AwsAccountInfo(sourceDi.getName(), sourceDi.getAccessKey(),
				sourceDi.getSecretAccessKey(), sourceItem.getRegion().getUuid());
		AwsAccountInfo targetHostInfo = new AwsAccountInfo(targetDi.getName(), targetDi.getAccessKey(),
				targetDi.getSecretAccessKey(), targetRegion.getUuid());
		Map<String, Boolean> volumeMapping = dataCopyProcessingService.createDiskMapping(sourceObject, sourceItem);
		// The annotation combines the application name with the current time in the shared
		// timestamp format.
		final String annotation = Lang.get("aws.services.job.execution.annotation", BrandingResolver
				.getApplicationName(), RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));

		JobOptions.APP_AWARE_MODE appAwareMode = jobOptions.getApplicationAwareMode();
		// Application-aware processing needs both a job mode other than NONE and the flag on the
		// source object. Ignoring its errors also requires mode VSS_IGNORE_ERRORS. For example,
		// VSS_IGNORE_ERRORS with the source flag off gives false for both.
		boolean useAppAware = !JobOptions.APP_AWARE_MODE.NONE.equals(appAwareMode) && sourceObject.getAppAwareEnabled();
		boolean appAwareIgnoreErrors = useAppAware && JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.equals(appAwareMode);

		// Timezone set
		DateTime jobStart = DatetimeUtils.toTimezone(startTime, replicationJob.resolveTimezone());

		String sourceInstanceId = sourceItem.getInstanceId();
		Ec2InstanceInfo sourceVm = new Ec2InstanceInfo(sourceInstanceId, sourceItem.getName());
		// With no credential vid, a null credential is passed to PluginDtoHelperService together
		// with the instance's host names or IPs.
		Credential credential = sourceObject.getCredentialVid() == null ? null
				: InventoryUtils.get(gr, sourceObject.getCredentialVid());
		Ec2AmiInfo targetAmi = null;
		if (targetItem != null) {
			targetAmi = new Ec2AmiInfo(targetItem.getAmiId());
		}
		// Each call gets a fresh random UUID, so every plugin run has its own job identity.
		final String uuid = UUID.randomUUID().toString();
		pluginJob.setName(currentJob.getName()).setUuid(uuid).setInitialAnnotation(annotation)
				.setJobStartDate(jobStart).setSourceHostInfo(sourceHostInfo).setTargetHostInfo(targetHostInfo)
				.setSourceVm(sourceVm).setTargetAmiName(targetName).setTargetAmi(targetAmi)
				.setVolumeMapping(volumeMapping)
				.setLastSavepointUuid(targetItem == null ? null : targetItem.getLastSavepointUuid())
				.setUseAppAwareProcessing(useAppAware).setIgnoreAppAwareProcessingFailure(appAwareIgnoreErrors)
				.setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10En()))
				.setCredential(PluginDtoHelperService.toPluginType(credential, sourceItem.getHostNameOrIps()))
				.setTimestampFormat(LocaleUtils.getTimestampFormat10En());

		// Custom state saved on the source object is handed back to the plugin so it can resume
		// from it.
		pluginJob.setCustomState(sourceObject.getCustomState());

		// One system account info is shared by the volatile-object listener, the event listener
		// and the lock service.
		BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
		AwsJobVolatileObjectListener vol = new AwsJobVolatileObjectListener(volatileObjectService, gr, runAsService,
				accountInfo, currentJob, sourceDi, targetDi, sourceHostInfo.getRegion(), targetHostInfo.getRegion(),
				activity);

		PluginEventListener jel = new AwsJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity,
				integrationLocatorService, alerter, accountInfo, currentJob, jobExecution, sourceObject, null, null,
				null, null);

		// Locks taken by the plugin are owned by the current job and tagged with the
		// replication-run reason.
		PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService,
				LockOwner.create(currentJob), LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN, accountInfo);

		// The caller's progress, custom-state and stop listeners and its quiescing service are
		// passed through unchanged.
		return new ExecuteJobRequest().setJob(pluginJob).setJobProgressListener(progressListener)
				.setCustomStateListener(customStateListener).setJobVolatileObjectListener(vol)
				.setJobStopListener(stopListener).setJobEventListener(jel).setQuiescingService(quiescingService)
				.setLockService(pluginLockService);
	}
}
