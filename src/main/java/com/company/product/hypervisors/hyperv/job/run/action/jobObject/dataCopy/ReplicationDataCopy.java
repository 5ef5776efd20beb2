/*
 * Runs the replication data-copy step for one job object, copying from either a Hyper-V virtual
 * machine or a backup object. run checks the job type and calls runInternal, which builds a plugin
 * request with createDataCopyRequest and sends it through runDataCopyCall. If the first response
 * shows savepoint corruption or an invalid disk mapping, the request is rebuilt and sent once
 * more. Ok and stopped results then have their target analyzed and their savepoint updated.
 * runCount is instance state that is bumped after every run and fed into the disk count of the
 * next request.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.misc.call.ExtendedCallResult.REASON;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.job.run.action.dataCopy.HypervReplicationService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobOptions.APP_AWARE_MODE;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobActionException;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.bandwidth.BandwidthAllocationState;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.vss.AgentHolder;
import com.company.product.services.job.run.processing.service.vss.QuiescingServiceImpl;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every bean lookup its own instance, so runCount counts only the runs made
 * through that instance.
 */
@Component(ReplicationDataCopy.BEAN_NAME)
@Scope("prototype")
public class ReplicationDataCopy extends AbstractDataCopyHyperv {

	public static final String BEAN_NAME = "HypervReplicationDataCopy";

	@Autowired
	private HypervReplicationService replicationService;

	/**
	 * The only job type that assertSupportedJob lets through in run; any other type throws there
	 * and is returned as a failed response.
	 */
	private final static Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set( Job.TYPE.REPLICATION );

	/**
	 * Incremented in run's finally block, so failed and thrown runs count too;
	 * createDataCopyRequest passes it to determineProcessedDiskCount.
	 */
	private int runCount = 0;

	@Override
	public RunJobObjectActionResponse run( RunJobObjectActionRequest request ) {
		try {
			JobObjectRunContext jobObjectRunContext = request.getContext();
			Job job = jobObjectRunContext.getJob();
			assertSupportedJob( job, SUPPORTED_JOB_TYPE );

			// The parent job's start time. The same value goes into every request built for this
			// run and into analyzeTargetObject, so a retried call keeps the first start time.
			DateTime executionStartTime = jobObjectRunContext.getParentContext().getJobRunStatistics().getJobStarted();

			// 1) Execute plugin job
			RunDataCopyResponse runDataCopyResponse = runInternal( jobObjectRunContext, executionStartTime, request.getJobObjectRunListener() );

			RunJobObjectActionResponse response = createResponse( runDataCopyResponse );
			// A stopped run still analyzes the target and updates the savepoint, so whatever was
			// copied before the stop is recorded.
			if ( response.isOk() || response.isStopped() ) {
				replicationService.analyzeTargetObject( runDataCopyResponse, executionStartTime, jobObjectRunContext.getSourceObject(), jobObjectRunContext.getSrcInfo(), response.isStopped() );
				replicationService.updateLastBackupReplicationSavepoint( jobObjectRunContext.getSourceObject() );
			}

			// 2) Report the applied diff tracking change on success
			if ( response.isOk() ) {
				// Sent only for fully successful runs; stopped runs update the savepoint but
				// report no change.
				request.getJobObjectRunListener().reportChangeApplied( JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING );
			}

			return response;
		} catch ( Throwable t ) {
			alerter.error( t );
			// Any throwable other than JobActionException may be retried; a JobActionException
			// decides for itself through isCanRetry. For example, a thrown runtime exception gives
			// canRetry true.
			return RunJobObjectActionResponse.failed( t ).setCanRetry( !( t instanceof JobActionException ) || ( (JobActionException) t ).isCanRetry() );
		} finally {
			// Runs even when the body throws, so the next run sees a higher count whatever this
			// one returned.
			runCount++;
		}
	}

	@Override
	public int getRunWeight( JobObjectRunContext jobObjectRunContext ) {
		// A fixed weight that ignores the context, so every replication object adds the same
		// amount to the run's progress.
		return CommonConstants.HYPERV_REPLICATION_DATA_COPY_WEIGHT;
	}

	@Override
	public int getPostRunWeight( JobObjectRunContext jobObjectRunContext ) {
		return CommonConstants.HYPERV_REPLICATION_DATA_COPY_OTHER_WEIGHT;
	}

