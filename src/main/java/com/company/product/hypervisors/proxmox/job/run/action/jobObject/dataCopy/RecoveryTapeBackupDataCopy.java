/*
 * Restores a Proxmox virtual machine from backup savepoints stored on tape, as the data-copy
 * action of a recovery-from-tape job. run asks the tape recovery service for the savepoints to
 * restore and processes them in a loop through runBySavepoint, giving each one its own slice of
 * the progress range. runBySavepoint locks resources, builds the plugin job in preparePluginCall,
 * and brackets the data copy with cartridge start and finish activities. On an
 * incomplete-savepoint failure it retries on another cartridge. After the last savepoint,
 * analyzeTargetObject registers the recovered VM in inventory, and closeLastPluginCall and postRun
 * release what the run held.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.TapeBackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.TapeBackupRecoveryJobImpl;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.proxmox.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.job.run.action.jobObject.mapping.RecoveryMappingResolver;
import com.company.product.hypervisors.proxmox.job.run.action.listener.ProxmoxJobPluginEventListener;
import com.company.product.hypervisors.proxmox.job.run.action.listener.ProxmoxJobVolatileObjectListener;
import com.company.product.hypervisors.proxmox.plugin.ProxmoxPluginDtoHelperService;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.util.ProxmoxIdentifierUtil;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.HasTypeId;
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
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.TransporterExclusiveLock;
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
import com.company.product.services.tape.device.library.core.TapeLibraryService;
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
 * Prototype scope gives each lookup its own instance, so the savepoint list and counters below
 * belong to one bean instance and persist between calls of run on it.
 */
@Component("ProxmoxRecoveryTapeBackupDataCopy")
@Scope("prototype")
public class RecoveryTapeBackupDataCopy extends AbstractDataCopyProxmox {

	@Autowired
	private SavepointService savepointService;

	/**
	 * Supplies the disk, NIC and config-file storage mappings that preparePluginCall sends to the
	 * plugin.
	 */
	@Autowired
	@Qualifier("ProxmoxRecoveryMappingResolver")
	private RecoveryMappingResolver mappingResolver;
	
	/**
	 * Owns the tape-specific steps: savepoint calculation, resource locking, cartridge selection
	 * and the cartridge reading activities.
	 */
	@Autowired
	private RecoveryTapeBackupToVmJobService recoveryTapeBackupToVmJobService;	

	@Autowired
    protected TapeCartridgeService tapeCartridgeService;
	
	@Autowired
    protected TapeLibraryService tapeLibraryService;	

	/**
	 * Items can be removed, if they are processed successfully
	 */
	protected List<Savepoint> savepoints;
	
	/**
	 * contains total savepoint count
	 */
    private int recoverySpCount;
    
    /**
     * counts already processed savepoints
     */
    private int recoveredSpCount;

    /**
     * true if only one savepoint is recovered
     */
    private boolean singleSavepoint;

