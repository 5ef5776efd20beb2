/*
 * Starts file indexing for one backed-up VM as a job-object action. The main run checks job
 * options, source settings and agent availability, then asks the collect service to prepare the
 * guest and return disk volume info. It then queues a task that sends one indexing task per volume
 * through the transporter discovery service, and streams the returned objects into per-volume CSV
 * files via a writer session. A FileIndexingState kept in the job object run context is shared by
 * the main run, the queued task, the progress listener and the cleanup run. Cleanup must follow
 * the main run: it undoes the guest preparation, deletes temp files, cancels an unfinished task
 * and removes the state.
 */
package com.company.product.services.job.run.processing.action.jobObject.fileIndexing;

import com.company.product.api.plugin.features.indexing.call.FileIndexingProgressListener;
import com.company.product.api.plugin.features.indexing.model.FileIndexingObject;
import com.company.product.api.plugin.features.indexing.model.FileIndexingTask;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.i18n.Lang;
import com.company.product.services.indexing.core.FileIndexingService;
import com.company.product.services.indexing.core.FileSystemIndexWriterSession;
import com.company.product.services.indexing.core.call.CleanupRequest;
import com.company.product.services.indexing.core.call.PrepareRequest;
import com.company.product.services.indexing.core.call.PrepareResponse;
import com.company.product.services.indexing.core.collect.FileIndexingCollectService;
import com.company.product.services.indexing.core.dto.FileIndexingVolumeIndex;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.EventErrorFileIndexing1;
import com.company.product.services.job.run.processing.action.jobObject.events.EventErrorFileIndexing2;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.scriptExecution.ScriptExecution;
import com.company.product.services.job.run.processing.service.vss.AgentHolder;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.discovery.call.ExecuteCommandResponse;
import com.company.product.services.transporter.discovery.call.ExecuteFileIndexingCommandRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.TaskFuture;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.util.Strings;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup its own instance, so the injected services are the only
 * members shared between instances.
 */
@Component(FileIndexingStartAction.BEAN_NAME)
@Scope("prototype")
public class FileIndexingStartAction extends AbstractJobObjectAction implements SupportsMainJoRun, SupportsCleanupJoRun {

    public static final String BEAN_NAME = "FileIndexingStartAction";
    /**
     * Number of consumeDiskIndex calls buffered before the listener writes to the CSV files; with
     * 1000, the 1000th, 2000th, and so on call each trigger a write.
     */
    private static final int PACK_COUNT_FOR_SAVE = 1000;

    @Autowired
    protected TaskExecutorService taskExecutorService;
    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;
    @Autowired
    protected RunAsService runAsService;
    @Autowired
    private FileIndexingCollectService fileIndexingCollectService;
    @Autowired
    private FileIndexingService fileIndexingService;
    @Autowired
    @Qualifier("AgentScriptExecution")
    private ObjectFactory<ScriptExecution> scriptExecutionFactory;
    @Autowired
    private TransporterService transporterService;

