/*
 * Runs the data copy step for one VM job object of a replica failover or real-time replica
 * failover job. It checks the job and source types. For real-time failover it also resolves a
 * journal service transporter and passes it to the stop-recover handler. It then builds the plugin
 * execute request inside a gr.readAndReturn closure, wraps it in a RunDataCopyRequest and runs it
 * through the inherited runDataCopyCall. Results that are OK or stopped are analyzed against the
 * target object. Any Throwable becomes a failed response whose retry flag depends on the job type.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.dataCopy;

import static com.company.product.hypervisors.vmware.constants.VmwareConstants.TYPE.VM;
import static com.company.product.services.job.management.core.model.Job.TYPE.REAL_TIME_REPLICA_FAILOVER;
import static com.company.product.services.job.management.core.model.Job.TYPE.REPLICA_FAILOVER;

import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.job.run.action.dataCopy.VmwareRecoveryVmService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobSessionListenerImpl;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Data copy job action for recovery jobs.
 *
 */
@Component(RecoveryVmDataCopy.BEAN_NAME)
@Scope("prototype")
public class RecoveryVmDataCopy extends AbstractDataCopyVmware {
    /**
     * Spring registers this prototype-scoped action under this name, so each lookup yields a fresh
     * instance.
     */
    public static final String BEAN_NAME = "VmwareRecoveryVmDataCopy";

    @Autowired
    private JobService jobService;

    @Autowired
    private VmwareRecoveryVmService recoveryVmService;

    @Autowired
    private RealtimeReplicationJobService realtimeReplicationJobService;

    /**
     * Only these two job types pass assertSupportedJob in run; any other type fails the check
     * before any work starts.
     */
    private final static Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(REPLICA_FAILOVER, REAL_TIME_REPLICA_FAILOVER);
    /**
     * Only VM job objects are accepted; the cast lets the VM constant fit the HasTypeId element
     * type of the set.
     */
    private final static Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set((HasTypeId) VM);

