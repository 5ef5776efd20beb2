/*
 * Runs real-time replication for one job object on its own thread. run() first does three pre-run
 * actions: lock resources, refresh resources and enforce preconditions. It then checks the I/O
 * filter and drives a state loop. The usual path is CHECK_REPLICA, then INITIAL_PHASE, SYNC_PHASE
 * and repeated REAL_TIME_REPLICATION passes; STOP_DATA_CAPTURE and FAILED lead toward FINISH,
 * which ends the loop. Instance fields carry per-run state between passes: the journal service
 * transporter, timestamps of the periodic checks, and the previously seen disks and encoded
 * configuration. handleError turns replication-service error codes into alarms and a next state. A
 * finally block releases the replication action, recovery point, transporter load and lock, and VM
 * locks.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.realtime.replication.Constants;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.call.GetCurrentRpoResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentsResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalSizeResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetRealtimeReplicationServiceRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetSessionStatusResponse;
import com.company.product.api.plugin.features.realtime.replication.call.PingRequest;
import com.company.product.api.plugin.features.realtime.replication.call.PingResponse;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.plugin.VmwarePlugin;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.RemoteDeployConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.ReplicationEnforcePreconditions;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants.ACTIVITY;
import com.company.product.services.event.EventConstants.SOURCE;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.call.ReportStepProgressRequest;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.RealtimeReplicationJobRetention;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.RunRealtimeReplicationItem.STATE;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr10;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr11;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr13;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr14;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr15;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr17;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr19;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr20;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr21;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr25;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr26;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr27;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr3;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr30;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr31;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr32;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr36;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr4;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr6;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr7;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr8;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrn1;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrn2;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobException;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.job.run.processing.action.jobObject.RealtimeReplicationLockReplica;
import com.company.product.services.job.run.processing.action.jobObject.RealtimeReplicationLockResources;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError18;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError30;
import com.company.product.services.job.run.processing.action.jobObject.events.EventIct30;
import com.company.product.services.job.run.processing.action.jobObject.events.EventIct32;
import com.company.product.services.job.run.processing.action.jobObject.refresh.RefreshJobObjectResources;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr3;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransportersAvailableAlarm;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.RemoveTransporterLoadRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.RunnerThreadManager;
import com.company.product.utils.Utils;
import com.nakivo.nbr.controller.vmware.utils.VmwareService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup a new instance. This matters because the object holds per-run
 * fields and, being a Thread, can be started only once.
 */
@Component(RealtimeReplicationRunner.BEAN_NAME)
@Scope("prototype")
public class RealtimeReplicationRunner extends Thread {

    /**
     * The component is registered under this name, so callers can fetch a fresh runner by name.
     */
    public static final String BEAN_NAME = "RealtimeReplicationRunner";

    @Autowired
    private GenericResolver gr;

    @Autowired
    private BeanFactory beanFactory;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private EventRenderingService eventRenderingService;

    @Autowired
    private RunAsService runAsService;

    @Autowired
    private RealtimeReplicationJobService realtimeReplicationJobService;

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Autowired
    private RealtimeReplicationLockResources realtimeReplicationLockResources;

    @Autowired
    private ReplicationEnforcePreconditions replicationEnforcePreconditions;

    @Autowired
    private RefreshJobObjectResources refreshJobObjectResources;

    @Autowired
    private RealtimeReplicationLockReplica realtimeReplicationLockReplica;

    @Autowired
    private PluginService pluginService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private JobExecutionStepService jobExecutionStepService;

    @Autowired
    private TransporterService transporterService;

    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;

    /**
     * Supplies the request, the execution step metadata, the thread manager and the starting
     * state. It must be set through the setter before start(), because run() dereferences it on
     * its first line.
     */
    private RunRealtimeReplicationItem runRealtimeReplicationItem;

    /**
     * Copied from the item at the start of run(); every helper reads the context, job and source
     * object through it.
     */
    private RunJobObjectActionRequest runJobObjectActionRequest;

    private JobObjectRunContext jobObjectRunContext;

    private EventJobInfo jobInfo;

    /**
     * The phase most recently entered by checkReplica, runInitialPhase, runSyncPhase or
     * realtimeReplication. It is kept apart from the loop's local state and is read back inside
     * realtimeReplication.
     */
    private STATE currentState;

    /**
     * Resolved lazily by several helpers and replaced by the target transporter when the initial
     * phase succeeds. When it is still null, stopJob returns FINISH without asking the service to
     * stop data capture.
     */
    private TransporterHost journalServiceTransporter;

    /**
     * Set once the WAITING_FOR_RETRY warning has been raised. After that, handleError returns null
     * for that error without warning again or reading settings.
     */
    private boolean isWarningIoFilterConnectToJournalService = false;

    /**
     * Each REAL_TIME_REPLICATION pass sleeps 5 s first, so the periodic checks below are evaluated
     * at most about every 5 s. A 30 s interval is therefore reached after roughly six passes.
     */
    private static final long CHECK_STATE_INTERVAL = 5000L;

    /**
     * 30 s minimum gap between session status requests during real-time replication.
     */
    private static final long GET_SESSION_STATUS_INTERVAL = 30000L;

    /**
     * 900,000 ms is 15 minutes. It sets the period of the VM configuration and disk check, and
     * also the window in rollback journal mode during which the RPO is not updated.
     */
    private static final long CHECK_VM_CONFIG_INTERVAL = 900000L;

    /**
     * 30 s minimum gap between journal size requests; the replica VM's stored journal size is
     * refreshed at this rate.
     */
    private static final long GET_JOURNAL_SIZE_INTERVAL = 30000L;

    private static final long NOT_CHECK_RPO = 20 * 60 * 1000L;

    /**
     * A null value in these timestamps means the check has not yet run in this thread, which
     * forces it on the first real-time pass.
     */
    private Long previousCheckVmConfigTime;

    private Long previousGetSessionStatusTime;

    private Long previousGetJournalSizeTime;

    /**
     * Seeded before the loop by prepareRealtimeObjectActionResponse. The first configuration check
     * can then warn when the source VM has gained disks since the run began.
     */
    private List<VirtualDisk> previousVirtualDisks;

    /**
     * The last configuration pushed to the journal service. When a new encoding equals it,
     * setConfig is skipped.
     */
    private String previousEncodedVmConfig;

    /**
     * Created by the initial phase and reused by the sync phase, which throws
     * IllegalStateException when it is null. It is cleaned up and cleared in the finally block.
     */
    private ReplicationAction replicationAction = null;

    /**
     * Acquired on the first real-time pass. Its transporter load and lock container are released
     * by cleanupTransporterSafely.
     */
    private SelectAndLockTransportersIoFilterResponse lockContainersIoFilterTransporters;

    /**
     * Recomputed on every real-time pass from the execution step's test-mode flag.
     */
    private Boolean isTestModeRunning = false;

    /**
     * Set by any test-mode pass. While true, an RPO above the fail-job limit does not stop data
     * capture.
     */
    private Boolean ignoreRpoLimitSettingFailed = false;

    /**
     * The replica host's thumbprint, fetched once and reused for RPO and journal size requests.
     */
    private String thumbprint;

    private Long previousIgnoreCheckRpo;

    /**
     * Start of the rollback-mode window, taken on the first rollback-mode pass that finds it null.
     * RPO updates are suppressed until 15 minutes after it.
     */
    private Long previousIgnoreCheckRpoCaseRollBack;

    /**
     * File names of the disks selected at the last configuration check. They are compared with the
     * new selection to detect added or removed disks.
     */
    private List<String> previousSelectedDisks;

    /**
     * Set when SYNC_PHASE is entered, so the finally block cleans up the recovery point only for
     * runs that reached the sync phase.
     */
    private boolean isCleanupRecoveryPoint = false;