    /**
     * Only BACKUP jobs pass assertSupportedJob in run; any other job type throws and ends in the
     * catch block as a skipped result with an FSI1 alarm.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);

    @Override
    public RunJobObjectActionResponse run(final RunJobObjectActionRequest request) {
        final JobRunContext jobRunContext = request.getParentContext();
        final JobObjectRunContext jobObjectRunContext = request.getContext();

        final Job job = jobObjectRunContext.getJob();
        final SourceObject sourceObject = jobObjectRunContext.getSourceObject();
        try {
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            final ProgressListener pl = request.getJobObjectRunListener().getProgressListener();
            final String fileIndexingCredentialVid = sourceObject.getFileIndexingCredentialVid();
            // A null Boolean counts as disabled.
            final boolean fileIndexingEnabled = sourceObject.getFileIndexingEnabled() != null && sourceObject.getFileIndexingEnabled();
            final boolean useInstalledVmAgentsEnabled = job.getJobOptions().getUseInstalledVmAgents() == JobOptions.USE_INSTALLED_VM_AGENTS.ENABLED;

            // The closure loads the source VM and calls initialize on its IP addresses and virtual
            // disks before returning it; the VM name is needed by every later skip message.
            final VirtualMachine sourceVm = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    final VirtualMachine vm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                    gr.initialize(vm.getIpAddresses());
                    gr.initialize(vm.getVirtualDisks());
                    return (T) vm;
                }
            });
            // Checked after loading the VM because the skip message includes the VM name.
            if (!job.getJobOptions().getFileIndexing()) {
                alerter.l7info("services.job.indexing.skipped", sourceVm.getName(), Lang.get("services.job.indexing.skipped.reason3"));
                return RunJobObjectActionResponse.skipped();
            }

            // The installed agent is looked up only when the job enables installed VM agents;
            // otherwise it stays null, which makes prepareVmInfo and cleanup use the credential
            // and script execution path.
            TransporterHost vmAgent = null;
            if (useInstalledVmAgentsEnabled) {
                vmAgent = transporterService.getByVmVid(sourceObject.getSourceVid());
            }
            // With a credential set, these two checks are bypassed. Without one, indexing needs
            // both the source's indexing flag and an installed agent; for example, flag true and
            // no agent gives skip reason1.
            if (fileIndexingCredentialVid == null) {
                if (!fileIndexingEnabled) {
                    alerter.l7info("services.job.indexing.skipped", sourceVm.getName(),
                            Lang.get("services.job.indexing.skipped.reason2"));
                    return RunJobObjectActionResponse.skipped();
                }
                if (vmAgent == null) {
                    alerter.l7info("services.job.indexing.skipped", sourceVm.getName(),
                            Lang.get("services.job.indexing.skipped.reason1"));
                    return RunJobObjectActionResponse.skipped();
                }
            }

            // An existing state means the main run already ran for this job object without the
            // cleanup that removes it, so a second run is refused as failed.
            if (jobObjectRunContext.hasActionState(FileIndexingState.class)) {
                return RunJobObjectActionResponse.failed();
            }
            // The random UUID names this run's temp files in createEmptyFiles and
            // deleteFileIndexingTempFiles.
            final FileIndexingState state = new FileIndexingState(UUID.randomUUID().toString());
            // The state is added before the remaining checks so that the catch block and
            // runCleanupAfterMainRun can find it and mark it failed even when a later step fails.
            jobObjectRunContext.addActionState(state);
            state.setSourceVm(sourceVm).setTransporterHost(vmAgent);

            // The AgentHolder is read from the context; when it or its host info is missing, no
            // command can reach the guest, and the reason depends on the VM power state.
            AgentHolder agentHolder = jobObjectRunContext.getActionState(AgentHolder.class);
            if (agentHolder == null || agentHolder.getHostInfo() == null) {
                String errorReason = getInstallAgentErrorReason(job, agentHolder, sourceVm);

                state.setFailedState();
                return RunJobObjectActionResponse.skipped(errorReason);
            } else {
                // prepare vm info
                String errorReason = prepareVmInfo(jobObjectRunContext, state, pl, sourceObject, agentHolder);
                // Stop is checked before the error reason, so a stop during preparation is
                // reported as stopped even if prepare also returned a reason.
                if (pl.isStopped()) {
                    return RunJobObjectActionResponse.stopped();
                }
                if (!Strings.isEmpty(errorReason)) {
                    state.setFailedState();
                    sendFsi2Alarm(job, state.getSourceVm(), errorReason);
                    return RunJobObjectActionResponse.skipped(errorReason);
                }
            }
            // Preparation can succeed yet yield no volumes; that case is skipped with an FSI2
            // alarm rather than queuing a task with nothing to index.
            if (state.getFileIndexingVolumeIndexList().isEmpty()) {
                state.setFailedState();
                String reason = Lang.get("services.job.indexing.error.volumes.info");

                sendFsi2Alarm(job, state.getSourceVm(), reason);
                return RunJobObjectActionResponse.skipped(reason);
            }

            final BasicAccountInfo accountInfo = jobRunContext.getAccountInfo();
            // Guards against queuing a second task for a state that already holds a TaskFuture.
            if (state.getTaskRunning() == null) {
                // Job info is captured on the calling thread, set on the task's thread before
                // indexing, and reset in finally so it does not stay attached to that thread after
                // the task.
                final EventJobInfo parentJobInfo = alerter.getJobInfo();
                final TaskFuture taskFuture = taskExecutorService.queue(Lang.get("services.job.indexing.task", state.getSourceVm().getName()), accountInfo,
                        factory -> {
                            try {
                                alerter.setJobInfo(parentJobInfo);
                                runIndexing(job, state, accountInfo, pl);
                            } finally {
                                alerter.resetJobInfo();
                            }
                        });
                state.setTaskRunning(taskFuture);
            }
            // Success here only means the task was queued; the indexing outcome is recorded later
            // in the state and in alarms, not in this response.
            alerter.l7info("services.job.indexing.start", sourceVm.getName());

        } catch (Throwable t) {
            alerter.error(t);
            // Prefers the cause's localized message; for an exception that wraps another, the
            // wrapped exception's message is shown, else the outer message.
            String errorReason = (null != t.getCause() && null != t.getCause().getLocalizedMessage())
                    ? t.getCause().getLocalizedMessage()
                    : t.getMessage();
            FileIndexingState state = jobObjectRunContext.getActionState(FileIndexingState.class);
            if (state != null) {
                state.setFailedState();
            }
            // If the failure came before the VM was loaded or the state was created, the alarm is
            // raised against the source object instead.
            Identifiable sourceVm = state != null && state.getSourceVm() != null ? state.getSourceVm() : sourceObject;
            sendFsi1Alarm(job, sourceVm, errorReason);
            return RunJobObjectActionResponse.skipped(errorReason);
        }

        return RunJobObjectActionResponse.succeeded();
    }

    /**
     * Returns the skip reason for a missing agent. A powered-off or suspended VM also raises an
     * FSI2 alarm here; any other case, including a null holder, returns the not-installed reason
     * without an alarm.
     */
    private String getInstallAgentErrorReason(Job job, AgentHolder agentHolder, VirtualMachine sourceVm) {
        String errorReason;
        if (agentHolder != null && (VmSummaryProvider.POWER_STATE.OFF.equals(agentHolder.getPowerState())
                || VmSummaryProvider.POWER_STATE.SUSPENDED.equals(agentHolder.getPowerState()))) {
            errorReason = Lang.get("services.job.indexing.error.vm.turn.off", sourceVm.getName());
            sendFsi2Alarm(job, sourceVm, errorReason);
        } else {
            errorReason = Lang.get("services.job.indexing.error.agent.not.installed");
        }
        return errorReason;
    }

