/*
 * Runs the replication data copy for a VMware site recovery failover item, either from a live
 * virtual machine or from a backup object. run first decides whether to skip the item. If not,
 * runInternal builds a plugin request with createDataCopyRequest, executes it with runDataCopyCall
 * and may rebuild and repeat it once. After a successful or stopped copy, run analyzes the target,
 * records savepoint UUIDs in the action item context and copies the replication target onto the
 * site recovery object. The per-instance runCount, bumped by every run call, feeds the disk-count
 * decision for later attempts.
 */
package com.company.product.hypervisors.vmware.job.run.action.siteRecovery.dataCopy;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.job.run.action.dataCopy.VmwareReplicationService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners.SiteRecoveryActionItemProgressListener;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners.SiteRecoveryActionItemStopListener;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobSessionListenerImpl;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Spring prototype scope gives each lookup its own instance, so runCount is counted per instance
 * and not shared across the application.
 */
@Component("SiteRecoveryVmwareFailoverReplicationDataCopy")
@Scope("prototype")
public class FailoverReplicationDataCopy extends AbstractDataCopyVmware {
	
	@Autowired
	private VmwareReplicationService replicationService;
	
	/**
	 * Incremented in the finally block of run, so skipped, failed and successful calls all count;
	 * createDataCopyRequest passes it on when choosing how many disks to process.
	 */
	private int runCount = 0;
	
	@Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
        	JobRunContext context = request.getJobRunContext();
            RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();
            
            JobObject replicationSourceObject = actionItemContext.getReplicationJobObject();
            // The same timestamp goes into the plugin request and into analyzeTargetObject, so
            // both use one reference time for this run.
            DateTime executionStartTime = DatetimeUtils.getCurrentDatetime();
            
            // For a backup source, a savepoint set left by an earlier run makes this call clear it
            // and skip. For example, run one stores UUIDs, run two is skipped and resets them, and
            // run three copies again.
            if (InventoryTypeService.isBackup(replicationSourceObject.getSourceVid()) && actionItemContext.getTemporarySavePointUuids() != null) {
            	// Reset temporary savepoint reference
            	actionItemContext.setTemporarySavePointUuids(null);
            	return RunSiteRecoveryActionItemResponse.skipped();
            }
            
            RunDataCopyResponse runDataCopyResponse = runInternal(context, actionItemContext, executionStartTime, request.isTestMode(), request);
            RunSiteRecoveryActionItemResponse response = createResponse(runDataCopyResponse);
            
            // Stopped copies are analyzed too, with the stopped flag passed through so the partial
            // result is taken into account.
            if (response.isSucceeded() || response.isStopped()) {
            	String savepointUuids[] = replicationService.analyzeTargetObject(runDataCopyResponse, executionStartTime, replicationSourceObject, actionItemContext.getSrcInfo(), response.isStopped());
            	
            	// Runs whenever the copy succeeded or stopped, even if analysis returned no
            	// savepoint UUIDs.
            	replicationService.updateLastBackupReplicationSavepoint(replicationSourceObject);
            	
            	if (savepointUuids != null) {
            		replicationSourceObject = gr.reattach(replicationSourceObject);
            		
	            	SourceObject actionSourceObject = gr.reattach(request.getSiteRecoveryObject());
	            	// Points the site recovery object at the same target as the replication job
	            	// object after analysis.
	            	actionSourceObject.setTargetVid(replicationSourceObject.getTargetVid());
	            	gr.save(actionSourceObject);
	            	// Save temporary savepoint reference if none is set yet
	            	if (actionItemContext.getTemporarySavePointUuids() == null) {
	            		// The first stored set wins, so UUIDs recorded by an earlier run are not
	            		// overwritten here.
	            		actionItemContext.setTemporarySavePointUuids(savepointUuids);
	            	}
            	}
            }
            
