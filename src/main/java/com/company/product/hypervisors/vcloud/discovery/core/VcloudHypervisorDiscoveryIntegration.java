/*
 * Adapts the hypervisor-independent discovery contract to vCloud. Incoming shared objects are cast
 * to the vCloud model types and handed to VcloudDiscoveryService, VirtualMachineService,
 * VappService or RemoveDiscoveryItemOperation. Most failures are wrapped in
 * HypervisorDiscoveryServiceException. Inventory objects such as VMs, hosts and storages are
 * mapped to their owning VcloudDiscoveryItem by discoveryItemOf; that item is refreshed through
 * refreshSync, and the object is then reattached so the caller sees stored state. Several methods
 * give fixed answers or do nothing because the vCloud side has no such concept.
 */
package com.company.product.hypervisors.vcloud.discovery.core;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.hypervisors.vcloud.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vcloud.discovery.core.model.Host;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.hypervisors.vcloud.discovery.core.services.VappService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.vcloud.plugin.VcloudPluginDtoHelperService;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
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
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VirtualCluster;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * What the hypervisor-independent services ask of vCloud Director: refreshing, removing and
 * describing its discovery items, and the VMs and vApps it holds. A vCloud item is refreshed as a
 * whole, so refreshing one of its VMs, hosts or storages refreshes its director.
 */
@Component("vcloudHypervisorDiscoveryIntegration")
public class VcloudHypervisorDiscoveryIntegration implements HypervisorDiscoveryIntegration {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private VcloudDiscoveryService vcloudDiscoveryService;

    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    private VappService vappService;

    @Autowired
    private VcloudPluginDtoHelperService vcloudPluginDtoHelperService;

