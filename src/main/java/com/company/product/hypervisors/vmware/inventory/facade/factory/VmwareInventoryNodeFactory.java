/*
 * Builds inventory node DTOs from discovered VMware model objects: resource pools, ESX hosts,
 * virtual machines with their disks and NICs, datastores, networks, clusters, folders,
 * datacenters, vCenters, tags, and monitoring reports, groups and objects. Each create overload
 * copies the shared identity fields (identifier, vid from InventoryTypeService.toVid, name,
 * accessibility, replicability) and adds type-specific data, asking injected services for host
 * counts, memory sizes, transporters, IO filters, fault-tolerance partners and storage snapshot
 * support. Many service failures are caught and passed to alerter, so a node is still returned
 * with default values. The fillInExtendedInfo flag decides whether the costlier extended info is
 * computed. Resource pool, host and cluster nodes share the transporter and proxy transporter
 * helpers.
 */
package com.company.product.hypervisors.vmware.inventory.facade.factory;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.vmware.inventory.model.ClusterExtendedNodeInfo;
import com.company.product.api.hypervisors.vmware.inventory.model.ClusterNodeDto;
import com.company.product.api.hypervisors.vmware.inventory.model.DatacenterNodeDto;
import com.company.product.api.hypervisors.vmware.inventory.model.DatastoreClusterNodeDto;
import com.company.product.api.hypervisors.vmware.inventory.model.DatastoreNodeDto;
import com.company.product.api.hypervisors.vmware.inventory.model.EsxHostExtendedNodeInfo;
import com.company.product.api.hypervisors.vmware.inventory.model.EsxHostNodeDto;
import com.company.product.api.hypervisors.vmware.inventory.model.FolderNodeDto;
import com.company.product.api.hypervisors.vmware.inventory.model.NetworkNodeDto;
import com.company.product.api.hypervisors.vmware.inventory.model.OriginalInfoDto;
import com.company.product.api.hypervisors.vmware.inventory.model.ResourcePoolExtendedNodeInfo;
import com.company.product.api.hypervisors.vmware.inventory.model.ResourcePoolNodeDto;
import com.company.product.api.hypervisors.vmware.inventory.model.TagNodeDto;
import com.company.product.api.hypervisors.vmware.inventory.model.VirtualCenterNodeDto;
import com.company.product.api.hypervisors.vmware.inventory.model.VirtualDiskNodeDto;
import com.company.product.api.hypervisors.vmware.inventory.model.VirtualMachineExtendedNodeInfo;
import com.company.product.api.hypervisors.vmware.inventory.model.VirtualMachineNodeDto;
import com.company.product.api.hypervisors.vmware.inventory.model.VirtualNicNodeDto;
import com.company.product.api.hypervisors.vmware.inventory.model.VmwareDiscoveryItemNodeDto;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.MonitoringReportGroupNodeDto;
import com.company.product.api.services.inventory.model.MonitoringReportNodeDto;
import com.company.product.api.services.inventory.model.ProxyTransporterNodeInfo;
import com.company.product.api.services.monitoring.common.dto.MonitoringNodeDto;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.FaultToleranceConfigInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.IoFilter;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.Tag;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.ClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.IOFilterService;
import com.company.product.hypervisors.vmware.discovery.core.services.ResourcePoolService;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.ClusterServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.EsxHostServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.ResourcePoolServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VirtualMachineServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringObject;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReport;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportGroup;
import com.company.product.hypervisors.vmware.storagesnapshot.VmwareStorageSnapshotServiceIntegration;
import com.company.product.hypervisors.vmware.transporter.core.VmwareTransporterService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.licensing.utils.LicensingUtils;
import com.company.product.services.storagesnapshot.call.GetSupportedStorageSnapshotResponse;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component so the autowired fields below are injected. An instance created
 * with new would have null services, and most create overloads would fail.
 */
@Component
public class VmwareInventoryNodeFactory extends AbstractInventoryNodeFactory {