            return response;
        }
        catch (Throwable e) {
            // Catches every Throwable, reports it and turns it into a failed response marked
            // retryable instead of propagating it.
            alerter.error(e);
            return RunSiteRecoveryActionItemResponse.failed(e).setCanRetry(true);
        }
        finally {
        	runCount++;
        }
    }

    @Override
    public int getRunWeight() {
        // Weight of the run phase, relative to the post-run weight of 2 returned below.
        return 100;
    }
    
    @Override
    public int getPostRunWeight() {
        return 2;
    }

    /**
     * Performs one data copy call and at most one repeat; the response of the repeat is returned
     * as is, without further checks.
     */
    private RunDataCopyResponse runInternal(JobRunContext context, RunSiteRecoveryActionItemContext actionItemRunContext, DateTime executionStartTime, boolean isTestMode, RunSiteRecoveryActionItemRequest runSiteRecoveryActionItemRequest) throws Exception {
        RunDataCopyResponse response;
        
        RunDataCopyRequest request = createDataCopyRequest(actionItemRunContext, context, executionStartTime, getLastFailureReason(actionItemRunContext), isTestMode, runSiteRecoveryActionItemRequest);
        response = runDataCopyCall(request);
        
        if (response.hasPluginReason(ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR)) {
        	// A hypervisor differential error is handled by prohibiting retry instead of repeating
        	// the copy.
        	prohibitRetryOnDifferentialError(actionItemRunContext, response);
        } else {
        	SourceObjectInfo srcInfo = actionItemRunContext.getSrcInfo();
	        // The checks short-circuit: if the VM savepoint check detects corruption, the disk
	        // mapping check is not evaluated. Either result triggers one rebuilt request.
	        if (savepointCorruptionHandlingService.detectVm(actionItemRunContext.getReplicationJobObject(), response) || 
	        	dataCopyProcessingService.detectInvalidDiskMappingError(srcInfo, response, getStopListener())) {
	        	// The request is rebuilt rather than reused, so the failure reason recorded by the
	        	// first attempt can change the disk count chosen for the second.
	        	request = createDataCopyRequest(actionItemRunContext, context, executionStartTime, getLastFailureReason(actionItemRunContext), isTestMode, runSiteRecoveryActionItemRequest);
		        response = runDataCopyCall(request);
	        }
        }

        return response;
    }
    
    private RunDataCopyRequest createDataCopyRequest(RunSiteRecoveryActionItemContext actionItemRunContext, JobRunContext context, DateTime executionStartTime, ExtendedCallResult.REASON lastPluginFailureReason, boolean isTestMode, RunSiteRecoveryActionItemRequest request) throws Exception {
        JobObject jobObject = actionItemRunContext.getReplicationJobObject();
        
        // Reads state left by earlier actions. The transporter selection is needed on every path,
        // the differential mode only on the virtual machine path.
        HypervisorPluginHolder holder = context.getActionState(HypervisorPluginHolder.class);
        SelectAndLockTransportersResponse detectionResponse = actionItemRunContext.getActionState(SelectAndLockTransportersResponse.class);
        GetDifferentialModeResponse differentialModeResponse = actionItemRunContext.getActionState(GetDifferentialModeResponse.class);
        SourceObjectInfo srcInfo = actionItemRunContext.getSrcInfo();
        
        JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());
        	
        final Identifiable sourceItem = (Identifiable)InventoryUtils.get(gr, jobObject.getSourceVid());
        
        JobService pluginJobService;
        // The plugin job service is chosen by hypervisor type. A virtual machine takes it from the
        // source info, and any other source is cast to BackupObject.
        if (sourceItem instanceof VirtualMachine) {
        	pluginJobService = holder.getJobService(srcInfo.getHvType());
        } else {
        	pluginJobService = holder.getJobService(((BackupObject)sourceItem).getHvType());
        }
        
        // The disk count depends on whether the last plugin failure was a generic transporter
        // error, on the load allocated to the selected transporters and on how many runs this
        // instance has already made.
        int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount((ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR == lastPluginFailureReason), detectionResponse.getAllocatedLoad(), runCount);
        
        // The plugin request is built inside a closure, and its generic result is cast to
        // ExecuteJobRequest.
        final ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
			@SuppressWarnings("unchecked")
			@Override
			public <T> T execute() throws Exception {
				JobObject localJobObject = gr.reattach(jobObject);
				SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());
				
				// refresh isolatedNetworkIdentifier
				localJobObject.setIsolatedNetworkIdentifier(actionObject.getIsolatedNetworkIdentifier());
            	// Saved so the refreshed network identifier is in place before the plugin request
            	// is prepared from this object.
            	gr.save(localJobObject);
            	
            	request.getJobRunContext().getJob();
            	
            	com.company.product.services.job.management.core.model.Job replicationJob = localJobObject.getJob();
            	BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
                
            	JobOptions jobOptions = replicationJob.getJobOptions();
            	
            	// Looked up again from the reattached job object; this local variable shadows the
            	// outer sourceItem used for service selection.
            	Identifiable sourceItem = (Identifiable)InventoryUtils.getExisting(gr, localJobObject.getSourceVid());
            	
            	// The target name is derived from the replication job type, its naming type, the
            	// source name and the name configured on the job object.
            	String targetName = jobOperationUtilityService.createTargetObjectName(replicationJob.getType(), jobOptions.getNamingType(), sourceItem.getName(), localJobObject.getTargetName());
            	
            	// Progress is reported through a listener that receives the item context's own
            	// progress listener, plus the source and target names.
            	SiteRecoveryActionItemProgressListener processListener = new SiteRecoveryActionItemProgressListener(alerter, runAsService, sourceItem.getName(), targetName, accountInfo, request.getActionItemContext().getProgressListener());

            	JobCustomStateListenerImpl customStateListener = new JobCustomStateListenerImpl(alerter, runAsService, gr, localJobObject, accountInfo);
    			SiteRecoveryActionItemStopListener stopListener = new SiteRecoveryActionItemStopListener(context);
    			
				if (sourceItem instanceof VirtualMachine) {
					JobOptions.APP_AWARE_MODE appAwareMode = jobOptions.getApplicationAwareMode();
        			// App-aware processing needs both a mode other than NONE and the flag on the
        			// job object. Errors are ignored only under VSS_IGNORE_ERRORS, so that mode
        			// with the flag off yields false for both.
        			boolean useAppAware = !JobOptions.APP_AWARE_MODE.NONE.equals(appAwareMode) && localJobObject.getAppAwareEnabled();
        			boolean appAwareIgnoreErrors = useAppAware && JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.equals(appAwareMode);
        			
					// Only the virtual machine path passes differential tracking settings, test
					// mode, skip-swap and app-aware options to the plugin call.
					ExecuteJobRequest executeJobRequest = replicationService.prepareReplicationPluginCall(EventConstants.ACTIVITY.REPLICATION, executionStartTime, replicationJob, jobExecution, replicationJob.getJobOptions(), localJobObject, (VirtualMachine)sourceItem, targetName, detectionResponse.getSourceTransporter(), detectionResponse.getTargetTransporter(), disksToProcess, isTestMode, actionItemRunContext.isSkipSwap(), false, differentialModeResponse.getDifferentialTrackingMode(), differentialModeResponse.getDifferentialTrackingFallbackAction(), differentialModeResponse.isResetHypervisorBeforeRun(), processListener, customStateListener, stopListener, null, useAppAware, appAwareIgnoreErrors, false, false);
				
					JobSessionListenerImpl jobSessionListener = new JobSessionListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);
		        	
		        	executeJobRequest.setJobSessionListener(jobSessionListener);
					
					return (T)executeJobRequest;
				}
				else {
					// The backup path passes no app-aware, differential or test-mode settings and
					// attaches no session listener.
					return (T)replicationService.prepareReplicationFromBackupPluginCall(EventConstants.ACTIVITY.REPLICATION, executionStartTime, replicationJob, jobExecution, localJobObject, (BackupObject)sourceItem, targetName, detectionResponse.getSourceTransporter(), detectionResponse.getTargetTransporter(), disksToProcess, processListener, customStateListener, stopListener, null);
				}
			}
        });
        
        // Bundles the source info, plugin request and the plugin job service selected by
        // hypervisor type for runDataCopyCall.
        RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
        	.setSrcInfo(srcInfo)
        	.setPluginRequest(pluginJobRequest)
        	.setPluginJobService(pluginJobService);
       
        return runDataCopyRequest;
    }
    
    @Override
    protected void closeLastPluginCall(SourceObject sourceObject, RunSiteRecoveryActionItemContext actionItemContext) throws JobRunnerException {
    	// Applies this source object's target to the last plugin job before the base class closes
    	// the call.
    	com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
    	
    	replicationService.applyTargetToLastPluginJob(pluginJob, sourceObject);
    	
    	super.closeLastPluginCall(sourceObject, actionItemContext);
    }
    
    @Override
	public SourceObject getDataCopySourceObject(RunSiteRecoveryActionItemRequest request) {
    	// Data copy operates on the replication job object, not on the site recovery object from
    	// the request.
    	return request.getActionItemContext().getReplicationJobObject();
	}
}
