/*
 * Restores backups of a physical source held on tape cartridges into a VMware virtual machine, one
 * savepoint at a time, as a job object action. run builds the queue of savepoints once per
 * instance through the tape recovery service. It then calls runBySavepoint for each entry, giving
 * it its own progress window, and removes the entry only after success or skip. runBySavepoint
 * locks resources, builds the plugin request with preparePluginCall inside a read transaction,
 * runs the data copy between cartridge reading activity calls, and moves to the next cartridge
 * when a savepoint continues there. After the last savepoint, analyzeTargetObject accounts the
 * recovered VM on the job object, and closeLastPluginCall passes it to the final plugin job.
 */
package com.company.product.hypervisors.physical.job.run.action.jobObject.dataCopy.p2v;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.DiskMappingInfo;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.PhysicalToVmwareTapeBackupRecoveryJob;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.TapeBackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.vmware.transporter.model.VmwareTransporterHostInfo;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.physical.job.run.action.jobObject.dataCopy.AbstractDataCopyPhysical;
import com.company.product.hypervisors.physical.job.run.action.jobObject.listener.PhysicalJobPluginEventListener;
import com.company.product.hypervisors.physical.job.run.action.jobObject.mapping.p2v.RecoveryMappingResolver;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.vmware.discovery.core.model.DatacenterAware;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.job.run.action.dataCopy.VmwareTransporterVmResolver;
import com.company.product.hypervisors.vmware.job.run.action.dataCopy.call.ResolveTransporterVmResponse;
import com.company.product.hypervisors.vmware.job.run.action.listener.VmwareJobVolatileObjectListener;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobActionException;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.AggregatedJobObjectRunListener;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.job.tape.TapeCartridgeExecutionOrderState;
import com.company.product.services.job.run.processing.action.jobObject.bandwidth.BandwidthAllocationState;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr002;
import com.company.product.services.job.run.processing.action.jobObject.tape.state.RecoveryBackupFromTapeJobObjectState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.tape.RecoveryTapeBackupToVmJobService;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every bean lookup its own instance, so the savepoint queue and counters
 * below are kept per instance rather than shared across lookups.
 */
@Component("PhysicalToVmwareRecoveryTapeBackupDataCopy")
@Scope("prototype")
public class RecoveryTapeBackupDataCopy extends AbstractDataCopyPhysical {
	@Autowired
	private SavepointService savepointService;
	/**
	 * Qualified resolver that supplies the disk, NIC and config-file storage mappings used by
	 * preparePluginCall for the physical-to-VMware recovery.
	 */
	@Autowired
	@Qualifier("PhysicalToVmwareRecoveryMappingResolver")
	private RecoveryMappingResolver mappingResolver;

	@Autowired
	protected VmwareTransporterVmResolver vmwareTransporterVmResolver;
	@Autowired
	protected VmwarePluginDtoHelperService vmwarePluginDtoHelperService;
	@Autowired
	protected VmwareDiscoveryService vmwareDiscoveryService;
	@Autowired
	private RecoveryTapeBackupToVmJobService recoveryTapeBackupToVmJobService;
	@Autowired
	protected TapeCartridgeService tapeCartridgeService;


	/**
	 * Queue of savepoints still to recover. It is filled once, when the recovery state is first
	 * created, and run shrinks it as entries succeed or are skipped. With more than one savepoint
	 * it holds one extra entry: a copy of the last savepoint placed at the front.
	 */
	protected List<Savepoint> savepoints = new ArrayList<>();
	/**
	 * Number of savepoints returned by the recovery state, counted before the front copy is added.
	 * It divides the progress range and marks which iteration is the last.
	 */
	private int recoverySpCount = 0;
	/**
	 * Count of queue entries finished with OK or SKIPPED. It positions each progress window and
	 * reaches recoverySpCount on the final entry of a multi-savepoint queue.
	 */
	private int recoveredSpCount = 0;
	/**
	 * True when exactly one savepoint is recovered. It is passed to the plugin as the single
	 * recovery point flag and, when true, makes every iteration count as the last one.
	 */
	private boolean singleSavepoint = false;