    /**
     * Never throws: every Throwable, including the one raised when no journal transporter is
     * found, is caught and returned as a failed response.
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            final JobObjectRunContext jobObjectRunContext = request.getContext();
            final JobRunContext jobRunContext = request.getParentContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            final JobObject jobObject = (JobObject)jobObjectRunContext.getSourceObject();
            assertSupportedSourceType(jobObject, SUPPORTED_JO_TYPE);
            // Real-time failover needs a journal service transporter detected from the job
            // object's source vid; handleStopRecover receives it before the null check, so it is
            // also called with null.
            if(job.getType() == REAL_TIME_REPLICA_FAILOVER) {
                TransporterHost journalServiceTransporter = jobService.detectJournalServiceTransporter(jobObject.getSourceVid());

                realtimeReplicationJobService.handleStopRecover(jobObject, journalServiceTransporter);

                if(journalServiceTransporter == null){
                    // Make sure job execution status is failed if no transporter found
                    String reason = Lang.get("service.realtime.replication.selected.transporter.not.found");
                    // The alarm is raised before throwing; the exception is then caught below and,
                    // because the job is real-time failover, returned as a non-retryable failure.
                    recoveryVmService.alarmInternalError(job, jobObject, reason);
                    throw new Exception(reason);
                }
            }
            // The execution entity is loaded by the id held in the parent run context; it and the
            // job start time are both passed into preparePluginCall.
            final JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
            final DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();
            final HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
            final SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
            // The plugin job service is picked by the source's hypervisor type from the holder
            // stored in the job run context's action state.
            com.company.product.api.plugin.features.job.JobService pluginJobService = holder.getJobService(srcInfo.getHvType());
            final JobStopListener jobStopListener = getPluginStopListener();

            // Entity reads and listener construction run inside this closure on gr; the prepared
            // request comes back through an unchecked cast to T.
            ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
                        VirtualMachine sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
                        // The target VM name is derived from the job type, the job's naming type,
                        // the source VM name and the job object's target name.
                        String targetVmName = jobOperationUtilityService.createTargetObjectName(job.getType(), job.getJobOptions().getNamingType(), sourceItem.getName(), jobObject.getTargetName());

                        VirtualMachine replicationSourceItem = null;
                        // The original replication source VM is looked up only when network
                        // mapping mode is ALWAYS; otherwise replicationSourceItem stays null and
                        // is passed as null.
                        if (JobOptions.NETWORK_MAPPING_MODE.ALWAYS.equals(job.getJobOptions().getNetworkMappingMode())) {
                            String sourceVid;
                            if(job.getType() == REAL_TIME_REPLICA_FAILOVER){
                                // Real-time failover and ordinary failover use different lookups
                                // to map the failover source vid back to its replication source
                                // vid.
                                sourceVid = jobService.getRealtimeReplicationSourceVidFromTargetVid(jobObject.getSourceVid());
                            } else {
                                sourceVid = jobService.getReplicationSourceVidFromTargetVid(jobObject.getSourceVid());
                            }
                            // A null vid, or one that is not a VM, leaves replicationSourceItem
                            // null.
                            if (sourceVid != null && InventoryTypeService.isVm(sourceVid)) {
                                replicationSourceItem = InventoryUtils.getExisting(gr, sourceVid);
                            }
                        }

                        JobProgressListenerImpl jobProgressListener = new JobProgressListenerImpl(alerter, runAsService,
                                sourceItem.getName(), targetVmName, accountInfo, request.getJobObjectRunListener());
                        JobCustomStateListenerImpl customStateListener = new JobCustomStateListenerImpl(alerter, runAsService,
                                gr, jobObject, accountInfo);

                        // The job object's savepoint vid selects the point to recover from; the
                        // progress, custom state and stop listeners are wired in here.
                        final ExecuteJobRequest executeJobRequest = recoveryVmService.preparePluginCall(activity, executionStartTime, jobExecution,
                                jobObject, sourceItem, jobObject.getSavepointVid(), targetVmName, replicationSourceItem,
                                false, jobProgressListener, customStateListener, jobStopListener, false);
                        JobSessionListenerImpl jobSessionListener = new JobSessionListenerImpl(alerter, runAsService,
                                gr, jobObject, accountInfo);
                        // The session listener is attached after preparation rather than passed to
                        // preparePluginCall.
                        executeJobRequest.setJobSessionListener(jobSessionListener);
                        return (T)executeJobRequest;
                    }
                });

            RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
                    .setSrcInfo(srcInfo)
                    .setPluginRequest(pluginJobRequest)
                    .setPluginJobService(pluginJobService)
                    .setContext(jobObjectRunContext);
            RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);

            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
            //Do not update target object if failed during target vm recovery.
            if(response.isOk() || response.isStopped()) {
                // The stopped flag is forwarded so the analysis receives whether the run ended by
                // stop or completed OK.
                recoveryVmService.analyzeTargetObject(runDataCopyResponse, jobObject, srcInfo, response.isStopped());
            }
            return response;
        } catch(Throwable t) {
            // The null checks avoid a second failure inside the handler when the context or job is
            // missing; in that case the failure is treated as retryable.
            if (request.getContext() != null && request.getContext().getJob() != null) {
                if (request.getContext().getJob().getType() == REAL_TIME_REPLICA_FAILOVER) {
                    alerter.error(t);
                    // Real-time failover failures are returned as non-retryable; every other
                    // failure below is returned as retryable.
                    return RunJobObjectActionResponse.failed(t).setCanRetry(false);
                }
            }
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // A fixed weight from constants, independent of the context passed in.
        return CommonConstants.VMWARE_RECOVERY_VM_DATA_COPY_WEIGHT;
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        // A fixed post-run weight from constants, independent of the context passed in.
        return CommonConstants.VMWARE_RECOVERY_VM_DATA_COPY_OTHER_WEIGHT;
    }
}