	/**
	 * Makes at most two plugin calls and returns the last response. A differential error is never
	 * retried here.
	 */
	private RunDataCopyResponse runInternal( JobObjectRunContext jobObjectRunContext, final DateTime executionStartTime, final JobObjectRunListener jobObjectRunListener ) throws Exception {
		RunDataCopyRequest request = createDataCopyRequest( jobObjectRunContext, executionStartTime, getLastFailureReason( jobObjectRunContext ), jobObjectRunListener );
		RunDataCopyResponse response = runDataCopyCall( request );
		// The differential error case goes to prohibitRetryOnDifferentialError instead of a second
		// call.
		if ( response.hasPluginReason( ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR ) ) {
			prohibitRetryOnDifferentialError( jobObjectRunContext, response );
		} else {
			SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
			// The source is looked up by its vid only to choose which detectors to run.
			Identifiable sourceItem = InventoryUtils.get( gr, srcInfo.getVid() );
			if ( sourceItem instanceof VirtualMachine ) {
				// The || short-circuits, so disk mapping detection runs only when detectVm
				// returned false. The request is rebuilt rather than reused so that
				// getLastFailureReason is read again; runCount has not changed yet, since it rises
				// only in run's finally.
				if ( savepointCorruptionHandlingService.detectVm( jobObjectRunContext.getSourceObject(), response ) || dataCopyProcessingService.detectInvalidDiskMappingError( srcInfo, response, getStopListener() ) ) {
					request = createDataCopyRequest( jobObjectRunContext, executionStartTime, getLastFailureReason( jobObjectRunContext ), jobObjectRunListener );
					response = runDataCopyCall( request );
				}
			} else {
				// Backup sources skip disk mapping detection
				if ( savepointCorruptionHandlingService.detectVm( jobObjectRunContext.getSourceObject(), response ) ) {
					request = createDataCopyRequest( jobObjectRunContext, executionStartTime, getLastFailureReason( jobObjectRunContext ), jobObjectRunListener );
					response = runDataCopyCall( request );
				}
			}
		}
		// Either the first response or the response of the single retry.
		return response;
	}

