/*
 * Computes and runs real-time replication setup for VMware clusters and the VMs on them. Two read
 * methods build cluster and VM DTO lists under the system account for the current tenant, and
 * toDto derives each cluster's flags from host, filter and proxy-transporter lookups.
 * setupRealtimeReplicationService compares the already-installed lists in the caller's DTO with
 * the requested ones, writes the install, delete and upgrade sets back into that DTO, and queues a
 * task. That task registers an operation, takes an exclusive lock, and delegates the actual work
 * to IoFilterDeploymentOperation. Failures inside the task are logged, recorded on the activity
 * and announced with a completed event.
 */
package com.company.product.hypervisors.vmware.iofilter.service;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.vmware.inventory.model.ClusterNodeDto;
import com.company.product.api.hypervisors.vmware.inventory.model.VirtualMachineNodeDto;
import com.company.product.api.hypervisors.vmware.iofilter.SetupRtrServiceManagementException;
import com.company.product.api.hypervisors.vmware.iofilter.dto.IoFilterDeploymentInfoDto;
import com.company.product.api.services.inventory.model.ProxyTransporterNodeInfo;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.IoFilter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.ClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.IOFilterService;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.ClusterServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.EsxHostServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VirtualMachineServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.inventory.facade.factory.VmwareInventoryNodeFactory;
import com.company.product.hypervisors.vmware.iofilter.event.SetupRtrServiceCompletedEvent;
import com.company.product.hypervisors.vmware.iofilter.event.SetupRtrServiceStartedEvent;
import com.company.product.hypervisors.vmware.iofilter.operation.IoFilterDeploymentOperation;
import com.company.product.hypervisors.vmware.iofilter.operation.SetupRtrServiceItem;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.activity.core.integration.iofilter.model.ActivitySetupRtrService;
import com.company.product.services.activity.core.integration.iofilter.service.ActivitySetupRtrServiceService;
import com.company.product.services.activity.core.integration.iofilter.service.ActivitySetupRtrServiceServiceException;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.InventoryNodeFactoryException;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.realtime.operation.SetupRealtimeReplicationOperation;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.services.util.task.TaskExecutorService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class IoFilterDeploymentService {

    @Autowired
    private GenericResolver gr;
    /**
     * Errors and events in this class are reported through the alerter bean qualified as
     * "AlerterJobs".
     */
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;
    @Autowired
    private ClusterService clusterService;
    @Autowired
    private EsxHostService esxHostService;
    @Autowired
    private IOFilterService ioFilterService;
    @Autowired
    private VirtualMachineService virtualMachineService;
    @Autowired
    private VmwareInventoryNodeFactory vmwareInventoryNodeFactory;
    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    private LockService lockService;
    @Autowired
    private IoFilterDeploymentOperation ioFilterDeploymentOperation;
    @Autowired
    private ActivitySetupRtrServiceService activitySetupRtrServiceService;
    /**
     * Protected rather than private, unlike the other injected collaborators.
     */
    @Autowired
    protected OperationService operationService;

    /**
     * Returns a new random UUID on every call, so each event built with it gets its own id.
     */
    private String getOperationUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Returns clusters whose IO filter is in normal state and that have no proxy transporter. The
     * work runs as the system account for the caller's tenant, and any exception is wrapped in
     * SetupRtrServiceManagementException.
     */
    @Transactional(readOnly = true)
    public List<ClusterNodeDto> getClustersInstalledProductIoFilter() throws SetupRtrServiceManagementException {
        try {
            String tenantUuid = MultitenancyInfoService.getTenantIdentifier();
            return new RunAsClosure() {

                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    List<ClusterNodeDto> clusterNodeDtoInstalledIoFilter = new ArrayList<>();

                    List<Cluster> clusters = clusterService.getAllClusters();
                    // A null cluster list yields an empty result rather than an error.
                    if (clusters != null) {
                        List<ClusterNodeDto> clusterNodeDtos = toDto(clusters);
                        for (ClusterNodeDto clusterNodeDto : clusterNodeDtos) {
                            // A null proxy info means createProxyTransporterNodeInfo got no
                            // transporter for the cluster, or the transporter lookup in toDto
                            // threw.
                            if (clusterNodeDto.isCanSupportRealtimeReplication() && clusterNodeDto.getProxyTransporterNodeInfo() == null) {
                                clusterNodeDtoInstalledIoFilter.add(clusterNodeDto);
                            }
                        }
                    }

                    return (T) clusterNodeDtoInstalledIoFilter;
                }

            }.runAsSystem(tenantUuid);

        } catch (Exception ex) {
            throw new SetupRtrServiceManagementException(ex);
        }
    }

    /**
     * Each entry is a cluster vid. The result holds every VM on those clusters that reports
     * real-time replication support, converted to inventory DTOs. An empty array gives an empty
     * list. The loop stops at the first VM-service or node-factory failure, which is rethrown
     * wrapped.
     */
    @Transactional(readOnly = true)
    public List<VirtualMachineNodeDto> getVmsAssignedProductStoragePolicy(String[] vidList) throws SetupRtrServiceManagementException {
        String tenantUuid = MultitenancyInfoService.getTenantIdentifier();
        try {
            return new RunAsClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {

                    List<VirtualMachineNodeDto> result = new ArrayList<>();

                    for (final String rootNodeVid : vidList) {
                        // The vid is split into a type and a numeric id, and only the id (the
                        // second part) is used to load the cluster.
                        Pair<String, Long> typeId = InventoryTypeService.fromVid(rootNodeVid);

                        try {
                            final Cluster cluster = gr.get(Cluster.class, typeId.getTwo());

                            // The false flag and the ALL filter are passed straight through to the
                            // VM service.
                            final Collection<VirtualMachine> vms = virtualMachineService.getByCluster(cluster, false, VirtualMachine.VM_TYPE_FILTER.ALL);

                            gr.read(() -> {
                                for (VirtualMachine vm : vms) {
                                    // Each VM is reattached inside the read block before its
                                    // properties and the node factory touch it.
                                    vm = gr.reattach(vm);

                                    if (vm.getRealtimeReplicationSupported()) {
                                        result.add(vmwareInventoryNodeFactory.create(vm));
                                    }
                                }
                            });
                        } catch (VirtualMachineServiceException | InventoryNodeFactoryException e) {
                            throw new Exception(e);
                        }
                    }

                    return (T) result;
                }
            }.runAsSystem(tenantUuid);
        } catch (Exception e) {
            throw new SetupRtrServiceManagementException(e);
        }
    }

    /**
     * When activityRestart is true, the DTO's lists are used exactly as given and only the task is
     * queued. Otherwise the lists are first replaced by computed differences.
     */
    public void setupRealtimeReplicationService(final IoFilterDeploymentInfoDto ioFilterDeploymentInfoDto, final boolean activityRestart) throws SetupRtrServiceManagementException {
        if (!activityRestart) {
            List<ClusterNodeDto> listOne = ioFilterDeploymentInfoDto.getClusterInstalledIoFilter();
            List<ClusterNodeDto> listTwo = ioFilterDeploymentInfoDto.getClusterInstallIoFilter();

            // Clusters are matched by vid. For installed {A,B} and requested {B,C}, removed = {A},
            // added = {C}, and updated (from getClusterMatched) = {B}.
            List<ClusterNodeDto> removed = listOne.stream().filter(o1 -> listTwo.stream().noneMatch(o2 -> o2.getVid().equals(o1.getVid()))).collect(Collectors.toList());
            List<ClusterNodeDto> added = listTwo.stream().filter(o1 -> listOne.stream().noneMatch(o2 -> o2.getVid().equals(o1.getVid()))).collect(Collectors.toList());
            List<ClusterNodeDto> updated = getClusterMatched(listOne, listTwo);

            // If any added, removed or updated cluster carries a master tenant vid, the method
            // returns quietly: no task is queued and the DTO is left unchanged.
            if (checkClusterHaveClusterMasterVid(added, removed, updated)) {
                return;
            } else {
                ioFilterDeploymentInfoDto.setClusterInstallIoFilter(added);
                ioFilterDeploymentInfoDto.setClusterDeletedIoFilter(removed);
                ioFilterDeploymentInfoDto.setClusterUpgradedIoFilter(updated);

                // This list belongs to the DTO, and the addAll below appends to it in place.
                List<VirtualMachineNodeDto> vmAssignedProductStoragePolicy = ioFilterDeploymentInfoDto.getVirtualMachineAssignedProductStoragePolicy();
                // Vids of the removed clusters, so that VMs on clusters being dropped also count
                // as currently assigned.
                String[] clusterVid = new String[removed.size()];
                int i = 0;
                for (ClusterNodeDto clusterNodeDto : removed) {
                    clusterVid[i] = clusterNodeDto.getVid();
                    i++;
                }
                try {
                    vmAssignedProductStoragePolicy.addAll(getVmsAssignedProductStoragePolicy(clusterVid));
                } catch (SetupRtrServiceManagementException e) {
                    alerter.error(e);
                }

                List<VirtualMachineNodeDto> listVmOne = vmAssignedProductStoragePolicy;
                List<VirtualMachineNodeDto> listVmTwo = ioFilterDeploymentInfoDto.getVirtualMachineAssignProductStoragePolicy();

                // Again matched by vid. For current {v1,v2} and requested {v2,v3}: unassigned =
                // {v1}, assigned = {v3}, and the upgrade set = {v2}.
                List<VirtualMachineNodeDto> vmUnAssigned = listVmOne.stream().filter(o1 -> listVmTwo.stream().noneMatch(o2 -> o2.getVid().equals(o1.getVid()))).collect(Collectors.toList());
                List<VirtualMachineNodeDto> vmAssigned = listVmTwo.stream().filter(o1 -> listVmOne.stream().noneMatch(o2 -> o2.getVid().equals(o1.getVid()))).collect(Collectors.toList());
                List<VirtualMachineNodeDto> vmNothingTodo = listVmTwo.stream().filter(o1 -> listVmOne.stream().anyMatch(o2 -> o2.getVid().equals(o1.getVid()))).collect(Collectors.toList());

                ioFilterDeploymentInfoDto.setVirtualMachineAssignProductStoragePolicy(vmAssigned);
                ioFilterDeploymentInfoDto.setVirtualMachineUnAssignProductStoragePolicy(vmUnAssigned);
                ioFilterDeploymentInfoDto.setVirtualMachineUpgradeProductStoragePolicy(vmNothingTodo);
            }

        }

        String taskName = Lang.get("service.realtime.replication.setting.up.rtr.task");
        // The array lets the queued lambda set the flag, which is read only after queue returns.
        final boolean[] failed = new boolean[]{false};
        taskExecutorService.queue(taskName, BasicAccountInfo.create(), task -> {
            // An empty map means there is nothing to set up, so the task logs an info message and
            // ends before any event, operation or lock is created.
            final Map<Cluster, SetupRtrServiceItem.ACTION_TYPE> informationClusterMap = ioFilterDeploymentOperation.prepareMapClusterAndAction(ioFilterDeploymentInfoDto);
            if (informationClusterMap.isEmpty()) {
                alerter.l7info("service.realtime.replication.setting.up.rtr.nothing");
                return;
            }

            LockResult lock = null;
            SetupRtrServiceStartedEvent setupRtrServiceStartedEvent = new SetupRtrServiceStartedEvent(this.getOperationUuid(), ioFilterDeploymentInfoDto);
            alerter.eventInfo(EventConstants.SOURCE.SETUP_RTR_SERVICE, setupRtrServiceStartedEvent);

            // The activity is looked up with the started event's operation UUID, so the event has
            // to be raised first.
            ActivitySetupRtrService activitySetupRtrService = activitySetupRtrServiceService.getActivitySetupRtrService(setupRtrServiceStartedEvent.getOperationUuid());

            try {
                Operation operation = registerOperation(setupRtrServiceStartedEvent);

                // The lock is taken only after the operation is registered. If registration
                // throws, lock is still null when the finally block runs.
                lock = ioFilterDeploymentOperation.lockIdentifierExclusively(ioFilterDeploymentOperation.getSetupRtrServiceLockIdentifier(), ioFilterDeploymentOperation.getLockOwner(), null, null, LockingConstants.LOCK_REASON.SETUP_RTR_SERVICE);
                ioFilterDeploymentOperation.settingUpRealtimeReplicationService(ioFilterDeploymentInfoDto, operation, activitySetupRtrService, setupRtrServiceStartedEvent, informationClusterMap);
            } catch (Throwable e1) {
                alerter.error(e1);
                failed[0] = true;
                try {
                    // The report log always gets the common failure text with the lock message as
                    // its argument, whatever the actual cause. The exception message goes into the
                    // FAILED status.
                    activitySetupRtrServiceService.updateReportLog(activitySetupRtrService.getId(), Lang.get("service.realtime.replication.setting.up.rtr.failed.common", Lang.get("service.realtime.replication.setting.up.rtr.lock")));
                    activitySetupRtrServiceService.updateStatus(setupRtrServiceStartedEvent.getOperationUuid(), Activity.STATUS.FAILED, e1.getMessage());

                    // The completed event gets a fresh UUID from getOperationUuid, not the started
                    // event's operation UUID.
                    SetupRtrServiceCompletedEvent setupRtrServiceCompletedEvent = new SetupRtrServiceCompletedEvent(this.getOperationUuid(), Activity.STATUS.FAILED);
                    alerter.eventInfo(EventConstants.SOURCE.SETUP_RTR_SERVICE, setupRtrServiceCompletedEvent);
                } catch (Exception ex) {
                    alerter.error(ex);
                }
            } finally {
                // Unlock and unregister run on success and on failure alike.
                lockService.unlock(lock);
                unregisterOperation(setupRtrServiceStartedEvent);
            }
        });
        if (failed[0]) {
            throw new SetupRtrServiceManagementException("Internal failed!!!");
        }
    }

    /**
     * Returns true as soon as any cluster in the three lists has a non-null master tenant vid. It
     * checks added, then removed, then updated, and returns false when all three are empty.
     */
    private static boolean checkClusterHaveClusterMasterVid(List<ClusterNodeDto> added, List<ClusterNodeDto> removed, List<ClusterNodeDto> updated) {
        if (!added.isEmpty()) {
            for (ClusterNodeDto clusterNodeDto : added) {
                if (clusterNodeDto.getMasterTenantVid() != null) {
                    return true;
                }
            }
        }

        if (!removed.isEmpty()) {
            for (ClusterNodeDto clusterNodeDto : removed) {
                if (clusterNodeDto.getMasterTenantVid() != null) {
                    return true;
                }
            }
        }

        if (!updated.isEmpty()) {
            for (ClusterNodeDto clusterNodeDto : updated) {
                if (clusterNodeDto.getMasterTenantVid() != null) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * First links the activity to the event's operation UUID, then registers an operation under
     * that same UUID with a progress listener ranging from 0 to 100. A duplicate UUID surfaces as
     * DuplicateOperationException.
     */
    private Operation registerOperation(final SetupRtrServiceStartedEvent event) throws DuplicateOperationException, ActivitySetupRtrServiceServiceException {
        activitySetupRtrServiceService.updateActivityIofilterOperationUuid(event.getActivityId(), event.getOperationUuid());

        ProgressListener progressListener = ProgressListener.create(0, 100, null);
        Operation operation = new SetupRealtimeReplicationOperation(event.getOperationUuid(), Lang.get("service.realtime.replication.setting.up.rtr.operation.name"), progressListener);
        operationService.register(operation);

        return operation;
    }

    /**
     * Removes the operation by the started event's UUID. The task calls this in its finally block
     * even if registration failed.
     */
    private void unregisterOperation(SetupRtrServiceStartedEvent event) {
        operationService.unregister(event.getOperationUuid());
    }

    /**
     * Returns the elements of listOne whose vid also appears in listTwo, in listOne's order. An
     * element is added once for each match, so a vid repeated in listTwo gives duplicates.
     */
    public List<ClusterNodeDto> getClusterMatched(List<ClusterNodeDto> listOne, List<ClusterNodeDto> listTwo) {
        List<ClusterNodeDto> matches = new ArrayList<>();
        for (int i = 0; i < listOne.size(); i++) {
            for (int j = 0; j < listTwo.size(); j++) {
                if (listOne.get(i).getVid().equals(listTwo.get(j).getVid())) {
                    matches.add(listOne.get(i));
                }
            }
        }
        return matches;
    }

    /**
     * Builds one DTO per cluster. Each failed lookup is logged and falls back to a default instead
     * of dropping the cluster.
     */
    private List<ClusterNodeDto> toDto(List<Cluster> clusters) {
        List<ClusterNodeDto> result = new ArrayList<>();

        for (final Cluster cluster : clusters) {
            // Both lookups share one try block, so if the host count throws, the memory size is
            // also left at 0.
            int hostCount = 0;
            Long largestMemorySize = 0l;
            try {
                hostCount = esxHostService.getCountByCluster(cluster);
                largestMemorySize = clusterService.getLargestMemorySize(cluster);
            } catch (EsxHostServiceException | ClusterServiceException e) {
                alerter.error(e);
            }

            final ClusterNodeDto node = new ClusterNodeDto(cluster.getHwVersion(), hostCount, largestMemorySize);
            node.setCanSupportRealtimeReplication(canSupportRealtimeReplication(cluster));
            // Defaults to false. It becomes true only when the first available host, ordered by
            // hostname, reports a version string that is at least "7.0" in string comparison.
            node.setEsxHostSupportsIoFilter(Boolean.FALSE);
            try {
                EsxHost esxHost = clusterService.getFirstAvailableEsxHostOrderedByHostname(cluster);
                if (esxHost != null && esxHost.getIdentityInfo() != null) {
                    String esxVersion = esxHost.getIdentityInfo().getVersion();
                    // StringUtils.compare orders null before any string, so a host with a null
                    // version leaves the flag false.
                    if (StringUtils.compare(esxVersion, "7.0") >= 0) {
                        node.setEsxHostSupportsIoFilter(Boolean.TRUE);
                    }
                }
            } catch (ClusterServiceException e) {
                alerter.error(e);
            }

            try {
                TransporterHost proxyTransporter = VmwareUtils.getProxyTransporter(gr, cluster);
                // Null when the cluster has no proxy transporter.
                node.setProxyTransporterNodeInfo(createProxyTransporterNodeInfo(proxyTransporter));
            } catch (Exception e) {
                alerter.error(e);
            }

            node.setMasterTenantVid(cluster.getMasterTenantVid());

            // The setters chain on the node, and every cluster is marked replicable.
            result.add(node
                    .setIdentifier(cluster.getId())
                    .setVid(InventoryTypeService.toVid(cluster))
                    .setName(cluster.getName())
                    .setAccessible(cluster.isAccessible())
                    .setReplicable(true)
            );
        }

        return result;
    }

    /**
     * True only when the cluster has an IO filter and that filter reports normal state. A null
     * cluster gives false.
     */
    private boolean canSupportRealtimeReplication(Cluster cluster) {
        if (cluster == null) {
            return false;
        }

        IoFilter ioFilter = ioFilterService.getByClusterId(cluster);
        if (ioFilter != null && ioFilter.isNormal()) {
            return true;
        }

        return false;
    }

    /**
     * A null transporter maps to null info, which getClustersInstalledProductIoFilter reads as a
     * cluster without a proxy.
     */
    private ProxyTransporterNodeInfo createProxyTransporterNodeInfo(TransporterHost transporterHost) {
        if (transporterHost == null) {
            return null;
        }

        return new ProxyTransporterNodeInfo(InventoryTypeService.toVid(transporterHost),
                ApiConstants.TYPE.TRANSPORTER, null, null, false, transporterHost.getName(), true);
    }

    /**
     * Delegates to the deployment operation to get the setup report for the given activity id.
     */
    public String getReportSettingUpRealtimeReplication(Long activitySetupRtrServiceId) {
        return ioFilterDeploymentOperation.getRealtimeReplicationServiceSetupInfo(activitySetupRtrServiceId);
    }
}
