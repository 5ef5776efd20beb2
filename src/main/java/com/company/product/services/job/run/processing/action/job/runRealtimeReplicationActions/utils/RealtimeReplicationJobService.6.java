package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentsResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetRealtimeReplicationServiceRequest;
import com.company.product.api.plugin.features.realtime.replication.call.PingRequest;
import com.company.product.api.plugin.features.realtime.replication.call.PingResponse;
import com.company.product.api.plugin.features.realtime.replication.model.JournalExtent;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.plugin.VmwarePlugin;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.hypervisors.vmware.transporter.core.integration.deploy.VmwareTransporterDeploymentService;
import com.company.product.hypervisors.vmware.transporter.core.integration.deploy.VmwareTransporterDeploymentServiceException;
import com.company.product.hypervisors.vmware.transporter.core.integration.deploy.call.UpgradeVmwareTransporterRequest;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.TransporterMapping;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.RunRealtimeReplicationItem;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr28;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr9;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrn4;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterResponse;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.StringUtils;
import com.nakivo.nbr.controller.vmware.realtime.replication.utils.RealtimeReplicationUtils;
import com.nakivo.nbr.controller.vmware.utils.Snapshot;
import com.nakivo.nbr.controller.vmware.utils.Vm;
import com.nakivo.nbr.controller.vmware.utils.VmwareService;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.ServiceInstance;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class RealtimeReplicationJobService {

    @Autowired
    private GenericResolver gr;
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;
    @Autowired
    @Qualifier("AlerterTransporter")
    protected Alerter alerterTransporter;
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;
    @Autowired
    private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;

    @Autowired
    private PluginService pluginService;

    @Autowired
    private LockService lockService;

    @Autowired
    private VmwareTransporterDeploymentService vmwareTransporterDeploymentService;
    @Autowired
    protected TaskExecutorService taskExecutorService;

    @Autowired
    private TransporterHostService transporterHostService;

    private static final LockOwner LOCK_OWNER_JOURNALSERVICE_DEPLOY = LockOwner.create(Lang.get("services.transporter.lock.owner.base", Lang.get("services.transporter.journal.service.lock.deployment")));

    /**
     * Stops real-time capture for one job object and, if needed, pins the open journal extent to a
     * new replica snapshot. Returns FINISH or FAILED; the finally block resets the job object and
     * replica RPO on every exit once the job object has been reattached, including FAILED and
     * exceptions.
     */
    public RunRealtimeReplicationItem.STATE stopDataCapture(RunJobObjectActionRequest request, TransporterHost journalServiceTransporter) throws Exception {

        JobObject jobObject = null;
        try {
            JobObjectRunContext context = request.getContext();
            jobObject = gr.reattach((JobObject) context.getSourceObject());

            PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
            VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);

            String journalServiceHost = journalServiceTransporter.getHost();

            // A non-null result from the per-VM stop ends the method here, but the finally block
            // still runs.
            RunRealtimeReplicationItem.STATE result = stopDataCaptureOnVm(request, plugin, journalServiceHost, journalServiceTransporter.getRuntimeInfo().getKeyInBytes(), journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes());
            if (result != null) {
                return result;
            }
            // An empty host, a missing replica id or a replica that is not a VirtualMachine all
            // end as FINISH, not FAILED, with only an info log.
            if (StringUtils.isEmpty(journalServiceHost)) {
                alerter.l7info("service.realtime.replication.stop.data.capture.host.null");
                return RunRealtimeReplicationItem.STATE.FINISH;
            }

            if (StringUtils.isEmpty(jobObject.getTargetVid())) {
                alerter.l7info("service.realtime.replication.stop.data.capture.replica.empty");
                return RunRealtimeReplicationItem.STATE.FINISH;
            }
            SourceItem targetVid = (SourceItem) InventoryUtils.getExisting(gr, jobObject.getTargetVid());
            if (!(targetVid instanceof VirtualMachine)) {
                alerter.l7info("service.realtime.replication.stop.data.capture.source.item.error");
                return RunRealtimeReplicationItem.STATE.FINISH;
            }
            JournalExtent latestJournalExtent;
            try {
                // Any failure while reading extents or pruning snapshots returns FAILED, and no
                // new snapshot is created.
                GetJournalExtentsResponse responseGetJournalExtents = getJournalExtents((VirtualMachine) targetVid, journalServiceTransporter);
                if (!responseGetJournalExtents.isSuccessful()) {
                    alerter.l7warn("service.realtime.replication.stop.data.capture.journal.extent.failed", responseGetJournalExtents.getErrorMessage());
                    return RunRealtimeReplicationItem.STATE.FAILED;
                }
                List<JournalExtent> journalExtentList = responseGetJournalExtents.getJournalExtentList();
                if (CollectionUtils.isNullOrEmpty(journalExtentList)) {
                    alerter.l7warn("service.realtime.replication.stop.data.capture.journal.extent.empty");
                    return RunRealtimeReplicationItem.STATE.FAILED;
                }

                // Pruning runs before the latest extent is inspected, so stale reference point
                // snapshots are removed even when no new one is needed.
                removeRedundantSnapshots((VirtualMachine) targetVid, journalExtentList);
                latestJournalExtent = journalExtentList.get(journalExtentList.size() - 1);
                // A non-empty refId means the open extent already has a reference point, so the
                // snapshot, save and close steps are skipped.
                if (latestJournalExtent.getRefId() != null && !latestJournalExtent.getRefId().isEmpty()) {
                    return RunRealtimeReplicationItem.STATE.FINISH;
                }
            } catch (Exception e) {
                alerter.warn(e);
                return RunRealtimeReplicationItem.STATE.FAILED;
            }

            // if current open extent does not have refId, create replica snapshot and use it as refId
            String snapshotName = createSnapshotOnReplica(jobObject.getTargetVid(), plugin);

            // The refId is set before the extent is saved, and the journal is closed only after
            // the save returns; if the save throws, the journal is left open.
            latestJournalExtent.setRefId(snapshotName);
            saveReferencePointToJournalExtent(plugin, (VirtualMachine) targetVid, journalServiceHost, latestJournalExtent,
                    journalServiceTransporter.getRuntimeInfo().getKeyInBytes(), journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes());
            doCloseJournal(plugin, (VirtualMachine) targetVid, journalServiceTransporter);
        } finally {
            // Clears the session markers so the object no longer looks like it is capturing, and
            // marks the replica RPO as NO_DATA.
            if (jobObject != null) {
                jobObject.setCustomState(null);
                jobObject.setRealtimeSessionId(null);
                gr.save(jobObject);

                VirtualMachine virtualMachine = InventoryUtils.get(gr, jobObject.getTargetVid());
                if (virtualMachine != null) {
                    virtualMachine.setRpo(CommonConstants.NO_DATA);
                    gr.save(virtualMachine);
                }
            }
        }
        return RunRealtimeReplicationItem.STATE.FINISH;
    }

    /**
     * Deletes replica snapshots whose name starts with "Reference point" unless that exact name is
     * the refId of some extent. Other snapshots are never touched. If the list is null or no
     * extent has a refId, every reference point snapshot is removed.
     */
    public void removeRedundantSnapshots(final VirtualMachine replicaVm, final List<JournalExtent> journalExtentList) throws Exception {
        // Both the replica and its discovery item are reattached inside readAndReturn before the
        // host info is built.
        VmwareDiscoveryItem discoveryItem = gr.readAndReturn(new ExecuteAndReturnClosure() {

            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() {
                VirtualMachine vm = gr.reattach(replicaVm);
                return (T) gr.reattach(vm.getDiscoveryItem());
            }

        });
        VmwareHypervisorHostInfo hostInfo = vmwarePluginDtoHelperService.toPluginType(discoveryItem);
        VmwareService service = new VmwareService(hostInfo);
        com.vmware.vim25.mo.VirtualMachine vm = Vm.newObject(replicaVm.getMorId(), service);
        VirtualMachineSnapshotTree[] snapTree = vm.getSnapshot() != null ? vm.getSnapshot().getRootSnapshotList() : null;
        if ((snapTree != null) && (snapTree.length > 0)) {
            Map<Long, VirtualMachineSnapshotTree> snapshots = new HashMap<>(32);
            getAllSnapshots(snapTree, snapshots);

            Set<String> refIdSet = new HashSet<>();
            if (journalExtentList != null) {
                for (JournalExtent journalExtent : journalExtentList) {
                    if (journalExtent.getRefId() != null) {
                        refIdSet.add(journalExtent.getRefId());
                    } else {
                        // An extent without a refId is only logged; it protects no snapshot.
                        alerter.l7info("service.realtime.replication.removed.redundant.snapshot", journalExtent.getId());
                    }
                }
            } else {
                alerter.l7info("service.realtime.replication.remove.snapshot.information");
            }

            if (!snapshots.isEmpty()) {
                ArrayList<VirtualMachineSnapshotTree> snapshotList = new ArrayList<VirtualMachineSnapshotTree>(snapshots.values());
                for (VirtualMachineSnapshotTree snapshotTreeItem : snapshotList) {
                    if (snapshotTreeItem.getName().startsWith("Reference point")) {
                        if (refIdSet.isEmpty() || !refIdSet.contains(snapshotTreeItem.getName())) {
                            alerter.l7info("service.realtime.replication.remove.snapshot.service", snapshotTreeItem.getName());
                            Snapshot.remove(snapshotTreeItem.getSnapshot(), service, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Once the replica's snapshot count plus two reaches 32 (30 snapshots or more), raises a
     * warning event, deletes the journal extent tied to the oldest root snapshot, then removes
     * that snapshot. Fewer snapshots leave both untouched.
     */
    public void checkAndRemoveOldestJournalExtentIfNeeded(final JobObject sourceObject, final VirtualMachine replicaVm, TransporterHost journalServiceTransporter) throws Exception {
        VmwareDiscoveryItem discoveryItem = gr.readAndReturn(new ExecuteAndReturnClosure() {

            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() {
                VirtualMachine vm = gr.reattach(replicaVm);
                return (T) gr.reattach(vm.getDiscoveryItem());
            }

        });
        VmwareHypervisorHostInfo hostInfo = vmwarePluginDtoHelperService.toPluginType(discoveryItem);
        VmwareService service = new VmwareService(hostInfo);
        com.vmware.vim25.mo.VirtualMachine vm = Vm.newObject(replicaVm.getMorId(), service);
        VirtualMachineSnapshotTree[] snapTree = vm.getSnapshot() != null ? vm.getSnapshot().getRootSnapshotList() : null;
        if ((snapTree != null) && (snapTree.length > 0)) {
            Map<Long, VirtualMachineSnapshotTree> snapshots = new HashMap<>(30);
            getAllSnapshots(snapTree, snapshots);
            int size = snapshots.size();
            if ((size + 2) >= 32) {
                BasicEvent event = new EventRtr9(vm.getName());
                alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, event);
                // The first entry of the root snapshot list is taken as the oldest.
                VirtualMachineSnapshotTree vmSnapshotOldest = snapTree[0];
                ManagedObjectReference snapshotOldest = vmSnapshotOldest.snapshot;
                alerter.l7info("service.realtime.replication.delete.journal.extent", vmSnapshotOldest.getName());
                // The journal extent is deleted before the snapshot, so the extent no longer
                // refers to a snapshot that is about to go.
                deleteJournalExtent(sourceObject, journalServiceTransporter,
                        true, vmSnapshotOldest.getName());
                alerter.l7info("service.realtime.replication.remove.snapshot", vmSnapshotOldest.getName());
                Snapshot.remove(snapshotOldest, service, null);
            }
        }
    }

    /**
     * Encodes the replica VM config for the selected disks; the service instance is closed on
     * every exit by try-with-resources.
     */
    public String getEncodedVmConfig(VirtualMachine vm, final String selectedDisks) throws Exception {
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, vm)) {
            com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(vm.getMorId(), si);
            return RealtimeReplicationUtils.encodeVmConfig(vmwareVm.getConfig(), selectedDisks);
        }
    }

    /**
     * The IO filter daemon is reached with a pre-shared key only, without a fingerprint; both log
     * streams go to the jobs alerter.
     */
    public PingResponse pingIoFilterDaemon(String ioFilterHost, byte[] preSharedKey) throws Exception {

        GetRealtimeReplicationServiceRequest getServiceRequestIOFilterDaemon = new GetRealtimeReplicationServiceRequest(ioFilterHost, 33088, null, preSharedKey, null);
        PingRequest pingRequest = new PingRequest();

        PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerter);
        VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);
        RealtimeReplicationService realtimeIOFilterService = plugin.getRealtimeReplicationService(getServiceRequestIOFilterDaemon);
        return (PingResponse) realtimeIOFilterService.sendRequest(pingRequest);
    }

    /**
     * The journal service is reached with a fingerprint only, without a pre-shared key.
     */
    public PingResponse pingJournalService(String journalServiceHost, byte[] fingerprintInBytes) throws Exception {

        GetRealtimeReplicationServiceRequest getServiceRequestJournalService = new GetRealtimeReplicationServiceRequest(journalServiceHost, 33089, null, null, fingerprintInBytes);
        PingRequest pingRequest = new PingRequest();

        PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerter);
        VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);
        RealtimeReplicationService realtimeIOFilterService = plugin.getRealtimeReplicationService(getServiceRequestJournalService);
        return (PingResponse) realtimeIOFilterService.sendRequest(pingRequest);
    }

    /**
     * Queues one journal service install task per target transporter of a real-time replication
     * job. Read errors are logged and end the method; other job types return without queueing.
     */
    public void checkAndInstallJournalService(final Long jobId) {
        List<TransporterMapping> transporterMappingList;
        try {
            transporterMappingList = gr.readAndReturn(new ExecuteAndReturnClosure() {

                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() {
                    Job job = gr.get(Job.class, jobId);
                    if (Job.TYPE.REAL_TIME_REPLICATION == job.getType()) {
                        JobOptions jobOptions = gr.reattach(job.getJobOptions());
                        return (T) gr.reattach(jobOptions.getTransporterMapping());
                    }
                    return null;
                }

            });
        } catch (Exception e) {
            alerter.error(e);
            return;
        }
        if (transporterMappingList == null) {
            return;
        }

        // wait once after queueing installs when any target transporter lacks journal service support
        boolean sleepOneTime = false;
        for (TransporterMapping transporterMap : transporterMappingList) {
            if (transporterMap.isTargetKind()) {
                TransporterHost th = transporterMap.getTransporterHost();
                if (!th.getRuntimeInfo().isJournalServiceSupport()) {
                    sleepOneTime = true;
                }
                // The task checks support again when it runs, so a host that gained support after
                // queueing is skipped. Failures are logged inside the task and never reach this
                // caller.
                enqueue("services.transporter.task.install.journal.service.name", factory -> {
                    try {
                        if (!th.getRuntimeInfo().isJournalServiceSupport()) {
                            CheckJournalStatusResponse checkJournalStatusResponse = isJournalServiceInstalled(th);
                            installNewJournalService(th, checkJournalStatusResponse);
                        }
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                });
            }
        }
        // A fixed 5 s pause, taken at most once; the queued tasks are not awaited and may still be
        // running.
        if (sleepOneTime) {
            try {
                Thread.sleep(5000L);
            } catch (InterruptedException e) {
                alerter.error(e);
            }
        }
    }

    /**
     * Installs or upgrades the journal service on a transporter host under an exclusive deploy
     * lock, which the finally block always releases.
     */
    public void installNewJournalService(TransporterHost th, CheckJournalStatusResponse checkJournalStatusResponse) throws VmwareTransporterDeploymentServiceException {
        LockResult lock = null;
        boolean isJournalServiceInstalled = false;
        try {
            lock = lockExclusively(th, LOCK_OWNER_JOURNALSERVICE_DEPLOY, LockingConstants.LOCK_REASON.DEPLOY_JOURNAL_SERVICE);
            // The host is reattached only after the lock is held, so later reads and updates see
            // the locked state.
            th = gr.reattach(th);

            isJournalServiceInstalled = checkJournalStatusResponse.isExist();
            // An existing service that has a recorded version but is not running counts as not
            // installed. For example, exists=true, version set, running=false gives false, and no
            // restart follows. Exists=true, no version, running=false stays true and triggers the
            // restart below.
            if (isJournalServiceInstalled && th.getRuntimeInfo().getJournalServiceVersion() != null && !checkJournalStatusResponse.isRunning()) {
                isJournalServiceInstalled = false;
            }

            ProgressListener pl = createProgressListenerForInstallJournalService();
            UpgradeVmwareTransporterRequest upgradeRequest = new UpgradeVmwareTransporterRequest().setTransporterHost(th).setProgressListener(pl);
            // The install is requested whether or not the service was found installed.
            UpgradeTransporterResponse response = vmwareTransporterDeploymentService.installJournalService(upgradeRequest);
            if (response.getResult().equals(UpgradeTransporterResponse.RESULT.SUCCEEDED)) {
                BasicEvent event = new EventRtrn4(th, isJournalServiceInstalled);
                alerterTransporter.alarmWarning(EventConstants.SOURCE.TRANSPORTER, event);

                PingResponse pingResponse = pingJournalService(th.getHost(), th.getRuntimeInfo().getFingerprintInBytes());
                // Support becomes true only if the ping succeeded; otherwise the previous support
                // flag is kept. The returned host replaces th for the following steps.
                th = transporterHostService.updateJournalServiceVersion(th, pingResponse.getVersion(),
                        pingResponse.isSuccessful() ? true : th.getRuntimeInfo().isJournalServiceSupport());
                checkAndSetupJournalScsiControllers(th);
            }
            if (isJournalServiceInstalled && !checkJournalStatusResponse.isRunning()) {
                restartJournalService(th);
            }
        } catch (Throwable t) {
            // The event reports the installed flag as computed so far; every Throwable is rethrown
            // wrapped in the deployment exception.
            BasicEvent event = new EventRtr28(th, t, isJournalServiceInstalled);
            alerterTransporter.alarmError(EventConstants.SOURCE.TRANSPORTER, event);
            throw new VmwareTransporterDeploymentServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

	/**
	 * Queued tasks run under a basic account, with the task name resolved from the given i18n key.
	 */
	private void enqueue(String taskNameKey, TaskClosure closure) {
		taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
	}

}