	/**
	 * Gathers the state that earlier actions stored in the contexts and turns it into a plugin job
	 * request. detectionResponse and differentialModeResponse are dereferenced without checks, so
	 * they must be present. A missing bandwidth state only means no limit is passed.
	 */
	private RunDataCopyRequest createDataCopyRequest( final JobObjectRunContext jobObjectRunContext, final DateTime executionStartTime, final REASON lastPluginFailureReason, final JobObjectRunListener jobObjectRunListener ) throws Exception {
		JobObject jobObject = (JobObject) jobObjectRunContext.getSourceObject();
		HypervisorPluginHolder holder = jobObjectRunContext.getParentContext().getActionState( HypervisorPluginHolder.class );
		final SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext.getActionState( SelectAndLockTransportersResponse.class );
		final GetDifferentialModeResponse differentialModeResponse = jobObjectRunContext.getActionState( GetDifferentialModeResponse.class );

		Identifiable sourceItem = InventoryUtils.getExisting( gr, jobObject.getSourceVid() );

		final SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
		JobService pluginJobService;
		// Picks the plugin job service by hypervisor type: from srcInfo for a virtual machine,
		// otherwise from the source itself, which must then be a BackupObject for the cast to
		// hold.
		if ( sourceItem instanceof VirtualMachine ) {
			pluginJobService = holder.getJobService( srcInfo.getHvType() );
		} else {
			pluginJobService = holder.getJobService( ( (BackupObject) sourceItem ).getHvType() );
		}
		// The first argument is true only when the last plugin failure was
		// GENERIC_TRANSPORTER_ERROR. It is combined with the load allocated to the transporters
		// and runCount.
		int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount( REASON.GENERIC_TRANSPORTER_ERROR == lastPluginFailureReason, detectionResponse.getAllocatedLoad(), runCount );

		BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState( BandwidthAllocationState.class );

		// prepare plugin job request
		final JobStopListener stopListener = getPluginStopListener();
		// Built inside gr.readAndReturn; the job object and execution are re-read inside the
		// closure rather than taken from the outer method.
		ExecuteJobRequest pluginJobRequest = gr.readAndReturn( new ExecuteAndReturnClosure() {

			@Override
			public <T> T execute() throws Exception {
				// Quiescing is set up only when an AgentHolder state exists; otherwise null is
				// passed in its place.
				boolean agentInstalled = jobObjectRunContext.hasActionState( AgentHolder.class );
				if ( agentInstalled ) {
					( (QuiescingServiceImpl) quiescingService ).setJobStopListener( stopListener );
					( (QuiescingServiceImpl) quiescingService ).init( jobObjectRunContext );
				}

				// The context's source object is reattached through gr before its job and options
				// are read.
				JobObject jobObject = gr.reattach( jobObjectRunContext.getSourceObject() );
				Job job = jobObject.getJob();
				JobExecution jobExecution = gr.get( JobExecution.class, jobObjectRunContext.getParentContext().getJobExecutionId() );
				JobOptions jobOptions = job.getJobOptions();
				BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
				Identifiable sourceItem = InventoryUtils.getExisting( gr, jobObject.getSourceVid() );

				// The target name depends on the job type, the naming type, the source name and
				// the stored target name.
				String targetName = jobOperationUtilityService.createTargetObjectName( job.getType(), jobOptions.getNamingType(), sourceItem.getName(), jobObject.getTargetName() );
				JobProgressListenerImpl jobProgressListener = new JobProgressListenerImpl( alerter, runAsService, sourceItem.getName(), targetName, accountInfo, jobObjectRunListener );
				JobCustomStateListenerImpl customStateListener = new JobCustomStateListenerImpl( alerter, runAsService, gr, jobObject, accountInfo );

				if ( sourceItem instanceof VirtualMachine ) {
					APP_AWARE_MODE appAwareMode = jobOptions.getApplicationAwareMode();
					// App-aware processing needs both a mode other than NONE and the object's own
					// flag. For example, mode VSS_IGNORE_ERRORS with the flag false gives
					// useAppAware false, and so appAwareIgnoreErrors false too.
					boolean useAppAware = !APP_AWARE_MODE.NONE.equals( appAwareMode ) && jobObject.getAppAwareEnabled();
					boolean appAwareIgnoreErrors = useAppAware && APP_AWARE_MODE.VSS_IGNORE_ERRORS.equals( appAwareMode );

					return (T) replicationService
						.prepareReplicationPluginCall( activity, executionStartTime, job, jobExecution, jobOptions, jobObject, (VirtualMachine) sourceItem, targetName, detectionResponse.getSourceTransporter(),
							detectionResponse.getTargetTransporter(), disksToProcess, false, jobObjectRunContext.isSkipSwap(), jobObjectRunContext.isSkipUnusedBlocks(), differentialModeResponse.getDifferentialTrackingMode(),
							differentialModeResponse.getDifferentialTrackingFallbackAction(), differentialModeResponse.isResetHypervisorBeforeRun(), jobProgressListener, customStateListener, stopListener,
							bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit(), agentInstalled ? quiescingService : null, useAppAware, appAwareIgnoreErrors );
				} else {
					// The backup-source call takes no options, app-aware flags, swap or
					// unused-block skipping, differential settings or quiescing service.
					return (T) replicationService.prepareReplicationFromBackupPluginCall( activity, executionStartTime, job, jobExecution, jobObject, (BackupObject) sourceItem, targetName, detectionResponse.getSourceTransporter(),
						detectionResponse.getTargetTransporter(), disksToProcess, jobProgressListener, customStateListener, stopListener, bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit() );
				}
			}
		} );

		// srcInfo, the plugin request, the chosen job service and the context travel together to
		// runDataCopyCall.
		return new RunDataCopyRequest().setSrcInfo( srcInfo ).setPluginRequest( pluginJobRequest ).setPluginJobService( pluginJobService ).setContext( jobObjectRunContext );
	}

	@Override
	protected void closeLastPluginCall( SourceObject sourceObject ) throws JobRunnerException {
		// The target is applied to the last plugin job before the base class closes the call.
		com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
		replicationService.applyTargetToLastPluginJob( pluginJob, sourceObject );
		super.closeLastPluginCall( sourceObject );
	}

}
