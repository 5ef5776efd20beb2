/*
 * Serves the hypervisor discovery calls for VMware. Most methods cast the generic argument to its
 * VMware model type and forward it to VmwareDiscoveryService, while a few run their own queries
 * inside read closures. Arguments of another hypervisor's types fail with
 * FeatureNotSupportedException, which becomes a HypervisorDiscoveryServiceException like every
 * other failure inside a try. Removal checks also ask TransporterService about VM agents. Volatile
 * object records tell whether a VM or datastore is one the product uses for a while, and the
 * isolated network service tears down networks.
 */
package com.company.product.hypervisors.vmware.discovery.core;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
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
import com.company.product.services.hypervisor.core.integration.HypervisorDiscoveryIntegration;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VirtualCluster;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.volatiles.model.VolatileObject;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import com.company.product.hypervisors.vmware.job.run.action.network.VmwareIsolatedNetworkService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The VMware implementation of the hypervisor discovery integration. Each method hands the generic
 * argument, cast to its VMware model type, to the VMware discovery service, and rethrows the
 * service failures as HypervisorDiscoveryServiceException.
 */
@Component
public class VmwareHypervisorDiscoveryIntegration implements HypervisorDiscoveryIntegration {

    @Autowired
    private VmwareDiscoveryService vmwareDiscoveryService;

    @Autowired
    private TransporterService transporterService;

    @Autowired
    private EsxHostService esxHostService;

    @Autowired
    private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private VmwareIsolatedNetworkService vmwareIsolatedNetworkService;