    @Autowired
    private EsxHostService esxHostService;
    @Autowired
    private ClusterService clusterService;
    @Autowired
    private ResourcePoolService resourcePoolService;
    /**
     * Used only to ask whether a replica VM was replicated from a backup object.
     */
    @Autowired
    private JobService jobService;
    @Autowired
    private VirtualMachineService virtualMachineService;
    /**
     * Resolver handed to VmwareUtils.getProxyTransporter when a node's proxy transporter is looked
     * up.
     */
    @Autowired
    private GenericResolver gr;
    /**
     * Backs canSupportRealtimeReplication, which checks a cluster's IO filter state.
     */
    @Autowired
    private IOFilterService ioFilterService;
    /**
     * Source of the transporter lists used to set the appliance and journal service flags on pool,
     * host and cluster nodes.
     */
    @Autowired
    private VmwareTransporterService vmwareTransporterService;
    @Autowired
    private VmwareStorageSnapshotServiceIntegration vmwareStorageSnapshotServiceIntegration;
    
    /**
     * Discovery item nodes ignore fillInExtendedInfo and are always replicable, with flags cleared
     * to zero.
     */
    protected InventoryNode create(VmwareDiscoveryItem discoveryItem, boolean fillInExtendedInfo) {
        return new VmwareDiscoveryItemNodeDto()
                .setIdentifier(discoveryItem.getId())
                .setVid(InventoryTypeService.toVid(discoveryItem))
                .setName(discoveryItem.getName())
                .setAccessible(discoveryItem.isAccessible())
                .setReplicable(true)
                .setFlags(0L);
    }

    protected InventoryNode create(ResourcePool pool, boolean fillInExtendedInfo) {
        // Stays 0 when the parent lookup below fails, because the exception is only reported.
        Long largestMemorySize = 0L;
        Long memLimit = pool.getMemLimitInMb();
        boolean usedMemoryLimit = false;
        // A pool with a nonzero memory limit and an expandable reservation uses its own limit as
        // the largest memory size and marks that the limit was used. Example: a limit of 4096 MB
        // with an expandable reservation gives 4096 and true; a limit of 0 asks the service for
        // the parent's largest memory size instead. The comparison unboxes memLimit, so
        // getMemLimitInMb must not return null here.
        if (memLimit != 0L && pool.isExpandableReservation()){
            largestMemorySize = memLimit;
            usedMemoryLimit = true;
        } else {
            try {
                largestMemorySize = resourcePoolService.getLargestMemorySizeOfParent(pool);
            } catch (ResourcePoolServiceException e) {
                alerter.error(e);
            }
        }

        ResourcePoolNodeDto node = new ResourcePoolNodeDto(pool.getHwVersion(),largestMemorySize,usedMemoryLimit);
        // Transporters scoped to this pool. The journal service flag is only evaluated when at
        // least one transporter exists, so without an appliance it keeps the DTO's default.
        List<TransporterHost> transporters = getTransportersByResourcePool(pool);
        boolean hasTransporterAppliance = hasTransporterAppliance(transporters);
        node.setHasTransporterAppliance(hasTransporterAppliance);
        if(hasTransporterAppliance) {
            node.setHasJournalServiceOnTransporter(hasJournalService(transporters));
        }

        // Skips nested resource pools to reach the owning compute object. A Cluster fills
        // clusterVid; anything else is treated as a host and fills hostVid.
        Hierarchical parent = pool.getFirstNonResourcePoolParent();
        if (parent instanceof Cluster) {
            node.setClusterVid(InventoryTypeService.toVid(parent));
        } else {
            node.setHostVid(InventoryTypeService.toVid(parent));
        }
        // Any failure in resolving the proxy transporter is reported and leaves the proxy info
        // unset; the node is still built.
        try {
            TransporterHost proxyTransporter = VmwareUtils.getProxyTransporter(gr, pool);
            node.setProxyTransporterNodeInfo(createProxyTransporterNodeInfo(proxyTransporter));
        } catch (Exception e) {
            alerter.error(e);
        }
        // Extended info needs a single representative host. For a cluster it is the first
        // available host ordered by hostname; otherwise the direct parent itself is cast to
        // EsxHost.
        if (fillInExtendedInfo) {
            try {
                EsxHost selectedHost = null;
                if (parent instanceof Cluster) {
                    selectedHost = clusterService.getFirstAvailableEsxHostOrderedByHostname((Cluster) parent);
                } else {
                    selectedHost = (EsxHost) parent;
                }
                int threadCountOfSelectedHost = 0;
                long memorySizeOfSelectedHost = 0L;
                // With no available host, the thread count and memory size passed to the extended
                // info stay 0.
                if (selectedHost != null) {
                    threadCountOfSelectedHost = selectedHost.getThreadCount() == null ? 0 : selectedHost.getThreadCount();
                    memorySizeOfSelectedHost = selectedHost.getMemorySize();
                }
                node.setExtendedInfo(new ResourcePoolExtendedNodeInfo(pool.getCpuLimit(),
                        memLimit, threadCountOfSelectedHost, memorySizeOfSelectedHost));
            } catch (ClusterServiceException ex) {
                alerter.error(ex);
            }
        }
        // Identity fields are set last through the chained setters, which return the same node.
        return node.setIdentifier(pool.getId())
                .setVid(InventoryTypeService.toVid(pool))
                .setName(pool.getName())
                .setSubType(InventoryTypeService.getSubType(pool))
                .setAccessible(pool.isAccessible())
                .setReplicable(true);
    }