    /**
     * Returns null on success and the service's reason on failure; exceptions go to run's catch
     * block. On success the returned disk volume info is added to the state, which run then checks
     * for emptiness.
     */
    private String prepareVmInfo(JobObjectRunContext jobObjectRunContext, final FileIndexingState state, final ProgressListener pl, final SourceObject sourceObject,
            final AgentHolder agentHolder) throws Exception {
        TransporterHostInfo transporterHostInfo = RtsUtils.createTransporterHostInfo(agentHolder.getHostInfo());
        state.setTransporterHostInfo(transporterHostInfo);
        ScriptExecution scriptExecution = null;
        Credential credential;
        TransporterHost transporterHost = state.getTransporterHost();
        // The run checks guarantee a credential vid whenever no agent is set: with no credential
        // and no agent, run has already returned, so getExisting gets a non-null vid here.
        if (transporterHost == null) {
            credential = (Credential) InventoryUtils.getExisting(gr, sourceObject.getFileIndexingCredentialVid());

            scriptExecution = scriptExecutionFactory.getObject();
            scriptExecution.init(state.getSourceVm(), jobObjectRunContext);
        } else {
            // With an installed agent no script execution is created and the credential is a
            // password type with null username and password.
            credential = new Credential().setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD).setUsername(null).setPassword(null);
        }
        state.setCredential(credential);

        PrepareRequest request = PrepareRequest.builder()
                .vm(state.getSourceVm())
                .credential(state.getCredential())
                .scriptExecution(scriptExecution)
                .stopListener(pl)
                .skippedScsiIdList(getSkippedScsiIdList(sourceObject))
                .hvType(jobObjectRunContext.getJob().getHvType())
                .transporterHost(state.getTransporterHost())
                .build();

        PrepareResponse prepareResult = fileIndexingCollectService.prepare(request);

