package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.call.DeleteJournalExtentRequest;
import com.company.product.api.plugin.features.realtime.replication.call.DeleteJournalExtentResponse;
import com.company.product.api.plugin.features.realtime.replication.call.DeleteJournalRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentDetailsRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentDetailsResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentsRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentsResponse;
import com.company.product.api.plugin.features.realtime.replication.model.JournalExtent;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareVmInfo;
import com.company.product.hypervisors.vmware.discovery.core.services.IOFilterService;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.snapshot.SnapshotService;
import com.company.product.hypervisors.vmware.job.run.action.transporter.VmwareTransporterSelectionService;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.hypervisors.vmware.transporter.core.VmwareIoFilterDaemonTransporterService;
import com.company.product.hypervisors.vmware.transporter.core.VmwareTransporterService;
import com.company.product.hypervisors.vmware.transporter.core.integration.deploy.VmwareTransporterDeploymentService;
import com.company.product.hypervisors.vmware.util.IoFilterServiceUtils;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.operations.GetDependentJobsOperation;
import com.company.product.services.multitenancy.discovery.TenantInventoryDiscoverService;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.operation.ManageTransporterPowerOperation;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.CollectionUtils;
import com.nakivo.nbr.controller.vmware.utils.VmwareService;
import com.vmware.vim25.ClusterIoFilterInfo;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualSCSIController;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.IoFilterManager;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mox.VirtualMachineDeviceManager;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring singleton that checks and sets up VMware IO filters and SCSI controllers for realtime
 * replication, and deletes journal extents on the journal service transporter. It keeps no
 * per-call state, so all inputs come in as method arguments.
 */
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
    private VmwareTransporterSelectionService vmwareTransporterSelectionService;
    @Autowired
    private TransporterService transporterService;
    @Autowired
    private VmwareDiscoveryService vmwareDiscoveryService;
    @Autowired
    private PluginService pluginService;
    @Autowired
    private PackageStorageService packageStorageService;
    @Autowired
    private SnapshotService snapshotService;
    @Autowired
    private VmwareTransporterService vmwareTransporterService;
    @Autowired
    private GetDependentJobsOperation getDependentJobsOperation;
    @Autowired
    private LockService lockService;
    @Autowired
    private StorageFolderService storageFolderService;
    @Autowired
    private EsxHostService esxHostService;
    @Autowired
    private EventRenderingService eventRenderingService;
    @Autowired
    private SavepointService savepointService;
    @Autowired
    private VmwareTransporterDeploymentService vmwareTransporterDeploymentService;
    @Autowired
    private EventService eventService;
    @Autowired
    protected TaskExecutorService taskExecutorService;
    @Autowired
    protected ManageTransporterPowerOperation manageTransporterPowerOperation;
    @Autowired
    private JobExecutionService jobExecutionService;
    @Autowired
    private JobExecutionStepService jobExecutionStepService;
    @Autowired
    private VmwareIoFilterDaemonTransporterService vmwareIoFilterDaemonTransporterService;
    @Autowired
    private TransporterHostService transporterHostService;
    @Autowired
    private AuthenticationInfoService authenticationInfoService;
    @Autowired
    protected RunAsService runAsService;
    @Autowired
    protected TenantInventoryDiscoverService tenantInventoryDiscoverService;
    @Autowired
    private IOFilterService ioFilterService;
    /**
     * Evaluated once when the class is loaded and shared by every instance and call.
     */
    private static final LockOwner LOCK_OWNER_JOURNALSERVICE_DEPLOY =
            LockOwner.create(
                    Lang.get("services.transporter.lock.owner.base",
                            Lang.get("services.transporter.journal.service.lock.deployment")
                    )
            );
    protected static final int TRANSPORTER_LOAD_TIMEOUT = 11;
    private final AtomicInteger FILE_COUNTER = new AtomicInteger(0);
    private static final String COLUMN_MASTER_TENANT_VID = "masterTenantVid";

    /**
     * True only if the source VM's cluster reports at least one IO filter accepted by
     * VmwareUtils.validateIoFilterDaemon. It returns on the first match. It is false when the VM
     * has no cluster, when the query returns null, or when no entry passes. The ServiceInstance is
     * closed on every path by try-with-resources.
     */
    public boolean hasProductIoFilterInstalled(SourceObject sourceObject) throws Exception {
        VirtualMachine sourceVm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        sourceVm = gr.reattach(sourceVm);
        Cluster cluster = gr.reattach(sourceVm.getCluster());

        if (cluster != null) {
            try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, cluster)) {
                ClusterComputeResource clusterComputeResource = VmwareUtils.createCluster(cluster.getMorId(), si);
                IoFilterManager ioFilterManager = si.getIoFilterManager();
                ClusterIoFilterInfo[] clusterIoFilterInfos = ioFilterManager.queryIoFilterInfo(clusterComputeResource);

                if (clusterIoFilterInfos == null) {
                    alerter.l7info("service.realtime.replication.check.nbrfilter.cluster.null", cluster.getMorId());
                    return false;
                }

                for (ClusterIoFilterInfo info : clusterIoFilterInfos) {
                    if (VmwareUtils.validateIoFilterDaemon(info.getName(), info.getOpType())) {
                        alerter.l7info("service.realtime.replication.check.nbrfilter.cluster", cluster.getMorId(), info.getVibUrl());
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     * Assigns the storage policy to the source VM and blocks until the vSphere task finishes. A
     * null task means there is nothing to wait for and counts as success. Any other task result
     * than "success", in any letter case, gives false rather than an exception.
     */
    public boolean verifyIoFilterAndAssignIoFilterToVmIfNotExist(SourceObject sourceObject) throws Exception {
        VirtualMachine sourceVm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        sourceVm = gr.reattach(sourceVm);
        VmwareDiscoveryItem discoveryItem = getVmwareDiscoveryItem(sourceVm);
        VmwareHypervisorHostInfo hostInfo = vmwarePluginDtoHelperService.toPluginType(discoveryItem);
        VmwareService vmwareService = new VmwareService(hostInfo);
        Task task = IoFilterServiceUtils.assignStoragePolicyToVirtualMachine(vmwareService, sourceVm);
        if (task == null) {
            return true;
        }
        String result = task.waitForTask();
        if ("success".equalsIgnoreCase(result)) {
            return true;
        }
        return false;
    }
    /**
     * Failures are logged and swallowed, so the caller gets no signal that the controllers were
     * not added. Transporter VMs are topped up to four SCSI controllers.
     */
    private void checkAndSetupJournalScsiControllers(TransporterHost transporter) {
        try {
            VirtualMachine transporterVm = transporter.getVmwareDeploymentInfo().getVm();
            try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, transporterVm)) {
                com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(transporterVm.getMorId(), si);

                alerter.l7info("service.realtime.replication.check.transporter.scsi", vmwareVm.getName(), transporterVm.getMorId());

                setupScsiControllers(transporterVm.getMorId(), vmwareVm, false);
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }
    /**
     * Same swallow-and-log behaviour as the transporter variant. Replica VMs get at most one extra
     * controller per call.
     */
    public void checkAndSetupReplicaVmScsiControllers(VirtualMachine replicaVm) {
        try {
            try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, replicaVm)) {
                com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(replicaVm.getMorId(), si);

                alerter.l7info("service.realtime.replication.check.replica.vm.scsi", vmwareVm.getName(), replicaVm.getMorId());

                setupScsiControllers(replicaVm.getMorId(), vmwareVm, true);
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }
    /**
     * Scans the VM's devices for SCSI controllers and records three things: the highest device
     * key, the bus numbers in use and the first controller found. All three go to
     * addScsiControllers so new controllers avoid existing keys and buses. If the VM has no
     * controller, the key stays 0, the bus list is empty and a null template is passed.
     */
    private void setupScsiControllers(String morId, com.vmware.vim25.mo.VirtualMachine vmwareVm, boolean isReplica) throws Exception {
        int totalScsiController = 0;
        int maxDeviceKey = 0;
        List<Integer> usedBusNumbers = new ArrayList<>();
        VirtualSCSIController defaultScsiController = null;
        for (VirtualDevice device : vmwareVm.getConfig().getHardware().getDevice()) {
            if (device instanceof VirtualSCSIController) {
                totalScsiController++;
                if (maxDeviceKey < device.getKey()) {
                    maxDeviceKey = device.getKey();
                }
                usedBusNumbers.add(((VirtualSCSIController)device).getBusNumber());

                if (defaultScsiController == null) {
                    defaultScsiController = (VirtualSCSIController)device;
                }
            }
        }
        // Four or more existing controllers means nothing is added, and the device manager is
        // never created.
        if (totalScsiController >= 4) {
            return;
        }
        VirtualMachineDeviceManager virtualMachineDeviceManager = new VirtualMachineDeviceManager(vmwareVm);
        int totalScsiControllerToAdd;
        // For a replica, the decision uses the manager's available device count rather than the
        // controller count. It adds a single controller only when fewer than four are reported.
        if (isReplica) {
            int availableDeviceCount = virtualMachineDeviceManager.getAvailableDeviceCountForScsiControllers();
            if (availableDeviceCount >= 4) {
                return;
            }
            totalScsiControllerToAdd = 1;
        } else {
            // For a transporter, this fills up to four. For example, one existing controller gives
            // 4 - 1 = 3 to add, and none gives 4.
            totalScsiControllerToAdd = 4 - totalScsiController;
        }
        alerter.l7info("service.realtime.replication.quality.scsi.added", morId, vmwareVm.getName(), totalScsiControllerToAdd);
        virtualMachineDeviceManager.addScsiControllers(maxDeviceKey, usedBusNumbers, totalScsiControllerToAdd, defaultScsiController);
    }

    /**
     * Deletes one journal extent of the replica VM. isOldest picks the first extent in the list,
     * otherwise the last. The extent is deleted only if its reference id equals value, where a
     * null value matches only a null reference id. Returns null without deleting when there is no
     * transporter, when the job has no target VID, when the chosen extent or its id is missing, or
     * when the ids do not match. Throws when the extent query fails or returns an empty list.
     */
    public DeleteJournalExtentResponse deleteJournalExtent(JobObject sourceObject, TransporterHost journalServiceTransporter, boolean isOldest, String value) throws Exception {

        if (journalServiceTransporter == null) {
            alerter.l7warn("service.realtime.replication.selected.transporter.not.found");
            return null;
        }
        JobObject jobObject = gr.reattach(sourceObject);
        if (jobObject.getTargetVid() == null) {
            return null;
        }
        VirtualMachine localReplicaVm = InventoryUtils.getExisting(gr, jobObject.getTargetVid());
        VmwareDiscoveryItem discoveryItem = getVmwareDiscoveryItem(localReplicaVm);
        VmwareHypervisorHostInfo hostInfo = vmwarePluginDtoHelperService.toPluginType(discoveryItem);
        VmwareVmInfo targetVmInfo = VmwareUtils.toVmInfo(gr, localReplicaVm);
        VmwareHostInfo targetHostInfo = targetVmInfo.getHostInfo();
        String targetVmMorId = targetVmInfo.getMorId();
        VmwareService replicaVmwareService = new VmwareService(hostInfo);
        String thumbprint = replicaVmwareService.getThumbprint();
        String journalServiceHost = journalServiceTransporter.getHost();
        boolean isDeleteJournal = false;

        GetJournalExtentsRequest getJournalExtentsRequest = createGetJournalExtentsRequest(targetHostInfo, targetVmMorId, thumbprint);
        // The same key and fingerprint from the transporter's runtime info are reused for the
        // details call below.
        byte[] preSharedKey = journalServiceTransporter.getRuntimeInfo().getKeyInBytes();
        byte[] fingerprintInBytes = journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes();
        RealtimeReplicationService realtimeReplicationService = getRealtimeReplicationService(journalServiceHost, 33089, null, jobObject.getTargetVid(), preSharedKey, fingerprintInBytes);
        GetJournalExtentsResponse response = realtimeReplicationService.getJournalExtents(getJournalExtentsRequest);
        int journalExtentSize = 0;
        GetJournalExtentDetailsResponse journalExtentDetailsResponse = null;
        if (response.isSuccessful()) {

            List<JournalExtent> journalExtentList = response.getJournalExtentList();

            if (CollectionUtils.isNullOrEmpty(journalExtentList)) {
                throw new RealtimeReplicationJobException("Internal error", "Journal extent list is null");
            }
            // Captured before the delete, so a size of 1 here means the list is empty once the
            // delete has run.
            journalExtentSize = journalExtentList.size();
            int index = 0;
            if (!isOldest) {
                index = journalExtentSize - 1;
            }
            // Despite the variable name, this holds whichever end of the list isOldest selected.
            // If the extent or its id is null, no details are fetched and the method returns null
            // below.
            JournalExtent latestJournalExtent = journalExtentList.get(index);
            if (latestJournalExtent != null && latestJournalExtent.getId() != null) {
                journalExtentDetailsResponse = getJournalExtentDetailsResponse(targetHostInfo, targetVmMorId, thumbprint, latestJournalExtent, journalServiceHost, jobObject.getTargetVid(), preSharedKey, fingerprintInBytes);
            }

            // Only the extent whose reference id matches the requested value is deleted
            if (journalExtentDetailsResponse == null || journalExtentDetailsResponse.getJournalExtent() == null || !(value == null && journalExtentDetailsResponse.getJournalExtent().getRefId() == null || value != null && value.equals(journalExtentDetailsResponse.getJournalExtent().getRefId()))) {
                // Either the details are missing or the reference id does not match value. Nothing
                // is deleted in this case.
                return null;
            } else {
                DeleteJournalExtentRequest deleteJournalExtentRequest = createDeleteJournalExtent(targetHostInfo, targetVmMorId, thumbprint, latestJournalExtent.getId());
                DeleteJournalExtentResponse deleteJournalExtentResponse = realtimeReplicationService.sendRequest(deleteJournalExtentRequest);
                // The whole journal is removed only when the deleted extent was the last one and
                // had no reference id. The extent delete response is not consulted first.
                if (journalExtentSize == 1 && journalExtentDetailsResponse.getJournalExtent().getRefId() == null) {
                    isDeleteJournal = true;
                }
                if (isDeleteJournal) {
                    DeleteJournalRequest request = new DeleteJournalRequest(targetHostInfo.getHost(), targetHostInfo.getPort(), targetHostInfo.getUsername(), targetHostInfo.getPassword(), thumbprint, targetVmMorId);
                    // Each journal delete request gets a fresh random id, so repeated calls never
                    // share one.
                    request.setId(UUID.randomUUID().toString());
                    realtimeReplicationService.sendRequest(request);
                }
                return deleteJournalExtentResponse;
            }
        } else {
            throw new RealtimeReplicationJobException(response);
        }
    }
    /**
     * Derives the replica's host info, MOR id, thumbprint and VID from the inventory VM, then
     * reads the transporter's key and fingerprint. Everything is passed to the private overload,
     * which opens its own service connection.
     */
    public GetJournalExtentDetailsResponse getJournalExtentDetailsResponse(VirtualMachine replicaVm, JournalExtent latestJournalExtent, TransporterHost journalServiceTransporter) throws Exception {
        VmwareVmInfo targetVmInfo = VmwareUtils.toVmInfo(gr, replicaVm);
        VmwareHostInfo targetHostInfo = targetVmInfo.getHostInfo();
        String targetVmMorId = targetVmInfo.getMorId();
        VmwareDiscoveryItem replicaDi = getVmwareDiscoveryItem(replicaVm);
        VmwareHypervisorHostInfo replicaHostInfo = vmwarePluginDtoHelperService.toPluginType(replicaDi);
        VmwareService replicaVmwareService = new VmwareService(replicaHostInfo);
        String thumbprint = replicaVmwareService.getThumbprint();
        return getJournalExtentDetailsResponse(targetHostInfo, targetVmMorId, thumbprint, latestJournalExtent, journalServiceTransporter.getHost(), InventoryTypeService.toVid(replicaVm), journalServiceTransporter.getRuntimeInfo().getKeyInBytes(), journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes());
    }

    /**
     * Builds a new RealtimeReplicationService on every call. When called from deleteJournalExtent,
     * this is a second instance next to the one used for listing and deleting.
     */
    private GetJournalExtentDetailsResponse getJournalExtentDetailsResponse(VmwareHostInfo targetHostInfo, String targetVmMorId, String thumbprint, JournalExtent latestJournalExtent, String journalServiceHost, String targetVid, byte[] preSharedKey, byte[] fingerprint) throws Exception {
        RealtimeReplicationService realtimeReplicationService = getRealtimeReplicationService(journalServiceHost, 33089, null, targetVid, preSharedKey, fingerprint);
        GetJournalExtentDetailsRequest journalExtentDetailsRequest = createJournalExtentDetailsRequest(targetHostInfo, targetVmMorId, thumbprint, latestJournalExtent.getId());
        GetJournalExtentDetailsResponse journalExtentDetailsResponse = realtimeReplicationService.sendRequest(journalExtentDetailsRequest);
        return journalExtentDetailsResponse;
    }

}