    /**
     * Version and API version come from the identity info and are null when it is absent; a null
     * thread count becomes 0. The power state and licensed unit identifier are dereferenced
     * directly, so they must be present.
     */
    protected InventoryNode create(EsxHost host, boolean fillInExtendedInfo) {
        EsxHostNodeDto node = new EsxHostNodeDto(host.getIdentityInfo() != null ? host.getIdentityInfo().getVersion()
                                                                                : null,
                host.getIdentityInfo() != null ? host.getIdentityInfo().getApiVersion() : null, host.getHwVersion(),
                host.isFreeEsx(),
                host.isStandalone(), host.isManaged(), host.getSocketCount(), host.getPowerState().toString(),
                host.getLicensedUnitIdentifier().toUuid(), host.getMemorySize(), host.getMorId(),
                host.getThreadCount() == null ? 0 : host.getThreadCount());
        // A host outside any cluster gets false, because the check is driven by the cluster's IO
        // filter.
        boolean canSupportRealtimeReplication = canSupportRealtimeReplication(host.getCluster());
        node.setCanSupportRealtimeReplication(canSupportRealtimeReplication);
        // A clustered host reports the transporters of its whole cluster; a standalone host
        // reports only its own.
        List<TransporterHost> transporters = host.getCluster() != null ? getTransportersByCluster(host.getCluster()) : getTransportersByHost(host);
        boolean hasTransporterAppliance = hasTransporterAppliance(transporters);

        node.setHasTransporterAppliance(hasTransporterAppliance);

        if(hasTransporterAppliance) {
            node.setHasJournalServiceOnTransporter(hasJournalService(transporters));
        }

        // Extended info for a host carries only its core count.
        if (fillInExtendedInfo) {
            node.setExtendedInfo(new EsxHostExtendedNodeInfo(host.getCoreCount()));
        }
        try {
            TransporterHost proxyTransporter = VmwareUtils.getProxyTransporter(gr, host);
            node.setProxyTransporterNodeInfo(createProxyTransporterNodeInfo(proxyTransporter));

        } catch (Exception e) {
            alerter.error(e);
        }
        // A standalone host gets an empty cluster vid rather than null.
        node.setClusterVid(host.getCluster() == null ? "" : InventoryTypeService.toVid(host.getCluster()));
        // Only standalone hosts are replicable; a host inside a cluster is reported as not
        // replicable.
        return node.setIdentifier(host.getId()).setVid(InventoryTypeService.toVid(host)).setName(host.getName())
                .setAccessible(host.isAccessible()).setReplicable(host.getCluster() == null).setFlags(host.getFlags());
    }

