/*
 * The generic hypervisor discovery integration is implemented here for physical machines by
 * translating its calls into physical discovery service calls and rewrapping failures as
 * HypervisorDiscoveryServiceException. Item and item-set refreshes copy the generic request into
 * the physical request types, while machine refreshes accept only PhysicalMachine sources.
 * Transporter checks, listings and removals look up the transporter hosts bound to a discovery
 * item through the physical transporter host service and pass them to the transporter service.
 * Storage, host, cluster, power-state, snapshot, VM-listing and network operations throw
 * FeatureNotSupportedException, and a few queries answer fixed values. Discovery items passed in
 * are cast to PhysicalDiscoveryItem.
 */
package com.company.product.hypervisors.physical.discovery.core;

import com.company.product.hypervisors.physical.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.physical.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalDiscoveryItemService;
import com.company.product.hypervisors.physical.discovery.core.services.exception.PhysicalDiscoveryServiceException;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.core.call.CollectSupportInformationForHostsResponse;
import com.company.product.services.hypervisor.core.call.DescribeExceptionResponse;
import com.company.product.services.hypervisor.core.call.DestroyVirtualMachineRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;
import com.company.product.services.hypervisor.core.call.GetVirtualMachinesRequest;
import com.company.product.services.hypervisor.core.call.ListTransporterHostResponse;
import com.company.product.services.hypervisor.core.call.RefreshAllRequest;
import com.company.product.services.hypervisor.core.call.RefreshRequest;
import com.company.product.services.hypervisor.core.call.RemoveDiscoveryItemRequest;
import com.company.product.services.hypervisor.core.dto.HostInfo;
import com.company.product.services.hypervisor.core.integration.HypervisorDiscoveryIntegration;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VirtualCluster;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PhysicalHypervisorDiscoveryIntegration implements HypervisorDiscoveryIntegration {

    @Autowired
    private PhysicalDiscoveryService physicalDiscoveryService;
    @Autowired
    private PhysicalDiscoveryItemService physicalDiscoveryItemService;
    @Autowired
    private PhysicalTransporterHostService physicalTransporterHostService;
    @Autowired
    private TransporterService transporterService;
    @Autowired
    private GenericResolver gr;

    @Override
    public void refresh(RefreshRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // copyTo carries the generic request's shared fields into the physical request before
            // the item is set. A non-physical item throws ClassCastException, which this catch
            // does not handle.
            RefreshDiscoveryItemRequest serviceRequest = request.copyTo(new RefreshDiscoveryItemRequest())
                    .setDiscoveryItem((PhysicalDiscoveryItem) request.getDiscoveryItem());
            physicalDiscoveryService.refresh(serviceRequest);
        } catch (PhysicalDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refreshAll(RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // Only the shared request fields are copied; no item is set for a refresh of all
            // items.
            RefreshAllDiscoveryItemsRequest serviceRequest = request.copyTo(new RefreshAllDiscoveryItemsRequest());
            physicalDiscoveryService.refreshAll(serviceRequest);
        } catch (PhysicalDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public Storage refresh(com.company.product.services.hypervisor.interfaces.Storage storage) throws HypervisorDiscoveryServiceException {
        // Storage refresh is not offered for physical discovery.
        throw new FeatureNotSupportedException();
    }

    @Override
    public VirtualMachine refresh(final VirtualMachine virtualMachine, final StopListener stopListener)
            throws HypervisorDiscoveryServiceException {
        try {
            // Only PhysicalMachine sources can be refreshed; any other VirtualMachine fails before
            // the service is called. The machine returned is the reattached one from the service.
            if (!(virtualMachine instanceof PhysicalMachine)) {
                throw new FeatureNotSupportedException();
            }
            return physicalDiscoveryService.refresh((PhysicalMachine) virtualMachine);
        } catch (PhysicalDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refresh(Collection<SourceItem> sourceItems, StopListener stopListener)
            throws HypervisorDiscoveryServiceException {
        try {
            // Machines are refreshed one at a time in iteration order. The first non-physical item
            // stops the loop, leaving earlier machines refreshed and later ones untouched.
            for (SourceItem virtualMachine : sourceItems) {
                if (virtualMachine instanceof PhysicalMachine) {
                    physicalDiscoveryService.refresh((PhysicalMachine) virtualMachine);
                } else {
                    throw new FeatureNotSupportedException();
                }
            }
        } catch (PhysicalDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public boolean exists(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        // Always true, with no lookup: any physical machine asked about is reported as existing.
        return true;
    }

    @Override
    public boolean isRunning(SourceItem sourceItem) throws HypervisorDiscoveryServiceException {
        // Always reports the source as running, without contacting it.
        return true;
    }

    @Override
    public OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        return physicalDiscoveryService.canRemove(discoveryItem);
    }

    @Override
    public OperationCheckResponse canRemove(Credential credential) throws HypervisorDiscoveryServiceException {
        return physicalDiscoveryService.canRemove(credential);
    }

    /**
     * Returns the first transporter check that refuses removal. If every host allows removal, the
     * last host's response is returned, and with no hosts an empty, permissive one. For example,
     * hosts A and B where A allows and B refuses give B's response.
     */
    @Override
    public OperationCheckResponse canRemoveDependentTransporters(DiscoveryItem discoveryItem)
            throws HypervisorDiscoveryServiceException {
        try {
            List<TransporterHost> transporterHosts = physicalTransporterHostService
                    .getTransportersByDi((PhysicalDiscoveryItem) discoveryItem);
            if (transporterHosts.isEmpty()) {
                return new OperationCheckResponse(Collections.emptyList(), null, true);
            }

            OperationCheckResponse result = null;
            for (TransporterHost th : transporterHosts) {
                // Each check skips exactly one vid, that of the physical machine the host is
                // deployed on. fromMasterTenant reflects whether the discovery item counts as
                // assigned, and is the same for every host.
                List<String> skippedVidList = CollectionUtils.arl(InventoryTypeService.toVid(th.getPhysicalDeploymentInfo().getPhysicalMachine()));
                boolean fromMasterTenant = MultiTenantUtils.isAssignedDiscoveryItem(discoveryItem);

                result = transporterService.canRemove(new CanRemoveTransporterRequest()
                        .setTransporterHost(th)
                        .setSkippedVidList(skippedVidList)
                        .setFromMasterTenant(fromMasterTenant));
                if (!result.isCanProceed()) {
                    return result;
                }
            }

            return result;
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public ListTransporterHostResponse getDependentAssignedTransporters(DiscoveryItem discoveryItem)
            throws HypervisorDiscoveryServiceException {
        try {
            List<TransporterHost> transportersByDi = physicalTransporterHostService
                    .getTransportersByDi((PhysicalDiscoveryItem) discoveryItem);

            // Keeps only transporters that MultiTenantUtils reports as assigned and collects their
            // master tenant vids, keeping any duplicates. For example, three hosts of which one is
            // assigned give a one-element list.
            List<String> collect = transportersByDi.stream().filter(t -> MultiTenantUtils.isAssignedTransporter(t))
                    .map(t -> t.getMasterTenantVid()).collect(Collectors.toList());
            return new ListTransporterHostResponse(collect);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public void remove(RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // Each transporter host of the item is removed before the item itself. A failure stops
            // the loop, so the item and the remaining transporters stay in place.
            if (request.isRemoveTransporter()) {
                List<TransporterHost> transporters = physicalTransporterHostService
                        .getTransportersByDi((PhysicalDiscoveryItem) request.getDiscoveryItem());

                for (TransporterHost host : transporters) {
                    RemoveTransporterRequest removeTransporterRequest = new RemoveTransporterRequest()
                            .setInstance(host).setDestroy(request.isUninstallTransporter());
                    // Forced synchronous so the item removal below starts only after every
                    // transporter removal has returned.
                    removeTransporterRequest.setAsync(false);
                    transporterService.remove(removeTransporterRequest);
                }
            }

            physicalDiscoveryService.remove((PhysicalDiscoveryItem) request.getDiscoveryItem());
        } catch (TransporterServiceException | PhysicalTransporterHostServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void destroyVirtualMachine(DestroyVirtualMachineRequest request) throws HypervisorDiscoveryServiceException {
        // Destroying machines is not offered for physical sources.
        throw new FeatureNotSupportedException();
    }

    @Override
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervisorDiscoveryServiceException {
        try {
            physicalDiscoveryService.refreshOrphanedDiscoveryItems(reason);
        } catch (PhysicalDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public DescribeExceptionResponse describeException(Throwable cause) {
        // The type starts as GENERIC. A connection failure, as judged by Utils, becomes
        // CONNECTION; otherwise a message containing the fixed session text becomes
        // PROXY_CONNECTION. When both would match, the connection check wins. The description is
        // computed the same way in every case.
        DescribeExceptionResponse.EXCEPTION_TYPE type = DescribeExceptionResponse.EXCEPTION_TYPE.GENERIC;
        String description = Utils.getDescription(cause);
        if (Utils.isConnectionException(cause)) {
            type = DescribeExceptionResponse.EXCEPTION_TYPE.CONNECTION;
        } else if (cause.getMessage() != null && cause.getMessage().contains("Session wasn't succesfully initialized...")) {
            type = DescribeExceptionResponse.EXCEPTION_TYPE.PROXY_CONNECTION;
        }
        return new DescribeExceptionResponse(type, description);
    }

    @Override
    public VirtualHost refresh(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        // Host, cluster, power-state, snapshot, VM-listing and network operations below all throw
        // FeatureNotSupportedException for physical sources.
        throw new FeatureNotSupportedException();
    }

    @Override
    public String getDiFromVirtualHost(VirtualHost host) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public Collection<? extends VirtualHost> getClusterContents(VirtualCluster virtualCluster) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public void changeVmPowerState(ChangeVmPowerStateRequest request) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public void refreshVmPowerState(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts()
            throws HypervisorDiscoveryServiceException {

        try {
            // All discovered physical machines are reported as one HostInfo entry with an empty
            // hardware version, zero sockets and the machine count as the VM count. For example,
            // 12 discovered machines give one entry with vmCount 12.
            int count = physicalDiscoveryService.getTotalNumberOfDiscoveredPhysicalMachines();

            List<HostInfo> hostInfoList = new ArrayList<>(1);
            HostInfo hostInfo = new HostInfo().setHwVersion("").setSocketCount(0).setVmCount(count);
            hostInfoList.add(hostInfo);
            return new CollectSupportInformationForHostsResponse().setHostInfoList(hostInfoList);

        } catch (PhysicalDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public DoVmSnapshotActionResponse doVmSnapshotAction(DoVmSnapshotActionRequest request)
            throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public List<VirtualMachine> getVirtualMachines(GetVirtualMachinesRequest request)
            throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public void destroyNetwork(Identifiable targetLu, String networkUuid) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public com.company.product.api.plugin.misc.HostInfo getHostInfoByVid(String vid) {
        // No host info is offered for physical sources; callers get null.
        return null;
    }

    @Override
    public boolean isUsedAsTemporaryVm(String vmName, String vmId) {
        // Physical sources are never reported as temporary VMs or temporary storage.
        return false;
    }

    @Override
    public boolean isUsedAsTemporaryStorage(String storageName, String storageId) {
        return false;
    }

    @Override
    public void refreshStorageDeviceMapping(DiscoveryItem discoveryItem) {
    }

    @Override
    public int countDiscoveryItemsViaProxyTransporter(TransporterHost proxyTransporter)
            throws HypervisorDiscoveryServiceException {
        try {
            // Counts physical discovery items whose proxyTransporterVid equals the vid of the
            // given proxy transporter.
            return gr.getInstanceCount(PhysicalDiscoveryItem.class, null,
                    "proxyTransporterVid", InventoryTypeService.toVid(proxyTransporter));
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public List<DiscoveryItem> getDiscoveryItemsViaProxyTransporter(TransporterHost proxyTransporter)
            throws HypervisorDiscoveryServiceException {
        try {
            // Copying into a new ArrayList lets the service's result be returned as a List of
            // DiscoveryItem.
            return new ArrayList<>(physicalDiscoveryItemService.getByProxyTransporter(proxyTransporter));
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }
}
