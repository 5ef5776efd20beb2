/*
 * Runs the AWS replication data copy as a site-recovery action item and turns its result into an
 * action-item response. The plugin job request is built from the replication job object inside a
 * read closure, then passed to the inherited data-copy call together with the plugin job service
 * chosen for the source hypervisor type. When the copy succeeds or is stopped, the replication
 * service analyzes the target object, and the returned savepoint UUID list is stored on the action
 * item context unless one is already set. The quiescing service is set up and handed to the plugin
 * call only when the action item context holds agent state. Any throwable ends as a failed
 * response that may be retried.
 */
package com.company.product.hypervisors.aws.job.run.action.siteRecovery.dataCopy;

import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.job.run.action.dataCopy.AwsReplicationService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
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
import com.company.product.services.job.run.processing.action.siteRecovery.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.service.vss.AgentHolder;
import com.company.product.services.job.run.processing.service.vss.QuiescingServiceImpl;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes each bean lookup return a new instance, so instance state is not shared
 * between lookups.
 */
@Component("SiteRecoveryAwsFailoverReplicationDataCopy")
@Scope("prototype")
public class FailoverReplicationDataCopy extends AbstractDataCopy {

    /**
     * On the agent path this field is cast to QuiescingServiceImpl, so the injected bean must be
     * that implementation.
     */
    @Autowired
    private QuiescingService quiescingService;

    @Autowired
    AwsReplicationService replicationService;

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            JobRunContext context = request.getJobRunContext();
            RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();
            // A single start time is taken here and used twice: it goes into the plugin request,
            // and it is passed to analyzeTargetObject after the copy.
            DateTime executionStartTime = DatetimeUtils.getCurrentDatetime();
            RunDataCopyResponse runDataCopyResponse = runInternal(context, actionItemContext, executionStartTime, request.getActionItemContext().getProgressListener());
            RunSiteRecoveryActionItemResponse response = createResponse(runDataCopyResponse);
            SourceObject replicationSourceObject = actionItemContext.getReplicationJobObject();
            // A failed copy skips target analysis. A stopped copy is still analyzed, and the
            // stopped flag is forwarded so the analysis can tell the two cases apart.
            if (response.isSucceeded() || response.isStopped()) {
                String[] savepointUuidList = replicationService.analyzeTargetObject(runDataCopyResponse, executionStartTime, replicationSourceObject,
                        actionItemContext.getSrcInfo(), response.isStopped());
                // The list is stored only if none is recorded yet, so a later run of the same
                // action item does not overwrite the first stored list.
                if (savepointUuidList != null && actionItemContext.getTemporarySavePointUuids() == null) {
                    actionItemContext.setTemporarySavePointUuids(savepointUuidList);
                }
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }
    }

    @Override
    public int getRunWeight() {
        // Constant weight of the main run, compared with 2 returned for the post-run.
        return 100;
    }

    @Override
    public int getPostRunWeight() {
        return 2;
    }

    /**
     * Two steps: build the request, then hand it to the inherited runDataCopyCall, whose response
     * run converts with createResponse.
     */
    private RunDataCopyResponse runInternal(JobRunContext context, RunSiteRecoveryActionItemContext actionItemContext,
                                            DateTime executionStartTime, final ProgressListener progressListener) throws Exception {
        RunDataCopyRequest request = createDataCopyRequest(actionItemContext, context, executionStartTime, progressListener);
        return runDataCopyCall(request);
    }

    private RunDataCopyRequest createDataCopyRequest(final RunSiteRecoveryActionItemContext actionItemRunContext, final JobRunContext context,
                                                     final DateTime executionStartTime,
                                                     final ProgressListener progressListener) throws Exception {
        // The plugin holder comes from the job run context's action state, and the job service is
        // picked from it by the source's hypervisor type.
        HypervisorPluginHolder holder = context.getActionState(HypervisorPluginHolder.class);
        SourceObjectInfo srcInfo = actionItemRunContext.getSrcInfo();
        JobService pluginJobService = holder.getJobService(srcInfo.getHvType());
        // Everything the plugin request needs is read inside this closure. Only the built
        // ExecuteJobRequest is returned out of it.
        ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
                JobObject replicationJobObject = gr.reattach(actionItemRunContext.getReplicationJobObject());
                JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());
                Job replicationJob = replicationJobObject.getJob();
                JobOptions jobOptions = replicationJob.getJobOptions();
                // The source instance is looked up by the job object's source vid and the target
                // AMI by its target vid, through two different lookup methods.
                final Ec2Instance sourceItem = InventoryUtils.getExisting(gr, replicationJobObject.getSourceVid());
                final Ami targetItem = InventoryUtils.get(gr, replicationJobObject.getTargetVid());
                // The target name is derived from the replication job type, the job's naming type,
                // the source instance name and the job object's configured target name.
                String targetName = jobOperationUtilityService.createTargetObjectName(replicationJob.getType(),
                        jobOptions.getNamingType(), sourceItem.getName(), replicationJobObject.getTargetName());
                // The source instance name is passed for both name arguments.
                SiteRecoveryActionItemProgressListener actionItemProgressListener = new SiteRecoveryActionItemProgressListener(alerter, runAsService, sourceItem.getName(),
                        sourceItem.getName(), accountInfo, progressListener);
                JobCustomStateListenerImpl customStateListener = new JobCustomStateListenerImpl(alerter, runAsService, gr, replicationJobObject, accountInfo);
                SiteRecoveryActionItemStopListener stopListener = new SiteRecoveryActionItemStopListener(context);
                // Whether an agent is installed is decided only by the presence of AgentHolder
                // state on the action item context.
                boolean agentInstalled = actionItemRunContext.hasActionState(AgentHolder.class);

                // The stop listener is set before init, and it is the same listener that the
                // plugin call receives.
                if (agentInstalled) {
                    ((QuiescingServiceImpl) quiescingService).setJobStopListener(stopListener);
                    ((QuiescingServiceImpl) quiescingService).init(actionItemRunContext);
                }

                // Quiescing is passed only when an agent is installed; otherwise the plugin call
                // gets null for it.
                return (T) replicationService.preparePluginCall(EventConstants.ACTIVITY.REPLICATION, replicationJob, jobExecution, replicationJob.getJobOptions(),
                        replicationJobObject,
                        sourceItem, targetItem, targetName, executionStartTime, actionItemProgressListener, customStateListener, stopListener,
                        agentInstalled ? quiescingService : null);
            }
        });
        // The request carries three things: the source info, the plugin request built above, and
        // the plugin job service selected by hypervisor type.
        return new RunDataCopyRequest().setSrcInfo(srcInfo)
                .setPluginRequest(pluginJobRequest)
                .setPluginJobService(pluginJobService);
    }

    @Override
    protected void closeLastPluginCall(SourceObject sourceObject, RunSiteRecoveryActionItemContext actionItemContext) throws JobRunnerException {
        // The replication target is applied to the last plugin job before the base close runs, so
        // the base class closes a job that already has its target set.
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        replicationService.applyTargetToLastPluginJob(pluginJob, sourceObject);
        super.closeLastPluginCall(sourceObject, actionItemContext);
    }

    @Override
    public SourceObject getDataCopySourceObject(RunSiteRecoveryActionItemRequest request) {
        // The data-copy source is the replication job object, the same one run reads from the
        // action item context.
        return request.getActionItemContext().getReplicationJobObject();
    }
}