	/**
	 * run rejects any job whose type is outside this set, so this action serves only recovery of
	 * VMs from tape.
	 */
	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.RECOVERY_VMS_FROM_TAPE);

	/**
	 * The job object's source must be a backup object; run checks this before any tape work
	 * starts.
	 */
	private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set((HasTypeId) ResourceConstants.TYPE.BACKUP_OBJECT);

    /**
     * Starts with an empty list and zero counters; run fills them only on the first call, when no
     * recovery state exists yet.
     */
    public RecoveryTapeBackupDataCopy() {
    	savepoints = new ArrayList<>();
    	recoverySpCount = 0;
    	recoveredSpCount = 0;
    	singleSavepoint = false;
    }
	
	/**
	 * Returns succeeded when every queued savepoint finished OK or SKIPPED. On FAILED or STOPPED
	 * it returns that response and leaves the unprocessed savepoints in the list. Any thrown error
	 * becomes a retryable failure.
	 */
	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
		try {
			JobObjectRunContext jobObjectRunContext = request.getContext();
			Job job = jobObjectRunContext.getJob();
			assertSupportedJob(job, SUPPORTED_JOB_TYPE);
			// Reattaching binds the context's job object to the current persistence session before
			// its fields are read.
			JobObject jobObject = gr.reattach(jobObjectRunContext.getSourceObject());
			
			// only backup objects are supported as source
			assertSupportedSourceType(jobObject, SUPPORTED_JO_TYPE);
			
			// A null state means this is the first run for this job object, so the savepoints have
			// not been calculated yet.
			RecoveryBackupFromTapeJobObjectState recoveryState = request.getContext().getActionState(RecoveryBackupFromTapeJobObjectState.class);
			
			// On later runs this block is skipped, and the loop resumes with whatever savepoints
			// are still left in this instance's list.
			if (recoveryState == null) {
		        // calculates savepoints for recovery if run for the first time
				RunJobObjectActionResponse response = recoveryTapeBackupToVmJobService.calcRecoverySavepoints(request);
		        if (response.isFail()) {
		            return response;
		        }
		        
				// Read again because calcRecoverySavepoints stores a new state in the context; the
				// variable read earlier was null.
				recoveryState = request.getContext().getActionState(RecoveryBackupFromTapeJobObjectState.class);
		        
				this.savepoints.addAll(recoveryState.getSavepointsForRecovery());
		        // The count is taken before the duplicate is inserted below, so it counts distinct
		        // savepoints, not list entries.
		        this.recoverySpCount = savepoints.size();
		        this.singleSavepoint = this.recoverySpCount == 1;
		        
		        // copies last savepoint to first place (some logic can be based on isNextSavepoint())
		        if (this.savepoints.size() > 1) {
		        	// Example: savepoints A,B,C become C,A,B,C while recoverySpCount stays 3. The
		        	// loop then makes four passes, and only the fourth has recoveredSpCount equal
		        	// to 3, which makes it the last.
		        	Savepoint lastSavepoint = this.savepoints.get(this.savepoints.size() - 1);
		        	this.savepoints.add(0, lastSavepoint);
		        }

		        // reset previous value
	            request.getParentContext().setNextSavepoint(false);
			}			
	        
	        // all progress listeners
	        JobObjectRunListener jobObjectRunListener = request.getJobObjectRunListener();
	        // The original listener is kept here because the request's listener is replaced by the
	        // aggregated one inside the loop, and overall progress is still reported through this
	        // one.
	        ProgressListener progressListener = jobObjectRunListener.getProgressListener();
	        // Aggregates step reporting across recoverySpCount savepoints so the job object
	        // reports as one data copy.
	        AggregatedJobObjectRunListener aggregatedJobObjectRunListener = new AggregatedJobObjectRunListener(alerter, request.getJobObjectRunListener(), this.recoverySpCount);
			// The empty check prevents division by zero when there is nothing to restore. Example:
			// 4 savepoints at normal precision give a span of 100/4 = 25 per savepoint, or 10000/4
			// = 2500 at high precision.
			int savepointProgressSpan = this.savepoints.isEmpty() ? 0 : ((progressListener.isHighPrecision()?10000:100) / this.recoverySpCount);

			// run for each savepoint separately
			Iterator<Savepoint> iterator = this.savepoints.iterator();
			// Processed savepoints are removed through the iterator, so the list always holds only
			// the work still pending.
			while (iterator.hasNext()) {
				
				// Checked before each savepoint, so a stop request takes effect between
				// savepoints; the current savepoint stays in the list.
				if (isStopped()) {
					return RunJobObjectActionResponse.stopped();
				}
				
				Savepoint savepoint = iterator.next();
				// Reattached on every pass because earlier passes may change the job object, such
				// as its custom state or target.
				jobObject = gr.reattach(jobObject);

				// Say user that VM will be created from savepoint
				if (jobObject.getCustomState() == null) {
					// A null custom state means no VM has been created for this job object yet, so
					// this pass will create it.
					alerter.l7info(Options.prefixedBy(jobObject, savepoint), "services.tape.job.action.run.sp.create.vm");
				}
				
				// The savepoint counter message is logged for a single savepoint or once a custom
				// state exists, counting from 1 (e.g. 1 of 3).
				if (this.singleSavepoint || jobObject.getCustomState() != null) {
					alerter.l7info(Options.prefixedBy(jobObject, savepoint), "services.tape.job.action.run.sp", this.recoveredSpCount+1, this.recoverySpCount);
				}

				// With the duplicated first entry, this becomes true only on the pass after all
				// recoverySpCount savepoints have been counted.
				boolean lastSavepoint = this.singleSavepoint || this.recoveredSpCount == this.recoverySpCount;
				
				int savepoiontStartProgress = this.recoveredSpCount*savepointProgressSpan;
				// Example: with span 25, the second pass (recoveredSpCount 1) reports inside the
				// range 25 to 50 of the parent listener.
				ProgressListener savepointProgressListener = progressListener.withSpan(savepoiontStartProgress, (this.recoveredSpCount+1)*savepointProgressSpan);
				aggregatedJobObjectRunListener.setProgressListener(savepointProgressListener);
				// runBySavepoint and preparePluginCall read the listener from the request, so this
				// swap sends the plugin's progress into the current savepoint's range.
				request.setJobObjectRunListener(aggregatedJobObjectRunListener);
				
				RunJobObjectActionResponse response = runBySavepoint(request, savepoint, lastSavepoint);

				// SKIPPED counts as done in the same way as OK: the savepoint is removed and the
				// counter advances.
				switch (response.getResult()) {
					case SKIPPED:
					case OK:
						// Comparing with the current last list entry means the leading duplicate
						// and the real last savepoint leave the flag unchanged, while the ones in
						// between set it to true.
						if (!savepoint.getId().equals(this.savepoints.get(this.savepoints.size() - 1).getId())) {
							// any "next savepoint" request cascades forward for all subsequent savepoints
							request.getParentContext().setNextSavepoint(true);
						}
			            // Removal happens only on success, so a failed savepoint stays queued for
			            // a retry of the job object.
			            iterator.remove();
			            
						// close last plugin job after the last savepoint
						try {
							if (lastSavepoint) {
								// Errors are only logged, so a problem while closing the plugin
								// job cannot turn a finished restore into a failure.
								closeLastPluginCall(jobObject);
							}
						} catch (Throwable t) {
							alerter.error(t);
						}

						// Incremented after closing, so lastSavepoint on the next pass and the
						// progress below both see the new count.
						this.recoveredSpCount++;
						// update progress
						int currentProgress = this.recoveredSpCount*savepointProgressSpan;
						// Reports the total for completed savepoints, e.g. 2 done with span 25
						// reports 25*2 = 50.
						jobObjectRunListener.reportProgress(currentProgress);
						alerter.l7info("services.jobrunner.jo.action.backup.done.sp", 
								savepoint.getUuid(), currentProgress/100f);
						break;
					case FAILED:
					case STOPPED:
						// Closes the aggregated data-copy step before returning, so the step is
						// finished even when the loop ends early.
						aggregatedJobObjectRunListener.finishDataCopy();
						// cannot process other savepoints, if current fails - keep rest savepoints for processing during next run
						return response;
					default:
						// Any other result is treated as an error and reaches the outer catch,
						// which turns it into a retryable failure.
						throw new FeatureNotSupportedException("unknown response type: " + response.getResult());
				}
			}

			// mark that job oject does not have savepoints to copy
			if (this.recoveredSpCount == 0) {
	            // A count of zero means no savepoint was processed on this call, so the data-copy
	            // step is marked skipped instead of finished.
	            aggregatedJobObjectRunListener.skipStepDataCopy();
			} else {
	            aggregatedJobObjectRunListener.finishDataCopy();
			}

			return RunJobObjectActionResponse.succeeded();
		} catch (Throwable t) {
			// Catches every Throwable, including assertion failures from the type checks above, so
			// the runner always receives a response.
			alerter.error(t);
			return RunJobObjectActionResponse.failed(t).setCanRetry(true);
		}
	}	
	
	/**
	 * Runs job object recovery by savepoint
	 * @param request
 	 * @param savepoint - current processing savepoint
 	 * @param lastSavepoint - true if it is the last savepoint to process
	 * @return response with status
	 */
	private RunJobObjectActionResponse runBySavepoint(RunJobObjectActionRequest request, Savepoint savepoint, boolean lastSavepoint) {

		// Restores one savepoint from the current cartridge in recoveryState. It returns early if
		// locking or cartridge selection fails. It calls itself again after switching cartridges
		// when the failure was caused by an incomplete savepoint.
		try {
			// Must run first: the transporters and bandwidth states read from the context below
			// are set during this selection.
			RunJobObjectActionResponse response = recoveryTapeBackupToVmJobService.selectAndLockJobResources(request, savepoint);
	        if (!response.isOk()) {
	            return response;
	        }
			
			JobRunContext jobRunContext = request.getParentContext();
			JobObjectRunContext jobObjectRunContext = request.getContext();
		
			Job job = jobObjectRunContext.getJob();
	        JobObject jobObject = gr.reattach(jobObjectRunContext.getSourceObject());
	        // Loaded by id from the parent run context and handed to preparePluginCall, which
	        // reattaches it inside its read closure.
	        JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());

	        // read context object
	        TapeCartridgeExecutionOrderState tapeJobState = jobObjectRunContext.getParentContext().getActionState(TapeCartridgeExecutionOrderState.class);
	        
	        RecoveryBackupFromTapeJobObjectState recoveryState = request.getContext().getActionState(RecoveryBackupFromTapeJobObjectState.class);
	        HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
	        SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
	                
	        SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();

	        BackupObject sourceItem = (BackupObject) InventoryUtils.getExisting(gr, jobObject.getSourceVid());
			// The plugin job service is chosen by the hypervisor type of the backup object, not of
			// the target host.
			JobService pluginJobService = holder.getJobService(sourceItem.getHvType());
			
			// A fixed value of 1 is passed to the plugin as the disk count.
			int disksToProcess = 1;
			BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);
			
			// The cartridge comes from recoveryState, which selectAndLockJobResources or
			// selectNextCartridge keep up to date. The savepoint parameter is used only for log
			// messages.
			TapeCartridge sourceCartridge = gr.reattach(recoveryState.getCurrentCartridge());
			// Whether this cartridge holds the final part of the current savepoint; a savepoint
			// split across cartridges gives false for all but the last part.
			boolean lastSavepointPart = recoveryTapeBackupToVmJobService.isLastSavepointPart(recoveryState.getCurrentSavepoint(), sourceCartridge);

			alerter.l7info(Options.prefixedBy(jobObject, savepoint, sourceCartridge), "services.tape.job.run.by.sp", lastSavepoint, lastSavepointPart);
 
	        // preparePluginCall reads several lazy entities, so it runs inside a read closure of
	        // gr.
	        ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					return (T) preparePluginCall(jobObject, jobExecution, detectionResponse.getSourceTransporter(), 
		        			detectionResponse.getTargetTransporter(), jobRunContext.getJobRunStatistics().getJobStarted(), 
		        			disksToProcess, request.getJobObjectRunListener(), 
		        			bandwidthAllocationState==null?null:bandwidthAllocationState.getBandwidthLimit(), 
		        					sourceCartridge, recoveryState.getCurrentSavepoint(), lastSavepoint, lastSavepointPart, jobRunContext.isNextSavepoint());					
				}
			});

	        // confirm that source cartridge can be connected and then processed
	        // do it just before start work with JProxy
	        recoveryTapeBackupToVmJobService.startReadingCartridgeActivity(tapeJobState, sourceCartridge, 
	        		getCurrentInitiator(jobRunContext), jobRunContext.getInitiatedByInfo());

			// The plugin request is run through the shared data-copy call, together with the
			// source info and the context.
			RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
					.setSrcInfo(srcInfo)
					.setPluginRequest(pluginJobRequest)
					.setPluginJobService(pluginJobService)
					.setContext(jobObjectRunContext);			
			RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);
			
			// Turns the plugin outcome into an action result; the branches below look at both this
			// result and the raw plugin response.
			response = createResponse(runDataCopyResponse);			

			// update cartridge status ONLY if jproxy successfully processed data
	        if (!response.isFail()) {
		        // A SKIPPED result neither finishes the cartridge reading nor analyzes the target
		        // object; it is just returned.
		        if (response.isOk() || response.isStopped()) {
			        recoveryTapeBackupToVmJobService.finishReadingCartridge(tapeJobState, sourceCartridge,
							recoveryTapeBackupToVmJobService.convertToReasonText(runDataCopyResponse.getPluginReason()), 
			        		getCurrentInitiator(jobRunContext), jobRunContext.getInitiatedByInfo());
		        					
					// The target VM is registered only after the last savepoint, since earlier
					// passes still build on the same VM.
					if(lastSavepoint) {
						// if stopped early then "targetObject" can be empty
			            analyzeTargetObject(runDataCopyResponse, jobObject, srcInfo, response.isStopped());
					}
		        }
		        // All non-failure results return here, so the code below handles only failures.
		        return response;
	        }
	        
	        // preserve JOB state from JProxy
	        TapeBackupRecoveryFinishedJobStateInfo jobStateInfo = null;
	        // The finished-state info is passed only when the plugin reported that type; otherwise
	        // the failed-cartridge activity gets null.
	        if (runDataCopyResponse.getLastPluginJobState() != null && runDataCopyResponse.getLastPluginJobState() instanceof TapeBackupRecoveryFinishedJobStateInfo) {
				jobStateInfo = (TapeBackupRecoveryFinishedJobStateInfo) runDataCopyResponse.getLastPluginJobState();
			}
	        
	        // processing failed - finish reading the cartridge as failed
	        recoveryTapeBackupToVmJobService.finishReadingFailedCartridgeActivity(
	        		job, jobObject, jobStateInfo, tapeJobState, sourceCartridge, 
					recoveryTapeBackupToVmJobService.convertToReasonText(runDataCopyResponse.getPluginReason()), 
	        		getCurrentInitiator(jobRunContext), jobRunContext.getInitiatedByInfo());
	        
	        // After a failure the run's "next savepoint" flag is cleared, so a later attempt does
	        // not carry the cascade forward.
	        jobRunContext.setNextSavepoint(false);
	        
	        
	        // Only an incomplete savepoint on this cartridge allows a switch; other failures are
	        // returned as they are.
	        if (runDataCopyResponse.isFailedByIncompleteSavepoint()) {
		        // in case of failed cartridge - try to continue processing using another copy of savepoint
	        	response = recoveryTapeBackupToVmJobService.selectNextCartridge(request);	        	
	            // selectNextCartridge updates recoveryState with a new current cartridge, which
	            // the recursive call then reads.
	            if (!response.isOk()) {
	            	// not possible to process
	                return response;
	            }
	        	
		        // run again but use another sourceCartridge
	        	return runBySavepoint(request, savepoint, lastSavepoint);
	        }
	        
	        return response;	        
		} catch (Throwable t) {
			alerter.error(t);
			// Errors are logged and returned as a retryable failure, matching run's own handling.
			return RunJobObjectActionResponse.failed(t).setCanRetry(true);
		}
	}	

	@Override
	public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
		// Fixed weights that do not depend on the context: 100 for the run and 2 for postRun.
		return 100;
	}

	@Override
	public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
		return 2;
	}

	/**
	 * Before the base class closes the plugin job, this passes the final target VM to it so the
	 * plugin job is closed with the VM that now exists.
	 */
	@Override
	protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
		// Null when no plugin job was created, for example when every savepoint was skipped before
		// a plugin call.
		com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
		
		if (pluginJob != null) {
			// pass the current target VM to the plugin job
			JobObject jobObject = gr.reattach(sourceObject);
			// The target VM is set only when the job object is linked to a VM and that VM is still
			// in inventory; otherwise the plugin job keeps its earlier value.
			if(jobObject.getTargetVid()!=null) {
				VirtualMachine vm = InventoryUtils.get(gr, jobObject.getTargetVid());
				// The cast relies on the last plugin job being the TapeBackupRecoveryJobImpl built
				// in preparePluginCall.
				if(vm!=null) {
					((TapeBackupRecoveryJobImpl)pluginJob).setTargetVm(
							new JobObjectInfo(vm.getVmId().toString(), vm.getName()));
				}
			}
		}
		
		// Always delegates, whether or not a target VM was set.
		super.closeLastPluginCall(sourceObject);
	}	

	/**
	 * Create plugin representation of job.
	 * Can be executed not in transaction, so Hibernate re-attach optimization is used.
	 * 
	 * @param jobObject - jobObject
	 * @param jobExecution - job execution
	 * @param sourceTransporter - source transporter
	 * @param targetTransporter - target transporter
	 * @param start - start time
	 * @param disksToProcess - number of disks to process
	 * @param reportListener - listener for executing steps
	 * @param bandwidthLimit - bandwidth limit or null, if no limitation
	 * @param tapeCartridge - cartridge to restore from
	 * @param savepoint - savepoint to restore from cartridge
	 * @param lastSavepoint - true: if it is last JOB item in JI or isSingleSavepoint is true, otherwise false
	 * @param lastSavepointPart - true: if it is the last part of savepoint in given cartridge, otherwise false
	 * @param nextSavepoint - value of the "next savepoint" flag of the job run
	 * @return plugin job
	 * @throws Exception exception
	 */
	private ExecuteJobRequest preparePluginCall(final JobObject jobObject, final JobExecution jobExecution, 
			final TransporterHost sourceTransporter, final TransporterHost targetTransporter, 
			DateTime start, final int disksToProcess, final JobObjectRunListener reportListener,
			@N Long bandwidthLimit, final TapeCartridge tapeCartridge, final Savepoint savepoint, final boolean lastSavepoint, final boolean lastSavepointPart, final boolean nextSavepoint) throws Exception {
		
		// The parameters may be detached when this runs outside a transaction, so they are
		// reattached before lazy associations are read.
		JobObject finalJobObject = gr.reattach(jobObject);
		Job job = finalJobObject.getJob();
		JobExecution finalExecution = gr.reattach(jobExecution);
		
		// A new plugin job is built for each savepoint pass, each with its own random UUID.
		TapeBackupRecoveryJobImpl plJob = new TapeBackupRecoveryJobImpl();

		TransporterHostInfo sourceTransporterInfo = PluginDtoHelperService.toPluginType(gr, sourceTransporter);
		TransporterHostInfo targetTransporterInfo = null;
		TransporterHostInfo tTransporterHostInfo = null;

		// The target host must exist (getExisting), while the target VM may be absent (get) before
		// the first savepoint creates it.
		ProxmoxHost targetLu = InventoryUtils.getExisting(gr, finalJobObject.getTargetLuVid());
		VirtualMachine targetItem = InventoryUtils.get(gr, finalJobObject.getTargetVid());		
		ProxmoxDiscoveryItem targetDi = targetLu.getDiscoveryItem();

		TargetHostInfo targetHostInfo = proxmoxPluginDtoHelperService.toPluginTargetHostType(targetDi, targetLu, gr);
		// The proxy transporter comes from the target's discovery item and decides below how the
		// plugin reaches the target.
		TransporterHost tProxyTransporter = ProxmoxUtils.getProxyTransporter(gr, targetDi);
		
		if (targetTransporter!=null){
			// The target transporter info carries an exclusive lock with the recovery job-run
			// reason.
			targetTransporterInfo = ProxmoxPluginDtoHelperService.toPluginType(gr, targetTransporter, TransporterExclusiveLock.createLock(
					lockService, targetTransporter, LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN));	
		}		
		
		if (tProxyTransporter!=null){
			// In direct-connect mode the proxy details are attached to the target transporter
			// info, and only if a target transporter exists. Otherwise the proxy is sent as its
			// own target proxy transporter.
			if (tProxyTransporter.isActiveDirectConnect()) {
				if (targetTransporterInfo != null) {
					targetTransporterInfo.setTransporterHostProxyInfo(tProxyTransporter.toTransporterHostProxyInfo());
				}
			} else {
				tTransporterHostInfo = PluginDtoHelperService.toPluginType(tProxyTransporter);
			}
		} 
		
		BackupObject sourceItem = (BackupObject) InventoryUtils.getExisting(gr, finalJobObject.getSourceVid());			
		// job item can contain "external" or "internal" savepoint - now choose actual savepoint object
		Pair<String, Long> spInfo = InventoryTypeService.fromVid(finalJobObject.getSavepointVid());
		// The job object may point to an external or internal savepoint. A missing or unparsable
		// vid passes a null id, and the service then selects the savepoint for the backup object.
		SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(spInfo==null?null:spInfo.getTwo(), sourceItem, false);

		// Disk and NIC mappings are built from the selected savepoint with the recovery mapping
		// resolver, and the config-file storage is resolved for the job object.
		Map<String, String> vdiskMapping = dataCopyProcessingService.createDiskMappingForRecovery(job, finalJobObject, 
				this.getActivityType(), spSelectionResult, mappingResolver);
		Map<String, String> vnicMapping = dataCopyProcessingService.createNicMappingForRecovery(finalJobObject, 
				spSelectionResult, mappingResolver);
		BackupRecoveryMappingInfo mappingInfo = new BackupRecoveryMappingInfo(
				mappingResolver.resolveConfigFileTargetStorage(finalJobObject), vdiskMapping, vnicMapping);

		JobOptions jobOptions = job.getJobOptions();
		// The target name follows the job's naming type and is built from the backup object name
		// and the job object's target name.
		String targetVmName = jobOperationUtilityService.createTargetObjectName(job.getType(), 
				jobOptions.getNamingType(), sourceItem.getName(), finalJobObject.getTargetName());
		// Say user about job execution that produced this VM
		String annotation = Lang.get("proxmox.services.job.execution.annotation", 
				BrandingResolver.getApplicationName(), RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));

		// Job options are converted to plugin types; encryption is on only for NORMAL mode, thin
		// disks only for FORCE_THIN.
		JobConstants.TRANSPORT_MODE transporterMode = DtoHelperService.convertTo(JobConstants.TRANSPORT_MODE.class, jobOptions.getTransporterMode());
		boolean useEncryption = JobOptions.ENCRYPTION_MODE.NORMAL.equals(jobOptions.getEncryptionMode());
	    boolean convertToDiskToThin = JobOptions.THIN_DISK_MODE.FORCE_THIN.equals(jobOptions.getThinDiskMode());
		JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = getNetworkAccelerationMode(sourceTransporter, targetTransporter, job, sourceItem, false);

		// The start time is moved into the job's timezone; the same value is also sent to the
		// plugin in English formatting.
		DateTime jobStart = DatetimeUtils.toTimezone(start, job.resolveTimezone());
		BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(
				spSelectionResult.getSavepoint(), finalJobObject.getEncryptionPasswordId());
        // An encrypted savepoint that still needs a password raises an alarm event and stops this
        // pass with an action exception before the plugin is called.
        if (backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword()) {
            alarm(new EventBecr002(job, sourceItem, describe(job)));
            throw new JobActionException(Lang.get("services.jobrunner.jo.action.backup.encryption.password.not.provided"),false);
        }
        // Encrypted backups also check that the chosen transporters are compatible before the
        // plugin job is built.
        if(backupEncryptionInfo.isUseBackupEncryption()) {
			// validate whether backup object is incompatible with selected transporter
			validateCompatibleTransporter(job, sourceItem, sourceTransporter, targetTransporter);
        }

		// LastRecoveryPoint is true only for the last savepoint and its last part on this
		// cartridge. For example, if the final savepoint spans two cartridges, the pass on the
		// first cartridge sends false.
		plJob.setName(job.getName())
			.setInitialAnnotation(annotation)
			.setUuid(UUID.randomUUID().toString())
			.setJobStartDate(jobStart)
			.setSourceTransporter(sourceTransporterInfo)
			.setTargetTransporter(targetTransporterInfo)
			.setTargetProxyTransporter(tTransporterHostInfo)
			.setDisksToProcess(disksToProcess)
			.setSourceBackupDataStorage(recoveryTapeBackupToVmJobService.getPluginBackupDataStorage(tapeCartridge))
			.setTargetHostInfo(targetHostInfo)
			.setSourceBackupObject(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
			.setTargetVm(targetItem==null?null:new JobObjectInfo(
					targetItem.getVmId().toString(), targetItem.getName()))
			.setSingleRecoveryPoint(this.singleSavepoint)
			.setLastRecoveryPoint(lastSavepoint && lastSavepointPart)
			.setSourceVmTemplate(sourceItem.isVmTemplate())
			.setMappingInfo(mappingInfo)
			.setTargetVmName(targetVmName)
			.setSourceSavepointIdentifier(savepoint.getUuid())
			.setInternalSourceIdentifier(savepoint.getInternalSavepointIdentifier())
			.setNextSavepoint(nextSavepoint)
			.setPowerVmOn(jobOptions.getPowerVmsOn())
			.setGenerateMac(jobOptions.getGenerateMac())		
			.setRecoveryType(PluginDtoHelperService.toPluginType(JobOptions.RECOVERY_TYPE.PRODUCTION))
			.setConvertToThinDisk(convertToDiskToThin)
			.setNetworkAccelerationMode(networkAccelerationMode)
			.setTransporterMode(transporterMode)
			.setEncryptData(useEncryption)
			.setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
			.setBandwidthLimit(bandwidthLimit)
			.setProfilingEnabled(jobOptions.isProfilingEnabled())
			.setBackupEncryptionInfo(backupEncryptionInfo);
		
		// The job object's stored custom state is passed to the plugin job; run uses the same
		// value to decide whether a VM already exists.
		plJob.setCustomState(finalJobObject.getCustomState());

        BasicAccountInfo accountInfo = BasicAccountInfo.create();
        // Progress from the plugin is forwarded to the listener taken from the request, which is
        // the span-limited aggregated listener set in run.
        JobProgressListenerImpl jpl = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), targetVmName,
				accountInfo, reportListener);
		// Given gr and the job object, so custom state reported by the plugin can be tied to this
		// job object.
		JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(alerter, runAsService, gr, finalJobObject,
				accountInfo);
        // Volatile objects are tracked against the target discovery item and host only; the
        // source-side arguments are null.
        ProxmoxJobVolatileObjectListener vol = new ProxmoxJobVolatileObjectListener(volatileObjectService, gr, 
        		runAsService, accountInfo, job, null, targetDi, 
        		null, targetDi, null, targetLu, null, targetLu, activity);
        PluginEventListener jel = new ProxmoxJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity,
        		integrationLocatorService, alerter, accountInfo, job, finalExecution, finalJobObject, 
        		      sourceTransporter, targetTransporter, targetVmName, null, null);
		
		// Locks taken by the plugin are owned by the job and use the recovery job-run reason.
		PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService,
				LockOwner.create(job), LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN, accountInfo);
		
        // The returned request bundles the plugin job with all of its listeners and the lock
        // service; runBySavepoint sends it through runDataCopyCall.
        return new ExecuteJobRequest()
                .setJob(plJob)
                .setJobProgressListener(jpl)
                .setCustomStateListener(csl)
                .setJobVolatileObjectListener(vol)
                .setJobStopListener(getPluginStopListener())
        		.setJobEventListener(jel)
				.setLockService(pluginLockService);
	}
	
	/**
	 * Services can modify target object. Need to analyze and update local state.
	 * 
	 * @param runDataCopyResponse - response
	 * @param jobObject - job object to update
	 * @param srcInfo - original job object info
	 * @param wasStopped - true if steps were stopped
	 * @throws JobRunnerException
	 */
	private void analyzeTargetObject(RunDataCopyResponse runDataCopyResponse,
			JobObject jobObject, SourceObjectInfo srcInfo, boolean wasStopped) throws JobRunnerException {
		// Only a TapeBackupRecoveryFinishedJobStateInfo carries the recovered VM identifier; any
		// other state, null included, leaves the job object unchanged.
		JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
		// no finished state - do not worry about target object update
		if (!(lastJobState instanceof TapeBackupRecoveryFinishedJobStateInfo)) {
			return; 
		}
		final TapeBackupRecoveryFinishedJobStateInfo finishedJob = (TapeBackupRecoveryFinishedJobStateInfo) lastJobState;
		// A missing VM identifier is accepted after a stop but is an error after a normal finish.
		if (finishedJob.getRecoveredVmIdentifier() == null) {
			if(wasStopped) {
				return; // stopped, do not worry about target object
			} else {
				throw new JobRunnerException(Lang.get(
						"proxmox.services.jobrunner.jo.action.backup.recovery.no.vm2",srcInfo.getName()));
			}
		}
		// register recovered VM in inventory and link it to the job object
		jobObject = gr.reattach(jobObject);
		try {
			// The target host's vid is copied into a final local so the read closure can use it.
			final String targetVid  = jobObject.getTargetLuVid(); 
			// The request is built inside a read closure because the host's discovery item is a
			// lazy association.
			AccountVirtualMachineRequest  req = (AccountVirtualMachineRequest) gr.readAndReturn(new ExecuteAndReturnClosure() {
				
				@Override
				public <T> T execute() throws Exception {
					DiscoveryItemAware<ProxmoxDiscoveryItem> targetLu = InventoryUtils.getExisting(gr, targetVid);
					ProxmoxDiscoveryItem discoveryItem = targetLu.getDiscoveryItem();
					// The plugin's recovered identifier is turned into a Proxmox VM id, and a VM
					// config for that id on the target host is built from it.
					VirtualMachineConfig proxmoxVm = ProxmoxUtils.createVm(gr, (ProxmoxHost) targetLu, ProxmoxIdentifierUtil
							.getVmId(finishedJob.getRecoveredVmIdentifier()));
					
		 			return (T) new AccountVirtualMachineRequest(proxmoxVm, (ProxmoxHost) targetLu, discoveryItem);
				}
			});
			
			// The discovery service records the VM in inventory and returns the inventory VM,
			// which may be null.
			AccountVirtualMachineResponse resp = proxmoxDiscoveryService.accountVirtualMachine(req);
			
			VirtualMachine updatedVm = resp.getVm();
			
			if (updatedVm != null) {
				updatedVm = gr.reattach(updatedVm);
				// The job object is linked to the recovered VM by its inventory vid and saved.
				jobObject.setTargetVid(InventoryTypeService.toVid(updatedVm));				
				gr.save(jobObject);
			}
		} catch(Throwable t) {
			// Any failure while registering the VM is rethrown as a job runner error, so
			// runBySavepoint's catch turns it into a retryable failure.
			throw new JobRunnerException(t);
		}
		
		// This also passes when the job object already had a target vid from before, even if the
		// discovery service returned no VM.
		if (jobObject.getTargetVid() != null) {
			try {
				JobObject finalJobObject = jobObject;
				// Pending edit changes are applied to a freshly reattached copy inside a write
				// transaction and then saved.
				gr.write(()->{
					JobObject jo = gr.reattach(finalJobObject);
					jo.applyEditChanges();
					gr.save(jo);					
				});
			} catch (Exception e) {
				throw new JobRunnerException(e);
			}
		} else {
			// No linked VM after a finished restore is reported as an error naming the source.
			throw new JobRunnerException(Lang.get("proxmox.services.jobrunner.jo.action.backup.recovery.no.vm1", srcInfo.getName()));
		}
	}
	
	/**
	 * Releases the tape resources prepared for this job object and then runs the base post-run.
	 */
	@Override
	public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
        // release prepared tape resources
		try {
			// Errors are only logged, so the base postRun below always runs.
			recoveryTapeBackupToVmJobService.resetPreparedResources(request);
		} catch (Throwable t) {
			alerter.error(t);
		}

        return super.postRun(request);
	}	
}