    @Override
    public void run() {
        // Captured before the try so the outer finally can deregister this runner even if reading
        // the request fails.
        final RunnerThreadManager runnerThreadManager = runRealtimeReplicationItem.getRunnerThreadManager();
        try {
            // Job info goes onto the alerter before any event is raised; the outer finally resets
            // it.
            alerter.setJobInfo(jobInfo);
            runJobObjectActionRequest = runRealtimeReplicationItem.getRunJobObjectActionRequest();
            // The whole body below runs as this parent-context account through runAsNoException.
            final BasicAccountInfo accountInfo = runJobObjectActionRequest.getContext()
                    .getParentContext()
                    .getAccountInfo();

            jobObjectRunContext = runJobObjectActionRequest.getContext();
            final ExecutionStepMetadata stepMetadata = runRealtimeReplicationItem.getExecutionStepMetadata();

            // All four shared pre-run actions get the real-time replication activity type before
            // any of them is run.
            realtimeReplicationLockResources.setActivityType(ACTIVITY.REAL_TIME_REPLICATION);
            realtimeReplicationLockReplica.setActivityType(ACTIVITY.REAL_TIME_REPLICATION);
            replicationEnforcePreconditions.setActivityType(ACTIVITY.REAL_TIME_REPLICATION);
            refreshJobObjectResources.setActivityType(ACTIVITY.REAL_TIME_REPLICATION);

            runAsService.runAsNoException(() -> {
                try {
                    // Reattaching the job gives the alerter a log prefix built from the job and
                    // the source info; this prefix is removed in the outer finally.
                    final Job job = gr.reattach(jobObjectRunContext.getJob());
                    alerter.setLogPrefix(Options.prefixedBy(job, stepMetadata.getSrcInfo()));
                    alerter.l7info("services.jobrunner.job.action.jo.starting");
                    // An AtomicBoolean serves as a mutable flag inside the lambda. It is set when
                    // the source object has no target VM id at start; in that case SYNC_PHASE
                    // takes the replica lock before syncing.
                    final AtomicBoolean isReplicateVMLocked = new AtomicBoolean(false);

                    // An item already in FAILED clears the job object's custom state, marks the
                    // step failed and returns. The inner finally still runs every cleanup.
                    if (runRealtimeReplicationItem.getState() == STATE.FAILED) {
                        updateCustomState();
                        return;
                    }

                    final SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
                    if (sourceObject.getTargetVid() == null || sourceObject.getTargetVid().isEmpty()) {
                        isReplicateVMLocked.set(true);
                    }
                    // The three pre-run actions run in this order: locking, refresh,
                    // preconditions. Each runs only if the one before did not report FAILED, and
                    // the first FAILED result ends the run through updateCustomState.
                    RunJobObjectActionResponse resultCheckedBeforeRunRealtime = realtimeReplicationLockResources.runLocking(runJobObjectActionRequest);

                    if (resultCheckedBeforeRunRealtime.getResult() == JobObjectRunStrategy.ACTION_RESULT.FAILED) {
                        updateCustomState();
                        return;
                    }

                    // Refreshes the job object's resources once the locks are held.
                    resultCheckedBeforeRunRealtime = refreshJobObjectResources.run(runJobObjectActionRequest);

                    if (resultCheckedBeforeRunRealtime.getResult() == JobObjectRunStrategy.ACTION_RESULT.FAILED) {
                        updateCustomState();
                        return;
                    }

                    // Enforces replication preconditions last, after locking and refresh have both
                    // succeeded.
                    resultCheckedBeforeRunRealtime = replicationEnforcePreconditions.run(runJobObjectActionRequest);
                    if (resultCheckedBeforeRunRealtime.getResult() == JobObjectRunStrategy.ACTION_RESULT.FAILED) {
                        updateCustomState();
                        return;
                    }

                    // Captures the source VM's current disk list as the baseline for later
                    // disk-count comparisons.
                    prepareRealtimeObjectActionResponse();
                    STATE localState;
                    // A fresh run starts at CHECK_REPLICA. An item whose stored state is
                    // REAL_TIME_REPLICATION resumes monitoring directly and resolves the journal
                    // transporter first, so the hot-add check just below is skipped.
                    localState = STATE.CHECK_REPLICA;
                    if (runRealtimeReplicationItem.getState() == STATE.REAL_TIME_REPLICATION) {
                        localState = STATE.REAL_TIME_REPLICATION;
                        journalServiceTransporter =
                                realtimeReplicationJobService.getJournalServiceTransporter(runJobObjectActionRequest);

                    }
                    // canUseHotAddForTarget
                    localState = canUseHotAddForTarget(sourceObject, localState);

                    // The source VM is loaded for its host name, which the missing-filter alarm
                    // reports.
                    final VirtualMachine sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                    // The checks from here on only ever set FAILED. Once one fails, the loop's
                    // first pass takes the FAILED branch: it tries stopJob and marks the step
                    // failed.
                    boolean hasProductIoFilterInstalled = realtimeReplicationJobService.hasProductIoFilterInstalled(sourceObject);

                    if (!hasProductIoFilterInstalled) {
                        alerter.l7error("vmware.event.real.time.replication.rtr3.io.filter.inaccessible.text", sourceItem.getHost().getName());
                        BasicEvent event = new EventRtr3(sourceItem.getHost().getName());
                        alerter.alarmError(SOURCE.JOB_EXECUTION, event);
                        localState = STATE.FAILED;
                    }

                    try {
                        // Both a false result and an exception go to handleError with no API
                        // error. That raises EventError18 and forces FAILED.
                        boolean sourceVmAssignIofilter = realtimeReplicationJobService.verifyIoFilterAndAssignIoFilterToVmIfNotExist(sourceObject);
                        if (!sourceVmAssignIofilter) {
                            alerter.l7error("service.realtime.replication.rtr.job.source.vm.not.assign.policy");
                            handleError(null, Lang.get("service.realtime.replication.rtr.job.source.vm.not.assign.policy"), false);
                            localState = STATE.FAILED;
                        }
                    } catch (Exception e) {
                        alerter.error(e);
                        handleError(null, Utils.getMessage(e), false);
                        localState = STATE.FAILED;
                    }

                    // At the top of every pass, the stop flag overrides the computed state. A stop
                    // requested during any phase therefore becomes STOP_DATA_CAPTURE on the next
                    // pass.
                    do {
                        if (jobObjectRunContext.isStopped()) {
                            localState = STATE.STOP_DATA_CAPTURE;
                        }
                        try {
                            // No case handles FINISH, because the loop condition exits before it
                            // could be dispatched.
                            switch (localState) {
                                case CHECK_REPLICA: {
                                    // ping the journal service and verify the I/O filter before checking the replica
                                    localState = checkJournalServiceAndIoFilterDaemon(runJobObjectActionRequest);
                                    // checkJournalServiceAndIoFilterDaemon returns null when every
                                    // check passes. Only then does checkReplica choose
                                    // INITIAL_PHASE, FAILED or STOP_DATA_CAPTURE.
                                    if (localState == null) {
                                        localState = checkReplica(runJobObjectActionRequest);
                                    }
                                    break;
                                }
                                case INITIAL_PHASE: {
                                    // Clears any stale real-time session left by an unfinished
                                    // earlier run before new initial replication begins.
                                    cleanupPreviousRunState();
                                    localState = runInitialPhase(runJobObjectActionRequest);
                                    break;
                                }
                                case SYNC_PHASE: {
                                    // Set before the sync attempt, so the recovery point is
                                    // cleaned up even when the lock, the sync or the status thread
                                    // fails.
                                    isCleanupRecoveryPoint = true;
                                    // Takes the replica lock here when it could not be taken at
                                    // start. A FAILED lock result skips the sync entirely.
                                    if (isReplicateVMLocked.get()) {
                                        final RunJobObjectActionResponse resultCheckedBeforeRunRealTime = realtimeReplicationLockReplica.runLocking(runJobObjectActionRequest);
                                        if (resultCheckedBeforeRunRealTime.getResult() == JobObjectRunStrategy.ACTION_RESULT.FAILED) {
                                            localState = STATE.FAILED;
                                            break;
                                        }
                                    }
                                    // A companion CheckStatusThread runs while the blocking
                                    // runSyncPhase call works. Its last response is examined once
                                    // it has been told to stop.
                                    final CheckStatusThread checkStatusThread = new CheckStatusThread(runJobObjectActionRequest, runAsService, realtimeReplicationJobService, accountInfo, gr);
                                    checkStatusThread.start();

                                    localState = runSyncPhase(runJobObjectActionRequest);

                                    // After setStopped, the thread gets up to 30 s to end before
                                    // Utils.interruptPeacefully is applied to it.
                                    checkStatusThread.setStopped();
                                    // wait up to 30s for the status thread to finish
                                    checkStatusThread.join(30000L);
                                    Utils.interruptPeacefully(checkStatusThread);

                                    // An unsuccessful status response overrides a non-FAILED sync
                                    // result, for example turning REAL_TIME_REPLICATION into
                                    // FAILED. When handleError returns null (a retry wait), the
                                    // sync result stands.
                                    GetSessionStatusResponse getSessionStatusResponse = checkStatusThread.getResponse();
                                    if (getSessionStatusResponse != null && !getSessionStatusResponse.isSuccessful() && localState != STATE.FAILED) {
                                        STATE tempLocalState = handleError(getSessionStatusResponse.getError(), getSessionStatusResponse.getErrorMessage(), false);
                                        if (tempLocalState != null) {
                                            localState = tempLocalState;
                                        }
                                    }

                                    // On failure the journal extent for this job object is
                                    // deleted. Errors there only warn, so the FAILED branch still
                                    // runs on the next pass.
                                    if (localState == STATE.FAILED) {
                                        try {
                                            JobObject finalJobObject = gr.get(JobObject.class, runJobObjectActionRequest.getContext().getSourceObject().getId());
                                            realtimeReplicationJobService.deleteJournalExtent(finalJobObject, journalServiceTransporter, false, null);
                                        } catch (Exception e) {
                                            alerter.warn(e);
                                        }
                                    }
                                    break;
                                }
                                case REAL_TIME_REPLICATION: {
                                    // Start real-time replication
                                    localState = realtimeReplication(runJobObjectActionRequest);
                                    break;
                                }
                                case STOP_DATA_CAPTURE: {
                                    // Stop data capture
                                    localState = stopJob(runJobObjectActionRequest);
                                    // A failed stop marks the step FAILED and ends the loop.
                                    // Otherwise the step is marked STOPPED and the state returned
                                    // by stopDataCapture decides the next pass.
                                    if (localState == STATE.FAILED) {
                                        updateJobExecutionStepState(JobExecutionStep.STATE.FAILED);
                                        localState = STATE.FINISH;
                                    } else {
                                        updateJobExecutionStepState(JobExecutionStep.STATE.STOPPED);
                                    }
                                    // The stopping user is recorded on the job execution, whether
                                    // or not the stop succeeded.
                                    realtimeReplicationJobService.updateStoppedByUserIdInJobExecution(runRealtimeReplicationItem.getRunJobActionRequest());
                                    break;
                                }
                                case FAILED: {
                                    // Stop data capture
                                    localState = stopJob(runJobObjectActionRequest);
                                    if (localState == STATE.FAILED) {
                                        localState = STATE.FINISH;
                                    }

                                    updateJobExecutionStepState(JobExecutionStep.STATE.FAILED);
                                    break;
                                }
                            }

                            // The item keeps the latest state. run() reads it on entry to skip to
                            // FAILED handling or to resume real-time replication.
                            runRealtimeReplicationItem.setState(localState);
                        } catch (Throwable t1) {
                            // A throwable inside the stop or failed branches is rethrown and so
                            // ends the loop; this avoids retrying the same branch. Any other
                            // throwable becomes FAILED, so the next pass tries to stop data
                            // capture.
                            if (localState == STATE.STOP_DATA_CAPTURE) {
                                throw t1;
                            }
                            if (localState == STATE.FAILED) {
                                throw t1;
                            }
                            localState = STATE.FAILED;
                        }
                    } while (localState != STATE.FINISH);
                } finally {
                    // Each cleanup catches its own errors, so a failure in one never skips the
                    // ones after it. They run even when the state loop throws.
                    cleanupReplicationActionSafely();
                    cleanupRecoveryPointSafely();
                    cleanupTransporterSafely();
                    cleanupVmLocksSafely();
                }
            }, accountInfo);
        } catch (Throwable t) {
            // Catches anything that escapes, including throwables rethrown from the stop and
            // failed branches, so the thread ends with a logged error.
            alerter.error(t);
        } finally {
            // The runner is always deregistered, and the alerter's prefix and job info are cleared
            // for later users.
            runnerThreadManager.removeRunner();
            alerter.resetLogPrefix();
            alerter.resetJobInfo();
        }
    }

