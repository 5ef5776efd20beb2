/*
 * Runs the data-copy step of a Proxmox replication job for one job object, whose source is either
 * a live virtual machine or a backup object. run checks the job type and calls runInternal, which
 * builds a plugin request through createDataCopyRequest and sends it with runDataCopyCall, sending
 * it a second time when savepoint corruption or an invalid disk mapping is detected.
 * createDataCopyRequest chooses prepareReplicationPluginCall for a VM source and
 * prepareReplicationFromBackupPluginCall for a backup source; each builds a plugin job plus its
 * listeners and transporter locks. After an OK or stopped run, analyzeTargetObject records the
 * replica VM and its savepoints in the inventory and applies pending edits to the source object.
 * The runCount field persists across run calls on one instance and feeds the disk-count decision
 * of later requests.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.VmReplicationFinishedJobStateInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.proxmox.job.replication.VmReplicationJobImpl;
import com.company.product.api.plugin.plugins.proxmox.job.replication.VmReplicationMappingInfo;
import com.company.product.api.plugin.plugins.proxmox.job.replication.backup.BackupReplicationJobImpl;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.proxmox.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.Network;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxPool;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.services.NetworkService;
import com.company.product.hypervisors.proxmox.job.run.action.jobObject.mapping.RecoveryMappingResolver;
import com.company.product.hypervisors.proxmox.job.run.action.listener.ProxmoxJobPluginEventListener;
import com.company.product.hypervisors.proxmox.job.run.action.listener.ProxmoxJobVolatileObjectListener;
import com.company.product.hypervisors.proxmox.plugin.ProxmoxPluginDtoHelperService;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.libs.proxmox.util.ProxmoxIdentifierUtil;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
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
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.bandwidth.BandwidthAllocationState;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobSessionListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.TransporterExclusiveLock;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr002;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes the container create a new instance for each lookup, so runCount starts at
 * zero for every instance obtained that way.
 */
