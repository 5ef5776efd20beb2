/*
 * Runs one replication data copy for a single job object on AWS, as a prototype-scoped Spring bean
 * that extends AbstractDataCopy. run checks the job type and takes the job's start time. It then
 * builds a plugin ExecuteJobRequest through runInternal and createDataCopyRequest, and executes it
 * with the inherited runDataCopyCall. The result becomes a RunJobObjectActionResponse. A complete
 * or stopped copy is handed to AwsReplicationService for target analysis, and only a complete one
 * reports a diff-tracking change. closeLastPluginCall applies the target to the last plugin job
 * before the base class closes it.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.job.run.action.dataCopy.AwsReplicationService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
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

import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(ReplicationDataCopy.BEAN_NAME)
@Scope("prototype")
public class ReplicationDataCopy extends AbstractDataCopy {

    public static final String                        BEAN_NAME          = "AwsReplicationDataCopy";

    @Autowired
    private QuiescingService                          quiescingService;

    @Autowired
    private AwsReplicationService                     replicationService;

    /**
     * The only job type that run accepts; it is checked by assertSupportedJob before any work
     * starts.
     */
    private static final Set<Job.TYPE>                SUPPORTED_JOB_TYPE =
                                                                                CollectionUtils
                                                                                        .set(Job.TYPE.REPLICATION);

    /**
     * Every Throwable is caught here, including a failed type check. It is sent to alerter and
     * returned as a failed response with setCanRetry(true), so the error reaches the caller as a
     * retryable result rather than an exception.
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            // prepare request
            JobObjectRunContext jobObjectRunContext = request.getContext();
            JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            // The start time comes from the statistics of the whole job run, not from this object.
            // The same value goes into the plugin request and into analyzeTargetObject, so both
            // use one timestamp.
            DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();

            // run
            RunDataCopyResponse runDataCopyResponse =
                                                    runInternal(jobObjectRunContext,
                                                            executionStartTime,
                                                            request.getJobObjectRunListener());
            // create response
            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
            // Stopped copies are analyzed as well as complete ones, and response.isStopped() is
            // passed along as the last argument. Failed copies skip analysis entirely.
            if (response.isOk() || response.isStopped()) {
                // analyze
                replicationService.analyzeTargetObject(runDataCopyResponse,
                        executionStartTime,
                        jobObjectRunContext.getSourceObject(),
                        jobObjectRunContext.getSrcInfo(),
                        response.isStopped());
            }
            // Only a fully OK copy reports a DIFF_TRACKING change. A stopped copy is analyzed
            // above but does not count as an applied change.
            if (response.isOk()) {
                request.getJobObjectRunListener()
                        .reportChangeApplied(
                                JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING);
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * Weight of the data copy step itself, read from a fixed constant whatever the context is.
     */
    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return CommonConstants.AWS_REPLICATION_DATA_COPY_WEIGHT;
    }

    /**
     * Weight of the work after the copy, again a fixed constant, kept separate from the run
     * weight.
     */
    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        return CommonConstants.AWS_REPLICATION_DATA_COPY_OTHER_WEIGHT;
    }

    /**
     * Builds the request with the last failure reason that getLastFailureReason reads from the
     * context, then lets the base class runDataCopyCall execute it and produce the
     * RunDataCopyResponse.
     */
    private RunDataCopyResponse runInternal(JobObjectRunContext context,
            DateTime executionStartTime,
            JobObjectRunListener jobObjectRunListener) throws Exception {
        // create request
        RunDataCopyRequest request =
                                   createDataCopyRequest(context,
                                           executionStartTime,
                                           getLastFailureReason(context),
                                           jobObjectRunListener);

        // run
        return runDataCopyCall(request);
    }

    /**
     * Resolves the plugin JobService for the source's hypervisor type through the
     * HypervisorPluginHolder stored as action state on the parent run context. It then builds the
     * plugin ExecuteJobRequest inside the closure and wraps both in a RunDataCopyRequest.
     */
    private RunDataCopyRequest createDataCopyRequest(
            final JobObjectRunContext jobObjectRunContext,
            final DateTime executionStartTime,
            ExtendedCallResult.REASON lastPluginFailureReason,
            final JobObjectRunListener jobObjectRunListener) throws Exception {
        // The source object must be a JobObject; any other type throws ClassCastException, which
        // run turns into a failed, retryable response.
        final JobObject jobObject = (JobObject) jobObjectRunContext.getSourceObject();
        final HypervisorPluginHolder holder =
                                            jobObjectRunContext.getParentContext()
                                                    .getActionState(HypervisorPluginHolder.class);
        final SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
        JobService pluginJobService = holder.getJobService(srcInfo.getHvType());
        // Fetched outside the closure and held in a final variable so the closure can capture it.
        // The same listener instance goes to the quiescing service and to the plugin request.
        final JobStopListener stopListener = getPluginStopListener();

        // Every entity the request needs is loaded inside this closure passed to gr.readAndReturn.
        // The closure's return value, cast to the caller's type, is the prepared plugin request.
        ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {

                // prepare account info of replication execution
                BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();

                // get all entities
                Job job = gr.reattach(jobObject.getJob());
                // The job options supply the naming type used for the target name and are passed
                // unchanged to preparePluginCall.
                JobOptions jobOptions = job.getJobOptions();
                // The execution is looked up by the id kept on the parent run context, not on the
                // job object.
                JobExecution jobExecution =
                                          gr.get(JobExecution.class,
                                                  jobObjectRunContext.getParentContext()
                                                          .getJobExecutionId());
                // The source instance is read with getExisting while the target AMI uses get.
                Ec2Instance sourceItem =
                                       InventoryUtils.getExisting(gr,
                                               jobObject.getSourceVid());
                Ami targetItem = InventoryUtils.get(gr, jobObject.getTargetVid());

                // create target object name
                String targetName =
                                  jobOperationUtilityService.createTargetObjectName(job.getType(),
                                          jobOptions.getNamingType(),
                                          sourceItem.getName(),
                                          jobObject.getTargetName());

                // create listeners
                JobProgressListenerImpl progressListener =
                                                         new JobProgressListenerImpl(alerter,
                                                                 runAsService,
                                                                 sourceItem.getName(),
                                                                 sourceItem.getName(),
                                                                 accountInfo,
                                                                 jobObjectRunListener);

                // The custom state listener is given the job object and the system account created
                // above, so state updates are tied to this object.
                JobCustomStateListenerImpl customStateListener =
                                                               new JobCustomStateListenerImpl(alerter,
                                                                       runAsService,
                                                                       gr,
                                                                       jobObject,
                                                                       accountInfo);
                // An agent counts as installed only when the object's run context holds
                // AgentHolder action state.
                boolean agentInstalled =
                                       jobObjectRunContext.hasActionState(AgentHolder.class);
                // The stop listener is set before init. When no agent is present, the service is
                // left untouched and null is passed in its place below.
                if (agentInstalled) {
                    // set stop listener on quiescingService
                    ((QuiescingServiceImpl) quiescingService).setJobStopListener(stopListener);
                    // init quiescingService with the run context
                    ((QuiescingServiceImpl) quiescingService).init(jobObjectRunContext);
                }
                // prepare request
                return (T) replicationService.preparePluginCall(activity,
                        job,
                        jobExecution,
                        jobOptions,
                        jobObject,
                        sourceItem,
                        targetItem,
                        targetName,
                        executionStartTime,
                        progressListener,
                        customStateListener,
                        stopListener,
                        agentInstalled ? quiescingService : null);
            }
        });

        // Bundles the source info, the plugin request, the plugin job service and the context,
        // which runDataCopyCall needs to run the copy.
        return new RunDataCopyRequest().setSrcInfo(srcInfo)
                                                      .setPluginRequest(pluginJobRequest)
                                                      .setPluginJobService(pluginJobService)
                                                      .setContext(jobObjectRunContext);
    }

    /**
     * Order matters here: the target is applied to the last plugin job first, and only then does
     * the base class close the call, so the close sees the updated job.
     */
    @Override
    protected void closeLastPluginCall(SourceObject sourceObject)
            throws JobRunnerException {
        // Fully qualified because the name Job is already imported from the job management model.
        com.company.product.api.plugin.features.job.model.Job pluginJob =
                                                                         getLastPluginJob();
        replicationService.applyTargetToLastPluginJob(pluginJob, sourceObject);
        super.closeLastPluginCall(sourceObject);
    }

}
