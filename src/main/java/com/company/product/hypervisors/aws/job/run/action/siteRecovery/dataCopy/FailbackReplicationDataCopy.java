/*
 * Copies data of a failed-over AWS workload back by running the AWS EC2 replication plugin job
 * with the failover target instance as its source. run builds the plugin request through
 * runInternal and createDataCopyRequest, executes it with runDataCopyCall and turns the result
 * into a response. When the run succeeded or was stopped, analyzeTargetObject accounts the AMI
 * that the replication produced. It stores the AMI's vid on the action item context, and
 * closeLastPluginCall later reads that vid to give the last plugin job its target AMI. Any
 * throwable in run becomes a failed, retryable response.
 */
package com.company.product.hypervisors.aws.job.run.action.siteRecovery.dataCopy;

import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.plugins.aws.job.common.Ec2AmiInfo;
import com.company.product.api.plugin.plugins.aws.job.replication.AwsEc2ReplicationFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.aws.job.replication.AwsEc2ReplicationJob;
import com.company.product.hypervisors.aws.discovery.core.AwsDiscoveryService;
import com.company.product.hypervisors.aws.discovery.core.call.AccountAmiRequest;
import com.company.product.hypervisors.aws.discovery.core.call.AccountAmiResponse;
import com.company.product.hypervisors.aws.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.job.run.action.dataCopy.AwsReplicationService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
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
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners.SiteRecoveryCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.siteRecovery.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.service.vss.AgentHolder;
import com.company.product.services.job.run.processing.service.vss.QuiescingServiceImpl;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Failback the data of a siteRecoveryActionItem by running a replication plugin job.
 *
 */
@Component("SiteRecoveryAwsFailbackReplicationDataCopy")
@Scope("prototype")
public class FailbackReplicationDataCopy extends AbstractDataCopy
{

    /**
     * Used by analyzeTargetObject to account the produced AMI and its savepoints in the target
     * region.
     */
    @Autowired
    private AwsDiscoveryService awsDiscoveryService;

    /**
     * Cast to QuiescingServiceImpl and set up only when an agent is installed for the action item.
     */
    @Autowired
    private QuiescingService quiescingService;

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    /**
     * Builds the plugin ExecuteJobRequest for the replication activity.
     */
    @Autowired
    private AwsReplicationService replicationService;


    @Override
    public RunSiteRecoveryActionItemResponse run(final RunSiteRecoveryActionItemRequest request)
    {

        try {
            JobRunContext context = request.getJobRunContext();
            RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();
            // The start time is taken once and passed into the plugin request.
            DateTime executionStartTime = DatetimeUtils.getCurrentDatetime();

            // run the data copy call to copy the data from the replica to the original location
            RunDataCopyResponse runDataCopyResponse = runInternal(context, actionItemContext, executionStartTime, request);

            // create the response
            RunSiteRecoveryActionItemResponse response = createResponse(runDataCopyResponse);
            // Stopped runs are analyzed too. A stopped run without an AMI id returns quietly,
            // while a succeeded run without one fails.
            if (response.isSucceeded() || response.isStopped()) {
                // update the target object with the new references
                analyzeTargetObject(request, runDataCopyResponse, request.getSiteRecoveryObject(), actionItemContext.getSrcInfo(), response.isStopped());
            }

            return response;
        } catch (Throwable t) {
            // Errors from building, running or analyzing all end up here. They are reported and
            // turned into a failed response marked retryable, so nothing propagates to the caller.
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }

    }

    @Override
    public int getRunWeight()
    {
        return 100;
    }

    @Override
    public int getPostRunWeight()
    {
        return 2;
    }


    /**
     * Builds the plugin request, then hands it to runDataCopyCall, which performs the run.
     */
    private RunDataCopyResponse runInternal(final JobRunContext context, final RunSiteRecoveryActionItemContext actionItemContext, final DateTime executionStartTime, final RunSiteRecoveryActionItemRequest request)
            throws Exception
    {
        // the plugin job request
        final RunDataCopyRequest copyDataRequest = createDataCopyRequest(actionItemContext, context, executionStartTime, request);
        return runDataCopyCall(copyDataRequest);
    }