        if (!prepareResult.isFailed()) {
            state.addDiskVolumeInfos(prepareResult.getDiskVolumeInfo());
            return null;
        }
        return prepareResult.getReason();
    }

    /**
     * Builds the SCSI ids of virtual disks mapped as SKIP. Any throwable is logged and the list
     * built so far is returned, so a failed lookup never aborts indexing.
     */
    private List<String> getSkippedScsiIdList(final SourceObject sourceObject) {
        final List<String> skippedScsiIdList = new ArrayList<>();

        try {
            for (Map.Entry<String, ComponentMapping> entry : sourceObject.getComponentVidToMapping().entrySet()) {
                ComponentMapping componentMapping = entry.getValue();
                String sourceVid = componentMapping.getSourceVid();
                // The vid type is checked before the cast to VmVirtualDisk; disks with an empty
                // SCSI id are left out.
                if (InventoryTypeService.isVirtualDisk(sourceVid) && componentMapping.getType().equals(ComponentMapping.MAPPING_TYPE.SKIP)) {
                    VmVirtualDisk virtualDisk = (VmVirtualDisk) InventoryUtils.getExisting(gr, sourceVid);
                    String scsiId = virtualDisk.getScsiId();
                    if (!StringUtils.isEmpty(scsiId)) {
                        skippedScsiIdList.add(scsiId);
                        alerter.l7info("services.job.indexing.skipped.disk.information", virtualDisk.getName(), scsiId);
                    }
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }

        return skippedScsiIdList;
    }

    /**
     * FSI1 alarms are raised for runtime failures: exceptions in run, stopped or failed indexing
     * commands, and listener failures.
     */
    private void sendFsi1Alarm(final Job job, final Identifiable sourceVm, final String reason) {
        final String sourceVid = InventoryTypeService.toVid(sourceVm);
        JobTypeDescriptor descriptor = eventRenderingService.describe(activity, job.getHvType(), sourceVid);
        alarm(new EventErrorFileIndexing1(job, sourceVm, descriptor, reason));
    }

    /**
     * FSI2 alarms are raised for preparation problems: a powered-off or suspended VM, a prepare
     * failure reason, or no volumes found.
     */
    private void sendFsi2Alarm(final Job job, final Identifiable sourceVm, final String reason) {
        final String sourceVid = InventoryTypeService.toVid(sourceVm);
        JobTypeDescriptor descriptor = eventRenderingService.describe(activity, job.getHvType(), sourceVid);
        alarm(new EventErrorFileIndexing2(job, sourceVm, descriptor, reason));
    }

    /**
     * Runs on the queued task. Every failure path marks the state failed and raises an FSI1 alarm;
     * nothing is thrown to the task executor.
     */
    private void runIndexing(final Job job, final FileIndexingState state, BasicAccountInfo accountInfo, StopListener stopListener) {
        long start = System.currentTimeMillis();
        try {
            // The session is stored in the state so that runCleanupAfterMainRun can delete the
            // temp files; try-with-resources closes it when indexing ends.
            try (FileSystemIndexWriterSession session = createWriterSession(state)) {
                state.setSession(session);

                final List<FileIndexingVolumeIndex> fileIndexingVolumeIndexList = state.getFileIndexingVolumeIndexList();
                // The UUID list keeps the volume list's order, and the created files are assigned
                // by index; volumes [A, B] get files [fA, fB]. This relies on createEmptyFiles
                // returning one file per UUID in the same order.
                final List<String> diskUuids = fileIndexingVolumeIndexList.stream().map(item -> item.getDiskVolume().getUuid()).collect(Collectors.toList());
                final List<File> emptyFiles = session.createEmptyFiles(state.getUuid(), diskUuids);
                for (int i = 0; i < diskUuids.size(); i++) {
                    fileIndexingVolumeIndexList.get(i).setCsvFile(emptyFiles.get(i));
                }

                // The listener is created after the CSV files are assigned, because it resolves
                // each volume to the CSV file it writes into.
                FileIndexingProgressListener listener = createListener(job, state, accountInfo, session);

                List<FileIndexingTask> fileIndexingTasks = new ArrayList<>();
                for (FileIndexingVolumeIndex item : state.getFileIndexingVolumeIndexList()) {
                    fileIndexingTasks.add(item.createFileIndexingTask());
                }

                ExecuteFileIndexingCommandRequest executeFileIndexingCommandRequest = new ExecuteFileIndexingCommandRequest()
                        .setTransporterHostInfo(state.getTransporterHostInfo()).setFileIndexingTasks(fileIndexingTasks).setListener(listener)
                        .setStopListener(stopListener);

                String status;

                // A successful response does not set the success state here; the listener's
                // complete sets it. The status string is used only in the log line below.
                ExecuteCommandResponse response = transporterDiscoveryService.executeFileIndexing(executeFileIndexingCommandRequest);
                if (response.isSuccess()) {
                    status = "success";
                } else if (response.isStopped()) {
                    status = "stopped";
                    state.setFailedState();
                    String reason = Lang.get("services.job.indexing.error.stopped");
                    sendFsi1Alarm(job, state.getSourceVm(), reason);
                } else {
                    status = "failed, code=" + response.getExitCode();
                    state.setFailedState();
                    String reason = Lang.get("services.job.indexing.error.failed");
                    sendFsi1Alarm(job, state.getSourceVm(), reason);
                }
                // Elapsed time counts from the start of runIndexing, including session and file
                // creation.
                long spentTime = System.currentTimeMillis() - start;
                alerter.l7info("services.job.indexing.cmd.indexing.sent", state.getSourceVm().getName(), spentTime, status);
            }
        } catch (Throwable t) {
            state.setFailedState();
            alerter.error(t);
            sendFsi1Alarm(job, state.getSourceVm(), t.getMessage());
        }
    }

    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(final RunJobObjectActionRequest request) {
        final JobObjectRunContext jobObjectRunContext = request.getContext();
        final FileIndexingState state = jobObjectRunContext.getActionState(FileIndexingState.class);
        try {
            if (state != null && state.getSourceVm() != null) {
                TransporterHost transporterHost = state.getTransporterHost();
                ScriptExecution scriptExecution = null;
                // Mirrors prepareVmInfo: without an installed agent a new script execution is
                // initialised for the VM.
                if (transporterHost == null) {
                    // no installed agent: clean up through script execution
                    scriptExecution = scriptExecutionFactory.getObject();
                    scriptExecution.init(state.getSourceVm(), jobObjectRunContext);
                }

                CleanupRequest cleanupRequest = CleanupRequest.builder()
                        .vm(state.getSourceVm())
                        .credential(state.getCredential())
                        .scriptExecution(scriptExecution)
                        .transporterHost(state.getTransporterHost())
                        .stopListener(() -> request.getJobObjectRunListener().getProgressListener().isStopped()).build();

                fileIndexingCollectService.cleanup(cleanupRequest);
                // A volume's CSV file is still null if the task failed before the files were
                // assigned.
                List<File> csvFiles = state.getFileIndexingVolumeIndexList().stream().map(FileIndexingVolumeIndex::getCsvFile).collect(Collectors.toList());
                // The session is null if the task never got as far as creating it.
                if (state.getSession() != null) {
                    state.getSession().deleteFileIndexingTempFiles(state.getUuid(), csvFiles);
                }

                // An unfinished task is cancelled with interruption so indexing stops once cleanup
                // has run; the reference is cleared either way.
                if (state.getTaskRunning() != null && !state.getTaskRunning().getFuture().isDone()) {
                    state.getTaskRunning().getFuture().cancel(true);
                }
                state.setTaskRunning(null);
            }

            jobObjectRunContext.removeActionState(FileIndexingState.class);

        } catch (Throwable t) {
            alerter.error(t);
            // A cleanup failure is reported as failed and marked not retryable.
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
        return RunJobObjectActionResponse.succeeded();
    }

    /**
     * Reuses the session already stored in the state, if any; otherwise a new one is created.
     */
    private FileSystemIndexWriterSession createWriterSession(FileIndexingState state) throws StorageFolderServiceException {
        if (state == null || state.getSession() == null) {
            return fileIndexingService.createWriterSession();
        } else {
            return state.getSession();
        }
    }

    /**
     * The listener is driven by the indexing command. It buffers objects per disk UUID, writes
     * them out every PACK_COUNT_FOR_SAVE calls, and writes the remainder in complete. Its counters
     * feed the final log line, and fail marks the state failed and raises an alarm.
     */
    private FileIndexingProgressListener createListener(final Job job, FileIndexingState state, BasicAccountInfo accountInfo, FileSystemIndexWriterSession session) {
        final long start = System.currentTimeMillis();
        return new FileIndexingProgressListener() {

            // The summed time is accumulated but not used in the log line; only request and object
            // counts are logged.
            long time = 0;
            long countObjects = 0;
            long countRequests = 0;
            int countPack = 0;
            boolean failed = false;
            Map<String, List<FileIndexingObject>> data = new HashMap<>();
            // Built once from the state's volume list and keyed by volume UUID; Collectors.toMap
            // throws IllegalStateException if two volumes share a UUID.
            Map<String, FileIndexingVolumeIndex> volumes = state.getFileIndexingVolumeIndexList().stream()
                    .collect(Collectors.toMap(FileIndexingVolumeIndex::getUuid, item -> item));

            @Override
            public void consumeDiskIndex(String diskUuid, final List<FileIndexingObject> objects) {
                // Objects for the same disk accumulate across calls until the next write.
                List<FileIndexingObject> list = data.computeIfAbsent(diskUuid, key -> new ArrayList<>());
                list.addAll(objects);
                countPack++;

                // The counter is reset and a fresh map replaces the buffer after the write, so the
                // same objects are never written twice. With 1000, calls 1 to 999 only buffer and
                // call 1000 writes them all.
                if (countPack >= PACK_COUNT_FOR_SAVE) {
                    countPack = 0;
                    Map<String, List<FileIndexingObject>> passData = data;
                    saveData(passData);
                    data = new HashMap<>();
                }
            }

            /*
             * Saves indexes from <code>passData</code>
             */
            private void saveData(Map<String, List<FileIndexingObject>> passData) {
                try {
                    // Writes run under the job's account info, so file access uses that account
                    // rather than the task thread's.
                    runAsService.runAs(() -> {
                        for (Map.Entry<String, List<FileIndexingObject>> entry : passData.entrySet()) {
                            FileIndexingVolumeIndex fileIndexingData = volumes.get(entry.getKey());
                            session.write(fileIndexingData.getCsvFile(), entry.getValue());
                        }

                    }, accountInfo);
                } catch (Throwable t) {
                    alerter.error(t);
                    // A failed write calls fail, which sets the failed flag; later
                    // consumeDiskIndex calls still buffer and write, but complete will not set the
                    // success state.
                    fail(Utils.getDescription(t));
                }
            }

            @Override
            public void complete() {
                // The state is set to success before the final write unless an earlier write
                // failed. If the final write fails, fail() overrides it with the failed state.
                if (!failed) {
                    state.setSuccessState();
                }
                saveData(data);
                logProcessFinishInfo(true);
            }

            /**
             * logs result of retrieving indexes
             * 
             * @param success
             *            success or not
             */
            private void logProcessFinishInfo(boolean success) {
                // Measured from the moment the listener was created, just before the indexing
                // command is sent.
                long spentTime = System.currentTimeMillis() - start;
                alerter.l7info("services.job.indexing.collect.done", state.getSourceVm().getName(), spentTime, countRequests, countObjects, success);
            }

            @Override
            public void fail(String reason) {
                // The flag stops complete from setting the success state after any earlier
                // failure.
                failed = true;
                state.setFailedState();
                logProcessFinishInfo(false);
                sendFsi1Alarm(job, state.getSourceVm(), reason);
            }

            @Override
            public void reportProgress(long time, int countObjects) {
                // Each call adds to the totals; two calls with 10 and 15 objects give countObjects
                // 25 and countRequests 2.
                this.time += time;
                this.countObjects += countObjects;
                this.countRequests++;
            }
        };
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // Both weights are 1 when the job's file indexing option is on and 0 otherwise.
        boolean willRun = this.willRun(jobObjectRunContext);
        return willRun ? 1 : 0;
    }

    @Override
    public int getCleanupRunWeight(JobObjectRunContext jobObjectRunContext) {
        boolean willRun = this.willRun(jobObjectRunContext);
        return willRun ? 1 : 0;
    }

    private boolean willRun(final JobObjectRunContext jobObjectRunContext) {
        // Only the job option decides; source settings and agent availability checked in run do
        // not, so a job object that run later skips still counts 1.
        final Job job = gr.reattach(jobObjectRunContext.getJob());
        return job.getJobOptions().getFileIndexing();
    }
}