    /**
     * vCloud discovery items are not assigned to tenants, so none is left without one.
     */
    @Override
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) {
    }

    @Override
    public DescribeExceptionResponse describeException(Throwable e) {
        // Connection errors are checked first, so an exception that also looks like an
        // authorization failure is reported as CONNECTION. Anything matching neither stays
        // GENERIC. The description text always comes from Utils.getDescription.
        DescribeExceptionResponse.EXCEPTION_TYPE type = DescribeExceptionResponse.EXCEPTION_TYPE.GENERIC;
        if (Utils.isConnectionException(e)) {
            type = DescribeExceptionResponse.EXCEPTION_TYPE.CONNECTION;
        } else if (VcloudUtils.isAuthInvalidException(e) || VcloudUtils.isNotAuthorizedException(e)) {
            type = DescribeExceptionResponse.EXCEPTION_TYPE.AUTHORIZATION;
        }
        return new DescribeExceptionResponse(type, Utils.getDescription(e));
    }

    @Override
    public void refresh(RefreshRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // The shared request's settings are copied into a vCloud request. A discovery item of
            // another hypervisor fails the cast, and the ClassCastException is wrapped like any
            // other failure.
            RefreshDiscoveryItemRequest serviceRequest = request.copyTo(new RefreshDiscoveryItemRequest())
                    .setDiscoveryItem((VcloudDiscoveryItem) request.getDiscoveryItem());
            vcloudDiscoveryService.refresh(serviceRequest);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public void refreshAll(RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // Items are refreshed one after another with the same copied settings. Because the
            // catch sits outside the loop, the first item whose refresh throws stops the remaining
            // items from being refreshed.
            for (VcloudDiscoveryItem di : gr.getAll(VcloudDiscoveryItem.class)) {
                RefreshDiscoveryItemRequest serviceRequest = request.copyTo(new RefreshDiscoveryItemRequest()).setDiscoveryItem(di);
                vcloudDiscoveryService.refresh(serviceRequest);
            }
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public Storage refresh(Storage storage) throws HypervisorDiscoveryServiceException {
        // The owning director is refreshed first. The storage is then reattached, so the caller
        // gets the state the refresh stored rather than the object it passed in.
        refreshOwner(storage);
        return gr.reattach(storage);
    }

    @Override
    public VirtualMachine refresh(VirtualMachine virtualMachine, StopListener stopListener) throws HypervisorDiscoveryServiceException {
        // Same pattern as for storage: refresh the owner, then return the reattached VM.
        refreshOwner(virtualMachine);
        return gr.reattach(virtualMachine);
    }

    @Override
    public void refresh(Collection<SourceItem> sourceItems, StopListener stopListener) throws HypervisorDiscoveryServiceException {
        // Keyed by discovery item id, so each director is refreshed once however many of its items
        // are listed. For items A and B of item 1 and C of item 2, item 1 is refreshed at A and
        // skipped at B, and item 2 is refreshed at C, in that order.
        Map<Long, Object> refreshed = new LinkedHashMap<>();
        for (SourceItem sourceItem : sourceItems) {
            // A stop is checked before each item and ends the loop quietly, without an exception,
            // leaving later directors unrefreshed.
            if (stopListener != null && stopListener.isStopped()) {
                return;
            }
            VcloudDiscoveryItem di = discoveryItemOf(sourceItem);
            // put returns null only the first time an id is seen, and that is what triggers the
            // refresh.
            if (refreshed.put(di.getId(), di) == null) {
                refreshSync(di);
            }
        }
    }

    @Override
    public VirtualHost refresh(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        refreshOwner(virtualHost);
        return gr.reattach(virtualHost);
    }

    @Override
    public boolean exists(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        try {
            // The cast to the vCloud VirtualMachine model type fails for other hypervisors' VMs,
            // and that failure is wrapped.
            return virtualMachineService.exists((com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine) virtualMachine);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public boolean isRunning(SourceItem sourceItem) throws HypervisorDiscoveryServiceException {
        try {
            // A vApp is asked of VappService. Anything else is treated as a vCloud VM, and a
            // source item of another type fails the cast.
            if (sourceItem instanceof Vapp) {
                return vappService.isRunning((Vapp) sourceItem);
            }
            return virtualMachineService.isRunning((com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine) sourceItem);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        return removeDiscoveryItemOperation.canRun(discoveryItem);
    }

    /**
     * No transporter belongs to a vCloud discovery item, so removing one removes none.
     */
    @Override
    public OperationCheckResponse canRemoveDependentTransporters(DiscoveryItem discoveryItem) {
        return new OperationCheckResponse(Collections.emptyList(), null, true);
    }

    @Override
    public ListTransporterHostResponse getDependentAssignedTransporters(DiscoveryItem discoveryItem) {
        return new ListTransporterHostResponse(Collections.emptyList());
    }

    @Override
    public void remove(RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
        // The item is cast to VcloudDiscoveryItem. Exceptions from the removal are not wrapped
        // here and propagate as thrown.
        removeDiscoveryItemOperation.run((VcloudDiscoveryItem) request.getDiscoveryItem());
    }

    @Override
    public void destroyVirtualMachine(DestroyVirtualMachineRequest request) throws HypervisorDiscoveryServiceException {
        try {
            virtualMachineService.destroyVm((com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine) request.getVirtualMachine());
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public void refreshStorageDeviceMapping(DiscoveryItem discoveryItem) {
    }

    @Override
    public String getDiFromVirtualHost(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        // The host's owning discovery item is resolved and turned into its inventory id. A host
        // that is not DiscoveryItemAware raises HypervisorDiscoveryServiceException.
        return InventoryTypeService.toVid(discoveryItemOf(virtualHost));
    }

    @Override
    public Collection<? extends VirtualHost> getClusterContents(VirtualCluster virtualCluster) {
        // Always empty: no cluster contents are reported for vCloud.
        return Collections.emptyList();
    }

    @Override
    public void changeVmPowerState(ChangeVmPowerStateRequest request) throws HypervisorDiscoveryServiceException {
        try {
            com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine vm =
                    (com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine) request.getVirtualMachine();
            // Only an ON target powers the VM on; every other target, null included, powers it
            // off. isInitiateOnly is passed through unchanged.
            if (VmSummaryProvider.POWER_STATE.ON.equals(request.getTargetPowerState())) {
                virtualMachineService.powerOnVm(vm, request.isInitiateOnly());
            } else {
                virtualMachineService.powerOffVm(vm, request.isInitiateOnly());
            }
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public void refreshVmPowerState(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        try {
            virtualMachineService.refreshVmPowerState((com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine) virtualMachine);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * One entry per host of the discovered vCenters, with its VM count, version and sockets.
     */
    @Override
    @Transactional(readOnly = true)
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervisorDiscoveryServiceException {
        try {
            List<com.company.product.services.hypervisor.core.dto.HostInfo> hostInfoList = new ArrayList<>();
            // Every stored Host is listed, with its VM count taken by one countByEsxHost call per
            // host.
            for (Host host : gr.getAll(Host.class)) {
                hostInfoList.add(new com.company.product.services.hypervisor.core.dto.HostInfo()
                        .setVmCount(virtualMachineService.countByEsxHost(host))
                        .setHwVersion(host.getVersion())
                        .setSocketCount(host.getSocketCount()));
            }
            return new CollectSupportInformationForHostsResponse().setHostInfoList(hostInfoList);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public DoVmSnapshotActionResponse doVmSnapshotAction(DoVmSnapshotActionRequest request) throws HypervisorDiscoveryServiceException {
        try {
            com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine vm =
                    (com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine) request.getVirtualMachine();
            String snapshotId = request.getSnapshotId();
            // A null action throws NullPointerException from the switch, which is wrapped like
            // other failures.
            switch (request.getAction()) {
                case CREATE:
                    // CREATE answers from createSnapshot's boolean and returns directly. The other
                    // actions fall through to the success response unless they throw.
                    return virtualMachineService.createSnapshot(vm, snapshotId, null)
                            ? DoVmSnapshotActionResponse.succeeded().setSnapshotId(snapshotId)
                            : DoVmSnapshotActionResponse.failed();
                case REVERT:
                    virtualMachineService.revertVmToSnapshot(vm, snapshotId);
                    break;
                case DESTROY:
                    virtualMachineService.removeSnapshot(vm, snapshotId);
                    break;
                case REPORT_VOLATILE_OBJECT_REMOVAL:
                    virtualMachineService.reportSnapshotVolatileObjectRemoval(vm, snapshotId);
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported action: " + request.getAction());
            }
            return DoVmSnapshotActionResponse.succeeded().setSnapshotId(snapshotId);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public List<VirtualMachine> getVirtualMachines(GetVirtualMachinesRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // The service's list is converted to the shared VirtualMachine interface type.
            return CollectionUtils.convertFrom(virtualMachineService.getVirtualMachines(request));
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * The vCenter connection of a vCloud VM; null for anything else.
     */
    @Override
    @Transactional(readOnly = true)
    public HostInfo getHostInfoByVid(String vid) {
        // The vid is resolved through InventoryUtils. A null result, or any item other than a
        // vCloud VM, yields null.
        Identifiable item = InventoryUtils.get(gr, vid);
        if (item instanceof com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine) {
            return vcloudPluginDtoHelperService.toPluginType(
                    ((com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine) item).getVirtualCenter());
        }
        return null;
    }

    @Override
    public boolean isUsedAsTemporaryVm(String vmName, String vmId) {
        // vCloud never reports a VM or a storage as a temporary one.
        return false;
    }

    @Override
    public boolean isUsedAsTemporaryStorage(String storageName, String storageId) {
        return false;
    }

    /**
     * vCloud jobs make no networks of their own.
     */
    @Override
    public void destroyNetwork(Identifiable targetLu, String networkUuid) {
        throw new FeatureNotSupportedException();
    }

    /**
     * Used by the single-object refreshes: find the owning vCloud item, then refresh it.
     */
    private void refreshOwner(Object item) throws HypervisorDiscoveryServiceException {
        refreshSync(discoveryItemOf(item));
    }

    private void refreshSync(VcloudDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        try {
            // The new request carries only the item, so none of the calling request's settings
            // apply. Failures are wrapped.
            vcloudDiscoveryService.refresh(new RefreshDiscoveryItemRequest().setDiscoveryItem(di));
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    private VcloudDiscoveryItem discoveryItemOf(Object item) throws HypervisorDiscoveryServiceException {
        // A null item, or one that is not DiscoveryItemAware, is rejected before any persistence
        // work, with the cause wrapped as FeatureNotSupportedException.
        if (!(item instanceof DiscoveryItemAware)) {
            throw new HypervisorDiscoveryServiceException(new FeatureNotSupportedException("not a vCloud item: " + item));
        }
        try {
            // The object and then its owner are both reattached inside one readAndReturn call, so
            // the owner is read from a reattached instance rather than from the caller's copy.
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    DiscoveryItemAware<?> local = (DiscoveryItemAware<?>) gr.reattach(item);
                    return (T) gr.reattach(local.getDiscoveryItem());
                }
            });
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }
}
