package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.call.AttachJournalDisksRequest;
import com.company.product.api.plugin.features.realtime.replication.call.CloseJournalRequest;
import com.company.product.api.plugin.features.realtime.replication.call.CloseJournalResponse;
import com.company.product.api.plugin.features.realtime.replication.call.DetachJournalDisksRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetRealtimeReplicationServiceRequest;
import com.company.product.api.plugin.features.realtime.replication.call.PingRequest;
import com.company.product.api.plugin.features.realtime.replication.call.PingResponse;
import com.company.product.api.plugin.features.realtime.replication.call.SaveReferencePointRequest;
import com.company.product.api.plugin.features.realtime.replication.call.SaveReferencePointResponse;
import com.company.product.api.plugin.features.realtime.replication.model.JournalExtent;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.replication.RealtimeReplicationHostInfo;
import com.company.product.api.plugin.plugins.vmware.plugin.VmwarePlugin;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareVmInfo;
import com.company.product.hypervisors.vmware.discovery.core.services.call.CreateSnapshotRequest;
import com.company.product.hypervisors.vmware.discovery.core.services.snapshot.SnapshotService;
import com.company.product.hypervisors.vmware.job.run.action.transporter.VmwareTransporterSelectionService;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.hypervisors.vmware.transporter.core.VmwareTransporterService;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareDeploymentInfo;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.model.TransporterMapping;
import com.company.product.services.job.management.core.operations.GetDependentJobsOperation;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.LocaleUtils;
import com.nakivo.nbr.controller.PluginInfoService;
import com.nakivo.nbr.controller.vmware.utils.VmwareService;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Journal operations for real-time replication on replica VMs: closing the journal, snapshots
 * taken with journal disks detached, saving reference points, and locating the transporter that
 * runs the journal service.
 */
