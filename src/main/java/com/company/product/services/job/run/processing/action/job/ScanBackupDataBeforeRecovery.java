/*
 * Scans each job object's backup disks for malware on a scan server before recovery proceeds. run
 * registers a non-default scan server by polling, then scanDisks walks the source objects (vApps
 * expanded into their children), gets or reuses an agent session, opens and mounts a disk session
 * per object and collects one scan request per object before submitting all of them in one batch.
 * handleResponse turns the results into job events and, depending on the malware-detection option,
 * either isolates an affected object's network or marks its execution step failed. The mount
 * session list and agent map are filled during scanning and read by run's finally block, which
 * unregisters and cleans up on every exit path.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.services.recovery.call.PrepareDisksResponse;
import com.company.product.api.services.recovery.dto.OpenSessionResultDto;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vcloud.util.VcloudJobUtils;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.call.ReportStepProgressRequest;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepState;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError348;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError350;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError351;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError354;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError372;
import com.company.product.services.job.run.processing.action.jobObject.events.EventMal00;
import com.company.product.services.job.run.processing.action.jobObject.events.EventMal01;
import com.company.product.services.job.run.processing.action.jobObject.events.EventMal02;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.rts.rts.core.RtsItemRecoveryService;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.call.CreateAgentRequest;
import com.company.product.services.rts.rts.core.call.CreateAgentResponse;
import com.company.product.services.rts.rts.core.call.ScanServerDiskMountResponse;
import com.company.product.services.scanserver.ScanServerServiceConstants;
import com.company.product.services.scanserver.core.ScanServerService;
import com.company.product.services.scanserver.core.ScanServerServiceException;
import com.company.product.services.scanserver.core.call.RegisterScanServerObject;
import com.company.product.services.scanserver.core.call.ScanDiskResponse;
import com.company.product.services.scanserver.core.call.ScanDisksRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Job action bean looked up through BEAN_NAME; prototype scope gives each lookup a fresh instance,
 * and all per-run state lives in locals passed between methods rather than in fields.
 */