@Component(ReplicationDataCopy.BEAN_NAME)
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ReplicationDataCopy extends AbstractDataCopyProxmox {

    /**
     * Used by both request builders: for the disk and NIC mappings of a VM-source replica and for
     * the recovery-style mappings of a backup source.
     */
    @Autowired
    @Qualifier("ProxmoxRecoveryMappingResolver")
    private RecoveryMappingResolver mappingResolver;

    /**
     * Supplies the networks available on the target host, which only the VM-source path passes
     * into NIC mapping.
     */
    @Autowired
    @Qualifier("ProxmoxNetworkService")
    private NetworkService networkService;

    /**
     * Used only by the backup-source path to select the savepoint whose disks, NICs and encryption
     * settings drive the request.
     */
    @Autowired
    private SavepointService savepointService;

    public static final String BEAN_NAME = "ProxmoxReplicationDataCopy";
    /**
     * run passes this set to assertSupportedJob before any other work, so only REPLICATION jobs go
     * past that check.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(new Job.TYPE[]{Job.TYPE.REPLICATION});

    /**
     * Counts the run calls made on this instance and is incremented in a finally block, so failed
     * and thrown runs are counted too; createDataCopyRequest passes it to
     * determineProcessedDiskCount.
     */
    private int runCount = 0;

    /**
     * Never throws to the caller: every Throwable, including one from assertSupportedJob, is
     * reported through alerter and turned into a failed response whose retry flag depends on the
     * exception type.
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            JobRunContext jobRunContext = request.getParentContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            // The start time of the whole job run, not of this object; it becomes the plugin job
            // start date and the default savepoint time in analyzeTargetObject.
            DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();
            RunDataCopyResponse runDataCopyResponse = runInternal(jobObjectRunContext, executionStartTime,
                    request.getJobObjectRunListener());
            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
            // A stopped run is still analyzed so that a replica created before the stop gets
            // accounted; the stopped flag lets analyzeTargetObject return null instead of failing
            // when no replica VM was reported.
            if (response.isOk() || response.isStopped()) {
                analyzeTargetObject(runDataCopyResponse, executionStartTime, jobObjectRunContext.getSourceObject(),
                        jobObjectRunContext.getSrcInfo(), response.isStopped());
            }
            // Only a fully OK run reports the DIFF_TRACKING change as applied; a stopped run does
            // not.
            if (response.isOk()) {
                request.getJobObjectRunListener().reportChangeApplied(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING);
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            // Retry is allowed for every throwable except a JobActionException whose isCanRetry is
            // false; for example the missing backup encryption password throws JobActionException
            // with false, so that failure is reported as not retryable.
            return RunJobObjectActionResponse.failed(t).setCanRetry(!(t instanceof JobActionException) ||
                    ((JobActionException) t).isCanRetry());
        } finally {
            // Runs after both the normal return and the catch, so the next run on this instance
            // sees a count one higher regardless of the outcome.
            runCount++;
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // Both weights are fixed constants and ignore the context, so every object of this action
        // weighs the same in scheduling.
        return CommonConstants.PROXMOX_REPLICATION_DATA_COPY_WEIGHT;
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        return CommonConstants.PROXMOX_REPLICATION_DATA_COPY_OTHER_WEIGHT;
    }

    /**
     * Makes at most two data-copy calls: one always, and a second only when a detector below
     * reports a condition it handled; the second response replaces the first unconditionally.
     */
    private RunDataCopyResponse runInternal(JobObjectRunContext jobObjectRunContext,
                                            DateTime executionStartTime,
                                            JobObjectRunListener jobObjectRunListener) throws Exception {

        RunDataCopyRequest request = createDataCopyRequest(jobObjectRunContext, executionStartTime,
                getLastFailureReason(jobObjectRunContext), jobObjectRunListener);
        RunDataCopyResponse response = runDataCopyCall(request);

        // A differential-tracking error gets no second attempt here;
        // prohibitRetryOnDifferentialError receives the context and response instead.
        if (response.hasPluginReason(ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR)) {
            prohibitRetryOnDifferentialError(jobObjectRunContext, response);
        } else {
            SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
            // The source item type decides which detectors run: a virtual machine source checks
            // savepoint corruption and then invalid disk mapping, any other source checks
            // savepoint corruption only.
            Identifiable sourceItem = InventoryUtils.get(gr, srcInfo.getVid());
            if (sourceItem instanceof VirtualMachine) {
                // The || short-circuits, so when savepoint corruption is detected the disk-mapping
                // detector is not called; the rebuilt request reads the last failure reason again,
                // so its disk count can differ from the first attempt while runCount stays the
                // same within this run.
                if (savepointCorruptionHandlingService.detectVm(jobObjectRunContext.getSourceObject(), response) ||
                        dataCopyProcessingService.detectInvalidDiskMappingError(srcInfo, response, getStopListener())) {
                    request = createDataCopyRequest(jobObjectRunContext, executionStartTime,
                            getLastFailureReason(jobObjectRunContext), jobObjectRunListener);
                    response = runDataCopyCall(request);
                }
            } else {
                if (savepointCorruptionHandlingService.detectVm(jobObjectRunContext.getSourceObject(), response)) {
                    request = createDataCopyRequest(jobObjectRunContext, executionStartTime,
                            getLastFailureReason(jobObjectRunContext), jobObjectRunListener);
                    response = runDataCopyCall(request);
                }
            }
        }
        return response;
    }

    /**
     * Reads state left in the contexts by earlier actions: the plugin holder from the parent
     * context, transporter selection and differential mode from the object context, and bandwidth
     * state, which may be absent.
     */
    private RunDataCopyRequest createDataCopyRequest(JobObjectRunContext jobObjectRunContext,
                                                     DateTime executionStartTime,
                                                     ExtendedCallResult.REASON lastPluginFailureReason,
                                                     JobObjectRunListener jobObjectRunListener) throws Exception {
        JobObject jobObject = (JobObject) jobObjectRunContext.getSourceObject();
        HypervisorPluginHolder holder = jobObjectRunContext.getParentContext().getActionState(HypervisorPluginHolder.class);
        SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
        GetDifferentialModeResponse differentialModeResponse = jobObjectRunContext.getActionState(GetDifferentialModeResponse.class);
        JobExecution jobExecution = gr.get(JobExecution.class, jobObjectRunContext.getParentContext().getJobExecutionId());
        SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
        // getExisting is used here while runInternal uses get on the source info VID; this lookup
        // goes through the job object's own source VID.
        Identifiable sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
        JobService pluginJobService;
        // A VM source takes its hypervisor type from the source info, while any other item is cast
        // to BackupObject and supplies its own type, so the source must be one of these two kinds.
        if (sourceItem instanceof VirtualMachine) {
            pluginJobService = holder.getJobService(srcInfo.getHvType());
        } else {
            pluginJobService = holder.getJobService(((BackupObject) sourceItem).getHvType());
        }
        // The first argument is true only when the previous plugin failure was
        // GENERIC_TRANSPORTER_ERROR; together with the transporter load allocated by detection and
        // runCount it yields the number of disks processed in parallel.
        int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(
                ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR == lastPluginFailureReason,
                detectionResponse.getAllocatedLoad(), runCount);
        // May be null when no bandwidth allocation was recorded; both builders then receive a null
        // bandwidth limit.
        BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);

        // Fetched once outside the closure so the same stop listener goes into whichever plugin
        // request is built.
        JobStopListener stopListener = getPluginStopListener();
        // The plugin request is assembled inside the closure passed to readAndReturn; the job
        // object is reattached there and its job, options and source item are read from that
        // reattached copy rather than from the outer variables.
        ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {

            @Override
            public <T> T execute() throws Exception {

                JobObject localJobObject = gr.reattach(jobObject);
                Job job = localJobObject.getJob();
                JobOptions jobOptions = job.getJobOptions();
                Identifiable sourceItem = InventoryUtils.getExisting(gr, localJobObject.getSourceVid());
                // The replica name comes from the job type, the job's naming type, the source item
                // name and the object's configured target name, and is reused for the progress
                // listener and the plugin job.
                String replicaName = jobOperationUtilityService.createTargetObjectName(job.getType(),
                        jobOptions.getNamingType(), sourceItem.getName(), localJobObject.getTargetName());

                // Every listener built for this request runs under the system account rather than
                // a user account.
                BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
                JobProgressListenerImpl jobProgressListener = new JobProgressListenerImpl(alerter, runAsService,
                        sourceItem.getName(), replicaName, accountInfo, jobObjectRunListener);
                JobCustomStateListenerImpl customStateListener = new JobCustomStateListenerImpl(alerter, runAsService, gr,
                        jobObject, accountInfo);
                ExecuteJobRequest executeJobRequest;
                if (sourceItem instanceof VirtualMachine) {
                    JobOptions.APP_AWARE_MODE appAwareMode = jobOptions.getApplicationAwareMode();
                    // Application-aware processing is on only when the job mode is not NONE and
                    // the object enables it; ignore-errors additionally needs mode
                    // VSS_IGNORE_ERRORS, so that mode with the object flag off gives false for
                    // both.
                    boolean useAppAware = !JobOptions.APP_AWARE_MODE.NONE.equals(appAwareMode) &&
                            localJobObject.getAppAwareEnabled();
                    boolean appAwareIgnoreErrors = useAppAware && JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.equals(appAwareMode);
                    // Network test mode is passed as false here, so the VM path always uses the
                    // regular NIC mapping branch.
                    executeJobRequest = prepareReplicationPluginCall(activity, executionStartTime,
                            job, jobExecution, jobOptions, localJobObject, (VirtualMachine) sourceItem, replicaName,
                            detectionResponse.getSourceTransporter(), detectionResponse.getTargetTransporter(),
                            disksToProcess, false, jobObjectRunContext.isSkipSwap(),
                            jobObjectRunContext.isSkipUnusedBlocks(), differentialModeResponse.getDifferentialTrackingMode(),
                            differentialModeResponse.getDifferentialTrackingFallbackAction(),
                            differentialModeResponse.isResetHypervisorBeforeRun(), jobProgressListener, customStateListener,
                            stopListener, bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit(),
                            useAppAware, appAwareIgnoreErrors);
                } else {
                    // The backup path takes no app-aware, skip-swap, skip-unused-blocks or
                    // differential-tracking inputs; it gets the outer jobObject, which the builder
                    // reattaches itself.
                    executeJobRequest = prepareReplicationFromBackupPluginCall(activity, executionStartTime,
                            job, jobExecution, jobObject, (BackupObject) sourceItem, replicaName,
                            detectionResponse.getSourceTransporter(), detectionResponse.getTargetTransporter(),
                            disksToProcess, jobProgressListener, customStateListener,
                            stopListener, bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit());
                }
                JobSessionListenerImpl jobSessionListener = new
                        JobSessionListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);
                // The session listener is attached after either branch, so both request kinds
                // carry one bound to the same job object.
                executeJobRequest.setJobSessionListener(jobSessionListener);
                return (T) executeJobRequest;
            }
        });
        // Bundles the plugin request with the plugin job service chosen above so runDataCopyCall
        // can execute it within this object's context.
        return new RunDataCopyRequest()
                .setSrcInfo(srcInfo)
                .setPluginRequest(pluginJobRequest)
                .setPluginJobService(pluginJobService)
                .setContext(jobObjectRunContext);
    }

    /**
     * Updates the target VM of the last plugin job before the superclass closes it, so the closed
     * job reflects a target VID that analyzeTargetObject may have changed after the request was
     * built.
     */
    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        applyTargetToLastPluginJob(pluginJob, sourceObject);
        super.closeLastPluginCall(sourceObject);
    }

    /**
     * Returns the savepoint UUIDs of the replica, or null when there was no finished replication
     * state, when a stopped run produced no replica VM, or when no savepoint was accounted;
     * failures surface as JobRunnerException.
     */
    private String[] analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, DateTime executionStartTime,
                                         SourceObject sourceObject, SourceObjectInfo srcInfo,
                                         boolean wasStopped) throws JobRunnerException {
        String[] savePointUuidList = null;
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        // Any other final state, including none at all, returns null without touching the
        // inventory.
        if (!(lastJobState instanceof VmReplicationFinishedJobStateInfo)) {
            return null;
        }
        VmReplicationFinishedJobStateInfo finishedJob = (VmReplicationFinishedJobStateInfo) lastJobState;
        // A finished state without a replica VM is accepted only for a stopped run; an OK run in
        // that situation fails with the no.vm2 message naming the source.
        if (finishedJob.getReplicaVm() == null) {
            if (wasStopped) {
                return null;
            }
            throw new JobRunnerException(Lang.get("proxmox.services.jobrunner.jo.action.replication.no.vm2",
                    srcInfo.getName()));
        }

        sourceObject = gr.reattach(sourceObject);
        try {

            // This is the target host VID, not the replica VM VID; it is captured in a final
            // variable for use inside the closure.
            final String targetVid = sourceObject.getTargetLuVid();
            // The account request combines the target host, its discovery item and a VM config
            // built on that host from the VM id extracted from the replica identifier the plugin
            // returned.
            AccountVirtualMachineRequest accountRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {

                @Override
                public <T> T execute() throws Exception {
                    DiscoveryItemAware<ProxmoxDiscoveryItem> targetLu =
                            InventoryUtils.getExisting(gr, targetVid);
                    ProxmoxDiscoveryItem discoveryItem = targetLu.getDiscoveryItem();
                    JobObjectInfo joi = finishedJob.getReplicaVm();
                    String identifier = joi.getIdentifier();
                    VirtualMachineConfig proxmoxVm = ProxmoxUtils.createVm(gr, (ProxmoxHost) targetLu,
                            ProxmoxIdentifierUtil.getVmId(identifier));
                    return (T) new AccountVirtualMachineRequest(proxmoxVm, (ProxmoxHost) targetLu, discoveryItem);
                }
            });

            // The replica already recorded for this object, if any; it is the fallback when
            // discovery fails or returns no VM.
            VirtualMachine targetItem = InventoryUtils.get(gr, sourceObject.getTargetVid());
            try {
                // The replica flag is set only when the plugin reported savepoint UUIDs.
                accountRequest.setReplica(finishedJob.getSavepointUuid() != null);
                AccountVirtualMachineResponse accountResponse = proxmoxDiscoveryService.accountVirtualMachine(accountRequest);
                VirtualMachine updatedVm = accountResponse.getVm();
                // When discovery returns a VM, the source object is pointed at it and saved, and
                // that VM replaces the earlier target for the savepoint steps below.
                if (updatedVm != null) {
                    updatedVm = gr.reattach(updatedVm);
                    sourceObject.setTargetVid(InventoryTypeService.toVid(updatedVm));
                    gr.save(sourceObject);
                    targetItem = updatedVm;
                }
            } catch (ProxmoxDiscoveryServiceException e) {
                // A discovery failure is fatal only when no earlier target VM exists; otherwise it
                // is reported and the earlier target is used.
                if (targetItem == null) {
                    throw e;
                }
                // don't fail the job on discovery service exception
                alerter.error(e);
            }

            // Savepoints are accounted only when a target VM is known and the plugin returned
            // savepoint UUIDs; without UUIDs the method returns null even on success.
            if (targetItem != null && finishedJob.getSavepointUuid() != null) {
                targetItem.setIsReplica(true);
                gr.save(targetItem);
                // The snapshot creation time reported by the plugin takes precedence over the job
                // start time as the savepoint timestamp.
                if (finishedJob.getCreatedSnapshotTime() != null) {
                    executionStartTime = finishedJob.getCreatedSnapshotTime();
                }
                ProxmoxService proxmoxService = ProxmoxUtils.createProxmoxService(gr, targetItem);
                AccountSavepointsRequest request =
                        new AccountSavepointsRequest(proxmoxService, targetItem, finishedJob.getSavepointUuid(), executionStartTime);
                proxmoxDiscoveryService.accountSavepoints(request);
                savePointUuidList = finishedJob.getSavepointUuid();
                // The Boolean may be null, so both checks are needed; once savepoints of a replica
                // have been accounted the consistency check flag is cleared and saved.
                if (sourceObject.getDataConsistencyCheckEnabled() != null &&
                        sourceObject.getDataConsistencyCheckEnabled()) {
                    sourceObject.setDataConsistencyCheckEnabled(false);
                    gr.save(sourceObject);
                }
            }
        } catch (Throwable t) {
            // Every failure in the block above, including the rethrown discovery exception, is
            // wrapped into a JobRunnerException.
            throw new JobRunnerException(t);
        }

        // After accounting, the source object must point at a target VM; if it still has none the
        // run fails with the no.vm1 message.
        if (sourceObject.getTargetVid() != null) {
            try {
                // apply and save pending edit changes of the source object
                SourceObject finalSourceObject = sourceObject;
                gr.write(() -> {
                    SourceObject so = gr.reattach(finalSourceObject);
                    so.applyEditChanges();
                    gr.save(so);
                });

                return savePointUuidList;
            } catch (Exception e) {
                throw new JobRunnerException(e);
            }
        } else {
            throw new JobRunnerException(Lang.get("proxmox.services.jobrunner.jo.action.replication.no.vm1",
                    srcInfo.getName()));
        }
    }

    /**
     * Builds the plugin request for replicating a live VM; targetName is the replica name, and the
     * transporter locks, mappings and listeners are created here, one set per call.
     */
    private ExecuteJobRequest prepareReplicationPluginCall(EventConstants.ACTIVITY activity, DateTime startTime, Job replicationJob,
                                                           JobExecution jobExecution, JobOptions jobOptions,
                                                           SourceObject sourceObject,
                                                           VirtualMachine sourceItem, String targetName,
                                                           TransporterHost sourceTransporter,
                                                           TransporterHost targetTransporter,
                                                           int disksToProcess, boolean isNetworkTestMode,
                                                           boolean skipSwap, boolean skipUnusedBlocks,
                                                           JobConstants.DIFF_TRACKING_MODE differentialTrackingMode,
                                                           JobConstants.DIFF_TRACKING_FALLBACK_ACTION differentialTrackingFallbackAction,
                                                           boolean resetHypervisorBeforeRun,
                                                           JobProgressListener progressListener,
                                                           JobCustomStateListener customStateListener,
                                                           JobStopListener stopListener, @N Long bandwidthLimit,
                                                           boolean useAppAware, boolean appAwareIgnoreErrors) throws Exception {
        // Entities arrive from outside this call and are reattached before their associations are
        // read.
        sourceObject = gr.reattach(sourceObject);
        replicationJob = gr.reattach(replicationJob);
        jobExecution = gr.reattach(jobExecution);
        jobOptions = gr.reattach(jobOptions);
        // The job name and lock owner come from the execution's job, while the replicationJob
        // parameter supplies timezone and network acceleration settings.
        Job currentJob = jobExecution.getJob();
        VmReplicationJobImpl pluginJob = new VmReplicationJobImpl();
        ProxmoxDiscoveryItem sourceDi = sourceItem.getDiscoveryItem();
        ProxmoxHost sourceHost = sourceItem.getHost();
        // Each transporter info is built with an exclusive transporter lock created under the
        // REPLICATION_JOB_RUN reason, one for the source and one for the target transporter.
        TransporterHostInfo sourceTransporterInfo = ProxmoxPluginDtoHelperService.toPluginType(gr, sourceTransporter,
                TransporterExclusiveLock.createLock(lockService, sourceTransporter, LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN));
        ProxmoxHypervisorHostInfo sourceHostInfo = proxmoxPluginDtoHelperService.toPluginType(sourceDi, sourceHost, gr);
        sourceHostInfo.setTransporterHostInfo(sourceTransporterInfo);

        // Null before the first replication of this object; then replica host info, target VM info
        // and last savepoint UUID all stay null in the plugin job.
        VirtualMachine targetItem = InventoryUtils.get(gr, sourceObject.getTargetVid());
        ProxmoxHost targetHost = InventoryUtils.getExisting(gr, sourceObject.getTargetLuVid());
        ProxmoxDiscoveryItem targetDi = targetHost.getDiscoveryItem();
        TargetHostInfo targetHostInfo = proxmoxPluginDtoHelperService.toPluginTargetHostType(targetDi, targetHost, gr);
        TransporterHostInfo targetTransporterInfo = ProxmoxPluginDtoHelperService.toPluginType(gr, targetTransporter,
                TransporterExclusiveLock.createLock(lockService, targetTransporter, LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN));
        // Replica host info is derived from the existing replica VM's own discovery item and host,
        // separately from the target host taken from the target LU VID.
        ProxmoxDiscoveryItem replicaDi = targetItem == null ? null : targetItem.getDiscoveryItem();
        ProxmoxHost replicaHost = targetItem == null ? null : targetItem.getHost();
        TargetHostInfo replicaHostInfo = replicaDi == null ? null :
                proxmoxPluginDtoHelperService.toPluginTargetHostType(replicaDi, replicaHost, gr);
        // Maps source virtual disks to target storage using the object settings and the mapping
        // resolver.
        Map<String, String> vdiskMapping = dataCopyProcessingService.createDiskMappingForReplication(
                sourceObject, sourceItem, mappingResolver);

        List<Network> availableTargetNetworks =
                networkService.getByHost(targetHost);

        Map<String, String> vnicMapping;
        // The only caller in this class passes false, so the test-mode mapping branch is not taken
        // from here.
        if (isNetworkTestMode) {
            vnicMapping = dataCopyProcessingService.createNicMappingFromNetworkMappingForReplicationJobInTestMode(jobOptions,
                    sourceItem, sourceObject, mappingResolver, availableTargetNetworks);
        } else {
            vnicMapping = dataCopyProcessingService.createNicMappingFromNetworkMappingForReplicationJob(jobOptions,
                    sourceItem, sourceObject, mappingResolver, availableTargetNetworks);
        }
        String annotation = Lang.get("proxmox.services.job.execution.annotation", BrandingResolver.getApplicationName(),
                RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));

        // poolId stays null when the object has no target pool or the pool cannot be found.
        String poolId = null;
        ProxmoxPool pool = InventoryUtils.get(gr, sourceObject.getTargetPoolVid());
        if (pool != null) {
            poolId = pool.getUuid();
        }
        VmReplicationMappingInfo vmReplicationMappingInfo = new VmReplicationMappingInfo(poolId, vdiskMapping, vnicMapping);
        // Converts the transporter mode stored in job options into the plugin API enum.
        JobConstants.TRANSPORT_MODE transporterMode = DtoHelperService.convertTo(JobConstants.TRANSPORT_MODE.class, jobOptions.getTransporterMode());

        boolean useEncryption = isUseEncryptionMode(sourceTransporter, targetTransporter, currentJob, sourceItem);
        JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode =
                getNetworkAccelerationMode(sourceTransporter, targetTransporter, replicationJob, sourceItem, false);
        // The job start is converted into the job's resolved timezone; the same value feeds both
        // the start date and its English formatted string.
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, replicationJob.resolveTimezone());
        // A fresh UUID per built request, so the second attempt in runInternal gets a different
        // plugin job UUID.
        String uuid = UUID.randomUUID().toString();
        // Skipping unused blocks survives only for Windows-platform sources, and checking the skip
        // also needs the consistency check enabled; a Linux source with skip requested ends with
        // both flags false.
        skipUnusedBlocks = skipUnusedBlocks && sourceItem.isWindowsPlatform();
        boolean checkSkipUnusedBlocks = skipUnusedBlocks && sourceObject.getDataConsistencyCheckEnabled() != null
                && sourceObject.getDataConsistencyCheckEnabled();
        Integer blockSize = dataCopyProcessingService.getBlockSize();
        pluginJob.setName(currentJob.getName())
                .setUuid(uuid)
                .setInitialAnnotation(annotation)
                .setJobStartDate(jobStart)
                .setSourceTransporter(sourceTransporterInfo)
                .setTargetTransporter(targetTransporterInfo)
                .setSourceHostInfo(sourceHostInfo)
                .setTargetHostInfo(targetHostInfo)
                .setReplicaHostInfo(replicaHostInfo)
                .setDisksToProcess(disksToProcess)
                .setSourceVm(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
                .setTargetVmName(targetName)
                .setTargetVm(targetItem == null ? null : new JobObjectInfo(targetItem.getUuid(), targetItem.getName()))
                .setVmMappingInfo(vmReplicationMappingInfo)
                .setLastSavepointUuid(targetItem != null ? targetItem.getLastSavepointUuid() : null)
                .setUseAppAwareProcessing(useAppAware)
                .setIgnoreAppAwareProcessingFailure(appAwareIgnoreErrors)
                .setNetworkAccelerationMode(networkAccelerationMode)
                .setEncryptData(useEncryption)
                .setSkipSwap(skipSwap)
                .setSkipUnusedBlocks(skipUnusedBlocks)
                .setCheckSkipUnusedBlocks(checkSkipUnusedBlocks)
                .setProfilingEnabled(jobOptions.isProfilingEnabled())
                .setBlockSize(blockSize)
                .setTransporterMode(transporterMode)
                .setDiffTrackingMode(differentialTrackingMode)
                .setDiffTrackingFallbackAction(differentialTrackingFallbackAction)
                .setResetCbt(resetHypervisorBeforeRun)
                .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
                .setBandwidthLimit(bandwidthLimit)
                .setTimestampFormat(LocaleUtils.getTimestampFormat10())
                .setApiBehavior(getProxmoxApiBehavior());
        // The plugin job starts from the custom state last stored on the source object.
        pluginJob.setCustomState(sourceObject.getCustomState());

        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        // Source and target discovery items and hosts are each passed twice, in the same order in
        // both pairs.
        ProxmoxJobVolatileObjectListener vol = new ProxmoxJobVolatileObjectListener(volatileObjectService, gr,
                runAsService, accountInfo, currentJob, sourceDi, targetDi, sourceDi,
                targetDi, sourceHost, targetHost, sourceHost, targetHost, activity);
        // The two trailing nulls are where the backup path passes its repository VID and keeps
        // null for the last value.
        PluginEventListener jel = new ProxmoxJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService,
                alerter, accountInfo, currentJob, jobExecution, sourceObject, sourceTransporter,
                targetTransporter, targetName, null, null);
        // Locks the plugin takes through this service are owned by the current job under the
        // REPLICATION_JOB_RUN reason.
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService,
                LockOwner.create(currentJob), LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN, accountInfo);
        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(progressListener)
                .setCustomStateListener(customStateListener)
                .setJobVolatileObjectListener(vol)
                .setJobStopListener(stopListener)
                .setJobEventListener(jel)
                .setLockService(pluginLockService);
    }

    /**
     * Builds the plugin request for replicating from a backup object; the disk and NIC mappings
     * come from the recovery helpers applied to the selected savepoint.
     */
    private ExecuteJobRequest prepareReplicationFromBackupPluginCall(EventConstants.ACTIVITY activity, DateTime startTime,
                                                                     Job replicationJob,
                                                                     JobExecution currentJobExecution,
                                                                     JobObject sourceObject,
                                                                     BackupObject sourceItem,
                                                                     String targetName,
                                                                     TransporterHost sourceTransporter,
                                                                     TransporterHost targetTransporter,
                                                                     int disksToProcess,
                                                                     JobProgressListener progressListener,
                                                                     JobCustomStateListener customStateListener,
                                                                     JobStopListener stopListener,
                                                                     Long bandwidthLimit) throws Exception {
        sourceObject = gr.reattach(sourceObject);
        replicationJob = gr.reattach(replicationJob);
        currentJobExecution = gr.reattach(currentJobExecution);
        Job currentJob = currentJobExecution.getJob();
        BackupReplicationJobImpl pluginJob = new BackupReplicationJobImpl();
        // Null when no replica exists yet, which leaves the target VM and last replica savepoint
        // empty in the plugin job.
        VirtualMachine targetItem = InventoryUtils.get(gr, sourceObject.getTargetVid());
        ProxmoxHost targetHost = InventoryUtils.getExisting(gr, sourceObject.getTargetLuVid());
        ProxmoxDiscoveryItem targetDi = targetHost.getDiscoveryItem();
        TargetHostInfo targetHostInfo = proxmoxPluginDtoHelperService.toPluginTargetHostType(targetDi, targetHost, gr);
        TransporterHostInfo sourceTransporterInfo = ProxmoxPluginDtoHelperService.toPluginType(gr, sourceTransporter,
                TransporterExclusiveLock.createLock(lockService, sourceTransporter, LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN));
        TransporterHostInfo targetTransporterInfo = ProxmoxPluginDtoHelperService.toPluginType(gr, targetTransporter,
                TransporterExclusiveLock.createLock(lockService, targetTransporter, LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN));

        // The selected savepoint drives disk mapping, NIC mapping, encryption info and, for a
        // federated repository, the repository actually read.
        SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(null, sourceItem, false);
        BackupRepository sourceBackupRepository = sourceItem.getRepository();
        // For a federated repository the repository is replaced by the one holding the selected
        // savepoint, identified by its actual repository id.
        if (sourceBackupRepository.isFederatedRepository()) {
            sourceBackupRepository = gr.get(BackupRepository.class, spSelectionResult.getSavepoint().getActualRepositoryId());
        }

        // Options come from the reattached replication job and supply the encryption password id
        // and profiling flag.
        JobOptions jobOptions = replicationJob.getJobOptions();

        Map<String, String> vdiskMapping = dataCopyProcessingService.createDiskMappingForRecovery(replicationJob,
                sourceObject, activity, spSelectionResult, mappingResolver);
        Map<String, String> vnicMapping = dataCopyProcessingService.createNicMappingForRecovery(sourceObject,
                spSelectionResult, mappingResolver);

        String poolId = null;
        ProxmoxPool pool = InventoryUtils.get(gr, sourceObject.getTargetPoolVid());
        if (pool != null) {
            poolId = pool.getUuid();
        }
        BackupRecoveryMappingInfo mappingInfo = new BackupRecoveryMappingInfo(poolId, vdiskMapping, vnicMapping);
        String annotation = Lang.get("proxmox.services.job.execution.annotation", BrandingResolver.getApplicationName(),
                RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));
        boolean useEncryption = isUseEncryptionMode(sourceTransporter, targetTransporter, currentJob, sourceItem);
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, replicationJob.resolveTimezone());
        String uuid = UUID.randomUUID().toString();
        // Encryption info is resolved for the selected savepoint using the password id configured
        // in the job options.
        BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService
                .getSavepointEncryptionInfo(spSelectionResult.getSavepoint(), jobOptions.getEncryptionPasswordId());
        // An encrypted backup that still needs a password raises the EventBecr002 alarm and throws
        // a JobActionException with retry disabled, which run turns into a failed, non-retryable
        // response.
        if (backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword()) {
            alarm(new EventBecr002(replicationJob, sourceItem, describe(replicationJob.getHvType())));
            throw new JobActionException(Lang.get("services.jobrunner.jo.action.backup.encryption.password.not.provided",
                    new Object[0]), false);
        }
        // Unlike the VM path, this plugin job carries the source backup object, its repository and
        // the last backup savepoint, and sets no app-aware, skip, block size, transporter mode,
        // acceleration or differential-tracking values.
        pluginJob.setName(currentJob.getName())
                .setUuid(uuid)
                .setInitialAnnotation(annotation)
                .setJobStartDate(jobStart)
                .setSourceTransporter(sourceTransporterInfo)
                .setTargetTransporter(targetTransporterInfo)
                .setSourceBackupObject(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
                .setSourceBackupRepository(PluginDtoHelperService.toPluginType(sourceBackupRepository, false))
                .setTargetHostInfo(targetHostInfo)
                .setDisksToProcess(disksToProcess)
                .setTargetVmName(targetName)
                .setTargetVm(targetItem == null ? null : new JobObjectInfo(targetItem.getUuid(), targetItem.getName()))
                .setMappingInfo(mappingInfo)
                .setLastSavepointUuid(targetItem != null ? targetItem.getLastSavepointUuid() : null)
                .setLastBackupSavepointUuid(sourceItem.getLastSavepointUuid())
                .setEncryptData(useEncryption)
                .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
                .setProfilingEnabled(jobOptions.isProfilingEnabled())
                .setBandwidthLimit(bandwidthLimit)
                .setTimestampFormat(LocaleUtils.getTimestampFormat10())
                .setBackupEncryptionInfo(backupEncryptionInfo);
        pluginJob.setCustomState(sourceObject.getCustomState());

        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        // The source side of the volatile object listener is null in every position because the
        // source is a backup rather than a hypervisor host.
        ProxmoxJobVolatileObjectListener vol = new ProxmoxJobVolatileObjectListener(volatileObjectService, gr,
                runAsService, accountInfo, currentJob, null, targetDi, null,
                targetDi, null, targetHost, null, targetHost, activity);
        // Here the listener also receives the VID of the repository the savepoint is read from.
        PluginEventListener jel = new ProxmoxJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService,
                alerter, accountInfo, currentJob, currentJobExecution, sourceObject, sourceTransporter,
                targetTransporter, targetName, InventoryTypeService.toVid(sourceBackupRepository), null);
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService,
                LockOwner.create(currentJob), LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN, accountInfo);
        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(progressListener)
                .setCustomStateListener(customStateListener)
                .setJobVolatileObjectListener(vol)
                .setJobStopListener(stopListener)
                .setJobEventListener(jel)
                .setLockService(pluginLockService);
    }

    /**
     * Does nothing when there was no plugin job or no existing target VM; otherwise sets the
     * target VM info on the plugin job, treating any job that is not a VmReplicationJobImpl as a
     * BackupReplicationJobImpl.
     */
    private void applyTargetToLastPluginJob(com.company.product.api.plugin.features.job.model.Job pluginJob,
                                            SourceObject sourceObject) {
        if (pluginJob == null) {
            return;
        }
        sourceObject = gr.reattach(sourceObject);
        if (sourceObject.getTargetVid() != null) {
            VirtualMachine vm = InventoryUtils.get(gr, sourceObject.getTargetVid());
            if (vm != null) {
                if (pluginJob instanceof VmReplicationJobImpl) {
                    ((VmReplicationJobImpl) pluginJob).setTargetVm(new JobObjectInfo(vm.getUuid(), vm.getName()));
                } else {
                    ((BackupReplicationJobImpl) pluginJob).setTargetVm(new JobObjectInfo(vm.getUuid(), vm.getName()));
                }
            }
        }
    }

    /**
     * Builds the event descriptor for the REPLICATION activity and the given hypervisor type; used
     * for the missing-password alarm.
     */
    private JobTypeDescriptor describe(CommonConstants.HvType hvType) {
        return eventRenderingService.describe(EventConstants.ACTIVITY.REPLICATION, hvType);
    }
}