@Service
public class RealtimeReplicationJobService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    @Autowired
    private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;
    @Autowired
    private VmwareTransporterSelectionService vmwareTransporterSelectionService;

    @Autowired
    private PluginService pluginService;

    @Autowired
    private SnapshotService snapshotService;

    @Autowired
    private VmwareTransporterService vmwareTransporterService;

    @Autowired
    private GetDependentJobsOperation getDependentJobsOperation;

    /**
     * Sends close-journal for the replica to the journal service on the given transporter, using
     * that transporter's pre-shared key and fingerprint. Journal disks are detached only after a
     * successful close. An unsuccessful response throws with that response attached.
     */
    public void doCloseJournal(VmwarePlugin plugin, VirtualMachine replicaVm, TransporterHost journalServiceTransporter) throws Exception {
        String requestId = UUID.randomUUID().toString();
        final VmwareVmInfo targetVmInfo = VmwareUtils.toVmInfo(gr, replicaVm);
        final VmwareHostInfo targetHostInfo = targetVmInfo.getHostInfo();
        final String targetVmMorId = targetVmInfo.getMorId();

        VmwareDiscoveryItem replicaDi = getVmwareDiscoveryItem(replicaVm);
        VmwareHypervisorHostInfo replicaHostInfo = vmwarePluginDtoHelperService.toPluginType(replicaDi);

        VmwareService replicaVmwareService = new VmwareService(replicaHostInfo);
        // The thumbprint comes from the replica's host connection and is sent together with the
        // target host credentials from toVmInfo.
        String thumbprint = replicaVmwareService.getThumbprint();
        CloseJournalRequest request = createRequest(targetHostInfo, thumbprint, targetVmMorId);
        request.setId(requestId);
        byte[] preSharedKey = journalServiceTransporter.getRuntimeInfo().getKeyInBytes();

        // The same literal 33089 is passed in every journal-service request in this class, so
        // change them together.
        RealtimeReplicationService realtimeReplicationService = plugin.getRealtimeReplicationService(new GetRealtimeReplicationServiceRequest(
                journalServiceTransporter.getHost(),
                33089,
                replicaVm == null ? null : InventoryTypeService.toVid(replicaVm),
                preSharedKey,
                journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes()
        ));
        CloseJournalResponse response = (CloseJournalResponse) realtimeReplicationService.sendRequest(request);
        // On an unsuccessful close nothing is detached and the exception below is raised.
        if (response.isSuccessful()) {
            alerter.info("Close journal action is successful");
            PluginInfoService.getService().debug(PluginInfoService.Component.REALTIME_REPLICATION, "Detach action on: ");
            PluginInfoService.getService().debug(PluginInfoService.Component.REALTIME_REPLICATION, replicaVm.getMorId());
            String vmMorId = replicaVm.getMorId();
            DetachJournalDisksRequest requestDetach = new DetachJournalDisksRequest().setVmMorId(vmMorId).setVmwareHypervisorHostInfo(replicaHostInfo);
            List<String> journalDisksPath = realtimeReplicationService.detachJournalDisks(requestDetach);
            for (String s : journalDisksPath) {
                PluginInfoService.getService().debug(PluginInfoService.Component.REALTIME_REPLICATION, "Detached disk: ");
                PluginInfoService.getService().debug(PluginInfoService.Component.REALTIME_REPLICATION, s);
            }
            return;
        }
        throw new RealtimeReplicationJobException(response);
    }

    /**
     * The constructor takes host, port, username, password, which differs from the order the
     * fields are read in.
     */
    private CloseJournalRequest createRequest(VmwareHostInfo sourceHostInfo, String thumbprint, String vmMorId) {
        final String host = sourceHostInfo.getHost();
        final String username = sourceHostInfo.getUsername();
        final String password = sourceHostInfo.getPassword();
        final int port = sourceHostInfo.getPort();
        return new CloseJournalRequest(host, port, username, password, thumbprint, vmMorId);
    }

    /**
     * Journal disks are detached before the snapshot is taken and reattached afterwards using
     * exactly the path list the detach returned. The snapshot name is returned. Any Throwable,
     * including the explicit failure below, is rethrown as RealtimeReplicationJobException with
     * the same message key.
     */
    public String createSnapshotOnReplica(String vid, VmwarePlugin plugin) throws RealtimeReplicationJobException {
        try {
            VirtualMachine localReplicaVm = (VirtualMachine) InventoryUtils.getExisting(gr, vid);
            VmwareDiscoveryItem discoveryItem = getVmwareDiscoveryItem(localReplicaVm);
            VmwareHypervisorHostInfo hostInfo = vmwarePluginDtoHelperService.toPluginType(discoveryItem);
            // No connection request is passed, since only journal disk detach and attach are used
            // here.
            RealtimeReplicationService realtimeReplicationService = plugin.getRealtimeReplicationService(null);
            DetachJournalDisksRequest detachJournalDisksRequest = new DetachJournalDisksRequest().setVmMorId(localReplicaVm.getMorId()).setVmwareHypervisorHostInfo(hostInfo);
            List<String> detachedDisksPath = realtimeReplicationService.detachJournalDisks(detachJournalDisksRequest);
            alerter.l7info("service.realtime.replication.detach.before.create.snapshot", new Object[]{detachedDisksPath});
            final VmwareVmInfo targetVmInfo = VmwareUtils.toVmInfo(gr, localReplicaVm);
            final VmwareHostInfo targetHostInfo = targetVmInfo.getHostInfo();
            final String targetVmMorId = targetVmInfo.getMorId();
            alerter.l7info("service.realtime.replication.create.snapshot.prepare.detach.attach");
            CreateSnapshotRequest createSnapshotRequest = createTakeSnapshotRequest(targetHostInfo, targetVmMorId);
            boolean isSuccess = snapshotService.create(createSnapshotRequest);
            if (!isSuccess) {
                throw new RealtimeReplicationJobException("Internal error", Lang.get("service.realtime.replication.create.snapshot.error"));
            }
            AttachJournalDisksRequest attachJournalDisksRequest = new AttachJournalDisksRequest()
                    .setVmwareHypervisorHostInfo(hostInfo)
                    .setVmMorId(localReplicaVm.getMorId())
                    .setDisksPath(detachedDisksPath);
            // Reattaches the same paths that were detached, so an empty detach list reattaches
            // nothing.
            realtimeReplicationService.attachJournalDisks(attachJournalDisksRequest);
            alerter.l7info("service.realtime.replication.attach.after.create.snapshot", new Object[]{attachJournalDisksRequest.getDisksPath()});
            return createSnapshotRequest.getSnapshotName();
        } catch (Throwable t) {
            throw new RealtimeReplicationJobException("Internal error", Lang.get("service.realtime.replication.create.snapshot.error"), t);
        }
    }

    /**
     * Takes the snapshot with the journal disks detached, as above, but returns with those disks
     * still detached. It also creates its own plugin instance instead of taking one from the
     * caller.
     */
    public String createSnapshot(VirtualMachine targetVm) throws RealtimeReplicationJobException {
        try {
            final VmwareVmInfo targetVmInfo = VmwareUtils.toVmInfo(gr, targetVm);
            final VmwareHostInfo targetHostInfo = targetVmInfo.getHostInfo();
            final String targetVmMorId = targetVmInfo.getMorId();
            {
                alerter.l7info("service.realtime.replication.create.snapshot.prepare");
                // Both log channels go to the jobs alerter here, whereas the ping path sends its
                // second channel to the dump alerter.
                PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerter);
                VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);
                VmwareDiscoveryItem replicaDi = getVmwareDiscoveryItem(targetVm);
                VmwareHypervisorHostInfo replicaHostInfo = vmwarePluginDtoHelperService.toPluginType(replicaDi);
                RealtimeReplicationService realtimeReplicationService = plugin.getRealtimeReplicationService(null);
                DetachJournalDisksRequest detachJournalDisksRequest = new DetachJournalDisksRequest().setVmMorId(targetVm.getMorId()).setVmwareHypervisorHostInfo(replicaHostInfo);
                List<String> detachedDisksPath = realtimeReplicationService.detachJournalDisks(detachJournalDisksRequest);
                alerter.l7info("service.realtime.replication.detach.before.create.snapshot", new Object[]{detachedDisksPath});
                CreateSnapshotRequest createSnapshotRequest = createTakeSnapshotRequest(targetHostInfo, targetVmMorId);
                boolean isSuccess = snapshotService.create(createSnapshotRequest);
                if (!isSuccess) {
                    throw new RealtimeReplicationJobException("Internal error", Lang.get("service.realtime.replication.create.snapshot.error"));
                }
                return createSnapshotRequest.getSnapshotName();
            }
        } catch (Throwable t) {
            throw new RealtimeReplicationJobException("Internal error", Lang.get("service.realtime.replication.create.snapshot.error"), t);
        }
    }

    /**
     * Connects to the journal service at targetIoFilterHost with the given key and fingerprint and
     * asks it to store a reference point in the journal extent. An unsuccessful response throws
     * with that response attached.
     */
    public void saveReferencePointToJournalExtent(
            VmwarePlugin plugin,
            VirtualMachine replicaVm,
            String targetIoFilterHost,
            JournalExtent journalExtent,
            byte[] preSharedJournalKey,
            byte[] fingerprintByKey
    ) throws Exception {
        GetRealtimeReplicationServiceRequest getServiceRequest = new GetRealtimeReplicationServiceRequest(targetIoFilterHost, 33089,
                replicaVm == null ? null : InventoryTypeService.toVid(replicaVm), preSharedJournalKey, fingerprintByKey);
        RealtimeReplicationService realtimeReplicationService = plugin.getRealtimeReplicationService(getServiceRequest);

        final VmwareVmInfo targetVmInfo = VmwareUtils.toVmInfo(gr, replicaVm);
        final VmwareHostInfo targetHostInfo = targetVmInfo.getHostInfo();
        final String targetVmMorId = targetVmInfo.getMorId();

        VmwareDiscoveryItem replicaDi = getVmwareDiscoveryItem(replicaVm);
        VmwareHypervisorHostInfo replicaHostInfo = vmwarePluginDtoHelperService.toPluginType(replicaDi);
        VmwareService replicaVmwareService = new VmwareService(replicaHostInfo);
        String thumbprint = replicaVmwareService.getThumbprint();

        alerter.l7info("service.realtime.replication.prepare.send.save.reference");
        SaveReferencePointRequest saveReferencePointRequest = createSaveReferencePointRequest(targetHostInfo, targetVmMorId, journalExtent, thumbprint);
        SaveReferencePointResponse response = realtimeReplicationService.saveReferencePointToJournalExtent(saveReferencePointRequest);
        if (response.isSuccessful()) {
            PluginInfoService.getService().info(PluginInfoService.Component.REALTIME_REPLICATION, Lang.get("service.realtime.replication.save.reference.success"));
            return;
        }
        throw new RealtimeReplicationJobException(response);
    }

    private SaveReferencePointRequest createSaveReferencePointRequest(VmwareHostInfo hostInfo, String vmMorId, JournalExtent journalExtent, String thumbprint) {
        SaveReferencePointRequest request = new SaveReferencePointRequest()
                .setHost(hostInfo.getHost())
                .setPort(hostInfo.getPort())
                .setUsername(hostInfo.getUsername())
                .setPassword(hostInfo.getPassword())
                .setVmMorId(vmMorId)
                .setJournalExtent(journalExtent)
                .setThumbprint(thumbprint);
        // Every request gets a fresh random id.
        request.setId(UUID.randomUUID().toString());
        return request;
    }

    private CreateSnapshotRequest createTakeSnapshotRequest(VmwareHostInfo hostInfo, String vmMorId) {
        // The name doubles as the description and is returned to callers. Two snapshots created
        // within the same timestamp unit get identical names.
        String timeStamp = new SimpleDateFormat(LocaleUtils.getTimestampFormat10En()).format(new Date());
        String snapshotName = "Reference point " + timeStamp;
        return new CreateSnapshotRequest()
                .setHostInfo(hostInfo)
                .setSnapshotName(snapshotName)
                .setSnapshotDescription(snapshotName)
                .setVmMorId(vmMorId);
    }

    /**
     * Only VMware transporters are queried. Any exception from the check, or a non-VMware type,
     * yields (false, false). SCSI controller setup runs only when the service is reported as
     * existing.
     */
    public CheckJournalStatusResponse isJournalServiceSupport(TransporterHost th) {
        CheckJournalStatusResponse checkJournalStatusResponse = new CheckJournalStatusResponse(false, false);
        if (th.getType().equals(TransporterHost.TYPE.VMWARE)) {
            try {
                checkJournalStatusResponse = isJournalServiceInstalled(th);
            } catch (Exception e) {
                // a failed check leaves the journal service reported as not installed
            }
        }
        if (checkJournalStatusResponse.isExist()) {
            checkAndSetupJournalScsiControllers(th);
        }
        return checkJournalStatusResponse;
    }

    /**
     * A null response or an unsuccessful ping gives false. Errors while sending propagate to the
     * caller. Because the cast goes through Object it always compiles, and a response of another
     * type still fails at runtime with ClassCastException.
     */
    private boolean isJournalServiceRunning(TransporterHost th) throws Exception {
        byte[] preSharedKey = th.getRuntimeInfo().getKeyInBytes();
        byte[] fingerprintByKey = th.getRuntimeInfo().getFingerprintInBytes();
        RealtimeReplicationHostInfo journalServiceHostInfo = new RealtimeReplicationHostInfo(th.getHost(), 33089, preSharedKey, fingerprintByKey);
        PingRequest requestTargetHaveJournalService = new PingRequest(journalServiceHostInfo);
        PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
        VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);
        // The vid here is the transporter's own, prefixed with "TransporterVM-", not a replica
        // vid.
        GetRealtimeReplicationServiceRequest getServiceRequest = new GetRealtimeReplicationServiceRequest(th.getHost(), 33089, "TransporterVM-" + InventoryTypeService.toVid(th), preSharedKey, fingerprintByKey);
        RealtimeReplicationService realtimeReplicationService = plugin.getRealtimeReplicationService(getServiceRequest);
        PingResponse responsePing = (PingResponse) (Object) realtimeReplicationService.sendRequest(requestTargetHaveJournalService);
        return responsePing != null && responsePing.isSuccessful();
    }

    /**
     * The transporter is reattached inside the read closure before its deployment info is
     * followed. The result is false when the transporter has no deployment VM or that VM has no
     * host.
     */
    public boolean canUseHotAddForTarget(final TransporterHost transporterHost, final SourceObject sourceObject) throws Exception {
        return (Boolean) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                final TransporterHost localTransporterHost = (TransporterHost) gr.reattach(transporterHost);
                EsxHost transporterEsx = null;
                final VmwareDeploymentInfo deploymentInfo = localTransporterHost.getVmwareDeploymentInfo();
                if (deploymentInfo != null && deploymentInfo.getVm() != null) {
                    transporterEsx = deploymentInfo.getVm().getHost();
                }
                if (transporterEsx == null) {
                    return (T) Boolean.FALSE;
                }
                return (T) Boolean.valueOf(vmwareTransporterSelectionService.canUseHotAddForTarget(transporterEsx, sourceObject));
            }
        });
    }

    /**
     * Picks the transporter whose journal service serves this replica. A running real-time
     * replication job that blocks the replica as a target wins. Failing that, the last such job in
     * list order is used. The job's custom transporter mapping is returned only if it names a
     * host. Otherwise a transporter is chosen from the replica's cluster or host, and null is
     * returned if none qualifies.
     */
    public TransporterHost detectJournalServiceTransporter(String replicaVid) throws Exception {
        VirtualMachine replicaVm = (VirtualMachine) InventoryUtils.get(gr, replicaVid);
        GetDependentJobsResponse dependentJobsResponse = getDependentJobsOperation.run(GetDependentJobsRequest.create(replicaVid, Job.FILTER_TYPE.TARGETS));

        List<Job> jobs = dependentJobsResponse.getBlockingJobs();
        Job realtimeReplicationJob = null;
        List<Job> realtimeReplicationJobs = new ArrayList<>();

        if(!jobs.isEmpty()){
            for (Job job : jobs) {
                if(Job.TYPE.REAL_TIME_REPLICATION == job.getType()){
                    if( Job.STATUS.RUNNING == job.getStatus() ){
                        realtimeReplicationJob = job;
                        break;
                    } else {
                        realtimeReplicationJobs.add(job);
                    }
                }
            }
        }

        if(realtimeReplicationJob == null && !realtimeReplicationJobs.isEmpty()){
            // With no running job, the last non-running one is used, so for blocking jobs [A
            // stopped, B failed] job B supplies the mapping.
            realtimeReplicationJob = realtimeReplicationJobs.get(realtimeReplicationJobs.size() - 1);
        }

        if(realtimeReplicationJob != null){
            Identifiable[] sourceLuObjects = vmwareTransporterSelectionService.getTargetLuObjects(replicaVm);
            TransporterMapping transporterMapping = vmwareTransporterSelectionService.getCustomTransporterMapping(realtimeReplicationJob.getJobOptions(), false, sourceLuObjects);
            if(transporterMapping != null && transporterMapping.getTransporterHost() != null && transporterMapping.getTransporterHost().getHost() != null){
                return transporterMapping.getTransporterHost();
            } else {
                PluginInfoService.getService().info(PluginInfoService.Component.REALTIME_REPLICATION, Lang.get("service.realtime.replication.not.detect.journal.service.transporter.mapping"));
            }
        } else {
            PluginInfoService.getService().info(PluginInfoService.Component.REALTIME_REPLICATION, Lang.get("service.realtime.replication.corresponding.not.exist"));
        }

        // A replica in a cluster draws candidates from the whole cluster; otherwise only from its
        // host.
        final Collection<TransporterHost> transporterHosts = (replicaVm.getCluster() != null) ?
                vmwareTransporterService.getAllVmwareTransportersByCluster(replicaVm.getCluster()) :
                vmwareTransporterService.getAllVmwareTransportersByHost(replicaVm.getHost());

        TransporterHost bestCandidate = null;
        for (TransporterHost th : transporterHosts) {
            // Candidates must be accessible, of VMware type and report journal service support,
            // checked in that order.
            if( ! th.isAccessible() ) {continue;}
            if( ! th.getType().equals(TransporterHost.TYPE.VMWARE) ) {continue;}
            if( ! th.getRuntimeInfo().isJournalServiceSupport() ) { continue;}

            // The first qualifying transporter is kept as a fallback in case none runs on the
            // replica's own host.
            if(bestCandidate == null) {
                bestCandidate = th;
            }

            // a transporter on the replica's own host is preferred
            if(((Object) th.getVmwareDeploymentInfo().getVm().getHost()).equals(replicaVm.getHost())) {
                bestCandidate = th;
                break;
            }
        }

        if(bestCandidate == null){
            PluginInfoService.getService().warn(PluginInfoService.Component.REALTIME_REPLICATION, Lang.get("service.realtime.replication.not.detect.journal.service.replica.host.cluster"));
        }
        return bestCandidate;
    }
}