    /**
     * Combines the plugin job service, the prepared plugin request and the source info into one
     * RunDataCopyRequest.
     */
    private RunDataCopyRequest createDataCopyRequest(final RunSiteRecoveryActionItemContext actionItemRunContext, final JobRunContext context, final DateTime executionStartTime, final RunSiteRecoveryActionItemRequest request) throws Exception
    {
        // get plugin objects - service and info
        HypervisorPluginHolder holder = context.getActionState(HypervisorPluginHolder.class);
        SourceObjectInfo srcInfo = actionItemRunContext.getSrcInfo();
        // The plugin job service is chosen by the hypervisor type of the source info, from the
        // HypervisorPluginHolder stored in the job's action state.
        final JobService pluginJobService = holder.getJobService(srcInfo.getHvType());

        // create the plugin job request
        final ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {

            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() throws Exception
            {
                BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
                Job job = context.getJob();
                JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());
                SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());

                // The replication source is the failover target instance, which must exist in
                // inventory.
                Ec2Instance sourceItem = InventoryUtils.getExisting(gr, actionItemRunContext.getFailoverTargetVid());
                // No target AMI is passed, so the plugin receives a null target item.
                Ami targetItem = null;

                // The target takes the name of the failover target instance.
                String targetName = sourceItem.getName() ;

                // The instance name is passed for both name arguments, and the action item's own
                // progress listener is chained in.
                SiteRecoveryActionItemProgressListener progressListener = new SiteRecoveryActionItemProgressListener(alerter, runAsService, sourceItem.getName(), sourceItem.getName(), accountInfo,
                        actionItemRunContext.getProgressListener());
                SiteRecoveryCustomStateListenerImpl customStateListener = new SiteRecoveryCustomStateListenerImpl(alerter, runAsService, gr, actionObject, accountInfo);
                SiteRecoveryActionItemStopListener stopListener = new SiteRecoveryActionItemStopListener(context);
                // An AgentHolder in the action item's state marks an installed agent. Only then is
                // the quiescing service given the stop listener and context and passed to the
                // plugin; otherwise null is passed.
                boolean agentInstalled = actionItemRunContext.hasActionState(AgentHolder.class);
                if (agentInstalled) {
                    ((QuiescingServiceImpl) quiescingService).setJobStopListener(stopListener);
                    ((QuiescingServiceImpl) quiescingService).init(actionItemRunContext);
                }

                // Options set on the site recovery action take precedence over the job's options.
                JobOptions jobOptions = request.getSiteRecoveryActionWithDetails().getOptions() == null ? job.getJobOptions() : request.getSiteRecoveryActionWithDetails().getOptions();

                return (T) replicationService.preparePluginCall(EventConstants.ACTIVITY.REPLICATION, job, jobExecution, jobOptions, actionObject, sourceItem, targetItem, targetName, executionStartTime, progressListener,
                        customStateListener, stopListener, agentInstalled ? quiescingService : null);
            }
        });


        return new RunDataCopyRequest().setSrcInfo(srcInfo).setPluginRequest(pluginJobRequest).setPluginJobService(pluginJobService);
    }

    /**
     * Before the base close, a recorded temporary AMI is set as the target AMI of the last plugin
     * job, which is cast to AwsEc2ReplicationJob. The base close always runs afterwards.
     */
    @Override
    protected void closeLastPluginCall(SourceObject sourceObject, RunSiteRecoveryActionItemContext actionItemContext) throws JobRunnerException
    {
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        if (pluginJob != null && actionItemContext.getTemporaryAmiVid() != null) {
            Ami ami = InventoryUtils.get(gr, actionItemContext.getTemporaryAmiVid());
            // If the temporary AMI is no longer in inventory, the plugin job is closed without a
            // target AMI.
            if (ami != null) {
                ((AwsEc2ReplicationJob) pluginJob).setTargetAmi(new Ec2AmiInfo(ami.getAmiId()));
            }
        }
        super.closeLastPluginCall(sourceObject, actionItemContext);
    }

    /**
     * Acts only when the last plugin state is an AwsEc2ReplicationFinishedJobStateInfo. A null or
     * other state leaves the action object and context unchanged.
     */
    private void analyzeTargetObject(RunSiteRecoveryActionItemRequest request, RunDataCopyResponse runDataCopyResponse, SourceObject actionObject, SourceObjectInfo srcInfo, boolean wasStopped)
            throws JobRunnerException
    {
        // check the plugin state - if replication task was executed, account the resulting ami
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();

        if (lastJobState != null && lastJobState instanceof AwsEc2ReplicationFinishedJobStateInfo) {

            AwsEc2ReplicationFinishedJobStateInfo finishedJob = (AwsEc2ReplicationFinishedJobStateInfo) lastJobState;
            if (finishedJob.getAmiId() == null) {
                if (wasStopped) {
                    return;
                }
                throw new JobRunnerException(Lang.get("aws.services.jobrunner.jo.action.replication.no.vm2", srcInfo.getName()));
            }
            // The action object is reattached before its target location is read.
            actionObject = gr.reattach(actionObject);
            try {

                // account the temporary ami in the target region
                final String finalTargetLuVid = actionObject.getTargetLuVid();
                // The target region comes from the action object's target location. Its discovery
                // item id is read inside the closure, before the region is used outside it.
                Region targetRegion = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public <T> T execute() throws Exception
                    {
                        Region result = InventoryUtils.getExisting(gr, finalTargetLuVid);
                        result.getDiscoveryItem().getId();
                        return (T) result;
                    }
                });

                // Accounts the AMI produced by the replication in the target region and links it
                // to the replica UUID. The returned Ami becomes the temporary AMI.
                AccountAmiRequest accountRequest = new AccountAmiRequest().setDi(targetRegion.getDiscoveryItem()).setRegionUuid(targetRegion.getUuid()).setAmiId(finishedJob.getAmiId()).setReplicaUuid(finishedJob.getReplicaUuid());
                AccountAmiResponse accountResponse = awsDiscoveryService.accountAmi(accountRequest);
                Ami targetItem = accountResponse.getAmi();
                hypervisorDiscoveryService.createVirtualMachineVolatileObject(targetItem);
                // closeLastPluginCall later reads this vid to set the target AMI on the plugin
                // job.
                actionItemContext.setTemporaryAmiVid(InventoryTypeService.toVid(targetItem));

                // The instance type should be the same as the source instance
                Ec2Instance sourceInstance = InventoryUtils.get(gr, actionItemContext.getFailoverTargetVid());

                // save the savepoint information related to the temporary ami
                AccountSavepointsRequest savepointsRequest = new AccountSavepointsRequest().setDi(targetRegion.getDiscoveryItem()).setRegionId(targetRegion.getUuid()).setAmi(targetItem).setReplicaUuid(finishedJob.getReplicaUuid()).setInstanceType(sourceInstance.getInstanceType());
                // Accounts the temporary AMI's savepoints, using the instance type of the failover
                // target instance.
                awsDiscoveryService.accountSavepoints(savepointsRequest);

            } catch (Throwable t) {
                // Any failure during accounting is wrapped in a JobRunnerException, which run
                // turns into a failed, retryable response.
                throw new JobRunnerException(t);
            }
        }
    }

}