    protected InventoryNode create(VirtualMachine vm, boolean fillInExtendedInfo) throws VirtualMachineServiceException {
        // The backup-object check runs only for replicas. Any exception from it is reported and
        // the flag stays false.
        boolean isReplicatedFromBackupObject = false;
        try {
            if (vm.isReplica()) {
                isReplicatedFromBackupObject = jobService.isReplicatedFromBackupObject(vm);
            }
        } catch (Exception err) {
            alerter.error(err);
        }
        // Collects the VM's licensed unit identifiers into a set for the node.
        Set<String> lids = LicensingUtils.collectLidSet(vm.getLicensedUnitIdentifiers());
        // The host is dereferenced here without a null check, so every VM passed in must have a
        // host, even though the extended info below tests for one. The null reasons become null
        // strings, and the power state, replication state and OS type must be non-null.
        VirtualMachineNodeDto node = new VirtualMachineNodeDto(vm.getPowerState().toString(), vm.getHostLid(),
                vm.getHost().getSocketCount(), InventoryTypeService.toVid(vm.getHost()),
                vm.getHost().hasIdentityInfo() ? vm.getHost().getIdentityInfo().getVersion() : null, lids,
                vm.isVmTemplate(), vm.isWindowsPlatform(), vm.getNotSupportedReason() != null ? vm.getNotSupportedReason().toString() : null, vm.getWarningReason() != null ? vm.getWarningReason().toString() : null,
                                                               vm.getReplicationState().toString(), isReplicatedFromBackupObject, vm.getOsType().name(),
                VmwareUtils.getProxyTransporterVid(vm));
        node.setHasSnapshot(vm.getHasSnapshot());

        if (vm.getCluster() != null) {
            node.setClusterVid(InventoryTypeService.toVid(vm.getCluster()));
        }

        // Replicability follows the VM's supported flag rather than being fixed.
        node.setIdentifier(vm.getId()).setVid(InventoryTypeService.toVid(vm)).setName(vm.getName())
                .setSubType(InventoryTypeService.getSubType(vm)).setAccessible(vm.isAccessible())
                .setReplicable(vm.getSupported()).setFlags(vm.getFlags());
        // When fault tolerance is configured, the instance UUIDs in its config are used to look up
        // the partner VMs, and each partner's vid is added to the node. A
        // VirtualMachineServiceException from this lookup is not caught and leaves the method.
        FaultToleranceConfigInfo ftInfo = vm.getFaultToleranceConfigInfo();
        if (ftInfo != null) {
            node.setFtEnabled(true);
            String[] instanceUuidArr = ftInfo.toInstanceUuidArray();
            List<VirtualMachine> ftVms = virtualMachineService.getFaultToleranceVms(vm.getDiscoveryItem(),
                    instanceUuidArr);
            for (VirtualMachine ftVm : ftVms) {
                node.addFtVmVid(InventoryTypeService.toVid(ftVm));
            }
        }

        node.setRealtimeReplicationSupported(vm.getRealtimeReplicationSupported());
        // An empty string, not null, means there is no reason for real-time replication to be
        // unsupported.
        node.setRtrNotSupportedReason(vm.getRtrNotSupportedReason() != null ? vm.getRtrNotSupportedReason().name() : "");

        // A null real-time replica flag counts as false.
        Boolean isRealtimeReplicationReplica = vm.isRealtimeReplicationReplica() != null && vm.isRealtimeReplicationReplica();
        node.setIsRealtimeReplicationReplica(isRealtimeReplicationReplica);
        node.setIsReplica(vm.isReplica());

        // Extended VM info: the total size starts at 0 and is overwritten after the disk loop with
        // the sum of allocated KB. Example: disks of 1048576 KB and 2097152 KB give a size of
        // 3145728.
        if (fillInExtendedInfo) {
            long size = 0L;
            VirtualMachineExtendedNodeInfo info = new VirtualMachineExtendedNodeInfo()
                    .setHostVid(vm.getHost() == null ? null : InventoryTypeService.toVid(vm.getHost()))
                    .setClusterVid(vm.getCluster() == null ? null : InventoryTypeService.toVid(vm.getCluster()))
                    .setStorageVid(InventoryTypeService.toVid(vm.getConfigLocation())).setHwUuid(vm.getUuid())
                    .setVersion(vm.getHwVersion()).setCpu(vm.getCoreCount()).setMemorySize(vm.getMemorySize())
                    .setSize(size);
            // The arrays are sized from the disk and NIC lists and attached to info before they
            // are filled. info holds the same array objects, so the entries written by the loops
            // appear in it.
            VirtualDiskNodeDto[] disks = new VirtualDiskNodeDto[vm.getVirtualDisks().size()];
            VirtualNicNodeDto[] nics = new VirtualNicNodeDto[vm.getVirtualNics().size()];
            info.setDisks(disks).setNics(nics);
            List<VirtualDisk> virtualDisks = vm.getVirtualDisks();
            for (int i = 0; i < virtualDisks.size(); i++) {
                VirtualDisk disk = virtualDisks.get(i);
                // Each disk is built through the disk overload without extended info. The cast
                // matches the VirtualDiskNodeDto that overload returns.
                disks[i] = (VirtualDiskNodeDto) create(disk, false);
                size += disk.getAllocatedInKb();
            }
            info.setSize(size);

            List<VirtualNic> virtualNics = vm.getVirtualNics();

            for (int i = 0; i < virtualNics.size(); i++) {
                VirtualNic nic = virtualNics.get(i);
                // Each NIC is built the same way, through the NIC overload without extended info.
                nics[i] = (VirtualNicNodeDto) create(nic, false);
            }
            // Original info is attached only when the VM has it; toOriginalInfoDto relies on this
            // check.
            if( vm.getOriginalInfo() != null) {
                info.setOriginalInfo(toOriginalInfoDto(vm));
            }

            // Resolves the storage snapshot UUID for the VM. This call is not wrapped, so a
            // failure here aborts node creation, and the response must not be null.
            GetSupportedStorageSnapshotResponse response = getSupportedStorageSnapshot(vm);
            String storageSnapshotUuid = response.getStorageSnapshotUuid();
            info.setStorageSnapshotUuid(storageSnapshotUuid);
            node.setExtendedInfo(info);
        }
        return node;
    }