@Component(ScanBackupDataBeforeRecovery.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ScanBackupDataBeforeRecovery extends AbstractJobAction implements SupportsMainRun {

    /**
     * Used both to log caught errors and to raise the job events (warnings and errors) that report
     * scan progress and results.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;
    /**
     * Creates agent sessions on the scan server and reads back the disk list of a mount operation.
     */
    @Autowired
    private RtsItemRecoveryService rtsItemRecoveryService;
    /**
     * Handles registration, mounting, scanning, scan logs, EventError351 generation and the final
     * cleanup.
     */
    @Autowired
    private ScanServerService scanServerService;
    /**
     * Receives the FAILED state report when an object is barred from recovery.
     */
    @Autowired
    private JobExecutionStepService jobExecutionStepService;
    public static final String BEAN_NAME = "ScanBackupDataBeforeRecovery";

    /**
     * Fixed weight for this action whatever the run context.
     */
    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return CommonConstants.SCAN_BACKUP_DATA_BEFORE_RECOVERY_ACTION_WEIGHT;
    }

    /**
     * Returns skipped when no scan server is configured. For a non-default server it polls
     * registration every 5 seconds until it succeeds, the job stops or 20 minutes pass (about 240
     * attempts), then delegates to scanDisks.
     */
    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        // Declared outside the try so the finally block can release every mount session and agent
        // session scanDisks created, even if it throws midway.
        List<String> diskMountSessionUuids = new ArrayList<>();
        // Maps an agent IP address to its agent session UUID, so objects resolving to the same IP
        // share one agent.
        Map<String, String> agentMap = new HashMap<>();
        // Remains null if reattaching the job throws, in which case unregister and cleanup receive
        // a null server id.
        Long scanServerId = null;
        // Tells unregister whether this run did the registration; it stays false for the default
        // server, which is never registered here.
        boolean isRegisterScanServer = false;
        JobRunContext jobRunContext = request.getContext();

        try {
            Job job = gr.reattach(jobRunContext.getJob());
            JobOptions jobOptions = job.getJobOptions();
            scanServerId = jobOptions.getScanServerId();
            if (scanServerId == null) {
                return RunJobActionResponse.skipped();
            }

            // The default scan server needs no registration and goes straight to scanning.
            if (!scanServerId.equals(ScanServerServiceConstants.SCAN_SERVER_DEFAULT)) {

                try {
                    // Try to register the scan server for 20 minutes
                    long timeout = System.currentTimeMillis() + 20 * 60 * 1000L;
                    // A do-while so at least one registration attempt is made; the deadline is now
                    // plus 1,200,000 ms.
                    do {
                        if (scanServerService.registerScanServer(scanServerId, false)) {
                            isRegisterScanServer = true;
                            break;
                        }
                        try {
                            // An interrupt during the wait is only logged and the loop carries on.
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            alerter.error(e);
                        }
                        // Checked after each wait, so a stop request ends the polling within about
                        // 5 seconds.
                        if (jobRunContext.isStopped()) {
                            // Job was stopped while waiting for registration.
                            return RunJobActionResponse.stopped();
                        }
                    } while (System.currentTimeMillis() <= timeout);

                    // Reached only when the deadline passed without a successful registration; the
                    // failure carries a message key.
                    if (!isRegisterScanServer) {
                        return RunJobActionResponse.failed("services.scanserver.registering.timeout");
                    }
                } catch (Exception e) {
                    // Only a ScanServerServiceException raises EventError372 with the server's
                    // name; any other exception fails the action without that event.
                    if (e instanceof ScanServerServiceException) {
                        alerter.alarmError(EventConstants.SOURCE.JOB, new EventError372(job, scanServerService.getScanServerNameById(scanServerId)));
                    }
                    return RunJobActionResponse.failed();
                }
            }

            // scanDisks appends to the two collections as it creates sessions, which is what lets
            // the finally block clean them up.
            return scanDisks(jobRunContext, job, jobOptions, diskMountSessionUuids, agentMap);
        } catch (Throwable t) {
            // Any Throwable, including the ScanServerServiceException thrown when an agent cannot
            // be created, becomes a failed response carrying the root cause.
            return RunJobActionResponse.failed(ExceptionUtils.getRootCause(t));
        } finally {
            // Wrapped in its own try so a failure to unregister still lets cleanup run; one agent
            // session UUID from the map (HashMap order) is passed, or null when none was created.
            try {
                scanServerService.unregisterScanServer(scanServerId, agentMap.values().stream().findFirst().orElse(null), isRegisterScanServer);
            } catch (Throwable t) {
                alerter.error(t);
            }
            // Receives every mount session UUID and a copy of every agent session UUID created
            // during this run.
            scanServerService.cleanup(diskMountSessionUuids, new ArrayList<>(agentMap.values()), scanServerId);
        }
    }

    /**
     * Builds scan requests object by object, skipping objects marked SKIP or stopped and, under
     * the FAIL option, marking objects whose mount or disk selection fails. The scan itself runs
     * once, over all collected requests.
     */
    private RunJobActionResponse scanDisks(JobRunContext jobRunContext, Job job, JobOptions jobOptions, List<String> diskMountSessionUuids, Map<String, String> agentMap)
            throws Exception {
        Long scanServerId = jobOptions.getScanServerId();
        JobOptions.SCAN_TYPE scanType = jobOptions.getScanType();
        JobOptions.SCAN_MALWARE_DETECTION scanMalwareDetection = jobOptions.getScanMalwareDetection();
        List<? extends SourceObject> sourceObjects = getSourceObjectsToProcess(job);
        // Clear the target network of all virtual NIC mappings of this job's source objects.
        resetTargetNetworkVid(sourceObjects);
        List<ScanDisksRequest> scanDisksRequests = new ArrayList<>();
        // Step metadata keyed by job object vid, shared through the run context; the FAIL run
        // types set here are read back by isAllJobObjectFailForRecoveryProcess.
        Map<String, ExecutionStepMetadata> jobObjectToStep = jobRunContext.getActionState(ExecutionStepState.class).getJobObjectToStep();
        // When the server already has an agent session, it is used for every object and no agent
        // is created.
        String agentSessionUuid = scanServerService.getExistingAgentSessionUuidByScanServerId(scanServerId);
        for (SourceObject sourceObject: sourceObjects) {
            String jobObjectVid = InventoryTypeService.toVid(sourceObject);
            // Assumes every processed object has a metadata entry; objects whose run type is SKIP
            // are not scanned at all.
            if (jobObjectToStep.get(jobObjectVid).getRunType().equals(ExecutionStepMetadata.RUN_TYPE.SKIP)) {
                continue;
            }
            String sourceVid = sourceObject.getSourceVid();
            String savepointVid = sourceObject.getSavepointVid();
            BackupObject backupObject = (BackupObject) InventoryUtils.get(gr, sourceVid);
            String backupName = backupObject.getName();
            // One listener per object, so stopping a single source vid cancels only that object's
            // mount and scan.
            StopListener stopListener = createStopListener(jobRunContext, sourceVid);

            // Generate EventMal00 for current job object
            alerter.alarmWarning(EventConstants.SOURCE.JOB, new EventMal00(job, backupName));

            // Without an existing agent session, reuse the agent started for the same IP address or start a new one.
            if (agentSessionUuid == null) {
                // The request is built only to learn the agent IP. Once a session UUID is set it
                // carries over to later iterations, so this block runs until the first session is
                // obtained.
                CreateAgentRequest createAgentRequest = scanServerService.createAgentRequest(sourceVid, savepointVid, scanServerId, null);
                agentSessionUuid = agentMap.get(createAgentRequest.getIpAddress());
                if (agentSessionUuid == null) {
                    // A failed agent creation raises EventError351 (server not available) and
                    // aborts the whole scan through the rethrown exception, which run turns into a
                    // failed response.
                    try {
                        CreateAgentResponse response = rtsItemRecoveryService.createAgentSession(createAgentRequest);
                        agentSessionUuid = response.getSessionUuid();
                        agentMap.put(createAgentRequest.getIpAddress(), agentSessionUuid);
                    } catch (Throwable t) {
                        scanServerService.generateEventError351(job, EventError351.FAILED_REASON.SCAN_SERVER_NOT_AVAILABLE, scanServerId, backupName);
                        throw new ScanServerServiceException(t);
                    }
                }
            }

            // A stop before mounting skips the object without opening a mount session.
            if (stopListener.isStopped()) {
                continue;
            }
            // The mount session UUID is recorded before mounting so cleanup releases it even if
            // mounting throws or fails.
            OpenSessionResultDto createDiskMountSessionResponse = scanServerService.createDiskMountSession(backupObject, savepointVid, sourceVid, job.getHvType());
            String diskMountSessionUuid = createDiskMountSessionResponse.getSessionUuid();
            diskMountSessionUuids.add(diskMountSessionUuid);
            // -1 when no virtual-disk mapping is marked SKIP, in which case every mounted disk is
            // selected.
            int skipDiskIndex = getSkipDiskIndex(sourceObject);
            ScanServerDiskMountResponse response = scanServerService.mountDisks(agentSessionUuid, diskMountSessionUuid, getSelectedDisks(skipDiskIndex, diskMountSessionUuid, createDiskMountSessionResponse.getOperationId()));
            // A stop after mounting skips the object; its mount session is already queued for
            // cleanup.
            if (stopListener.isStopped()) {
                continue;
            }
            // A failed mount raises EventError351; only under the FAIL detection option is the
            // object barred from recovery, otherwise it simply goes unscanned.
            if (response.getDiskMountResponse().isFailed()) {
                scanServerService.generateEventError351(job, EventError351.FAILED_REASON.MOUNT_DISK_FAILED, scanServerId, backupName);
                if (scanMalwareDetection.equals(JobOptions.SCAN_MALWARE_DETECTION.FAIL)) {
                    setFailRunRecoveryForJobObject(jobObjectToStep, jobObjectVid);
                }
                continue;
            }

            // A null result for a quick scan means the OS disk was not selected; an empty map
            // means no disk is available to scan.
            Map<String, String> disksToScan = scanServerService.getDisksToScan(agentSessionUuid, diskMountSessionUuid, response, scanType);
            boolean osDiskNotSelectForQuickScan = scanType.equals(JobOptions.SCAN_TYPE.QUICK) && disksToScan == null;
            // Either case raises EventError351 with the matching reason and, under FAIL, bars the
            // object, just as a mount failure does.
            if (osDiskNotSelectForQuickScan || disksToScan.isEmpty()) {
                scanServerService.generateEventError351(job, osDiskNotSelectForQuickScan ? EventError351.FAILED_REASON.OS_DISK_NOT_SELECTED : EventError351.FAILED_REASON.MOUNT_DISK_FAILED, scanServerId, backupName);
                if (scanMalwareDetection.equals(JobOptions.SCAN_MALWARE_DETECTION.FAIL)) {
                    setFailRunRecoveryForJobObject(jobObjectToStep, jobObjectVid);
                }
                continue;
            }
            // Marks the agent's registration state COMPLETE once at least one object has disks
            // ready to scan.
            scanServerService.updateRegisterScanServerObject(scanServerId, agentSessionUuid, RegisterScanServerObject.AGENT_STATE.COMPLETE);
            // Each request carries the object's stop listener and vid, which the response handlers
            // use to map results back to job objects.
            scanDisksRequests.add(new ScanDisksRequest()
                    .setAgentSession(agentSessionUuid)
                    .setScanType(scanType)
                    .setScanTimeout(jobOptions.getScanTimeout())
                    .setDisks(disksToScan)
                    .setBackupName(backupName)
                    .setJobObjectVid(jobObjectVid)
                    .setStopListener(stopListener));
        }
        // No requests means nothing was scanned: stopped if the job was stopped, otherwise failed,
        // for example when every object was SKIP or failed to mount.
        if (scanDisksRequests.isEmpty()) {
            return jobRunContext.isStopped() ? RunJobActionResponse.stopped() : RunJobActionResponse.failed();
        }
        // All objects are scanned in one call, using the scan timeout from the job options.
        List<ScanDiskResponse> diskScanResponses = scanServerService.scanDisks(scanDisksRequests);
        // A stop during the scan takes priority over any scan results.
        return jobRunContext.isStopped() ? RunJobActionResponse.stopped() : handleResponse(diskScanResponses, job, sourceObjects, jobOptions, jobObjectToStep);
    }

    /**
     * Sets the shared run type to FAIL and, when the step is persisted, reports it FAILED; a null
     * vid, missing metadata or null step id leave that part undone without error.
     */
    private void setFailRunRecoveryForJobObject(Map<String, ExecutionStepMetadata> jobObjectToStep, String jobObjectVid) {
        if (jobObjectVid != null) {
            ExecutionStepMetadata executionStepMetadata = jobObjectToStep.get(jobObjectVid);
            if(executionStepMetadata != null) {
                executionStepMetadata.setRunType(ExecutionStepMetadata.RUN_TYPE.FAIL);
                Long executionStepId = executionStepMetadata.getExecutionStepId();
                if (executionStepId != null) {
                    JobExecutionStep jobExecutionStep = gr.get(JobExecutionStep.class, executionStepId);
                    ReportStepProgressRequest requestReportStepProgress = new ReportStepProgressRequest()
                            .setJobExecutionStep(jobExecutionStep)
                            .setState(JobExecutionStep.STATE.FAILED);
                    jobExecutionStepService.reportStepProgress(requestReportStepProgress);
                }
            }
        }
    }

    /**
     * Flattens vApp source objects into their child objects, so the scan works on individual
     * machines.
     */
    private List<SourceObject> getSourceObjectsToProcess(Job job) {
        // If source object is vapp type, we must call method jobService.getChildrenFromParentSourceObject to get children of it.
        List<? extends SourceObject> sourceObjects = jobService.getSourceObjects(job);
        List<SourceObject> result = new ArrayList<>();
        for (SourceObject sourceObject: sourceObjects) {
            if (isVapp(sourceObject)) {
                result.addAll(jobService.getChildrenFromParentSourceObject(sourceObject));
            } else {
                result.add(sourceObject);
            }
        }
        return result;
    }

    /**
     * True for a vCloud vApp vid, or for a backup whose recorded source type is a vCloud vApp.
     */
    private boolean isVapp(SourceObject sourceObject) {
        if (VcloudJobUtils.isVapp(sourceObject.getSourceVid())) {
            return true;
        }
        if (InventoryTypeService.isBackup(sourceObject.getSourceVid())) {
            BackupObject bo = (BackupObject) InventoryUtils.get(
                    gr, sourceObject.getSourceVid());
            return bo.getSourceType() == BackupObject.SOURCE_TYPE.VCLOUD_VAPP;
        }
        return false;
    }

    /**
     * For the job object whose vid matches, every virtual NIC mapping whose target vid is not an
     * isolated network gets target network "ISOLATED_NETWORK" and is saved.
     */
    private void updateIsolatedNetworkForJobObject(List<? extends SourceObject> sourceObjects, String jobObjectVid) {
        sourceObjects.forEach(sourceObject -> {
            if (InventoryTypeService.toVid(sourceObject).equals(jobObjectVid)) {
                sourceObject.getComponentMappings().forEach(componentMapping -> {
                    if (InventoryTypeService.isVirtualNic(componentMapping.getSourceVid())) {
                        if (!NetworkUtils.isIsolatedNetwork(componentMapping.getTargetVid())) {
                            componentMapping.setTargetNetworkVid("ISOLATED_NETWORK");
                            gr.save(componentMapping);
                        }
                    }
                });
            }
        });
    }

    /**
     * Clears the target network of every virtual NIC mapping, so only objects flagged by this
     * run's results end up isolated.
     */
    private void resetTargetNetworkVid(List<? extends SourceObject> sourceObjects) {
        sourceObjects.forEach(sourceObject -> {
            sourceObject.getComponentMappings().forEach(componentMapping -> {
                if (InventoryTypeService.isVirtualNic(componentMapping.getSourceVid())) {
                    componentMapping.setTargetNetworkVid(null);
                    gr.save(componentMapping);
                }
            });
        });
    }

    /**
     * Reports stopped when the whole job stops or when this source vid alone was stopped.
     */
    private StopListener createStopListener(JobRunContext jobRunContext, String sourceVid) {
        return new DefaultStopListener() {
            @Override
            public boolean isStopped() {
                return jobRunContext.isStopped() || jobRunContext.isInStoppedSourceVids(sourceVid);
            }
        };
    }

    /**
     * Timeouts are checked first: each timed-out object raises EventError350 and any timeout fails
     * the action. Otherwise the malware-detection option chooses between failing affected objects
     * and isolating their networks.
     */
    private RunJobActionResponse handleResponse(List<ScanDiskResponse> diskScanResponses, Job job, List<? extends SourceObject> sourceObjects, JobOptions jobOptions, Map<String, ExecutionStepMetadata> jobObjectToStep) {
        if (diskScanResponses.isEmpty()) {
            return RunJobActionResponse.failed();
        }
        // An AtomicBoolean because a lambda cannot assign a local variable.
        AtomicBoolean hasScanTimeout = new AtomicBoolean(false);
        diskScanResponses.forEach(diskScanResponse -> {
            if (diskScanResponse.isTimeout()) {
                hasScanTimeout.set(true);
                alerter.alarmError(EventConstants.SOURCE.JOB, new EventError350(job, diskScanResponse.getBackupName(), jobOptions.getScanTimeout()));
            }
        });
        if (hasScanTimeout.get()) {
            return RunJobActionResponse.failed();
        }

        Long scanServerId = jobOptions.getScanServerId();
        if (jobOptions.getScanMalwareDetection() == JobOptions.SCAN_MALWARE_DETECTION.FAIL) {
            return handleResponseForScanMalwareDetectionFailedOption(diskScanResponses, jobObjectToStep, job, scanServerId);
        }

        // Without the FAIL option, an affected object raises EventMal02 and gets an isolated
        // network but recovery continues, so the action succeeds unless a result has no antivirus
        // name.
        for (ScanDiskResponse response : diskScanResponses) {
            if (response.isFailed()) {
                String backupName = response.getBackupName();
                String avName = response.getAvName();
                // A missing antivirus name fails the whole action at once, leaving later responses
                // unhandled.
                if (avName == null) {
                    // Cannot find connected scan server so cannot generate report. Just generate EventError351 and fail.
                    scanServerService.generateEventError351(job, EventError351.FAILED_REASON.SCAN_SERVER_NOT_AVAILABLE, jobOptions.getScanServerId(), backupName);
                    return RunJobActionResponse.failed();
                }

                boolean isMalwareDetected = isMalwareDetected(response.getType());
                // Lists only the infected disks when the result type is INFECTED, otherwise every
                // scanned disk name.
                Set<String> disksName = isMalwareDetected ? scanServerService.getInfectedDisksName(response.getDisks(), response.getScanLog(), avName) : new HashSet<>(response.getDisks().values());

                // The false flag is passed because under this option a detection does not fail the
                // object.
                ScanDiskResponse.ScanLog scanLog = scanServerService.createScanLog(scanServerId, response, false);
                alerter.alarmWarning(
                        EventConstants.SOURCE.JOB,
                        new EventMal02(job, backupName, response.getReason(), String.join(", ", disksName), scanLog)
                );
                updateIsolatedNetworkForJobObject(sourceObjects, response.getJobObjectVid());
            } else {
                alerter.alarmWarning(
                        EventConstants.SOURCE.JOB,
                        new EventMal01(job, response.getBackupName())
                );
            }
        }
        return RunJobActionResponse.succeeded();
    }

    /**
     * Each failed result raises EventError348 when malware was found or EventError354 with the
     * reason otherwise, and bars that object from recovery. A clean result raises EventMal01.
     */
    private RunJobActionResponse handleResponseForScanMalwareDetectionFailedOption(List<ScanDiskResponse> diskScanResponses, Map<String, ExecutionStepMetadata> jobObjectToStep, Job job, Long scanServerId) {
        for (ScanDiskResponse response : diskScanResponses) {
            if (response.isFailed()) {
                String backupName = response.getBackupName();
                String avName = response.getAvName();
                if (avName == null) {
                    // Cannot find connected scan server so cannot generate report. Just generate EventError351 and fail.
                    scanServerService.generateEventError351(job, EventError351.FAILED_REASON.SCAN_SERVER_NOT_AVAILABLE, scanServerId, backupName);
                    return RunJobActionResponse.failed();
                }
                boolean isMalwareDetected = isMalwareDetected(response.getType());
                ScanDiskResponse.ScanLog scanLog = scanServerService.createScanLog(scanServerId, response, isMalwareDetected);
                if (isMalwareDetected) {
                    alerter.alarmError(
                            EventConstants.SOURCE.JOB,
                            new EventError348(job, backupName, scanLog)
                    );
                } else {
                    alerter.alarmError(
                            EventConstants.SOURCE.JOB,
                            new EventError354(job, backupName, response.getReason(), scanLog)
                    );
                }

                setFailRunRecoveryForJobObject(jobObjectToStep, response.getJobObjectVid());
            } else {
                alerter.alarmWarning(
                        EventConstants.SOURCE.JOB,
                        new EventMal01(job, response.getBackupName())
                );
            }
        }

        // For example, three objects with two barred and one still RUN succeeds; all three barred
        // fails.
        if (isAllJobObjectFailForRecoveryProcess(jobObjectToStep)) {
            return RunJobActionResponse.failed();
        }
        return RunJobActionResponse.succeeded();
    }

    /**
     * True unless some metadata entry is still RUN, so an empty map or a mix of SKIP and FAIL
     * entries also counts as all failed.
     */
    private boolean isAllJobObjectFailForRecoveryProcess(Map<String, ExecutionStepMetadata> jobObjectToStep) {
        for (String jobObjectVid :jobObjectToStep.keySet()) {
            ExecutionStepMetadata executionStepMetadata = jobObjectToStep.get(jobObjectVid);
            if(executionStepMetadata != null){
                if (executionStepMetadata.getRunType().equals(ExecutionStepMetadata.RUN_TYPE.RUN)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Null-safe: a missing result type counts as no detection.
     */
    private boolean isMalwareDetected(ScanDiskResponse.SCAN_RESULT_TYPE type) {
        return type != null && type.equals(ScanDiskResponse.SCAN_RESULT_TYPE.INFECTED);
    }

    /**
     * Returns an array as long as the mounted disk list with the skipped slot left null; for
     * example, 3 disks and skip index 1 give [uuid0, null, uuid2], and -1 selects every disk.
     */
    private String[] getSelectedDisks(int skipDiskIndex, String sessionUuid, String operationId)
            throws RtsItemRecoveryServiceException {
        PrepareDisksResponse prepareDisksResponse = rtsItemRecoveryService
                .getDiskMountResult(sessionUuid, operationId);
        // Assumes the mount result's objects are a VirtualMountDisk array.
        VirtualMountDisk virtualMountDisks[] = (VirtualMountDisk[]) prepareDisksResponse.getObjects();

        int length = virtualMountDisks.length;
        String selectedDisks[] = new String[length];
        for (int i = 0; i < length; i++) {
            if (i != skipDiskIndex) {
                selectedDisks[i] = virtualMountDisks[i].getUuid();
            }
        }

        return selectedDisks;
    }

    /**
     * Returns the position, in the component mapping list, of the first virtual-disk mapping of
     * type SKIP, or -1 when there is none.
     */
    private int getSkipDiskIndex(SourceObject sourceObject) {
        int index = -1;
        for (int i = 0; i < sourceObject.getComponentMappings().size(); i++) {
            ComponentMapping componentMapping = sourceObject.getComponentMappings().get(i);
            if (InventoryTypeService.isVirtualDisk(componentMapping.getSourceVid())
                    && ComponentMapping.MAPPING_TYPE.SKIP.equals(componentMapping.getType())) {
                return i;
            }
        }
        return index;
    }
}
