/*
 * Runs the data copy for replica failback jobs as a prototype-scoped Spring bean. run rejects
 * other job types, builds a plugin replication request from the failover target EC2 instance, and
 * passes it to the inherited data-copy call. When the copy ends OK or stopped, the plugin's final
 * replication state is inspected. If that state reports an AMI, the AMI and its savepoints are
 * accounted through the discovery service and the temporary AMI VID is stored on the job object
 * run context. Every failure, including one raised while analysing the target, becomes a retryable
 * failed response.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.plugins.aws.job.replication.AwsEc2ReplicationFinishedJobStateInfo;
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
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.vss.AgentHolder;
import com.company.product.services.job.run.processing.service.vss.QuiescingServiceImpl;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup a new instance, so the autowired services are set per
 * instance.
 */
@Component(FailbackReplicationDataCopy.BEAN_NAME)
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FailbackReplicationDataCopy extends AbstractDataCopy {

  public static final String BEAN_NAME = "AwsFailbackReplicationDataCopy";

  @Autowired
  private AwsDiscoveryService awsDiscoveryService;

  @Autowired
  private QuiescingService quiescingService;

  @Autowired
  private HypervisorDiscoveryService hypervisorDiscoveryService;

  @Autowired
  private AwsReplicationService replicationService;

  /**
   * Supported job types
   */
  private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
      Job.TYPE.REPLICA_FAILBACK
  );


  /**
   * Returns a failed, retryable response for any Throwable, including an unsupported job type or
   * an error from target analysis.
   */
  @Override
  public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
    try {
      Job job = request.getContext().getJob();
      assertSupportedJob(job, SUPPORTED_JOB_TYPE);

      JobRunContext jobRunContext = request.getParentContext();
      JobObjectRunContext jobObjectRunContext = request.getContext();

      // This timestamp is passed into the plugin request as the execution start time.
      DateTime executionStartTime = DatetimeUtils.getCurrentDatetime();

      RunDataCopyResponse runDataCopyResponse = runInternal(jobRunContext, jobObjectRunContext, executionStartTime, request);

      RunJobObjectActionResponse response = createResponse(runDataCopyResponse);

      // A plain failure skips target analysis. A stop still analyses, but tolerates a missing AMI.
      if (response.isOk() || response.isStopped()) {
        analyzeTargetObject(request, runDataCopyResponse, (JobObject) jobObjectRunContext.getSourceObject(), jobObjectRunContext.getSrcInfo(), response.isStopped());
      }

      return response;
    } catch (Throwable t) {
      alerter.error(t);
      return RunJobObjectActionResponse.failed(t).setCanRetry(true);
    }
  }

  /**
   * Main run data copy run method
   */
  private RunDataCopyResponse runInternal(JobRunContext jobRunContext,
                                          final JobObjectRunContext jobObjectRunContext,
                                          final DateTime executionStartTime,
                                          final RunJobObjectActionRequest jobObjectActionRequest) throws Exception {

    RunDataCopyRequest copyDataRequest = createDataCopyRequest(jobObjectRunContext, jobRunContext,
        executionStartTime, jobObjectActionRequest);

    RunDataCopyResponse response = runDataCopyCall(copyDataRequest);

    return response;
  }

  /**
   * Requires a HypervisorPluginHolder in the job run context's action state, since its absence
   * fails on the getJobService call. The plugin job service is chosen by the source's hypervisor
   * type.
   */
  private RunDataCopyRequest createDataCopyRequest(final JobObjectRunContext jobObjectRunContext,
                                                   JobRunContext jobRunContext,
                                                   final DateTime executionStartTime,
                                                   final RunJobObjectActionRequest request) throws Exception {
    final JobObject jobObject = (JobObject) jobObjectRunContext.getSourceObject();

    HypervisorPluginHolder holder =
        jobRunContext.getActionState(HypervisorPluginHolder.class);

    SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();

    JobService pluginJobService = holder.getJobService(srcInfo.getHvType());

    final JobStopListener stopListener = getPluginStopListener();

    // Entity lookups run inside this read closure. The job is reattached and the job execution is
    // loaded by the run context's execution ID.
    ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
      @Override
      public <T> T execute() throws Exception {
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();

        Job job = gr.reattach(jobObject.getJob());

        JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());

        // The replication source is the failover target instance, not the job object's original
        // source. getExisting is used for this lookup.
        Ec2Instance sourceItem = InventoryUtils.getExisting(gr, jobObjectRunContext.getFailoverTargetVid());

        // No target AMI exists yet, so null is passed and the instance name serves as the target
        // name. The instance name is also both names given to the progress listener.
        Ami targetItem = null;
        String targetName = sourceItem.getName();

        JobProgressListenerImpl progressListener = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), sourceItem.getName(), accountInfo, request.getJobObjectRunListener());

        JobCustomStateListenerImpl customStateListener = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);

        // Quiescing is set up only when an AgentHolder action state is present. The casts need the
        // injected QuiescingService to be a QuiescingServiceImpl, and the stop listener is set
        // before init.
        boolean agentInstalled = jobObjectRunContext.hasActionState(AgentHolder.class);

        if (agentInstalled) {
          ((QuiescingServiceImpl)quiescingService).setJobStopListener(stopListener);
          ((QuiescingServiceImpl)quiescingService).init(jobObjectRunContext);
        }

        // Without an agent, null replaces the quiescing service in the plugin call.
        return (T) replicationService.preparePluginCall(EventConstants.ACTIVITY.REPLICATION, job, jobExecution, job.getJobOptions(),
            jobObject, sourceItem, targetItem, targetName, executionStartTime,
            progressListener, customStateListener, stopListener, agentInstalled ? quiescingService : null);
      }
    });

    // The context carried here is the same job object run context that analyzeTargetObject later
    // updates.
    RunDataCopyRequest dataCopyRequest = new RunDataCopyRequest()
        .setSrcInfo(srcInfo)
        .setPluginRequest(pluginJobRequest)
        .setPluginJobService(pluginJobService)
        .setContext(jobObjectRunContext);

    return dataCopyRequest;
  }

  @Override
  protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
    getLastPluginJob();
    super.closeLastPluginCall(sourceObject);
  }

  /**
   * Create target Ami information
   */
  private void analyzeTargetObject(RunJobObjectActionRequest request, RunDataCopyResponse runDataCopyResponse, JobObject jobObject,
                          SourceObjectInfo srcInfo, boolean wasStopped) throws JobRunnerException {
    // Other state types, or a null state, leave the method without accounting anything or setting
    // a temporary AMI VID.
    JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
    JobObjectRunContext actionItemContext = request.getContext();

    // copy target "objects" from plugin state
    if ((lastJobState != null) && (lastJobState instanceof AwsEc2ReplicationFinishedJobStateInfo)) {
      AwsEc2ReplicationFinishedJobStateInfo finishedJob = (AwsEc2ReplicationFinishedJobStateInfo) lastJobState;

      // check targetObject is exists and usable
      if (finishedJob.getAmiId() == null) {
        // A stopped run with no AMI returns quietly. A completed run without one throws, naming
        // the source.
        if (wasStopped) {
          // accept failing
          return;
        } else {
          throw new JobRunnerException(
              Lang.get("aws.services.jobrunner.jo.action.replication.no.vm2", srcInfo.getName()));
        }
      }

      // The job object passed in comes from the run context, so it is reattached before its target
      // LU VID is read.
      jobObject = gr.reattach(jobObject);
      try {
        final String finalTargetLuVid = jobObject.getTargetLuVid();

        // account ami
        Region targetRegion = gr.readAndReturn(new ExecuteAndReturnClosure() {
          @SuppressWarnings("unchecked")
          @Override
          public <T> T execute() throws Exception {
            // The target LU VID is resolved as the Region that holds the AMI. Its discovery item
            // is touched inside the closure so it is usable after the read ends.
            Region result = InventoryUtils.getExisting(gr, finalTargetLuVid);
            result.getDiscoveryItem().getId(); // to ensure all lazy associations to be loaded
            return (T) result;
          }
        });
        // The replica UUID from the finished state goes into both the AMI and the savepoint
        // accounting requests.
        AccountAmiRequest accountRequest = new AccountAmiRequest().setDi(targetRegion.getDiscoveryItem()).setRegionUuid(targetRegion.getUuid()).setAmiId(finishedJob.getAmiId()).setReplicaUuid( finishedJob.getReplicaUuid());
        AccountAmiResponse accountResponse = awsDiscoveryService.accountAmi(accountRequest);
        Ami targetItem = accountResponse.getAmi();

        // The accounted AMI is registered as a volatile virtual machine object, and its VID is
        // stored as the temporary AMI VID on the run context.
        hypervisorDiscoveryService.createVirtualMachineVolatileObject(targetItem);
        actionItemContext.setTemporaryAmiVid(InventoryTypeService.toVid(targetItem));

        // Savepoints are accounted with the instance type of the failover target instance.
        Ec2Instance sourceInstance = (Ec2Instance) InventoryUtils.get(gr, actionItemContext.getFailoverTargetVid());
        AccountSavepointsRequest savepointsRequest = new AccountSavepointsRequest().setDi(targetRegion.getDiscoveryItem()).setRegionId(targetRegion.getUuid()).setAmi(targetItem).setReplicaUuid(
            finishedJob.getReplicaUuid()).setInstanceType(sourceInstance.getInstanceType());
        awsDiscoveryService.accountSavepoints(savepointsRequest);
      } catch (Throwable t) {
        // Any failure during accounting is rethrown as JobRunnerException, which run turns into a
        // retryable failed response.
        throw new JobRunnerException(t);
      }
    }
  }
}