    /**
     * Flattens the VM's original info into a DTO, converting its three differential tracking
     * settings to enum names. Each of those three values must be non-null, and the caller must
     * already have checked that original info exists.
     */
    @NotNull
    private static OriginalInfoDto toOriginalInfoDto(VirtualMachine vm) {
        OriginalInfo originalInfo = vm.getOriginalInfo();
        return new OriginalInfoDto(originalInfo.getId(), originalInfo.getVid(), originalInfo.getName(), originalInfo
                                                                                               .getLuVid(),
                originalInfo.getStorageVid(), originalInfo.getFolderVid(), originalInfo.getDifferentialTrackingMode()
                                                                                       .name(), originalInfo
                .getDifferentialTrackingFallbackMode().name(), originalInfo.getDifferentialTrackingFallbackBehavior
                ().name());
    }

    /**
     * Disk node: capacity and allocated size are in KB, and both canBeProcessed and replicable
     * come from the disk's validity. Accessibility is taken from the VM the disk is installed in,
     * so that VM must be set.
     */
    protected InventoryNode create(VirtualDisk virtualDisk, boolean fillInExtendedInfo) {
        return new VirtualDiskNodeDto()
                .setRealtimeReplicable(virtualDisk.isRtrSupported())
                .setRtrUnsupportedReason(virtualDisk.getRtrUnsupportedReason())
                .setDiskIdentifier(virtualDisk.getDiskIdentifier())
                .setCapacity(virtualDisk.getCapacityInKb())
                .setAllocated(virtualDisk.getAllocatedInKb())
                .setCanBeProcessed(virtualDisk.isValid())
                .setStorageVid(InventoryTypeService.toVid(virtualDisk.getDatastore()))
                .setIdentifier(virtualDisk.getId())
                .setVid(InventoryTypeService.toVid(virtualDisk))
                .setName(virtualDisk.getName())
                .setAccessible(virtualDisk.getInstalledInVm().isAccessible())
                .setReplicable(virtualDisk.isValid());
    }

    /**
     * NIC node: template VMs cannot be processed, and the network vid is null when the NIC has no
     * network. Accessibility comes from the owning VM. The node is always replicable.
     */
    protected InventoryNode create(VirtualNic virtualNic, boolean fillInExtendedInfo) {
        return new VirtualNicNodeDto()
                .setNicIdentifier(virtualNic.getNicIdentifier())
                .setCanBeProcessed(!virtualNic.getInstalledInVm().getVmTemplate())
                .setNetworkVid(virtualNic.getNetwork() != null ? InventoryTypeService.toVid(virtualNic.getNetwork())
                                                               : null)
                .setIdentifier(virtualNic.getId())
                .setVid(InventoryTypeService.toVid(virtualNic))
                .setName(virtualNic.getName())
                .setAccessible(virtualNic.getInstalledInVm().isAccessible())
                .setReplicable(true);
    }

    /**
     * Datastore node: the datastore cluster vid is null when the datastore is standalone, and the
     * read-only host MOR IDs are copied into an array. Datastores are never replicable.
     */
    protected InventoryNode create(Datastore datastore, boolean fillInExtendedInfo) {
        return new DatastoreNodeDto(datastore.getDatastoreCluster() == null
                                    ? null
                                    : InventoryTypeService.toVid(datastore.getDatastoreCluster()),
                datastore.getFreeSpace(),
                datastore.getCapacity(),
                datastore.getReadOnlyHostMorIds()
                        .toArray(new String[datastore.getReadOnlyHostMorIds().size()]))
                .setIdentifier(datastore.getId()).setSubType(InventoryTypeService.getSubType(datastore))
                .setVid(InventoryTypeService.toVid(datastore)).setName(datastore.getName())
                .setAccessible(datastore.isAccessible()).setReplicable(false);
    }