    /**
     * Clearing the field in finally makes a second call a no-op, even if cleanup threw.
     */
    private void cleanupReplicationActionSafely() {
        try {
            if (replicationAction != null) {
                replicationAction.cleanup();
            }
        } catch (Throwable t) {
            alerter.warn(t);
        } finally {
            replicationAction = null;
        }
    }

    private void cleanupRecoveryPointSafely() {
        // Skipped unless SYNC_PHASE was entered; clearing the flag afterwards limits it to one
        // cleanup per run.
        if (!isCleanupRecoveryPoint){
            return;
        }
        try {
            realtimeReplicationJobService.cleanupRecoveryPoint(runJobObjectActionRequest);
        } catch (Throwable t) {
            alerter.warn(t);
        } finally {
            isCleanupRecoveryPoint = false;
        }
    }

    private void cleanupTransporterSafely() {
        try {
            // A null holder means no I/O filter daemon transporter was assigned, either because
            // monitoring never started or because assignment failed.
            if (lockContainersIoFilterTransporters == null) {
                alerter.l7info("service.realtime.replication.transporter.iofilter.daemon.nothing.removed");
                return;
            }

            // The load is removed before the lock container is unlocked. Each step has its own
            // catch, so the unlock is attempted even when load removal fails.
            final Long loadId = lockContainersIoFilterTransporters.getLoadRequestId();
            if (loadId != null) {
                try {
                    transporterService.removeTransporterLoad(new RemoveTransporterLoadRequest(loadId));
                    alerter.l7info("service.realtime.replication.transporter.iofilter.daemon.load.removed", loadId);
                } catch (Throwable t) {
                    alerter.l7info("service.realtime.replication.transporter.iofilter.error.removed.id", loadId, t.getMessage());
                    alerter.warn(t);
                }
            } else {
                alerter.l7info("service.realtime.replication.transporter.iofilter.already.removed");
            }

            try {
                if (lockContainersIoFilterTransporters.getLockContainer() != null) {
                    transporterService.unlock(lockContainersIoFilterTransporters.getLockContainer());
                } else {
                    alerter.l7info("service.realtime.replication.transporter.iofilter.error.unlock");
                }
            } catch (Throwable t) {
                alerter.warn(t);
            }
        } finally {
            // Cleared in finally so a repeated call only logs that nothing was removed.
            lockContainersIoFilterTransporters = null;
        }
    }

    private void cleanupVmLocksSafely() {
        // The resource locks and the replica lock are released independently; a failure in the
        // first does not prevent the second.
        try {
            realtimeReplicationLockResources.runCleanupAfterMainRun(runJobObjectActionRequest);
        } catch (Throwable t) {
            alerter.warn(t);
        }
        try {
            realtimeReplicationLockReplica.runCleanupAfterMainRun(runJobObjectActionRequest);
        } catch (Throwable t) {
            alerter.warn(t);
        }
    }

    /**
     * Gets the journal service transporter and checks whether it can use hot add for the target.
     */
    private STATE canUseHotAddForTarget(SourceObject sourceObject, STATE localState) throws Exception {
        // Runs only when no transporter is resolved yet. On the resume path the transporter is
        // already set, so the hot-add check does not run.
        if (journalServiceTransporter == null) {
            journalServiceTransporter = realtimeReplicationJobService.getJournalServiceTransporter(runJobObjectActionRequest);

            boolean canUseHotAddForTarget = realtimeReplicationJobService.canUseHotAddForTarget(journalServiceTransporter, sourceObject);
            if (!canUseHotAddForTarget) {
                SourceObjectInfo sourceObjectInfo = runJobObjectActionRequest.getContext().getSrcInfo();
                BasicEvent event = new EventRtr20(sourceObjectInfo.getName(), journalServiceTransporter);
                alerter.alarmError(SOURCE.JOB_EXECUTION, event);
                // When hot add is not possible, EventRtr20 names the transporter and the state
                // becomes FAILED. Otherwise the incoming state is returned unchanged.
                localState = STATE.FAILED;
            }
        }
        return localState;
    }