    @Override
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervisorDiscoveryServiceException {
        // Each try here catches Throwable, so errors as well as exceptions reach the caller
        // wrapped.
        try {
            vmwareDiscoveryService.refreshOrphanedDiscoveryItems(reason);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public DescribeExceptionResponse describeException(Throwable e) {
        // A connection failure wins over an authorization failure.
        DescribeExceptionResponse.EXCEPTION_TYPE type = DescribeExceptionResponse.EXCEPTION_TYPE.GENERIC;
        if (Utils.isConnectionException(e)) {
            type = DescribeExceptionResponse.EXCEPTION_TYPE.CONNECTION;
        } else if (VmwareUtils.isNotAuthorizedException(e)) {
            type = DescribeExceptionResponse.EXCEPTION_TYPE.AUTHORIZATION;
        }
        // The description is taken from the exception whatever type was chosen.
        return new DescribeExceptionResponse(type, Utils.getDescription(e));
    }

    @Override
    public void refresh(RefreshRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // copyTo moves the generic request's settings into the VMware request, and the
            // discovery item is cast; an item of another type fails the cast and is wrapped.
            vmwareDiscoveryService.refresh(request.copyTo(new RefreshDiscoveryItemRequest())
                    .setDiscoveryItem((VmwareDiscoveryItem) request.getDiscoveryItem()));
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public void refreshAll(RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
        try {
            vmwareDiscoveryService.refreshAll(request.copyTo(new RefreshAllDiscoveryItemsRequest()));
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public Storage refresh(Storage storage) throws HypervisorDiscoveryServiceException {
        try {
            // The storage is forwarded without a type check, unlike VMs and hosts.
            return vmwareDiscoveryService.refresh(storage);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public VirtualMachine refresh(VirtualMachine virtualMachine, StopListener stopListener) throws HypervisorDiscoveryServiceException {
        try {
            // toVmwareVm rejects any VM that is not a VMware model VM, including null.
            return vmwareDiscoveryService.refresh(toVmwareVm(virtualMachine), stopListener);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public void refresh(Collection<SourceItem> sourceItems, StopListener stopListener) throws HypervisorDiscoveryServiceException {
        try {
            // every item is checked before anything is refreshed
            List<com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine> vms = new ArrayList<>(sourceItems.size());
            for (SourceItem item : sourceItems) {
                vms.add(toVmwareVm(item));
            }
            vmwareDiscoveryService.refresh(vms, stopListener);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public VirtualHost refresh(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        try {
            // Only ESX hosts can be refreshed; a null host also fails here.
            if (!(virtualHost instanceof EsxHost)) {
                throw new FeatureNotSupportedException();
            }
            return vmwareDiscoveryService.refresh((EsxHost) virtualHost);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public boolean exists(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        try {
            return vmwareDiscoveryService.exists(toVmwareVm(virtualMachine));
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public boolean isRunning(SourceItem sourceItem) throws HypervisorDiscoveryServiceException {
        try {
            return vmwareDiscoveryService.isRunning(toVmwareVm(sourceItem));
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        // This call is outside a try, so its failures pass through as thrown instead of wrapped.
        return vmwareDiscoveryService.canRemove((VmwareDiscoveryItem) discoveryItem);
    }

    /**
     * The VM agents inside the discovery item's VMs must allow their removal; the first that does
     * not decides the answer.
     */
    @Override
    public OperationCheckResponse canRemoveDependentTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            List<TransporterHost> transporters = vmwareDiscoveryService.getVmAgentsByDi((VmwareDiscoveryItem) discoveryItem);
            // With no VM agents, this starting response, an empty list that can proceed, is the
            // answer.
            OperationCheckResponse result = new OperationCheckResponse(Collections.emptyList(), null, true);
            // Whether the discovery item was assigned from the master tenant is passed to every
            // transporter check.
            boolean fromMasterTenant = MultiTenantUtils.isAssignedDiscoveryItem(discoveryItem);
            for (TransporterHost transporter : transporters) {
                // Each check replaces the previous response, so when all agents allow removal the
                // last one's response is returned; with agents A and B both allowing it, B's
                // response is the answer.
                result = transporterService.canRemove(new CanRemoveTransporterRequest().setTransporterHost(transporter)
                        .setSkippedVidList(Collections.emptyList()).setFromMasterTenant(fromMasterTenant));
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
    public ListTransporterHostResponse getDependentAssignedTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            // only the transporters assigned from the master tenant
            return new ListTransporterHostResponse(vmwareDiscoveryService.getVmAgentsByDi((VmwareDiscoveryItem) discoveryItem).stream()
                    .filter(MultiTenantUtils::isAssignedTransporter)
                    .collect(Collectors.toList()));
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public void remove(RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
        // Like canRemove, this call is not wrapped, so its failures reach the caller unchanged.
        vmwareDiscoveryService.remove((VmwareDiscoveryItem) request.getDiscoveryItem());
    }

    @Override
    public void destroyVirtualMachine(DestroyVirtualMachineRequest request) throws HypervisorDiscoveryServiceException {
        try {
            com.company.product.hypervisors.vmware.discovery.core.call.DestroyVirtualMachineRequest vmwareRequest =
                    new com.company.product.hypervisors.vmware.discovery.core.call.DestroyVirtualMachineRequest()
                            .setVirtualMachine(toVmwareVm(request.getVirtualMachine()))
                            .setDestroyType(DestroyVirtualMachineRequest.DESTROY_TYPE.INVENTORY_ONLY.equals(request.getDestroyType())
                                    ? com.company.product.hypervisors.vmware.discovery.core.call.DestroyVirtualMachineRequest.DESTROY_TYPE.INVENTORY_ONLY
                                    : com.company.product.hypervisors.vmware.discovery.core.call.DestroyVirtualMachineRequest.DESTROY_TYPE.BOTH);
            // Carries over whether a failed destroy should create a volatile object.
            vmwareRequest.setCreateVolatileObjectOnFailure(request.isCreateVolatileObjectOnFailure());
            vmwareDiscoveryService.destroyVirtualMachine(vmwareRequest);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * The datastore mapping of the storage devices is scanned by the storage snapshot service
     * when the discovery item is refreshed.
     */
    @Override
    public void refreshStorageDeviceMapping(DiscoveryItem discoveryItem) {
    }

    @Override
    public String getDiFromVirtualHost(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    // The host is reattached inside the read closure before its discovery item is
                    // followed; a host that is not an EsxHost fails the cast and is wrapped.
                    EsxHost host = (EsxHost) gr.reattach(virtualHost);
                    // The result is the discovery item's vid, not the item itself.
                    return (T) InventoryTypeService.toVid(host.getDiscoveryItem());
                }
            });
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public Collection<? extends VirtualHost> getClusterContents(VirtualCluster virtualCluster) throws HypervisorDiscoveryServiceException {
        try {
            // Only VMware clusters are handled; the ESX host service lists the hosts in them.
            if (!(virtualCluster instanceof Cluster)) {
                throw new FeatureNotSupportedException();
            }
            return esxHostService.getClusterContents((Cluster) virtualCluster);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public void changeVmPowerState(ChangeVmPowerStateRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // The generic request is forwarded unchanged, since the service takes the generic
            // request type.
            vmwareDiscoveryService.changeVmPowerState(request);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public void refreshVmPowerState(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        try {
            vmwareDiscoveryService.refreshVmPowerState(toVmwareVm(virtualMachine));
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervisorDiscoveryServiceException {
        try {
            return vmwareDiscoveryService.collectSupportInformationForHosts();
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public DoVmSnapshotActionResponse doVmSnapshotAction(DoVmSnapshotActionRequest request) throws HypervisorDiscoveryServiceException {
        try {
            return vmwareDiscoveryService.doVmSnapshotAction(request);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public List<VirtualMachine> getVirtualMachines(GetVirtualMachinesRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // CollectionUtils.convertFrom turns the service's list into the generic VirtualMachine
            // list the interface returns.
            return CollectionUtils.convertFrom(vmwareDiscoveryService.getVirtualMachines(request));
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * The host of a VMware VM, with its discovery item, for the plugin; null for any other item.
     */
    @Override
    public HostInfo getHostInfoByVid(String vid) {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    // The vid is looked up as whatever inventory item it names; a null result, or
                    // any item that is not a VMware VM, gives null.
                    Object item = InventoryUtils.get(gr, vid);
                    if (!(item instanceof com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine)) {
                        return null;
                    }
                    // The host info is built from the VM and then converted to the plugin's type.
                    return (T) vmwarePluginDtoHelperService.toPluginType(VmwareUtils.toHostInfo(gr,
                            (com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine) item));
                }
            });
        } catch (Exception e) {
            // Failures here are not turned into HypervisorDiscoveryServiceException but are
            // rethrown unchecked as IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Whether the VM is one the product registered for a while (a VM of a storage snapshot).
     */
    @Override
    public boolean isUsedAsTemporaryVm(String vmName, String vmId) {
        // Only the id is matched; the name is not used.
        return isVolatileObject(VmwareConstants.TYPE.VMWARE_SNAPSHOT_VM, vmId);
    }

    /**
     * Whether the datastore is one the product attached for a while (a datastore of a storage
     * snapshot).
     */
    @Override
    public boolean isUsedAsTemporaryStorage(String storageName, String storageId) {
        return isVolatileObject(VmwareConstants.TYPE.VMWARE_DATASTORE, storageId);
    }

    @Override
    public void destroyNetwork(Identifiable targetLu, String networkUuid) throws HypervisorDiscoveryServiceException {
        try {
            // Only Exception is caught here, so errors pass through unwrapped.
            vmwareIsolatedNetworkService.destroyIsolatedNetwork(targetLu, networkUuid);
        } catch (Exception e) {
            // The cause's message is kept as the wrapper's message.
            throw new HypervisorDiscoveryServiceException(e.getMessage(), e);
        }
    }

    @Override
    public List<DiscoveryItem> getDiscoveryItemsViaProxyTransporter(TransporterHost proxyTransporter) throws HypervisorDiscoveryServiceException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    // The list of VMware items is copied into a new list typed as DiscoveryItem so
                    // that it fits the return type.
                    return (T) new ArrayList<DiscoveryItem>(gr.getMultipleByAttribute(VmwareDiscoveryItem.class, null,
                            VmwareDiscoveryItem.PROXY_TRANSPORTER_COLUMN, InventoryTypeService.toVid(proxyTransporter)));
                }
            });
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public int countDiscoveryItemsViaProxyTransporter(TransporterHost proxyTransporter) throws HypervisorDiscoveryServiceException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    // The count uses the same proxy transporter column and vid as the lookup
                    // above, so both agree on which items go through the proxy.
                    return (T) gr.getInstanceCount(VmwareDiscoveryItem.class, null,
                            VmwareDiscoveryItem.PROXY_TRANSPORTER_COLUMN, InventoryTypeService.toVid(proxyTransporter));
                }
            });
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    private boolean isVolatileObject(VmwareConstants.TYPE type, String objectId) {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    // A record matches only when the hypervisor type is VMware, the object type id
                    // equals the given type's name and the object id is equal; the arguments are
                    // pairs of attribute name and value.
                    return (T) Boolean.valueOf(gr.exists(VolatileObject.class, "hvType", CommonConstants.HvType.VMWARE,
                            "objectTypeId", type.getTypeName(), "objectId", objectId));
                }
            });
        } catch (Exception e) {
            // A failed read is rethrown unchecked, so the two temporary checks declare no checked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Shared guard for VM arguments: any object that is not a VMware model VM, including null
     * because instanceof is false for it, throws FeatureNotSupportedException, which callers
     * inside a try rethrow wrapped.
     */
    private static com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine toVmwareVm(Object item) {
        if (!(item instanceof com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine)) {
            throw new FeatureNotSupportedException("unsupported virtual machine: " + item);
        }
        return (com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine) item;
    }
}