	/** job types which this action processes */
	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.RECOVERY_VMS_FROM_TAPE);
	/** job object source types which this action processes  */
	private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(
			(HasTypeId) ResourceConstants.TYPE.BACKUP_OBJECT
	);



	/**
	 * Drives the recovery loop. Any throwable is logged and turned into a retryable failure, while
	 * FAILED or STOPPED results of a savepoint are returned unchanged after the data copy step is
	 * finished.
	 */
	@Override
	public RunJobObjectActionResponse run(final RunJobObjectActionRequest request) {
		try {
			JobObjectRunContext jobObjectRunContext = request.getContext();
			Job job = jobObjectRunContext.getJob();
			// Rejects jobs that are not tape VM recoveries and source objects that are not backup
			// objects before any state is touched.
			assertSupportedJob(job, SUPPORTED_JOB_TYPE);
			JobObject jobObject = (JobObject) this.gr.reattach(jobObjectRunContext.getSourceObject());
			assertSupportedSourceType(jobObject, SUPPORTED_JO_TYPE);

			// check if savepoints are already calculated, init them if not
			RecoveryBackupFromTapeJobObjectState recoveryState = request.getContext()
					.getActionState(RecoveryBackupFromTapeJobObjectState.class);
			// A missing state means the savepoints have not been calculated yet. When the state
			// already exists, the queue, counters and flag are left as they stand, so the loop
			// resumes with whatever this instance still holds.
			if (recoveryState == null) {
				// just create state in context where recovery backups will be stored
				RunJobObjectActionResponse response = this.recoveryTapeBackupToVmJobService.calcRecoverySavepoints(request);
				// On failure nothing is queued and the failed response goes straight back to the
				// caller.
				if (response.isFail()) return response;
				// get calculated savepoints from state
				recoveryState = request.getContext().getActionState(RecoveryBackupFromTapeJobObjectState.class);
				// The state is read again because calcRecoverySavepoints is what stores it in the
				// context.
				this.savepoints.addAll(recoveryState.getSavepointsForRecovery());

				recoverySpCount = this.savepoints.size();
				singleSavepoint = recoverySpCount == 1;
				// put a copy of the last sp at the top of the queue
				if (this.savepoints.size() > 1) {
					// Example: savepoints A, B, C become the queue C, A, B, C of four entries
					// while recoverySpCount stays 3, so the latest savepoint runs first and again
					// at the end.
					this.savepoints.add(0, this.savepoints.get(this.savepoints.size() - 1));
				}

				// The front copy is not marked as a next savepoint; runBySavepoint reads this flag
				// from the parent context each time it builds a plugin request.
				request.getParentContext().setNextSavepoint(false);
			}

			// init listeners
			JobObjectRunListener jobObjectRunListener = request.getJobObjectRunListener();
			// The original listener and its progress listener are kept apart from the aggregated
			// one: each savepoint window is cut from this progress listener, and progress after
			// each finished entry is reported to the original listener.
			ProgressListener progressListener = jobObjectRunListener.getProgressListener();
			// The aggregated listener gets the savepoint count so that progress for each savepoint
			// can be combined into one data copy step.
			AggregatedJobObjectRunListener aggregatedJobObjectRunListener =
					new AggregatedJobObjectRunListener(this.alerter, request.getJobObjectRunListener(), recoverySpCount);

			//recovery cycle
			int spProgressSpan = this.savepoints.isEmpty() ? 0 :
					(progressListener.isHighPrecision() ? 10000 : 100) / recoverySpCount;
			// The span is each savepoint's share of the progress range: 100, or 10000 at high
			// precision, divided by recoverySpCount. For 4 savepoints at normal precision it is
			// 25; an empty queue gives 0 and avoids the division. The explicit iterator lets
			// finished entries be removed inside the loop.
			for (Iterator<Savepoint> iterator = this.savepoints.iterator(); iterator.hasNext(); ) {
				// if job was stopped then immediately return STOPPED status
				if (isStopped()) {
					// The stop check runs before each entry, so finished entries stay removed and
					// the current one stays queued.
					return RunJobObjectActionResponse.stopped();
				}
				Savepoint savepoint = iterator.next();
				// get job object. if customState is not null then we was restarted
				jobObject = this.gr.reattach(jobObject);
				// A non-null custom state means this job object was restarted after a plugin
				// stored its recovery state. Only a fresh start logs the VM creation message.
				if (jobObject.getCustomState() == null) {
					this.alerter.l7info(
							Options.prefixedBy(jobObject, savepoint),
							"services.tape.job.action.run.sp.create.vm"
					);
				}
				// The numbered message, such as 1 of 3, is logged only for a single savepoint or
				// for a restarted job object.
				if (this.singleSavepoint || jobObject.getCustomState() != null) {
					this.alerter.l7info(
							Options.prefixedBy(jobObject, savepoint),
							"services.tape.job.action.run.sp",
							recoveredSpCount + 1, recoverySpCount
					);
				}
				// With more than one savepoint, only the entry processed once recoveredSpCount has
				// reached recoverySpCount is the last. For the queue C, A, B, C that is the final
				// C, which runs after three others have finished.
				boolean lastSavepoint = singleSavepoint || recoveredSpCount == recoverySpCount;

				// progress listeners
				int progress = recoveredSpCount * spProgressSpan;
				// Each entry reports within its own window: with span 25, the entry at
				// recoveredSpCount 1 reports between 25 and 50.
				ProgressListener spProgressListener = progressListener.withSpan(
						progress, ((recoveredSpCount + 1) * spProgressSpan)
				);
				aggregatedJobObjectRunListener.setProgressListener(spProgressListener);
				// The request now carries the aggregated listener, so runBySavepoint and the
				// plugin progress listener it builds report through it.
				request.setJobObjectRunListener(aggregatedJobObjectRunListener);

				// run recovery by current savepoint
				RunJobObjectActionResponse response =
						runBySavepoint(request, savepoint, lastSavepoint);
				// runBySavepoint turns its own exceptions into FAILED responses. Any result other
				// than the four below is thrown as unsupported and then caught by the outer
				// handler as a retryable failure.
				switch (response.getResult()) {
					case SKIPPED:
					case OK:
						// switch isNextSavepoint if current savepoint is not last one
						if (!savepoint.getId().equals(this.savepoints.get(this.savepoints.size() - 1).getId())) {
							// The id is compared with the queue's last entry, which is still
							// present at this point. For the queue C, A, B, C the flag stays false
							// after the first and the final C and is set after A and after B.
							request.getParentContext().setNextSavepoint(true);
						}
						// remove savepoint from queue to prevent such savepoint processing after restart
						iterator.remove();
						// errors on closing the last plugin call are only logged
						try {
							// Closing the final plugin call hands the recovered VM to it. A
							// failure there is only logged, so the savepoint still counts as done.
							if (lastSavepoint) {
								closeLastPluginCall(jobObject);
							}
						} catch (Throwable t) {
							this.alerter.error(t);
						}
						// Progress comes from the finished count: 2 finished at span 25 gives 50,
						// and the log shows that value divided by 100.
						recoveredSpCount++;
						progress = recoveredSpCount * spProgressSpan;
						jobObjectRunListener.reportProgress(progress);
						this.alerter.l7info(
								"services.jobrunner.jo.action.backup.done.sp",
								savepoint.getUuid(),
								progress / 100.0f
						);
						break;
					case FAILED:
					case STOPPED:
						// finish dataCopy step and return invoker's value
						aggregatedJobObjectRunListener.finishDataCopy();
						// The data copy step is finished before returning so the listener is not
						// left open; the entry itself stays queued.
						return response;
					default:
						throw new FeatureNotSupportedException("unknown response type: " + response.getResult());
				}
			}
			// finish dataCopy step and indicate that it is OK
			if (recoveredSpCount == 0) {
				// No entry finished, as with an empty queue, so the data copy step is marked
				// skipped rather than finished.
				aggregatedJobObjectRunListener.skipStepDataCopy();
			} else {
				aggregatedJobObjectRunListener.finishDataCopy();
			}
			return RunJobObjectActionResponse.succeeded();
		} catch (Throwable t) {
			this.alerter.error(t);
			// Marked retryable so the runner can retry after any unexpected error in the loop.
			return RunJobObjectActionResponse.failed(t).setCanRetry(true);
		}
	}

	/**
	 * Recovers one savepoint from the current cartridge and returns the plugin result. When the
	 * plugin fails because the savepoint continues on another cartridge, it selects the next
	 * cartridge and calls itself again for the same savepoint, so recursion depth grows by one per
	 * extra cartridge.
	 */
	private RunJobObjectActionResponse runBySavepoint(
			RunJobObjectActionRequest request, Savepoint savepoint, boolean lastSavepoint) {
		try {
			// select resources and lock them
			RunJobObjectActionResponse response = this.recoveryTapeBackupToVmJobService.selectAndLockJobResources(request, savepoint);
			// Without the selected and locked resources nothing is started, and the non-OK
			// response goes back to run.
			if (!response.isOk()) return response;

			// get common parts for further calculations
			JobRunContext jobRunContext = request.getParentContext();
			JobObjectRunContext jobObjectRunContext = request.getContext();
			Job job = jobObjectRunContext.getJob();
			// Reattached so the job object is read within the current transaction.
			JobObject jobObject = (JobObject) this.gr.reattach(jobObjectRunContext.getSourceObject());
			JobExecution jobExecution = this.gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
			TapeCartridgeExecutionOrderState tapeJobState =
					jobObjectRunContext.getParentContext().getActionState(TapeCartridgeExecutionOrderState.class);
			RecoveryBackupFromTapeJobObjectState recoveryState =
					request.getContext().getActionState(RecoveryBackupFromTapeJobObjectState.class);
			// get plugin service from hypervisor holder (held in job state)
			HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
			// get state with transporters and current disk
			SelectAndLockTransportersResponse detectionResponse =
					jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
			// srcInfo goes into the data copy request and supplies the name used in the errors of
			// analyzeTargetObject.
			SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();

			// get backup object
			BackupObject sourceItem = InventoryUtils.getExisting(this.gr, jobObject.getSourceVid());
			// get plugin service
			JobService pluginJobService = holder.getJobService(sourceItem.getHvType());

			// The plugin is told to process exactly one disk per call.
			int disksToProcess = 1; // we will get only 1 disk at a time
			TransporterHost sourceTransporter = detectionResponse.getSourceTransporter();
			TransporterHost targetTransporter = detectionResponse.getTargetTransporter();
			// get limit for concrete external transporter
			BandwidthAllocationState bandwidthAllocationState =
					jobObjectRunContext.getActionState(BandwidthAllocationState.class);

			// get current cartridge to read data from it
			TapeCartridge sourceCartridge = this.gr.reattach(recoveryState.getCurrentCartridge());
			// check if current savepoint in current cartridge still has savepoint parts to process
			boolean lastSavepointPart =
					this.recoveryTapeBackupToVmJobService.isLastSavepointPart(recoveryState.getCurrentSavepoint(), sourceCartridge);

			// Logs whether this is the last savepoint and whether this cartridge holds its last
			// part. preparePluginCall combines both flags into the plugin's last recovery point
			// flag.
			this.alerter.l7info(
					Options.prefixedBy(jobObject, savepoint, sourceCartridge),
					"services.tape.job.run.by.sp",
					lastSavepoint,
					lastSavepointPart
			);
			// prepare request for perform run job
			ExecuteJobRequest pluginJobRequest = this.gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override public <T> T execute() throws Exception {
					// The request is built inside a read transaction because preparePluginCall
					// loads and reattaches inventory entities. The savepoint handed over is the
					// recovery state's current savepoint, not this method's savepoint argument.
					// The bandwidth limit is null when no allocation state exists.
					return (T)
							RecoveryTapeBackupDataCopy.this.preparePluginCall(
									jobObject,
									jobExecution,
									sourceTransporter,
									targetTransporter,
									jobRunContext.getJobRunStatistics().getJobStarted(),
									disksToProcess,
									request.getJobObjectRunListener(),
									bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit(),
									sourceCartridge,
									recoveryState.getCurrentSavepoint(),
									lastSavepoint,
									lastSavepointPart,
									jobRunContext.isNextSavepoint()
							);
				}
			});

			//set is reading tape true
			this.recoveryTapeBackupToVmJobService.startReadingCartridgeActivity(
					// pass tape execution order state & its entries to operate with ones
					tapeJobState,
					sourceCartridge,
					// event initiator
					getCurrentInitiator(jobRunContext),
					// actual initiated by
					jobRunContext.getInitiatedByInfo()
			);

			// create request and run data copy via plugin services
			RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
					.setSrcInfo(srcInfo)
					.setPluginRequest(pluginJobRequest)
					.setPluginJobService(pluginJobService)
					.setContext(jobObjectRunContext);
			// The returned response keeps the last plugin job state and the plugin reason, which
			// are used by both branches below.
			RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);
			response = createResponse(runDataCopyResponse);
			// if job failed then finish the failed reading activity
			if (response.isFail()) {
				// The finished state is passed on only when the plugin reported a
				// TapeBackupRecoveryFinishedJobStateInfo; otherwise null is passed.
				TapeBackupRecoveryFinishedJobStateInfo jobStateInfo = null;
				if (runDataCopyResponse.getLastPluginJobState() != null
						&& runDataCopyResponse.getLastPluginJobState() instanceof TapeBackupRecoveryFinishedJobStateInfo) {
					jobStateInfo = (TapeBackupRecoveryFinishedJobStateInfo) runDataCopyResponse.getLastPluginJobState();
				}
				// The failed reading activity is closed, with the plugin reason converted to text,
				// before any attempt on another cartridge.
				this.recoveryTapeBackupToVmJobService.finishReadingFailedCartridgeActivity(
						job,
						jobObject,
						// for some failures plugin will return info about completed job
						jobStateInfo,
						// pass tape execution order state & its entries to operate with ones
						tapeJobState,
						sourceCartridge, this.recoveryTapeBackupToVmJobService.convertToReasonText(runDataCopyResponse.getPluginReason()),
						// event initiator
						getCurrentInitiator(jobRunContext),
						// actual initiated by
						jobRunContext.getInitiatedByInfo()
				);
				// in case such error nullify next savepoint execution process
				jobRunContext.setNextSavepoint(false);
				// if job was failed by incomplete savepoint then run next job
				if (runDataCopyResponse.isFailedByIncompleteSavepoint()) {
					// select next cartridge to resume restore of not finished savepoint
					response = this.recoveryTapeBackupToVmJobService.selectNextCartridge(request);
					// If no further cartridge can be selected, that response ends this savepoint.
					// Otherwise the same savepoint runs again with the same lastSavepoint flag,
					// reading the newly selected cartridge. Because next-savepoint has just been
					// cleared, the continuation is not flagged as a next savepoint.
					if (!response.isOk()) return response;
					// continue current savepoint processing
					return runBySavepoint(request, savepoint, lastSavepoint);
				}
				// otherwise return invocation with current failure handling
				else {
					return response;
				}
			}
			// if job was not failed by error but succeeded or stopped somehow
			if (response.isOk() || response.isStopped()) {
				// Stopped runs also finish reading normally, so the activity is closed for both
				// outcomes.
				this.recoveryTapeBackupToVmJobService.finishReadingCartridge(
						// pass tape execution order state & its entries to operate with ones
						tapeJobState,
						sourceCartridge, this.recoveryTapeBackupToVmJobService.convertToReasonText(runDataCopyResponse.getPluginReason()),
						// event initiator
						getCurrentInitiator(jobRunContext),
						// actual initiated by
						jobRunContext.getInitiatedByInfo()
				);
				// Only the final savepoint accounts the recovered VM. The stopped flag is passed
				// so that a VM not yet created is tolerated.
				if (lastSavepoint) {
					analyzeTargetObject(
							runDataCopyResponse, jobObject,
							srcInfo, response.isStopped()
					);
				}
			}

			return response;
		} catch(Throwable t) {
			this.alerter.error(t);
			// Exceptions are retryable unless they are a JobActionException whose isCanRetry
			// returns false.
			return RunJobObjectActionResponse.failed(t).setCanRetry(!(t instanceof JobActionException) || ((JobActionException) t).isCanRetry());
		}
	}

	/**
	 * Fixed weight for the run step, independent of the context, against a weight of 2 for the
	 * post-run step.
	 */
	@Override
	public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
		return 100;
	}

	@Override
	public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
		return 2;
	}

	/**
	 * Before the base class closes the last plugin call, puts the target VM into that plugin job;
	 * analyzeTargetObject may have recorded it on the job object. The cast requires the last
	 * plugin job to be a PhysicalToVmwareTapeBackupRecoveryJob, as built by preparePluginCall.
	 */
	@Override
	protected void closeLastPluginCall(SourceObject sourceObject)
			throws JobRunnerException {
		com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
		if (pluginJob != null) {
			// reattach source entity in next transaction because it can be changed
			JobObject jobObject = (JobObject) this.gr.reattach(sourceObject);
			// set target vm because it can be created within write data action
			if (jobObject.getTargetVid() != null) {
				// A missing VM leaves the plugin job's target VM as it was set when the request
				// was prepared.
				VirtualMachine vm = InventoryUtils.get(this.gr, jobObject.getTargetVid());
				if (vm != null) {
					((PhysicalToVmwareTapeBackupRecoveryJob) pluginJob).setTargetVm(
							new JobObjectInfo(vm.getMorId(), vm.getName())
					);
				}
			}
		}
		// The base class call runs whether or not a last plugin job exists.
		super.closeLastPluginCall(sourceObject);
	}

	// =================================================================================================================

	private ExecuteJobRequest preparePluginCall(
			JobObject jobObject, JobExecution jobExecution, TransporterHost sourceTransporter, TransporterHost targetTransporter,
			DateTime startTime, int disksToProcess, JobObjectRunListener jobObjectRunListener,
			@N Long bandwidthLimit, TapeCartridge tapeCartridge, Savepoint savepoint, boolean lastSavepoint,
			boolean lastSavepointPart, boolean nextSavepoint) throws Exception {
		// reattach entities because they can be used at non-current tx level
		jobObject = this.gr.reattach(jobObject);
		jobExecution = this.gr.reattach(jobExecution);

		Job job = jobObject.getJob();
		PhysicalToVmwareTapeBackupRecoveryJob pluginJob = new PhysicalToVmwareTapeBackupRecoveryJob();
		BackupObject sourceItem = InventoryUtils.getExisting(this.gr, jobObject.getSourceVid());
		// The target LU VID is split into a type and an id and must resolve to an existing entity,
		// whereas the target VM may be absent and then stays null.
		Pair<String, Long> targetLuInfo = InventoryTypeService.fromVid(jobObject.getTargetLuVid());
		Identifiable targetLu = InventoryUtils.getExisting(this.gr, targetLuInfo);
		VirtualMachine targetItem = InventoryUtils.get(this.gr, jobObject.getTargetVid());

		// The cast requires the target LU to expose a VMware discovery item, which supplies the
		// target host info and the transporter VM resolution.
		VmwareDiscoveryItem targetDi = ((DiscoveryItemAware<VmwareDiscoveryItem>) targetLu).getDiscoveryItem();
		// source transporter
		TransporterHostInfo sourceTransporterInfo = PluginDtoHelperService.toPluginType(sourceTransporter);
		// target transporter
		ResolveTransporterVmResponse targetTransporterVmResponse = targetTransporter != null ?
				this.vmwareTransporterVmResolver.resolveTransporterVm(targetDi, targetTransporter) : null;
		VmwareTransporterHostInfo targetTransporterInfo = null;
		// Target transporter info is built only when a target transporter was selected. Otherwise
		// the plugin gets null and the volatile object listener gets no transporter discovery
		// item.
		if (targetTransporter != null) {
			targetTransporterInfo = vmwarePluginDtoHelperService.toPluginType(
					targetTransporter,
					targetTransporterVmResponse.getHostInfo(),
					targetTransporterVmResponse.getVirtualMachine()
			);
		}

		TargetHostInfo targetHostInfo = this.vmwarePluginDtoHelperService.toPluginType(targetLu, targetDi);

		// The job object's savepoint VID selects the savepoint used for the disk and NIC mappings
		// and for the encryption info; a null VID passes a null id to selectSavepoint.
		Pair<String, Long> spInfo = InventoryTypeService.fromVid(jobObject.getSavepointVid());
		SavepointSelectionResponse spSelectionResult = this.savepointService.selectSavepoint(
				spInfo == null ? null : spInfo.getTwo(),
				sourceItem,
				false
		);

		Map<String, String> vdiskMapping = this.dataCopyProcessingService.createDiskMappingForRecovery(
				job, jobObject, getActivityType(), spSelectionResult, this.mappingResolver
		);
		// Converts the VDISK mapping into plugin disk mapping entries for this job object.
		List<DiskMappingInfo> listDisk = createListDiskMappingInfoFromDiskMapping(vdiskMapping, jobObject);
		Map<String, String> vnicMapping
				= this.dataCopyProcessingService.createNicMappingForRecovery(jobObject, spSelectionResult, this.mappingResolver);

		JobOptions jobOptions = job.getJobOptions();

		// target vm name
		String targetVmName = this.jobOperationUtilityService.createTargetObjectName(
				job.getType(), jobOptions.getNamingType(),
				sourceItem.getName(), jobObject.getTargetName()
		);

		// create initial annotation
		String annotation =
				Lang.get("physical.services.job.execution.annotation",
						BrandingResolver.getApplicationName(),
						RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));

		// folder
		String folderMorId = null;
		// The folder is optional; without one, the mapping carries a null folder MOR id.
		Folder folder = InventoryUtils.get(this.gr, jobObject.getTargetVmFolderVid());
		if (folder != null) folderMorId = folder.getMorId();

		String targetConfigStorageMorId = this.mappingResolver.resolveConfigFileTargetStorage(jobObject);
		BackupRecoveryMappingInfo mappingInfo = new BackupRecoveryMappingInfo(targetConfigStorageMorId, folderMorId, listDisk, vnicMapping);

		JobConstants.TRANSPORT_MODE transporterMode = DtoHelperService.convertTo(JobConstants.TRANSPORT_MODE.class, jobOptions.getTransporterMode());
		// Data encryption is on only for NORMAL encryption mode, and thin conversion only for
		// FORCE_THIN.
		boolean useEncryption =  JobOptions.ENCRYPTION_MODE.NORMAL.equals(jobOptions.getEncryptionMode());
		boolean convertToDiskToThin = JobOptions.THIN_DISK_MODE.FORCE_THIN.equals(jobOptions.getThinDiskMode());

		JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode =
				getNetworkAccelerationMode(sourceTransporter, targetTransporter, job, sourceItem, false);

		// The start time is moved into the job's resolved time zone and is sent both as a date and
		// as an English-formatted string.
		DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());

		BackupEncryptionInfo backupEncryptionInfo = this.savepointEncryptionOptionsService.getSavepointEncryptionInfo(
				spSelectionResult.getSavepoint(), jobObject.getEncryptionPasswordId());

		// An encrypted backup that still needs a password raises an EventBecr002 alarm and aborts
		// before any plugin call.
		if (backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword()) {
			alarm(new EventBecr002(job, sourceItem, describe(job)));
			throw new JobActionException(Lang.get("services.jobrunner.jo.action.backup.encryption.password.not.provided"), false);
		}

		// The transporter compatibility check runs only for encrypted backups, after the password
		// check has passed.
		if (backupEncryptionInfo.isUseBackupEncryption()) {
			validateCompatibleTransporter(job, sourceItem, sourceTransporter, targetTransporter);
		}

		// A fresh random UUID is set on every call, so each cartridge pass gets its own plugin job
		// identity. The last recovery point flag is true only when both the savepoint and the
		// cartridge part are the last.
		pluginJob
				.setName(job.getName())
				.setInitialAnnotation(annotation)
				.setUuid(UUID.randomUUID().toString())
				.setJobStartDate(jobStart)
				.setSourceTransporter(sourceTransporterInfo)
				.setTargetTransporter(targetTransporterInfo)
				.setDisksToProcess(disksToProcess)
				.setSourceBackupDataStorage(this.recoveryTapeBackupToVmJobService.getPluginBackupDataStorage(tapeCartridge))
				.setTargetHostInfo(targetHostInfo)
				.setNumberOfCpus(jobObject.getNumberOfCpus())
				.setNumberOfCores(jobObject.getNumberOfCores())
				.setMemorySize(jobObject.getMemorySize())
				.setSourceBackupObject(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
				.setTargetVm(targetItem == null ? null : new JobObjectInfo(targetItem.getMorId(), targetItem.getName()))
				// pass flag that only one savepoint will be recovered
				.setSingleRecoveryPoint(this.singleSavepoint)
				// pass flag that it is last savepoint to postprocess vm
				.setLastRecoveryPoint(lastSavepoint && lastSavepointPart)
				.setMappingInfo(mappingInfo)
				.setTargetVmName(targetVmName)
				.setSourceSavepointIdentifier(savepoint.getUuid())
				.setInternalSourceIdentifier(savepoint.getInternalSavepointIdentifier())
				.setNextSavepoint(nextSavepoint)
				.setPowerVmOn(jobOptions.getPowerVmsOn())
				.setGenerateMac(jobOptions.getGenerateMac())
				.setConvertToThinDisk(convertToDiskToThin)
				.setNetworkAccelerationMode(networkAccelerationMode)
				.setTransporterMode(transporterMode)
				.setEncryptData(useEncryption)
				.setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
				.setBandwidthLimit(bandwidthLimit)
				.setProfilingEnabled(jobOptions.isProfilingEnabled())
				.setBackupEncryptionInfo(backupEncryptionInfo);
		// set custom recovery state object for a case when we restart job
		pluginJob.setCustomState(jobObject.getCustomState());

		// One account info instance is shared by all listeners and by the lock service created for
		// this plugin call.
		BasicAccountInfo accountInfo = BasicAccountInfo.create();
		JobProgressListenerImpl jpl = new JobProgressListenerImpl(this.alerter, this.runAsService, sourceItem.getName(), targetVmName, accountInfo, jobObjectRunListener);

		// The custom state listener is given the job object; its custom state is what run checks
		// to detect a restart and what this method hands back to the plugin.
		JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(this.alerter, this.runAsService, this.gr, jobObject, accountInfo);
		VmwareJobVolatileObjectListener vol = new VmwareJobVolatileObjectListener(
				this.volatileObjectService, this.gr, this.runAsService, accountInfo, job, null,
				targetDi, null,
				targetTransporterVmResponse == null ? null : targetTransporterVmResponse.getDiscoveryItem(),
				this.activity
		);
		PluginEventListener jel = new PhysicalJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, this.activity, this.integrationLocatorService,  this.alerter, accountInfo, job, jobExecution, jobObject, sourceTransporter, targetTransporter, null, null);
		// pass lock service for the plugin
		PluginLockService pluginLockService = new PluginLockServiceImpl(
				this.alerter,
				this.runAsService,
				this.lockService,
				LockOwner.create(job),
				LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN,
				accountInfo
		);
		// The request bundles the plugin job with its listeners, the base class stop listener and
		// a lock service owned by the job under the REPLICATION_JOB_RUN reason.
		return new ExecuteJobRequest()
				.setJob(pluginJob)
				.setJobProgressListener(jpl)
				.setCustomStateListener(csl)
				.setJobVolatileObjectListener(vol)
				.setJobStopListener(getPluginStopListener())
				.setJobEventListener(jel)
				.setLockService(pluginLockService);
	}

	/**
	 * Accounts the VM recovered by the last savepoint and stores its VID on the job object. It
	 * throws JobRunnerException when no VM can be determined, unless the run was stopped before
	 * the plugin reported one.
	 */
	private void analyzeTargetObject(
			RunDataCopyResponse runDataCopyResponse,
			JobObject jobObject, final SourceObjectInfo srcInfo, boolean wasStopped)
	throws JobRunnerException {
		// if job was not finished then return from method with no exception (no VM will be accounted)
		JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
		// Any other last state, null included, means the plugin did not finish, so nothing is
		// accounted and no error is raised.
		if (!(lastJobState instanceof TapeBackupRecoveryFinishedJobStateInfo)) return;

		final TapeBackupRecoveryFinishedJobStateInfo finishedJob = (TapeBackupRecoveryFinishedJobStateInfo) lastJobState;

		// A finished state without a VM identifier is tolerated only for a stopped run.
		if (finishedJob.getRecoveredVmIdentifier() == null) {
			// if we stopped job before VM is created/accounted then we can ignore this error
			if (wasStopped) return;
			// otherwise the plugin reported no recovered VM
			throw new JobRunnerException(Lang.get("physical.services.jobrunner.jo.action.backup.recovery.no.vm2", srcInfo.getName()));
		}

		jobObject = this.gr.reattach(jobObject);
		try {
		// set target VM if was created
			final String targetVid = jobObject.getTargetLuVid();
			// The account request is built in a read transaction from the job object's target LU
			// VID, held in a local named targetVid, and from the LU's datacenter.
			AccountVirtualMachineRequest accountRequest = this.gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					DiscoveryItemAware<VmwareDiscoveryItem> targetLu = InventoryUtils.getExisting(RecoveryTapeBackupDataCopy.this.gr, targetVid);
					String morId = finishedJob.getRecoveredVmIdentifier();
					// The cast requires the target LU to be DatacenterAware.
					return (T) new AccountVirtualMachineRequest(morId, ((DatacenterAware)targetLu).getDatacenter());
				}
			});
			AccountVirtualMachineResponse accountResponse = this.vmwareDiscoveryService.accountVirtualMachine(accountRequest);
			VirtualMachine vm = accountResponse.getVm();
			// When accounting returns no VM the target VID is left unchanged, so a target VID
			// stored earlier can still pass the check below.
			if (vm != null) {
				vm = this.gr.reattach(vm);
				jobObject.setTargetVid(InventoryTypeService.toVid(vm));
				this.gr.save(jobObject);
			}
		} catch (Throwable t) {
			// Any failure while accounting is wrapped, so callers see only JobRunnerException.
			throw new JobRunnerException(t);
		}

		// now check is target VM is null, if so then we should produce an exception
		if (jobObject.getTargetVid() != null) {
			try {
				// apply edit changes to save them for JO as we modify it
				final JobObject finalJobObject = jobObject;
				// Edit changes are applied on a freshly reattached copy inside a write
				// transaction.
				this.gr.write(() -> {
					JobObject jo = this.gr.reattach(finalJobObject);
					jo.applyEditChanges();
					this.gr.save(jo);
				});
			} catch (Exception e) {
				throw new JobRunnerException(e);
			}
		} else {
			// No VM was accounted and none had been stored before, so the recovery is reported as
			// having produced no VM.
			throw new JobRunnerException(Lang.get("physical.services.jobrunner.jo.action.backup.recovery.no.vm1", srcInfo.getName()));
		}
	}

	/**
	 * Errors while resetting resources are only logged, so the base post-run step always runs.
	 */
	@Override
	public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
		try {
			this.recoveryTapeBackupToVmJobService.resetPreparedResources(request);
		} catch (Throwable t) {
			this.alerter.error(t);
		}
		return super.postRun(request);
	}

}