    /**
     * Datastore cluster node with its SDRS state, free space and capacity; it is never replicable.
     */
    protected InventoryNode create(DatastoreCluster datastoreCluster, boolean fillInExtendedInfo) {
        return new DatastoreClusterNodeDto(datastoreCluster.getSdrsEnabled(), datastoreCluster.getFreeSpace(),
                datastoreCluster.getCapacity()).setIdentifier(datastoreCluster.getId())
                .setVid(InventoryTypeService.toVid(datastoreCluster)).setName(datastoreCluster.getName())
                .setAccessible(datastoreCluster.isAccessible()).setReplicable(false);
    }

    /**
     * Network node: the parent's name is read through a cast to Identifiable, so any non-null
     * parent must implement it. Networks are never replicable.
     */
    protected InventoryNode create(Network network, boolean fillInExtendedInfo) {
        NetworkNodeDto node = new NetworkNodeDto(network.getSwitchName());
        if( network.getParent() != null) {
            node.setParentName(((Identifiable) network.getParent()).getName());
        }
        return node.setIdentifier(network.getId())
                .setVid(InventoryTypeService.toVid(network))
                .setName(network.getName())
                .setSubType(InventoryTypeService.getSubType(network))
                .setAccessible(network.isAccessible())
                .setReplicable(false);
    }

    protected InventoryNode create(Cluster cluster, boolean fillInExtendedInfo) {
        int hostCount = 0;
        Long largestMemorySize =0L;

        // Both lookups share one try. If the host count fails, the largest memory size is never
        // fetched and both stay 0; if only the memory lookup fails, the count is kept.
        try {
            hostCount = esxHostService.getCountByCluster(cluster);
            largestMemorySize = clusterService.getLargestMemorySize(cluster);
        } catch (EsxHostServiceException | ClusterServiceException e) {
            alerter.error(e);
        }
        ClusterNodeDto node = new ClusterNodeDto(cluster.getHwVersion(), hostCount, largestMemorySize);
        node.setCanSupportRealtimeReplication(canSupportRealtimeReplication(cluster));
        // IO filter support defaults to false and becomes true only when the first available
        // host's version string compares at or above "7.0" with StringUtils.compare. Example:
        // "7.0.3" gives true, "6.7.0" gives false, and a null version is ordered first, so it also
        // gives false.
        node.setEsxHostSupportsIoFilter(false);
        try {
            EsxHost esxHost = clusterService.getFirstAvailableEsxHostOrderedByHostname(cluster);
            if (esxHost != null && esxHost.getIdentityInfo() != null) {
                String esxVersion = esxHost.getIdentityInfo().getVersion();
                if (StringUtils.compare(esxVersion, "7.0") >= 0) {
                    node.setEsxHostSupportsIoFilter(true);
                }
            }
        } catch (ClusterServiceException e) {
            alerter.error(e);
        }

        List<TransporterHost> transporters = getTransportersByCluster(cluster);
        boolean hasTransporterAppliance = hasTransporterAppliance(transporters);
        node.setHasTransporterAppliance(hasTransporterAppliance);
        if(hasTransporterAppliance) {
            node.setHasJournalServiceOnTransporter(hasJournalService(transporters));
        }
        try {
            TransporterHost proxyTransporter = VmwareUtils.getProxyTransporter(gr, cluster);
            node.setProxyTransporterNodeInfo(createProxyTransporterNodeInfo(proxyTransporter));
        } catch (Exception e) {
            alerter.error(e);
        }
        // The master tenant vid is copied as is from the cluster.
        node.setMasterTenantVid(cluster.getMasterTenantVid());
        // Extended cluster info sums core counts and memory over every host in the cluster and
        // collects their vids. Example: hosts with 16 and 24 cores give 40. The host count reuses
        // the earlier getCountByCluster result, not the size of this list.
        if (fillInExtendedInfo) {
            try {
                int cpuCount = 0;
                long memorySize = 0L;
                List<EsxHost> hosts = esxHostService.getByCluster(cluster);
                List<String> hostVids = new ArrayList<>();
                for (EsxHost host : hosts) {
                    cpuCount += host.getCoreCount();
                    memorySize += host.getMemorySize();
                    hostVids.add(InventoryTypeService.toVid(host));
                }
                // If selecting the representative host fails, the sums above are discarded and no
                // extended info is set. A failure in getByCluster has the same effect through the
                // outer catch.
                try {
                    EsxHost selectedHost = clusterService.getFirstAvailableEsxHostOrderedByHostname(cluster);
                    int threadCountOfSelectedHost = 0;
                    long memorySizeOfSelectedHost = 0L;
                    if (selectedHost != null) {
                        threadCountOfSelectedHost = selectedHost.getThreadCount() == null ? 0 : selectedHost.getThreadCount();
                        memorySizeOfSelectedHost = selectedHost.getMemorySize();
                    }
                    node.setExtendedInfo(new ClusterExtendedNodeInfo(hostCount, cpuCount,
                            memorySize, hostVids, threadCountOfSelectedHost, memorySizeOfSelectedHost));
                } catch (ClusterServiceException ex) {
                    alerter.error(ex);
                }
            } catch (EsxHostServiceException e) {
                alerter.error(e);
            }
        }
        return node.setIdentifier(cluster.getId()).setVid(InventoryTypeService.toVid(cluster))
                .setName(cluster.getName()).setAccessible(cluster.isAccessible()).setReplicable(true);
    }

