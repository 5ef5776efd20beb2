/*
 * Runs the data-copy step of a Hyper-V site-recovery failover as a replication plugin job, then
 * records the resulting replication savepoints. run() skips backup sources that already hold
 * temporary savepoints. Otherwise runInternal builds a plugin request through
 * createDataCopyRequest, executes it, and may build and run it a second time after a detected
 * savepoint-corruption or disk-mapping error. After a succeeded or stopped copy, the replication
 * service analyzes the target, and the site-recovery source object takes the replica's target vid.
 * Prototype scope gives each consumer its own instance, so the runCount attempt counter is not
 * shared between them.
 */
package com.company.product.hypervisors.hyperv.job.run.action.siteRecovery.dataCopy;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.job.run.action.dataCopy.HypervReplicationService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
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
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.vss.AgentHolder;
import com.company.product.services.job.run.processing.service.vss.QuiescingServiceImpl;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryHypervFailoverReplicationDataCopy")
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FailoverReplicationDataCopy extends AbstractDataCopyHyperv {

    /**
     * Analyzes the copied target, updates the last backup replication savepoint, builds the plugin
     * requests and applies the target to the last plugin job.
     */
    @Autowired
    private HypervReplicationService replicationService;

    /**
     * Number of run() calls on this instance, including skipped and failed ones. It feeds the
     * disk-count decision, so the first request sees 0 and a retry sees 1.
     */
    private int runCount = 0;

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        // Any Throwable, errors included, is reported and turned into a failed response marked
        // retryable, so the caller may run this item again.
        try {
            JobRunContext context = request.getJobRunContext();
            final RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();
            JobObject replicationSourceObject = actionItemContext.getReplicationJobObject();
            final DateTime executionStartTime = DatetimeUtils.getCurrentDatetime();

            // a backup source with temporary savepoints already set is skipped and its savepoints reset
            if (InventoryTypeService.isBackup(replicationSourceObject.getSourceVid()) && actionItemContext.getTemporarySavePointUuids() != null) {
                // Clearing the savepoints means a later call with this same context is no longer
                // skipped and does copy again.
                actionItemContext.setTemporarySavePointUuids(null);
                return RunSiteRecoveryActionItemResponse.skipped();
            }

            RunDataCopyResponse runDataCopyResponse = runInternal(context, actionItemContext, executionStartTime, request.isTestMode(), request.getActionItemContext().getProgressListener(), request);
            RunSiteRecoveryActionItemResponse response = createResponse(runDataCopyResponse);
            // A stopped copy is analyzed as well, and its stopped flag is passed to the analysis.
            if (response.isSucceeded() || response.isStopped()) {
                final String[] savepointUuidList = replicationService.analyzeTargetObject(runDataCopyResponse, executionStartTime, replicationSourceObject, actionItemContext.getSrcInfo(), response.isStopped());
                // Done after every succeeded or stopped copy, even when the analysis returned no
                // savepoint list.
                replicationService.updateLastBackupReplicationSavepoint(replicationSourceObject);

                if (savepointUuidList != null) {
                    replicationSourceObject = gr.reattach(replicationSourceObject);
                    SourceObject actionSourceObject = gr.reattach(request.getSiteRecoveryObject());
                    // Copies the replication job object's target vid onto the site-recovery source
                    // object and saves it.
                    actionSourceObject.setTargetVid(replicationSourceObject.getTargetVid());
                    gr.save(actionSourceObject);
                    // The first savepoint list is kept, and later runs never overwrite it. For a
                    // backup source, a set list makes the next run skip.
                    if (actionItemContext.getTemporarySavePointUuids() == null) {
                        actionItemContext.setTemporarySavePointUuids(savepointUuidList);
                    }
                }
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        } finally {
            // In finally, so the counter grows on a skip, a success and an exception alike.
            runCount++;
        }
    }

    @Override
    public int getRunWeight() {
        // Relative weight of the main run, against 2 for the post-run phase.
        return 100;
    }

    @Override
    public int getPostRunWeight() {
        return 2;
    }

    /**
     * Makes at most two data-copy calls. A differential error blocks retries and gets no second
     * call. Otherwise a second call is made only when a savepoint corruption or an invalid disk
     * mapping is detected. Because || short-circuits, the disk-mapping check is skipped once
     * detectVm returns true.
     */
    private RunDataCopyResponse runInternal(final JobRunContext context, final RunSiteRecoveryActionItemContext actionItemContext, final DateTime executionStartTime, boolean isTestMode, final ProgressListener progressListener, final RunSiteRecoveryActionItemRequest runSiteRecoveryActionItemRequest) throws Exception {

        RunDataCopyRequest request = createDataCopyRequest(actionItemContext, context, executionStartTime, getLastFailureReason(actionItemContext), isTestMode, progressListener, runSiteRecoveryActionItemRequest);
        RunDataCopyResponse response = runDataCopyCall(request);

        if (response.hasPluginReason(ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR)) {
            prohibitRetryOnDifferentialError(actionItemContext, response);
        } else {
            SourceObjectInfo srcInfo = actionItemContext.getSrcInfo();
            if (savepointCorruptionHandlingService.detectVm(actionItemContext.getReplicationJobObject(), response) ||
                    dataCopyProcessingService.detectInvalidDiskMappingError(srcInfo, response, getStopListener())) {
                // The request is built anew rather than reused, so it reads the last failure
                // reason again and gets new listeners.
                request = createDataCopyRequest(actionItemContext, context, executionStartTime, getLastFailureReason(actionItemContext), isTestMode, progressListener, runSiteRecoveryActionItemRequest);
                response = runDataCopyCall(request);
            }
        }
        return response;
    }

    /**
     * Reads state set by earlier steps: the plugin holder from the job context, and the
     * transporter selection and differential mode from the action item context. The holder and
     * transporter response are dereferenced directly, so they must be present. The differential
     * mode is only read for VM sources.
     */
    private RunDataCopyRequest createDataCopyRequest(final RunSiteRecoveryActionItemContext actionItemContext, final JobRunContext context, final DateTime executionStartTime, final ExtendedCallResult.REASON lastPluginFailureReason, boolean isTestMode, final ProgressListener progressListener,final RunSiteRecoveryActionItemRequest request) throws Exception {
        final HypervisorPluginHolder holder = context.getActionState(HypervisorPluginHolder.class);
        final SelectAndLockTransportersResponse detectionResponse = actionItemContext.getActionState(SelectAndLockTransportersResponse.class);
        final GetDifferentialModeResponse differentialModeResponse = actionItemContext.getActionState(GetDifferentialModeResponse.class);
        final SourceObjectInfo srcInfo = actionItemContext.getSrcInfo();

        final JobService pluginJobService = holder.getJobService(srcInfo.getHvType());
        // The first argument is true only when the last plugin failure was a generic transporter
        // error. With the allocated load and runCount, it decides how many disks this call
        // processes.
        final int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR == lastPluginFailureReason, detectionResponse.getAllocatedLoad(), runCount);

        //noinspection unchecked
        final ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                // Listeners report under the system account instead of a user account.
                final BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();

                JobObject replicationJobObject = gr.reattach(actionItemContext.getReplicationJobObject());
                SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());
                // The replication job object takes the action's isolated network identifier and is
                // saved before the plugin request is prepared from it.
                replicationJobObject.setIsolatedNetworkIdentifier(actionObject.getIsolatedNetworkIdentifier());
                gr.save(replicationJobObject);
                Job replicationJob = replicationJobObject.getJob();
                JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());
                JobOptions jobOptions = replicationJob.getJobOptions();
                Identifiable sourceItem = InventoryUtils.getExisting(gr, replicationJobObject.getSourceVid());
                // Built from the job type, the naming type, the source item's name and the stored
                // target name.
                final String targetName = jobOperationUtilityService.createTargetObjectName(replicationJob.getType(), jobOptions.getNamingType(), sourceItem.getName(), replicationJobObject.getTargetName());
                final SiteRecoveryActionItemProgressListener processListener = new SiteRecoveryActionItemProgressListener(alerter, runAsService, sourceItem.getName(), targetName, accountInfo, progressListener);
                final JobCustomStateListenerImpl customStateListener = new JobCustomStateListenerImpl(alerter, runAsService, gr, replicationJobObject, accountInfo);
                final SiteRecoveryActionItemStopListener stopListener = new SiteRecoveryActionItemStopListener(context);

                // The quiescing service is configured and handed to the plugin only when an agent
                // holder is in the action state. Otherwise the plugin gets null.
                boolean agentInstalled = actionItemContext.hasActionState(AgentHolder.class);
                if (agentInstalled) {
                    ((QuiescingServiceImpl) quiescingService).setJobStopListener(stopListener);
                    ((QuiescingServiceImpl) quiescingService).init(actionItemContext);
                }

                // A virtual machine source uses a direct replication call. Any other source is
                // cast to a backup object and replicated from backup.
                if (sourceItem instanceof VirtualMachine) {
                    final JobOptions.APP_AWARE_MODE appAwareMode = jobOptions.getApplicationAwareMode();
                    // For example, VSS_IGNORE_ERRORS with app-aware enabled on the object makes
                    // both flags true. NONE makes both false, whatever the object says. Any other
                    // mode with the object enabled uses app-aware but does not ignore errors.
                    boolean useAppAware = !JobOptions.APP_AWARE_MODE.NONE.equals(appAwareMode) && replicationJobObject.getAppAwareEnabled();
                    boolean appAwareIgnoreErrors = useAppAware && JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.equals(appAwareMode);

                    // Also passes the skip-swap flag, the test mode and the three differential
                    // tracking settings that the backup branch does not take.
                    return (T) replicationService.prepareReplicationPluginCall(EventConstants.ACTIVITY.REPLICATION, executionStartTime, replicationJob,
                            jobExecution, jobOptions,
                            replicationJobObject, (VirtualMachine) sourceItem,
                            targetName, detectionResponse.getSourceTransporter(), detectionResponse.getTargetTransporter(),
                            disksToProcess, isTestMode, actionItemContext.isSkipSwap(), false, differentialModeResponse
                                    .getDifferentialTrackingMode(), differentialModeResponse
                                    .getDifferentialTrackingFallbackAction(), differentialModeResponse
                                    .isResetHypervisorBeforeRun(), processListener, customStateListener, stopListener, null,
                            agentInstalled ? quiescingService : null, useAppAware,
                            appAwareIgnoreErrors);
                } else {
                    // The backup branch passes no test mode, app-aware, quiescing or differential
                    // settings.
                    return (T) replicationService.prepareReplicationFromBackupPluginCall(EventConstants.ACTIVITY.REPLICATION,
                            executionStartTime, replicationJob, jobExecution, replicationJobObject,
                            (BackupObject) sourceItem, targetName, detectionResponse.getSourceTransporter(), detectionResponse.getTargetTransporter(),
                            disksToProcess, processListener, customStateListener, stopListener, null);
                }
            }

        });

        // The plugin job service is chosen by the source's hypervisor type, and the plugin request
        // is the one built in the closure.
        return new RunDataCopyRequest().setSrcInfo(srcInfo).setPluginRequest(pluginJobRequest).setPluginJobService(pluginJobService);
    }

    @Override
    protected void closeLastPluginCall(SourceObject sourceObject, RunSiteRecoveryActionItemContext actionItemContext) throws JobRunnerException {
        // The replication target is applied to the last plugin job before the parent class closes
        // the call.
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        replicationService.applyTargetToLastPluginJob(pluginJob, sourceObject);
        super.closeLastPluginCall(sourceObject, actionItemContext);
    }

    @Override
    public SourceObject getDataCopySourceObject(RunSiteRecoveryActionItemRequest request) {
        // Data copy works on the replication job object, not on the site-recovery object in the
        // request.
        return request.getActionItemContext().getReplicationJobObject();
    }

}
