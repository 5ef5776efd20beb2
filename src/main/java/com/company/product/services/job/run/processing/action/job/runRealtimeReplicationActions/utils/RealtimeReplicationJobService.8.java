package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils;

import ch.ethz.ssh2.Connection;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.realtime.replication.Constants;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.call.GetRealtimeReplicationServiceRequest;
import com.company.product.api.plugin.features.realtime.replication.call.PingRequest;
import com.company.product.api.plugin.features.realtime.replication.call.PingResponse;
import com.company.product.api.plugin.features.realtime.replication.call.StopRecoveryRequest;
import com.company.product.api.plugin.features.realtime.replication.call.StopRecoveryResponse;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.plugin.VmwarePlugin;
import com.company.product.constants.RemoteDeployConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.hypervisors.vmware.transporter.core.VmwareIoFilterDaemonTransporterService;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareDeploymentInfo;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.call.EndpointInfo;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.SshCommunicationServiceImpl;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr18;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr24;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr29;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr30;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.RemoveSavepointRequest;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.nakivo.nbr.controller.vmware.utils.Snapshot;
import com.nakivo.nbr.controller.vmware.utils.Vm;
import com.nakivo.nbr.controller.vmware.utils.VmwareService;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class RealtimeReplicationJobService {
    @Autowired
    private GenericResolver gr;

    @Qualifier("AlerterJobs")
    @Autowired
    private Alerter alerter;

    @Qualifier("AlerterDump")
    @Autowired
    private Alerter alerterDump;
    @Autowired
    private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;
    @Autowired
    private PluginService pluginService;
    @Autowired
    private EventRenderingService eventRenderingService;
    @Autowired
    private SavepointService savepointService;
    @Autowired
    private VmwareIoFilterDaemonTransporterService vmwareIoFilterDaemonTransporterService;


    /**
     * Probes the journal service over SSH and reports two flags, "installed" and "running". The
     * only results are (true, true), (true, false) and (false, false). A VM-less deployment, a
     * transporter reached through a proxy, and any error all give (false, false), so callers
     * cannot tell "not installed" apart from "could not check".
     */
    public CheckJournalStatusResponse isJournalServiceInstalled(TransporterHost transporterHost) {
        Connection connection = null;

        try {
            VmwareDeploymentInfo deploymentInfo = transporterHost.getVmwareDeploymentInfo();
            if (deploymentInfo.getVm() == null ) {
                return new CheckJournalStatusResponse(false, false);
            }
            TransporterHost proxyTransporter = VmwareUtils.getProxyTransporter(gr, deploymentInfo.getVm());
            if (proxyTransporter != null) {
                return new CheckJournalStatusResponse(false, false);
            }
            // connect to transporter VM
            String host = transporterHost.getHost();
            // Falls back to SSH port 2221 when the deployment has none set. The log lines below
            // still print the raw value, which may be null.
            EndpointInfo endpointInfo = new EndpointInfo().setHostname(host)
                    .setPort(deploymentInfo.getSshPort() == null ? 2221 :
                            deploymentInfo.getSshPort())
                    .setCredentials(new UsernamePasswordCredentials(deploymentInfo.getUsername(), deploymentInfo.getPassword()))
                    .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.SSH)
                    .setOs(PackageDeploymentService.OS.LINUX);
            SshConnectionInfo connectionInfo = new SshConnectionInfo(endpointInfo.getHostname(), endpointInfo.getPort(),
                    SshConnectionInfo.TARGET_OS.UBUNTU, endpointInfo.getCredentials());
            // Tries once only, so an unreachable transporter fails fast into the catch block.
            connectionInfo.setRetryCount(1);
            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
            RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(alerter.getLogger(), alerterDump.getLogger());
            connection = ssh.connectToSsh(connectRequest);
            ExecuteRequest.Builder builder = new ExecuteRequest.Builder().setConnection(connection);
            ssh.configureBuilder(connectionInfo, builder);

            //--------------- check journal service -----------------------
            ExecuteResponse journalService = ssh.execCmd(builder.reset().build("systemctl status nkv-journalsvc"));
            // Any failure exit other than 3, or a response that is neither success nor failure, is
            // reported as not installed.
            if (journalService.isSuccess()) {
                alerter.l7info("service.realtime.replication.check.transporter.have.journal.service",
                        transporterHost.getName(), host, deploymentInfo.getSshPort());
                return new CheckJournalStatusResponse(true, true);
            } else if (journalService.isFailure() && journalService.getExitCode() == 3) { // exit code = 3: journalService stopped
                alerter.l7info("service.realtime.replication.check.transporter.have.js.but.stopped",
                        transporterHost.getName(), host, deploymentInfo.getSshPort());
                return new CheckJournalStatusResponse(true, false);
            }
            alerter.l7info("service.realtime.replication.check.transporter.not.have.js",
                    transporterHost.getName(), host, deploymentInfo.getSshPort());

            return new CheckJournalStatusResponse(false, false);

        } catch (Throwable t) {
            alerter.error(t);
            return new CheckJournalStatusResponse(false, false);
        } finally {
            // The connection is null if connecting failed or an early return came first. Close
            // errors are only logged so they cannot replace the result already returned.
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    /**
     * Uses the same endpoint rules and early exits as isJournalServiceInstalled, but returns
     * nothing. A failed restart or any exception is logged, never thrown.
     */
    private void restartJournalService(TransporterHost transporterHost) {
        Connection connection = null;

        try {
            VmwareDeploymentInfo deploymentInfo = transporterHost.getVmwareDeploymentInfo();
            if (deploymentInfo.getVm() == null ) {
                return;
            }
            TransporterHost proxyTransporter = VmwareUtils.getProxyTransporter(gr, deploymentInfo.getVm());
            if (proxyTransporter != null) {
                return;
            }
            // connect to transporter VM
            String host = transporterHost.getHost();
            EndpointInfo endpointInfo = new EndpointInfo().setHostname(host)
                    .setPort(deploymentInfo.getSshPort() == null ? 2221 :
                            deploymentInfo.getSshPort())
                    .setCredentials(new UsernamePasswordCredentials(deploymentInfo.getUsername(), deploymentInfo.getPassword()))
                    .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.SSH)
                    .setOs(PackageDeploymentService.OS.LINUX);
            SshConnectionInfo connectionInfo = new SshConnectionInfo(endpointInfo.getHostname(), endpointInfo.getPort(),
                    SshConnectionInfo.TARGET_OS.UBUNTU, endpointInfo.getCredentials());
            connectionInfo.setRetryCount(1);
            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
            RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(alerter.getLogger(), alerterDump.getLogger());
            connection = ssh.connectToSsh(connectRequest);
            ExecuteRequest.Builder builder = new ExecuteRequest.Builder().setConnection(connection);
            ssh.configureBuilder(connectionInfo, builder);

            //--------------- restart journal service -----------------------
            ExecuteResponse restartJS = ssh.execCmd(builder.reset().build("service nkv-journalsvc restart"));
            if (restartJS.isSuccess()) {
                alerter.l7info("service.realtime.replication.restart.js.success", transporterHost.getName(), host, deploymentInfo.getSshPort());
            } else {
                alerter.l7info("service.realtime.replication.restart.js.failed", transporterHost.getName(), host, deploymentInfo.getSshPort());
            }

        } catch (Throwable t) {
            alerter.error(t);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    /**
     * Both arrays are null when the ESX host has no IO filter daemon transporter or that
     * transporter has no runtime info. Callers must allow for a null key.
     */
    public PreSharedKeyAndFingerprintResponse getPreSharedKeyAndFingerprintOfTransporter(EsxHost esxHost) throws Exception {
        TransporterHost transporterHost = vmwareIoFilterDaemonTransporterService.getIoFilterDaemonTransporter(esxHost);

        byte[] masterPassword = transporterHost != null && transporterHost.getRuntimeInfo() != null
                ? transporterHost.getRuntimeInfo().getKeyInBytes() : null;

        byte[] fingerprint = transporterHost != null && transporterHost.getRuntimeInfo() != null
                ? transporterHost.getRuntimeInfo().getFingerprintInBytes() : null;

        return new PreSharedKeyAndFingerprintResponse(masterPassword, fingerprint);
    }

    /**
     * Does nothing when the job object has no realtime session id, null or empty. Otherwise the
     * transporter must have runtime info, since the key and fingerprint are read from it without a
     * null check.
     */
    public void handleStopRecover(JobObject jobObject, TransporterHost journalServiceTransporter) throws Exception {
        String realtimeRecoverSessionId = jobObject.getRealtimeSessionId();
        if (realtimeRecoverSessionId == null || realtimeRecoverSessionId.isEmpty()) {
            return;
        }

        StopRecoveryRequest requestStopRecover = new StopRecoveryRequest().setRecoverySessionId(realtimeRecoverSessionId);
        // Each stop request gets a fresh random id, so a retry is a separate request.
        requestStopRecover.setId(UUID.randomUUID().toString());
        byte[] preSharedKey = journalServiceTransporter.getRuntimeInfo().getKeyInBytes();
        // Contacts the journal service transporter on port 33089, authenticated with its
        // pre-shared key and fingerprint.
        RealtimeReplicationService realtimeReplicationService = getRealtimeReplicationService(journalServiceTransporter.getHost(),
                33089,
                null, jobObject.getTargetVid(), preSharedKey,
                journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes());

        StopRecoveryResponse stopRecoveryResponse = (StopRecoveryResponse) realtimeReplicationService.sendRequestToCleanup(requestStopRecover);

        // The session id is cleared and saved only on success. A failed stop keeps the id so the
        // stop can be attempted again, and the journal is closed only after the session is gone.
        if (stopRecoveryResponse.isSuccessful()) {
            jobObject.setRealtimeSessionId(null);
            gr.save(jobObject);
            alerter.l7info("service.realtime.replication.stop.recovery.success", realtimeRecoverSessionId);
            PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
            VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);
            SourceItem replicaVm = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
            doCloseJournal(plugin, (VirtualMachine) replicaVm, journalServiceTransporter);
        }
    }

    /**
     * Removes everything named with the "Recovery point" prefix from the replica VM. Hypervisor
     * snapshots go first, then the matching savepoint records.
     */
    public void cleanupRecoveryPoint(RunJobObjectActionRequest runJobObjectActionRequest) throws Exception {
        JobObjectRunContext context = runJobObjectActionRequest.getContext();
        SourceObject sourceObject = (SourceObject) gr.reattach(context.getSourceObject());
        String targetVid = sourceObject.getTargetVid();
        VirtualMachine replicaVm = InventoryUtils.getExisting(gr, targetVid);
        final VirtualMachine finalReplicaVm = replicaVm;
        // The VM is reattached inside readAndReturn so its discovery item is read through the
        // resolver rather than from the detached instance.
        VmwareDiscoveryItem discoveryItem = (VmwareDiscoveryItem) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                VirtualMachine vm = (VirtualMachine) gr.reattach(finalReplicaVm);
                return (T) gr.reattach(vm.getDiscoveryItem());
            }
        });

        VmwareHypervisorHostInfo hostInfo = vmwarePluginDtoHelperService.toPluginType(discoveryItem);
        VmwareService service = new VmwareService(hostInfo);
        com.vmware.vim25.mo.VirtualMachine vm = Vm.newObject(replicaVm.getMorId(), service);
        // A VM with no snapshot info or an empty root list skips straight to savepoint cleanup.
        VirtualMachineSnapshotTree[] snapTree = vm.getSnapshot() != null ? vm.getSnapshot().getRootSnapshotList() : null;
        if (snapTree != null && snapTree.length > 0) {
            Map<Long, VirtualMachineSnapshotTree> snapshots = new HashMap<>(32);
            // Flattens the snapshot tree into a map, so nested recovery points are found as well
            // as root ones.
            getAllSnapshots(snapTree, snapshots);
            if (!snapshots.isEmpty()) {
                ArrayList<VirtualMachineSnapshotTree> snapshotList = new ArrayList<>(snapshots.values());
                for (VirtualMachineSnapshotTree snapshotTreeItem : snapshotList) {
                    // This is a plain prefix match on the snapshot name. A user snapshot named
                    // with the same prefix would be removed too.
                    if (snapshotTreeItem.getName().startsWith("Recovery point")) {
                        alerter.l7info("service.realtime.replication.remove.snapshot.service", snapshotTreeItem.getName());
                        Snapshot.remove(snapshotTreeItem.getSnapshot(), service, null);
                    }
                }
            }
        }
        List<Savepoint> savepoints = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                VirtualMachine vm = (VirtualMachine) gr.reattach(finalReplicaVm);
                return (T) gr.reattach(vm.getSavepoints());
            }
        });
        List<String> spToRemove = new ArrayList<>();
        for (Savepoint savepoint : savepoints) {
            // Savepoints are matched by the same prefix on their uuid, not on a name.
            if (savepoint.getUuid().startsWith("Recovery point")) {
                spToRemove.add(savepoint.getUuid());
            }
        }
        // The remove request is sent whenever targetVid is set, even if no savepoint matched and
        // the list is empty.
        if (targetVid != null) {
            RemoveSavepointRequest removeSavepointRequest = new RemoveSavepointRequest(BackupObject.REMOVE_ACTION.REAL_TIME_REPLICATION_CLEAN_UP)
                    .setTargetObjectVid(targetVid)
                    .setSavePointUuid(spToRemove);
            savepointService.removeSavepoint(removeSavepointRequest);
        }
    }

    /**
     * Returns the source VM only when the IO filter daemon answers a ping with an accepted
     * version. Every other outcome raises an alarm and returns null, so callers must treat null as
     * "stop here".
     */
    public VirtualMachine checkIoFilter(SourceObject sourceObject, SourceObjectInfo sourceObjectInfo) throws Exception {
        PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerter);
        VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);

        // ---------- Ping the Server of IO Filter Daemon ------------------------------------------------------------
        PingRequest pingRequest = new PingRequest();
        VirtualMachine sourceVm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        String ioFilterHost = getIoFilterHost(sourceVm);
        alerter.l7info("service.realtime.replication.check.iofilter", ioFilterHost);
        //-----------------------------get pre shared key of the IO filter daemon transporter ---------------------
        EsxHost esxHost = (EsxHost) gr.reattach(sourceVm.getHost());
        PreSharedKeyAndFingerprintResponse keyResponse = getPreSharedKeyAndFingerprintOfTransporter(esxHost);

        // Pings the daemon on port 33088 with the transporter's pre-shared key and no fingerprint.
        // The key is null if the host has no daemon transporter.
        GetRealtimeReplicationServiceRequest getIoFilterDaemonServiceRequest = new GetRealtimeReplicationServiceRequest(ioFilterHost,
                33088, null, keyResponse.getPreSharedKey(), null);

        RealtimeReplicationService realtimeIoFilterDaemonService = plugin.getRealtimeReplicationService(getIoFilterDaemonServiceRequest);

        // The response is cast to PingResponse, so the service must answer a PingRequest with that
        // type.
        PingResponse pingIoFilterDaemonResponse = (PingResponse) realtimeIoFilterDaemonService.sendRequest(pingRequest);
        if (!pingIoFilterDaemonResponse.isSuccessful()) {
            Constants.ERROR apiError = pingIoFilterDaemonResponse.getError();
            if (apiError != null) {
                // Certificate problems raise RTR29, which names the ESX host. Authentication
                // failure raises RTR30. Each returns before the generic alarm below, so only one
                // alarm is raised.
                switch (apiError) {
                    case CERTIFICATE_EXPIRED:
                    case CERTIFICATE_CHANGED: {
                        JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(
                                EventConstants.ACTIVITY.REAL_TIME_REPLICATION, sourceVm.getHvType(), sourceObject.getSourceVid());
                        alerter.l7error("vmware.event.real.time.replication.rtr29.text", esxHost.getName());
                        BasicEvent event = new EventRtr29(sourceObject.getJob(), sourceVm, jobTypeDescriptor, esxHost);
                        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
                        return null;
                    }
                    case AUTHENTICATION_FAILED: {
                        JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(
                                EventConstants.ACTIVITY.REAL_TIME_REPLICATION, sourceVm.getHvType(), sourceObject.getSourceVid());
                        BasicEvent event = new EventRtr30(sourceObject.getJob(), sourceVm, jobTypeDescriptor);
                        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
                        return null;
                    }
                    // Other error codes, and a null error, fall through to the generic RTR18
                    // connection alarm.
                    default:
                        break;
                }
            }
            //-----------------------------------------------------------------------------
            // Error ping to server of IO Filter.
            // Check Error connection Service
            //-----------------------------------------------------------------------------
            alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventRtr18(sourceObjectInfo.getName()));
            return null;
        } else if (!RemoteDeployConstants.VERSION_IO_FILTER_DAEMON_INSTALLER.contains(pingIoFilterDaemonResponse.getVersion())) {
            //-----------------------------------------------------------------------------------------
            // Ping Error. Current Version of iofilter not meet with expect version.
            //-----------------------------------------------------------------------------------------
            alerter.l7error("vmware.event.real.time.replication.rtr24.text", RemoteDeployConstants.VERSION_IO_FILTER_DAEMON_INSTALLER.get(0));
            BasicEvent event = new EventRtr24(sourceObject.getJob());
            alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
            return null;
        }
        return sourceVm;
    }
}