    /**
     * Returns true on the first transporter whose runtime info reports journal service support.
     * Transporters with no runtime info are skipped, and an empty list gives false.
     */
    private boolean hasJournalService(List<TransporterHost> transporters) {
        for(TransporterHost transporterHost : transporters){
            if(transporterHost.getRuntimeInfo() != null && transporterHost.getRuntimeInfo().isJournalServiceSupport()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null or empty list means the node has no transporter appliance.
     */
    private boolean hasTransporterAppliance(List<TransporterHost> transporters) {
        return transporters != null && !transporters.isEmpty();
    }

    /**
     * Copies the service result into a new list. On failure it reports the error and returns an
     * empty list, so callers see no appliance.
     */
    private List<TransporterHost> getTransportersByCluster(Cluster cluster){
        try {
            return new ArrayList<>(vmwareTransporterService.getAllVmwareTransportersByCluster(cluster));
        } catch ( TransporterServiceException e ) {
            alerter.error(e);
            return new ArrayList<>();
        }
    }

    /**
     * The same pattern as the cluster lookup, scoped to one host.
     */
    private List<TransporterHost> getTransportersByHost(EsxHost esxHost) {
        try {
            return new ArrayList<>(vmwareTransporterService.getAllVmwareTransportersByHost(esxHost));
        } catch (TransporterServiceException e) {
            alerter.error(e);
            return new ArrayList<>();
        }
    }

    /**
     * Returns the service's list itself rather than a copy. On failure it reports the error and
     * returns an empty list.
     */
    private List<TransporterHost> getTransportersByResourcePool(ResourcePool resourcePool) {
        try {
            return vmwareTransporterService.getAllVmwareTransportersByResourcePool(resourcePool);
        } catch (TransporterServiceException e) {
            alerter.error(e);
            return  new ArrayList<>();
        }
    }

    /**
     * A failed proxy lookup leaves proxyTransporter null, which yields null proxy info. The
     * folder's names come from VmwareUtils.getFolderNames.
     */
    protected InventoryNode create(Folder folder, boolean fillInExtendedInfo) {
        TransporterHost proxyTransporter = null;
        try {
            proxyTransporter = VmwareUtils.getProxyTransporter(gr, folder);
        } catch (Exception e) {
            alerter.error(e);
        }
        return new FolderNodeDto().setProxyTransporterNodeInfo(createProxyTransporterNodeInfo(proxyTransporter))
                .setFolderNames(VmwareUtils.getFolderNames(folder)).setSubType(InventoryTypeService.getSubType(folder))
                .setIdentifier(folder.getId()).setVid(InventoryTypeService.toVid(folder)).setName(folder.getName())
                .setAccessible(folder.isAccessible()).setReplicable(true);
    }

    /**
     * Datacenter node, built with the same proxy lookup and fallback as folders.
     */
    protected InventoryNode create(Datacenter dc, boolean fillInExtendedInfo) {
        TransporterHost proxyTransporter = null;
        try {
            proxyTransporter = VmwareUtils.getProxyTransporter(gr, dc);
        } catch (Exception e) {
            alerter.error(e);
        }
        return new DatacenterNodeDto().setProxyTransporterNodeInfo(createProxyTransporterNodeInfo(proxyTransporter))
                .setIdentifier(dc.getId()).setVid(InventoryTypeService.toVid(dc)).setName(dc.getName())
                .setAccessible(dc.isAccessible()).setReplicable(true);
    }

    /**
     * vCenter node, built with the same proxy lookup and fallback as folders.
     */
    protected InventoryNode create(VirtualCenter vc, boolean fillInExtendedInfo) {
        TransporterHost proxyTransporter = null;
        try {
            proxyTransporter = VmwareUtils.getProxyTransporter(gr, vc);
        } catch (Exception e) {
            alerter.error(e);
        }
        return new VirtualCenterNodeDto().setProxyTransporterNodeInfo(createProxyTransporterNodeInfo(proxyTransporter))
                .setIdentifier(vc.getId()).setVid(InventoryTypeService.toVid(vc)).setName(vc.getName())
                .setAccessible(vc.isAccessible()).setReplicable(true);
    }

    /**
     * Tag node with only the identity fields; it is always replicable.
     */
    protected InventoryNode create(Tag tag, boolean fillInExtendedInfo) {
        return new TagNodeDto().setIdentifier(tag.getId()).setVid(InventoryTypeService.toVid(tag)).setName(tag.getName())
                .setAccessible(tag.isAccessible()).setReplicable(true);
    }

    /**
     * Null in gives null out, so nodes without a proxy simply carry no proxy info. Otherwise the
     * transporter's vid and name are wrapped with the TRANSPORTER type and the fixed remaining
     * arguments.
     */
    private ProxyTransporterNodeInfo createProxyTransporterNodeInfo(TransporterHost transporterHost) {
        if (transporterHost == null) {
            return null;
        }
        return new ProxyTransporterNodeInfo(InventoryTypeService.toVid(transporterHost),
                ApiConstants.TYPE.TRANSPORTER, null, null, false, transporterHost.getName(), true);
    }

    /**
     * True only when the cluster has an IO filter that reports a normal state; a null cluster or a
     * missing filter gives false.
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
     * Monitoring report node: always accessible, never disabled, tagged with the VMware hypervisor
     * type, with a subtype from the report type, plus the group id and date range.
     */
    protected InventoryNode create(MonitoringReport mr, boolean fillInExtendedInfo) {
        MonitoringReportNodeDto nodeDto = new MonitoringReportNodeDto();
        nodeDto.setIdentifier(mr.getId())
                .setName(mr.getName())
                .setDescription(mr.getDescription())
                .setVid(InventoryTypeService.toVid(mr))
                .setAccessible(true)
                .setHvType(CommonConstants.HvType.VMWARE.toString())
                .setDisabled(false)
                .setSubType(mr.getType().toString());
        nodeDto.setGroupId(mr.getGroupId())
                .setFromDate(mr.getFromDate())
                .setToDate(mr.getToDate());
        return nodeDto;
    }

    /**
     * Report group node starts with an empty children list, and its description reuses the group
     * name.
     */
    protected InventoryNode create(MonitoringReportGroup mrg, boolean fillInExtendedInfo) {
        MonitoringReportGroupNodeDto groupNodeDto = new MonitoringReportGroupNodeDto();
        groupNodeDto.setChildren(new ArrayList<>());
        groupNodeDto.setIdentifier(mrg.getId())
                .setName(mrg.getName())
                .setDescription(mrg.getName())
                .setVid(InventoryTypeService.toVid(mrg))
                .setAccessible(true)
                .setHvType(CommonConstants.HvType.VMWARE.toString())
                .setDisabled(false);
        return groupNodeDto;
    }

    /**
     * Monitoring node with the fixed name "Monitoring". It takes the source object's vid rather
     * than a vid of its own.
     */
    protected InventoryNode create(MonitoringObject monitoringObject, boolean fillInExtendedInfo) {
        return new MonitoringNodeDto().setName("Monitoring")
                .setVid(monitoringObject.getSourceVid())
                .setIdentifier(monitoringObject.getId())
                .setHvType(CommonConstants.HvType.VMWARE.toString());
    }

    /**
     * Delegates to the storage snapshot integration; used only by the VM overload's extended info.
     */
    private GetSupportedStorageSnapshotResponse getSupportedStorageSnapshot(VirtualMachine vm) {
        return vmwareStorageSnapshotServiceIntegration.getSupportedStorageSnapshot(vm);
    }

}