    /**
     * Reads the source VM's virtual disks inside a read closure and stores them as the baseline.
     * On any error it only logs, leaving the baseline null, so the first configuration check
     * raises no added-disk warning.
     */
    private void prepareRealtimeObjectActionResponse() {

        try {
            final JobObject finalJobObject = gr.get(JobObject.class, runJobObjectActionRequest.getContext().getSourceObject().getId());

            previousVirtualDisks = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    final VirtualMachine sourceItem = InventoryUtils.getExisting(gr, finalJobObject.getSourceVid());
                    return (T) gr.reattach(sourceItem.getVirtualDisks());
                }
            });

        } catch (Exception e) {
            alerter.error(e);
        }

    }

    /**
     * Used by the early exits before the loop. A missing job object skips the save, but the
     * execution step is still reported as FAILED.
     */
    private void updateCustomState() {
        JobObject jobObject = gr.get(JobObject.class, runJobObjectActionRequest.getContext().getSourceObject().getId());
        if (jobObject != null) {
            jobObject.setCustomState(null);
            gr.save(jobObject);
        }
        updateJobExecutionStepState(JobExecutionStep.STATE.FAILED);
    }

    /**
     * Check previous run state of JobObject and cleanup if previous run is not finished yet.
     */
    private void cleanupPreviousRunState() {

        JobObject jobObject = gr.get(JobObject.class, runJobObjectActionRequest.getContext().getSourceObject().getId());
        // A non-null real-time session id marks a leftover run. Its session id and custom state
        // are cleared, and the replica's RPO is reset to NO_DATA.
        if (jobObject != null && jobObject.getRealtimeSessionId() != null) {
            alerter.l7warn("service.realtime.replication.initial.phase.has.previous.run.state");

            jobObject.setRealtimeSessionId(null).setCustomState(null);
            gr.save(jobObject);

            VirtualMachine targetVm = InventoryUtils.get(gr, jobObject.getTargetVid());
            if (targetVm != null) {
                targetVm.setRpo(CommonConstants.NO_DATA);
                gr.save(targetVm);
            }
        }
    }

    /**
     * Looks up the execution step by the id in the item's metadata and reports the given state
     * through the step service.
     */
    private void updateJobExecutionStepState(JobExecutionStep.STATE state) {
        ExecutionStepMetadata stepMetadata = runRealtimeReplicationItem.getExecutionStepMetadata();
        JobExecutionStep jobExecutionStep = gr.get(JobExecutionStep.class, stepMetadata.getExecutionStepId());
        ReportStepProgressRequest requestReportStepProgress = new ReportStepProgressRequest().setJobExecutionStep(jobExecutionStep).setState(state);
        jobExecutionStepService.reportStepProgress(requestReportStepProgress);
    }

    /**
     * Returns FAILED for every error except WAITING_FOR_RETRY, which returns null unless the retry
     * count resolves to 0. Callers treat null as keep the current state. isJournalService chooses
     * between journal-service and source I/O filter alarms for connection and authentication
     * errors. A null apiError raises EventError18 built from the source object.
     */
    private STATE handleError(Constants.ERROR apiError, String errorMessage, boolean isJournalService) {
        SourceObject sourceObject = gr.reattach(runJobObjectActionRequest.getContext().getSourceObject());
        JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(ACTIVITY.REAL_TIME_REPLICATION,
                CommonConstants.HvType.VMWARE, sourceObject.getSourceVid());

        STATE localState;
        if (apiError != null) {
            final SourceObjectInfo sourceObjectInfo = runJobObjectActionRequest.getContext().getSrcInfo();
            final Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            // The replica VM is loaded for every API error, though only NO_MOR_ID_ON_HOST names it
            // in its alarm.
            final VirtualMachine replicaVm = InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
            switch (apiError) {
                case JOURNAL_SIZE_LIMIT_REACHED:
                    alerter.l7error("vmware.event.real.time.replication.rtr8.exceeded.journal.size.limit.text",
                            sourceObjectInfo.getName());
                    BasicEvent event = new EventRtr8(sourceObjectInfo.getName());
                    alerter.alarmError(SOURCE.JOB_EXECUTION, event);
                    break;
                case LOST_CONNECTION:
                    alerter.l7error("vmware.event.real.time.replication.rtr14.journal.service.stop.text",
                            sourceObjectInfo.getName());
                    event = new EventRtr14(sourceObjectInfo.getName());
                    alerter.alarmError(SOURCE.JOB_EXECUTION, event);
                    break;
                case CANNOT_OPEN_JOURNAL_DISKS:
                case CANNOT_MANIPULATE_JOURNAL_DISKS:
                    alerter.l7error("vmware.event.real.time.replication.rtr11.journal.can.not.read.write.text",
                            sourceObjectInfo.getName());
                    event = new EventRtr11(sourceObjectInfo.getName());
                    alerter.alarmError(SOURCE.JOB_EXECUTION, event);
                    break;
                case CONNECTION_TIMEOUT:
                case CONNECTION_REFUSED:
                case CONNECTION_ERROR:
                case NO_RESPONSE:
                    // The four connection-type errors share one log line with the error code
                    // appended. The alarm then depends on which service was being called.
                    alerter.error(Lang.get("service.realtime.replication.no.response") + " - " + apiError.getCode());
                    if (isJournalService) {
                        alerter.l7error("vmware.event.real.time.replication.rtr14.journal.service.stop.text");
                        event = new EventRtr14(sourceObjectInfo.getName());
                        alerter.alarmError(SOURCE.JOB_EXECUTION, event);
                    } else {
                        alerter.l7error("vmware.event.real.time.replication.rtr13.source.iofilter.service.stop.text");
                        event = new EventRtr13(sourceObjectInfo.getName());
                        alerter.alarmError(SOURCE.JOB_EXECUTION, event);
                    }
                    break;
                case DETACHED_IOFILTER_POLICY:
                    alerter.l7error("vmware.event.real.time.replication.rtr27.text");
                    event = new EventRtr27(runJobObjectActionRequest.getContext().getJob(), sourceItem);
                    alerter.alarmError(SOURCE.JOB_EXECUTION, event);
                    break;
                case NOT_WRITE_IO_DATA_TO_SOURCE_CACHE:
                    alerter.l7error("vmware.event.real.time.replication.rtr36.text");
                    event = new EventRtr36(runJobObjectActionRequest.getContext().getJob(), sourceItem);
                    alerter.alarmError(SOURCE.JOB_EXECUTION, event);
                    break;
                case UNKNOWN_SESSION_ID:
                    alerter.l7error("vmware.event.real.time.replication.rtr15.unknown.session.id.text");
                    event = new EventRtr15(sourceObjectInfo.getName());
                    alerter.alarmError(SOURCE.JOB_EXECUTION, event);
                    break;
                case NO_MOR_ID_ON_HOST:
                    alerter.l7error("notification.error30.text", replicaVm.getName());
                    event = new EventError30(runJobObjectActionRequest.getContext().getJob(), sourceItem, replicaVm, jobTypeDescriptor);
                    alerter.alarmError(SOURCE.JOB_EXECUTION, event);
                    break;
                case SOURCE_CACHE_EXCEEDS_LIMIT:
                    event = new EventRtr10(sourceObjectInfo.getName(),
                            ((VirtualMachine) sourceItem).getHost().getHostname());
                    alerter.alarmError(SOURCE.JOB_EXECUTION, event);
                    break;
                case TIME_SOURCE_BEHINDS_TARGET:
                    event = new EventRtr17(sourceObjectInfo.getName());
                    alerter.alarmError(SOURCE.JOB_EXECUTION, event);
                    break;
                case DATASTORE_REPLICA_VM_EXCEEDS_LIMIT:
                    // The replica datastore limit alarm names the target storage of the source
                    // object.
                    final Storage storage = InventoryUtils.getExisting(gr, sourceObject.getTargetStorageVid());
                    event = new EventRtr7(sourceObjectInfo.getName(), storage.getName());
                    alerter.alarmError(SOURCE.JOB_EXECUTION, event);
                    break;
                case DATA_STORED_EXCEEDS_LIMIT:
                    // Falls back to "N/A" when the source VM's configuration datastore cannot be
                    // read, so the alarm is still raised.
                    String datastoreName = "N/A";
                    try {
                        Datastore datastore = gr.readAndReturn(new ExecuteAndReturnClosure() {
                            @Override
                            public <T> T execute() {
                                final VirtualMachine virtualMachineSource = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                                return (T) gr.reattach(virtualMachineSource.getConfigLocation());
                            }
                        });
                        datastoreName = datastore.getName();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    event = new EventRtr7(sourceObjectInfo.getName(), datastoreName);
                    alerter.alarmError(SOURCE.JOB_EXECUTION, event);
                    break;
                case WAITING_FOR_RETRY:
                    // Only the first WAITING_FOR_RETRY in a run reads settings and warns; later
                    // ones return null at once.
                    if (!isWarningIoFilterConnectToJournalService) {
                        int maxRetryCount = 0;
                        int retryIntervalMinutes = 0;
                        try {
                            List<String> settings = settingsService.getValues("system.job.run.retry.count",
                                    "system.job.run.retry.interval",
                                    "system.job.run.lock.source.vm",
                                    "system.job.run.retry.critical.errors");
                            // Index 0 holds the retry count and index 1 the interval in minutes,
                            // matching the order of the keys requested. For example, "3" and "5"
                            // raise EventRtrn1 with 3 and 5 and return null.
                            maxRetryCount = Integer.parseInt(settings.get(0));
                            retryIntervalMinutes = Integer.parseInt(settings.get(1));
                            event = new EventRtrn1(sourceObjectInfo.getName(), maxRetryCount, retryIntervalMinutes);
                            alerter.alarmWarning(SOURCE.JOB_EXECUTION, event);
                            isWarningIoFilterConnectToJournalService = true;
                        } catch (SettingServiceException e) {
                            e.printStackTrace();
                        }
                        // A retry count of 0, including the value left when the settings read
                        // fails, raises EventRtr14 and returns FAILED instead of waiting.
                        if (maxRetryCount == 0) {
                            event = new EventRtr14(sourceObjectInfo.getName());
                            alerter.alarmError(SOURCE.JOB_EXECUTION, event);
                            return STATE.FAILED;
                        }
                    }
                    return null;
                case API_ERRCODE_SCSI_CONTROLLER_LIMIT_REACHED:
                    event = new EventRtr21(runJobObjectActionRequest.getContext().getJob(), sourceObjectInfo.getName(), journalServiceTransporter);
                    alerter.alarmError(SOURCE.JOB_EXECUTION, event);
                    break;
                case AUTHENTICATION_FAILED: // authentication failed
                    if (isJournalService) {
                        event = new EventRtr32(runJobObjectActionRequest.getContext().getJob(), sourceItem, jobTypeDescriptor, journalServiceTransporter);
                        alerter.alarmError(SOURCE.JOB_EXECUTION, event);
                    } else {
                        event = new EventRtr30(runJobObjectActionRequest.getContext().getJob(), sourceItem, jobTypeDescriptor);
                        alerter.alarmError(SOURCE.JOB_EXECUTION, event);
                    }
                    break;
                default:
                    String reason = errorMessage;
                    event = new EventError18(runJobObjectActionRequest.getContext().getJob(), sourceItem, reason,
                            Lang.get("notification.error18.text.vm.learn.more"), jobTypeDescriptor);
                    alerter.alarmError(SOURCE.JOB_EXECUTION, event);
                    break;
            }

            // Every switch case that reaches this point has raised its alarm, and all of them
            // yield FAILED.
            localState = STATE.FAILED;
        } else {
            String reason = errorMessage;

            BasicEvent event = new EventError18(runJobObjectActionRequest.getContext().getJob(), sourceObject, reason,
                    Lang.get("notification.error18.text.vm.learn.more"), jobTypeDescriptor);
            alerter.alarmError(SOURCE.JOB_EXECUTION, event);
            localState = STATE.FAILED;
        }
        return localState;
    }

    /**
     * Returns null when all checks pass and FAILED otherwise. The order is: resolve the
     * transporter, ping the journal service, check its version, check the source I/O filter, reset
     * the replica RPO and save a reference point, then check real-time support.
     */
    private STATE checkJournalServiceAndIoFilterDaemon(RunJobObjectActionRequest request) {
        if (journalServiceTransporter == null) {
            journalServiceTransporter = realtimeReplicationJobService.getJournalServiceTransporter(runJobObjectActionRequest);
        }

        // With no transporter available it raises NoTransportersAvailableAlarm and stops before
        // any network call.
        if (journalServiceTransporter == null) {
            alerter.l7error("notification.joex18.text");
            BasicEvent event = new NoTransportersAvailableAlarm(request.getContext().getJob(), null, null);
            alerter.alarmError(SOURCE.JOB_EXECUTION, event);
            return STATE.FAILED;
        }

        final JobObjectRunContext context = request.getContext();
        final SourceObject sourceObject = gr.reattach(context.getSourceObject());
        try {
            final PingRequest pingRequest = new PingRequest();

            // A plugin instance is created per check, with the alerter as its log target, to reach
            // the journal service on the transporter host.
            final PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerter);
            final VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);

            // The request carries the transporter host, a fixed port, and the transporter's key
            // and fingerprint bytes from its runtime info.
            final GetRealtimeReplicationServiceRequest getJournalServiceRequest = new GetRealtimeReplicationServiceRequest(
                    journalServiceTransporter.getHost(), 33089, null,
                    journalServiceTransporter.getRuntimeInfo().getKeyInBytes(), journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes());

            final RealtimeReplicationService realtimeJournalService = plugin.getRealtimeReplicationService(getJournalServiceRequest);
            final PingResponse pingJournalServiceResponse = realtimeJournalService.sendRequest(pingRequest);

            if (!pingJournalServiceResponse.isSuccessful()) {

                final com.company.product.api.plugin.features.realtime.replication.Constants.ERROR apiError = pingJournalServiceResponse.getError();
                if (apiError != null) {
                    // Only authentication and certificate errors get their own alarms. Any other
                    // code, or no code, falls through to EventRtr19 and FAILED.
                    switch (apiError) {
                        case AUTHENTICATION_FAILED: {
                            final VirtualMachine sourceVm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                            final JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(ACTIVITY.REAL_TIME_REPLICATION, sourceVm.getHvType(), sourceObject.getSourceVid());

                            alerter.l7error("vmware.event.real.time.replication.rtr32.text", journalServiceTransporter.getName());
                            BasicEvent event = new EventRtr32(runJobObjectActionRequest.getContext().getJob(), sourceVm, jobTypeDescriptor, journalServiceTransporter);
                            alerter.alarmError(SOURCE.JOB_EXECUTION, event);
                            return STATE.FAILED;
                        }
                        case CERTIFICATE_EXPIRED:
                        case CERTIFICATE_CHANGED: {
                            final VirtualMachine sourceVm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                            final JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(ACTIVITY.REAL_TIME_REPLICATION, sourceVm.getHvType(), sourceObject.getSourceVid());

                            alerter.l7error("vmware.event.real.time.replication.rtr31.text", journalServiceTransporter.getName());
                            BasicEvent event = new EventRtr31(sourceObject.getJob(), sourceVm, jobTypeDescriptor, journalServiceTransporter);
                            alerter.alarmError(SOURCE.JOB_EXECUTION, event);
                            return STATE.FAILED;
                        }
                    }
                }

                alerter.l7error("vmware.event.real.time.replication.rtr19.journal.service.not.established.text");

                SourceObjectInfo sourceObjectInfo = runJobObjectActionRequest.getContext().getSrcInfo();
                BasicEvent event = new EventRtr19(sourceObjectInfo.getName());
                alerter.alarmError(SOURCE.JOB_EXECUTION, event);
                return STATE.FAILED;
            }

            // The reported version must be in the installer version list. The log message cites
            // the list's first entry.
            if (!RemoteDeployConstants.VERSION_JOURNAL_SERVICE_INSTALLER.contains(pingJournalServiceResponse.getVersion())) {

                alerter.l7error("vmware.event.real.time.replication.rtr25.text",
                        RemoteDeployConstants.VERSION_JOURNAL_SERVICE_INSTALLER.get(0));

                final BasicEvent event = new EventRtr25(sourceObject.getJob());
                alerter.alarmError(SOURCE.JOB_EXECUTION, event);
                return STATE.FAILED;
            }

            // A null VM from checkIoFilter ends the check with FAILED.
            final VirtualMachine sourceVm = realtimeReplicationJobService.checkIoFilter(sourceObject, runJobObjectActionRequest.getContext().getSrcInfo());
            if (sourceVm == null) {
                return STATE.FAILED;
            }
            // Errors while resetting the replica RPO or saving the reference point are only
            // logged, so they never fail this check.
            try {
                final JobObject jobObject = gr.reattach((JobObject) runJobObjectActionRequest.getContext().getSourceObject());
                VirtualMachine targetVm = InventoryUtils.get(gr, jobObject.getTargetVid());
                if (targetVm != null) {
                    targetVm.setRpo(CommonConstants.NO_DATA);
                    gr.save(targetVm);
                }
                if (jobObject.getTargetVid() != null) {
                    realtimeReplicationJobService.handleSaveReferencePoint(jobObject.getTargetVid(), journalServiceTransporter);
                }
            } catch (Throwable t) {
                alerter.error(t);
            }
            // A supported VM returns null, letting CHECK_REPLICA continue to checkReplica.
            if (sourceVm.getRealtimeReplicationSupported()) {
                return null;
            }

            // NO_IO_FILTER and ALL_DISKS_ARE_IDE each raise their own alarm and fail. Any other
            // reason falls through the switch to the final null return.
            switch (sourceVm.getRtrNotSupportedReason()) {
                case NO_IO_FILTER:
                    BasicEvent event = new EventRtr27(context.getJob(), sourceVm);
                    alerter.alarmError(SOURCE.JOB_EXECUTION, event);
                    return STATE.FAILED;

                case ALL_DISKS_ARE_IDE:
                    // error - Real time replication is not compatible with IDE
                    alerter.alarmError(SOURCE.JOB_EXECUTION, new EventRtr26(sourceVm.getName()));
                    return STATE.FAILED;
            }

        } catch (Exception e) {
            // Any exception from the plugin or the checks raises the generic EventError18 and
            // yields FAILED.
            alerter.error(e);
            handleError(null, Utils.getMessage(e), false);
            return STATE.FAILED;
        }

        return null;
    }

    private STATE checkReplica(RunJobObjectActionRequest request) {
        try {
            // The one-element array lets the lambda hand back its result. It defaults to
            // INITIAL_PHASE, which is also the result when no target VM is recorded yet.
            currentState = STATE.CHECK_REPLICA;
            final BasicAccountInfo basicAccountInfo = jobObjectRunContext.getParentContext().getAccountInfo();
            final STATE[] state = new STATE[1];
            state[0] = STATE.INITIAL_PHASE;

            runAsService.runAs(() -> {
                final JobObjectRunContext context = request.getContext();
                final SourceObject sourceObject = gr.reattach(context.getSourceObject());
                final Job job = gr.reattach(request.getContext().getJob());

                if (sourceObject.getTargetVid() == null) {
                    return;
                }

                final VirtualMachine replicaVm = InventoryUtils.getExisting(gr, sourceObject.getTargetVid());

                // A replica that has failed over raises AlarmSr3 and fails, before power state or
                // snapshots are checked.
                if (replicaVm.getReplicationState()
                        == com.company.product.services.hypervisor.interfaces.VirtualMachine.REPLICATION_STATE.FAILOVER) {
                    final Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                    final JobTypeDescriptor jobTypeDescriptor =
                            eventRenderingService.describe(ACTIVITY.REAL_TIME_REPLICATION, ((VirtualMachine) sourceItem).getHvType(), sourceObject.getSourceVid());

                    // error notification: vm has been failed over
                    final BasicEvent event = new AlarmSr3(job, sourceItem, replicaVm, jobTypeDescriptor.getSourceObject(false));
                    alerter.alarmError(SOURCE.JOB_EXECUTION, event);
                    state[0] = STATE.FAILED;
                    return;
                }

                // A replica that is not powered off raises EventIct32 and fails.
                if (!virtualMachineService.isPoweredOff(replicaVm)) {
                    final Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                    final JobTypeDescriptor jobTypeDescriptor =
                            eventRenderingService.describe(ACTIVITY.REAL_TIME_REPLICATION, ((VirtualMachine) sourceItem).getHvType(), sourceObject.getSourceVid());

                    final BasicEvent event = new EventIct32(job, sourceItem, replicaVm.getName(), jobTypeDescriptor);
                    alerter.alarmError(SOURCE.JOB_EXECUTION, event);
                    state[0] = STATE.FAILED;
                    return;
                }

                try {
                    handleReplicaSnapshots((JobObject) sourceObject, replicaVm);
                } catch (Throwable t) {
                    // A RealtimeReplicationJobException carrying an API error is mapped as a
                    // journal-service error. One without an API error is only logged. Any other
                    // throwable raises the generic alarm. All three cases fail the check.
                    if (t instanceof RealtimeReplicationJobException) {
                        final RealtimeReplicationJobException ex = (RealtimeReplicationJobException) t;
                        if (ex.getApiError() != null) {
                            handleError(ex.getApiError(), ex.getMessage(), true);
                        }
                    } else {
                        handleError(null, Utils.getMessage(t), false);
                    }
                    alerter.error(t);
                    state[0] = STATE.FAILED;
                }
            }, basicAccountInfo);

            // The stop flag overrides the lambda's result, even FAILED. For example, a powered-on
            // replica during a requested stop yields STOP_DATA_CAPTURE.
            if (request.getContext().isStopped()) {
                return STATE.STOP_DATA_CAPTURE;
            }
            return state[0];
        } catch (Throwable t) {
            alerter.error(t);
            handleError(null, Utils.getMessage(t), false);
            return STATE.FAILED;
        }
    }

    /**
     * Removes redundant snapshots of the replica VM based on the journal extents reported by the journal service,
     * then removes the oldest journal extent if needed.
     */
    private void handleReplicaSnapshots(JobObject sourceObject, VirtualMachine replicaVm) throws Exception {
        // With no transporter it logs and returns without touching snapshots, so checkReplica
        // still proceeds to INITIAL_PHASE.
        if (journalServiceTransporter == null) {
            journalServiceTransporter = realtimeReplicationJobService.getJournalServiceTransporter(runJobObjectActionRequest);
        }

        if (journalServiceTransporter == null) {
            alerter.l7error("service.realtime.replication.selected.transporter.not.found");
            return;
        }

        GetJournalExtentsResponse journalExtents = realtimeReplicationJobService.getJournalExtents(replicaVm, journalServiceTransporter);

        // NO_JOURNAL_DISKS, or an unsuccessful response with no error code, removes redundant
        // snapshots with no extent list. Any other error is thrown and carries the response.
        if (journalExtents.isSuccessful()) {
            realtimeReplicationJobService.removeRedundantSnapshots(replicaVm, journalExtents.getJournalExtentList());
        } else {
            if (journalExtents.getError() != null
                    && !journalExtents.getError().equals(com.company.product.api.plugin.features.realtime.replication.Constants.ERROR.NO_JOURNAL_DISKS)) {
                throw new RealtimeReplicationJobException(journalExtents, journalExtents.getErrorMessage());
            }
            realtimeReplicationJobService.removeRedundantSnapshots(replicaVm, null);
        }

        // if there are no errors
        realtimeReplicationJobService.checkAndRemoveOldestJournalExtentIfNeeded(sourceObject, replicaVm, journalServiceTransporter);
    }

    private STATE runInitialPhase(RunJobObjectActionRequest request) {
        currentState = STATE.INITIAL_PHASE;
        if (request.getContext().isStopped()) {
            return STATE.STOP_DATA_CAPTURE;
        }

        // The action is stored in the field before it runs, so the finally block can clean it up
        // even if run throws. The false flag marks this as the initial run; the sync phase reuses
        // the action with true.
        replicationAction = (ReplicationAction) beanFactory.getBean("ReplicationAction");
        final ReplicationAction.ReplicationResponse replicationResponse = replicationAction.run(new ReplicationAction.ReplicationRequest(request, false));
        final RunJobObjectActionResponse response = replicationResponse.getRunJobObjectActionResponse();
        switch (response.getResult()) {
            case OK:
                // Success replaces any earlier transporter with the target transporter the action
                // used, which later phases and stopJob then address.
                journalServiceTransporter = replicationResponse.getTargetTransporter();
                return STATE.SYNC_PHASE;
            case STOPPED:
            case SKIPPED:
            case SKIP_RUN:
                alerter.l7error("service.realtime.replication.initial.phase.stopped");
                return STATE.STOP_DATA_CAPTURE;
            case FAILED:
                alerter.l7error("service.realtime.replication.initial.phase.failed");
                return STATE.FAILED;
        }
        // An unrecognized result throws. The loop turns that into FAILED.
        throw new FeatureNotSupportedException("Unknown run job object action response");
    }

    private STATE runSyncPhase(RunJobObjectActionRequest request) {
        currentState = STATE.SYNC_PHASE;
        if (request.getContext().isStopped()) {
            return STATE.STOP_DATA_CAPTURE;
        }

        // The sync phase needs the action created by the initial phase.
        if (replicationAction == null) {
            throw new IllegalStateException();
        }

        try {
            SourceObject sourceObject = request.getContext().getSourceObject();
            sourceObject = gr.reattach(sourceObject);

            final com.company.product.services.hypervisor.interfaces.VirtualMachine sourceVm =
                    InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            // The source VM's inventory is refreshed before syncing. A refresh error is only
            // logged.
            hypervisorDiscoveryService.refresh(sourceVm, null);
        } catch (Exception e) {
            alerter.error(e);
        }

        final SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
        final VirtualMachine replicaVm = InventoryUtils.getExisting(gr, sourceObject.getTargetVid());

        // The replica VM's SCSI controllers are checked and set up before the second replication
        // run.
        realtimeReplicationJobService.checkAndSetupReplicaVmScsiControllers(replicaVm);
        final ReplicationAction.ReplicationResponse replicationResponse = replicationAction.run(new ReplicationAction.ReplicationRequest(request, true));
        final RunJobObjectActionResponse response = replicationResponse.getRunJobObjectActionResponse();

        switch (response.getResult()) {
            case OK:
                // On success the job object's real-time session id is copied onto the replica VM
                // and saved before monitoring starts.
                final JobObject jobObject = (JobObject) sourceObject;
                String sessionId = jobObject.getRealtimeSessionId();
                replicaVm.setRealtimeSessionId(sessionId);
                gr.save(replicaVm);
                return STATE.REAL_TIME_REPLICATION;
            case STOPPED:
            case SKIPPED:
            case SKIP_RUN:
                alerter.l7error("service.realtime.replication.sync.phase.stopped");
                return STATE.STOP_DATA_CAPTURE;
            case FAILED:
                alerter.l7error("service.realtime.replication.sync.phase.failed");
                return STATE.FAILED;
        }
        throw new FeatureNotSupportedException("Unknown run job object action response");
    }

    private STATE realtimeReplication(RunJobObjectActionRequest request) {
        // The I/O filter daemon transporter is assigned on the first pass only. If assignment
        // fails, the pass returns FAILED before sleeping.
        if (lockContainersIoFilterTransporters == null) {
            if (isNotAssignIoFilterDaemonTransporter(request)) {
                return STATE.FAILED;
            }
        }

        // The 5 s sleep paces the monitoring loop, since the caller invokes this method again for
        // each REAL_TIME_REPLICATION pass.
        Utils.sleepPeacefully(CHECK_STATE_INTERVAL);
        try {
            JobObject jobObject = gr.get(JobObject.class, request.getContext().getSourceObject().getId());

            JobExecutionStep jobExecutionStep = request.getContext().getJobExecutionStep();
            jobExecutionStep = gr.reattach(jobExecutionStep);

            //Based on is test mode running flag
            if (jobExecutionStep.getIsTestModeRunning() != null && jobExecutionStep.getIsTestModeRunning()) {
                // A test-mode pass sets both flags. Later passes clear only the test flag, and the
                // ignore flag is handled below.
                isTestModeRunning = true;
                ignoreRpoLimitSettingFailed = true;
            } else {
                isTestModeRunning = false;
            }

            // In test mode all monitoring is skipped, so the pass only sleeps and checks the stop
            // flag.
            if (!isTestModeRunning) {
                boolean isUpdated = true;

                // A test-mode pass sets this flag. On the first pass after test mode ends, the
                // timestamp is set to now, so 0 ms have elapsed and that is within NOT_CHECK_RPO
                // (20 min = 1,200,000 ms). That pass skips the RPO update and clears the flag, and
                // the next pass checks normally. previousIgnoreCheckRpo is cleared with the flag,
                // so a later test mode is measured from its own end.
                if (ignoreRpoLimitSettingFailed) {
                    if (previousIgnoreCheckRpo == null) {
                        previousIgnoreCheckRpo = System.currentTimeMillis();
                    }

                    //Do not call get current RPO and don't check setting of recovery point objective
                    if (System.currentTimeMillis() - previousIgnoreCheckRpo <= NOT_CHECK_RPO) {
                        isUpdated = false;
                        ignoreRpoLimitSettingFailed = false; // reset the flag for resume to check again.
                        previousIgnoreCheckRpo = null;
                    }
                } else {
                    final JobObject finalJobObject = jobObject;
                    /** Find setting of the job. */
                    RealtimeReplicationJobRetention realtimeReplicationJobRetention = gr.readAndReturn(new ExecuteAndReturnClosure() {
                        @Override
                        public <T> T execute() throws Exception {
                            final Job job = gr.reattach(finalJobObject.getJob());
                            final JobOptions jobOptions = gr.reattach(job.getJobOptions());
                            return (T) gr.reattach(jobOptions.getRealtimeReplicationJobRetention());
                        }
                    });

                    // In rollback journal mode the RPO is not updated for 15 minutes from the
                    // first rollback pass. For example, passes between 0 and 900,000 ms send
                    // isUpdated false, and later passes send true.
                    if (realtimeReplicationJobRetention.getJournalMode() == RealtimeReplicationJobRetention.JOURNAL_MODE.ROLLBACK) {

                        if (previousIgnoreCheckRpoCaseRollBack == null) {
                            previousIgnoreCheckRpoCaseRollBack = System.currentTimeMillis();
                        }
                        //Do not call get current RPO api and
                        // RPO on the vm, this value should keeps unchanged
                        if (System.currentTimeMillis() - previousIgnoreCheckRpoCaseRollBack <= CHECK_VM_CONFIG_INTERVAL) {
                            isUpdated = false;
                        }
                    }
                }
                // The thumbprint comes from a service built from the replica host's discovery item
                // and plugin host info, and is cached for the rest of the run.
                if (thumbprint == null) {
                    VirtualMachine localReplicaVm = InventoryUtils.getExisting(gr, jobObject.getTargetVid());
                    final VmwareDiscoveryItem discoveryItem = realtimeReplicationJobService.getVmwareDiscoveryItem(localReplicaVm);
                    final VmwareHypervisorHostInfo hostInfo = vmwarePluginDtoHelperService.toPluginType(discoveryItem);
                    final VmwareService replicaVmwareService = new VmwareService(hostInfo);
                    thumbprint = replicaVmwareService.getThumbprint();
                }

                // updateCurrentRpo is called even when isUpdated is false, and the flag is passed
                // through to it.
                GetCurrentRpoResponse rpoResponse = realtimeReplicationJobService.updateCurrentRpo(jobObject, journalServiceTransporter, isUpdated, thumbprint);

                if (!rpoResponse.isSuccessful()) {
                    STATE resultState = handleError(rpoResponse.getError(), rpoResponse.getErrorMessage(), true);
                    // A null state from handleError (a retry wait) lets the pass carry on with the
                    // remaining checks.
                    if (resultState != null) {
                        return resultState;
                    }
                }

                // rpoNew is 0 whenever no RPO came back or updating is suppressed, so those passes
                // never exceed a limit.
                final Integer rpoNew = ((rpoResponse.getRpo() == null) || !isUpdated) ? 0 : rpoResponse.getRpo().intValue();

                final JobObject finalJobObject = jobObject;
                /** Find setting of the job. */
                RealtimeReplicationJobRetention realtimeReplicationJobRetention = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        final Job job = gr.reattach(finalJobObject.getJob());
                        final JobOptions jobOptions = gr.reattach(job.getJobOptions());
                        return (T) gr.reattach(jobOptions.getRealtimeReplicationJobRetention());
                    }
                });

                // The retention settings are re-read here because the copy read above exists only
                // in the non-test, non-ignore branch.
                int rpo = realtimeReplicationJobRetention.getRecoveryPointObjective() == null ? 0 :
                        realtimeReplicationJobRetention.getRecoveryPointObjective().intValue();
                // With fail-job enabled, exceeding the limit stops data capture. Otherwise
                // exceeding the objective only warns.
                if (rpoNew != null && realtimeReplicationJobRetention.getFailJobIfRpoExceeds()) {
                    final RealtimeReplicationJobRetention.RECOVERY_POINT_OBJECTIVE_TYPE rpoLimitType = realtimeReplicationJobRetention.getRecoveryPointObjectiveLimitType();
                    int rpoLimit = realtimeReplicationJobRetention.getRecoveryPointObjectiveLimit() == null ? 0 :
                            realtimeReplicationJobRetention.getRecoveryPointObjectiveLimit().intValue();
                    if (RealtimeReplicationJobRetention.RECOVERY_POINT_OBJECTIVE_TYPE.MINUTE.equals(rpoLimitType)) {
                        // A minute-based limit is multiplied by 60 before comparison. For example,
                        // a limit of 5 becomes 300, and an rpoNew of 360 raises EventRtr6 and
                        // returns STOP_DATA_CAPTURE.
                        rpoLimit *= 60;
                    }
                    // The limit is not enforced while the test-mode ignore flag is still set.
                    if (rpoNew > rpoLimit && !ignoreRpoLimitSettingFailed) {
                        SourceObjectInfo sourceObjectInfo = request.getContext().getSrcInfo();
                        BasicEvent event = new EventRtr6(sourceObjectInfo.getName());
                        alerter.alarmError(SOURCE.JOB_EXECUTION, event);
                        return STATE.STOP_DATA_CAPTURE;
                    }
                } else if (rpoNew != null) {
                    RealtimeReplicationJobRetention.RECOVERY_POINT_OBJECTIVE_TYPE rpoType = realtimeReplicationJobRetention.getRecoveryPointObjectiveType();
                    if (RealtimeReplicationJobRetention.RECOVERY_POINT_OBJECTIVE_TYPE.MINUTE.equals(rpoType)) {
                        // A minute-based objective is multiplied by 60 in the same way. An
                        // objective of 2 becomes 120, so an rpoNew of 150 warns.
                        rpo *= 60;
                    }
                    if (rpoNew > rpo) {
                        // EventRtr4 is raised only when the job has no undismissed EventRtr4, so
                        // repeated passes over the objective do not pile up warnings.
                        if (!alerter.existNotDismissed(jobObject.getJob(), EventRtr4.class)) {
                            SourceObjectInfo sourceObjectInfo = request.getContext().getSrcInfo();
                            BasicEvent event = new EventRtr4(sourceObjectInfo.getName());
                            alerter.alarmWarning(SOURCE.JOB_EXECUTION, event);
                        }
                    }
                }

                //check for changing virtual disks
                if (previousCheckVmConfigTime == null
                        || System.currentTimeMillis() - previousCheckVmConfigTime >= CHECK_VM_CONFIG_INTERVAL) {
                    // This block runs on the first pass and then every 15 minutes. It refreshes
                    // the source VM, compares disks, pushes a changed configuration, refreshes the
                    // replica and checks both VMs' status.
                    previousCheckVmConfigTime = System.currentTimeMillis();

                    VirtualMachine sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
                    try {
                        hypervisorDiscoveryService.refresh(sourceItem, request.getJobObjectRunListener().getProgressListener());
                        // The VM is reloaded after the refresh to pick up new inventory. If the
                        // refresh fails, the earlier object is kept.
                        sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
                    } catch (Exception e) {
                        alerter.error(e);
                    }

                    final VirtualMachine finalSourceItem = sourceItem;
                    List<VirtualDisk> newVirtualDisks = gr.readAndReturn(new ExecuteAndReturnClosure() {
                        @Override
                        public <T> T execute() {
                            final VirtualMachine sourceVM = gr.reattach(finalSourceItem);
                            final List<VirtualDisk> virtualDisks = gr.reattach(sourceVM.getVirtualDisks());
                            return (T) virtualDisks;
                        }
                    });

                    // Only growth warns. For example, going from 2 to 3 disks raises EventIct30,
                    // while going from 3 to 2 raises nothing here.
                    if (previousVirtualDisks != null && previousVirtualDisks.size() < newVirtualDisks.size()) {
                        BasicEvent event = new EventIct30(request.getContext().getJob(), sourceItem);
                        alerter.alarmWarning(SOURCE.JOB_EXECUTION, event);
                    }
                    previousVirtualDisks = newVirtualDisks;

                    // collect the mapped, not skipped disks that support real-time replication
                    List<String> selectedDisks = new ArrayList<>();
                    // Disk mappings are keyed by source identifier and matched against each disk's
                    // file name.
                    Map<String, ComponentMapping> existingDiskMapping = new HashMap<>(4);

                    for (final ComponentMapping cm : jobObject.getComponentMappings()) {
                        if (InventoryTypeService.isVirtualDisk(cm.getSourceVid())) {
                            existingDiskMapping.put(cm.getSourceIdentifier(), cm);
                        }
                    }

                    for (final VirtualDisk disk : newVirtualDisks) {
                        final ComponentMapping mapping = existingDiskMapping.get(disk.getFileName());
                        // A disk is selected only when it is mapped, not skipped and supports
                        // real-time replication. An unmapped new disk is never selected.
                        if (mapping != null && !mapping.isSkipped() && disk.isRtrSupported()) {
                            selectedDisks.add(disk.getFileName());
                        }
                    }

                    // The first check has no previous selection, so it raises no EventRtrn2.
                    // Later, for example, going from [d1] to [d1, d2] finds d2 newly selected and
                    // warns.
                    if (previousSelectedDisks != null) {

                        final List<String> newlySelectedDisks = selectedDisks.stream()
                                .filter(element -> !previousSelectedDisks.contains(element))
                                .collect(Collectors.toList());

                        final List<String> removedDisks = previousSelectedDisks.stream()
                                .filter(element -> !selectedDisks.contains(element))
                                .collect(Collectors.toList());

                        if (!newlySelectedDisks.isEmpty() || !removedDisks.isEmpty()) {
                            BasicEvent event = new EventRtrn2(request.getContext().getJob(), sourceItem);
                            alerter.alarmWarning(SOURCE.JOB_EXECUTION, event);
                        }
                    }
                    previousSelectedDisks = selectedDisks;

                    // The selection is passed as its Arrays.toString form, such as "[d1, d2]", so
                    // a change in selection changes the encoding.
                    final String newEncodedVmConfig = realtimeReplicationJobService.getEncodedVmConfig(finalSourceItem, Arrays.toString(selectedDisks.toArray()));

                    // The first check always pushes the configuration because there is nothing to
                    // compare against. After that it is pushed only when the encoding differs.
                    if (previousEncodedVmConfig != null && newEncodedVmConfig.equals(previousEncodedVmConfig)) {
                        alerter.l7info("service.realtime.replication.rtr.job.config.nothing.changed");
                    } else {
                        realtimeReplicationJobService.setConfig(jobObject, journalServiceTransporter, newEncodedVmConfig);
                        previousEncodedVmConfig = newEncodedVmConfig;
                    }
                    VirtualMachine targetVm = InventoryUtils.getExisting(gr, jobObject.getTargetVid());
                    try {
                        // The replica's inventory is refreshed before the status check. A refresh
                        // error is only logged.
                        hypervisorDiscoveryService.refresh(targetVm, request.getJobObjectRunListener().getProgressListener());
                    } catch (Exception e) {
                        alerter.error(e);
                    }
                    // An abnormal source or replica status ends monitoring with FAILED.
                    final boolean statusNormal = realtimeReplicationJobService.checkStatusSourceVmAndReplicaVm(jobObject);
                    if (!statusNormal) {
                        return STATE.FAILED;
                    }
                }

                // This is updating result of GetJournalSize
                if (previousGetJournalSizeTime == null
                        || System.currentTimeMillis() - previousGetJournalSizeTime >= GET_JOURNAL_SIZE_INTERVAL) {
                    // Journal service errors are mapped with the journal-service flag. A success
                    // stores the size on the replica VM, using 0 when no size object is returned.
                    final GetJournalSizeResponse getJournalSizeResponse = realtimeReplicationJobService.getJournalSize(jobObject, journalServiceTransporter, thumbprint);
                    previousGetJournalSizeTime = System.currentTimeMillis();

                    if (!getJournalSizeResponse.isSuccessful()) {
                        STATE resultState = handleError(getJournalSizeResponse.getError(), getJournalSizeResponse.getErrorMessage(), true);
                        if (resultState != null) {
                            return resultState;
                        }
                    } else {
                        Long journalSize = getJournalSizeResponse.getJournalSize() == null ? 0L : getJournalSizeResponse.getJournalSize().getJournalSize().longValue();
                        VirtualMachine targetVm = InventoryUtils.getExisting(gr, jobObject.getTargetVid());
                        targetVm.setJournalSize(journalSize);
                        gr.save(targetVm);
                    }
                }

                //This is updating result of GetSessionStatus
                if (previousGetSessionStatusTime == null
                        || System.currentTimeMillis() - previousGetSessionStatusTime >= GET_SESSION_STATUS_INTERVAL) {
                    // The timestamp is taken before the request, so the 30 s gap counts from each
                    // request's start. Errors are mapped as source I/O filter errors.
                    previousGetSessionStatusTime = System.currentTimeMillis();

                    VirtualMachine sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());

                    GetSessionStatusResponse getSessionStatusResponse =
                            realtimeReplicationJobService.getSessionStatus(jobObject, sourceItem, request.getJobObjectRunListener().getProgressListener());

                    if (!getSessionStatusResponse.isSuccessful()) {
                        STATE resultState = handleError(getSessionStatusResponse.getError(), getSessionStatusResponse.getErrorMessage(), false);
                        if (resultState != null) {
                            return resultState;
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any exception in the pass raises the generic alarm and yields FAILED.
            alerter.error(e);
            handleError(null, Utils.getMessage(e), false);
            return STATE.FAILED;
        }

        if (currentState != STATE.REAL_TIME_REPLICATION) {
            currentState = STATE.REAL_TIME_REPLICATION;
        }

        // The stop flag is checked once more after the pass, so a stop turns into
        // STOP_DATA_CAPTURE without another 5 s sleep.
        if (request.getContext().isStopped()) {
            return STATE.STOP_DATA_CAPTURE;
        }
        return STATE.REAL_TIME_REPLICATION;
    }


    /**
     * Returns true when assignment failed, after raising the generic alarm. On success the
     * returned holder is stored for cleanup at the end of the run.
     */
    private boolean isNotAssignIoFilterDaemonTransporter(RunJobObjectActionRequest request) {
        try {
            lockContainersIoFilterTransporters = realtimeReplicationJobService.assignTransporterLoadNonJob((JobObject) request.getContext().getSourceObject());
            return false;
        } catch (Exception e) {
            alerter.error(e);
            handleError(null, Utils.getMessage(e), false);
            return true;
        }
    }


    private STATE stopJob(RunJobObjectActionRequest request) {
        try {
            // Without a transporter there is no service to ask, so the run finishes without
            // stopping data capture.
            if (journalServiceTransporter == null) {
                alerter.l7error("service.realtime.replication.selected.transporter.not.found");
                return STATE.FINISH;
            }
            return realtimeReplicationJobService.stopDataCapture(request, journalServiceTransporter);
        } catch (Throwable t) {
            alerter.error(t);
            // Only a RealtimeReplicationJobException with an API error gets a specific alarm. Any
            // throwable still yields FAILED.
            if (t instanceof RealtimeReplicationJobException) {
                final RealtimeReplicationJobException ex = (RealtimeReplicationJobException) t;
                if (ex.getApiError() != null) {
                    handleError(ex.getApiError(), ex.getMessage(), true);
                }
            }
            return STATE.FAILED;
        }
    }

    // Stops data capture and waits before checking the replica again, unless the job is stopped meanwhile.
    private STATE handleDataChangeRateThanThroughout(RunJobObjectActionRequest request) {
        try {
            stopJob(request);
            // Waits up to 30 × 30 s = 900 s, checking the stop flag before each sleep. The result
            // of stopJob is not examined, and an interruption or other throwable yields FINISH.
            for (int i = 0; i < 30; i++) {
                if (request.getContext().isStopped()) {
                    return STATE.FINISH;
                }
                Thread.sleep(30000L);
            }
            return STATE.CHECK_REPLICA;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return STATE.FINISH;
    }

    /**
     * Fluent setter; it must be called before start().
     */
    public RealtimeReplicationRunner setRunRealtimeReplicationItem(RunRealtimeReplicationItem runRealtimeReplicationItem) {
        this.runRealtimeReplicationItem = runRealtimeReplicationItem;
        return this;
    }

    /**
     * The job info is put on the alerter when run() begins, so it must be set before start().
     */
    public RealtimeReplicationRunner setJobInfo(EventJobInfo jobInfo) {
        this.jobInfo = jobInfo;
        return this;
    }
}
