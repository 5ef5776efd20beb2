/*
 * Adapts HPE Nimble discovery items to the generic hypervisor discovery contract. Refresh, remove,
 * orphan refresh and host-information collection are forwarded to HpeNimbleDiscoveryItemService,
 * and its HpeNimbleDiscoveryException is rewrapped as HypervisorDiscoveryServiceException where
 * caught. The removal precheck goes to RemoveDiscoveryItemOperation. Operations on storages,
 * virtual machines, hosts, clusters, networks and transporter listings throw
 * FeatureNotSupportedException, while a few queries return fixed answers, and refreshing the
 * storage device mapping does nothing.
 */
package com.company.product.hypervisors.nimble.discovery.core;

import com.company.product.hypervisors.nimble.discovery.core.exception.HpeNimbleDiscoveryException;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.operation.RemoveDiscoveryItemOperation;
import com.company.product.hypervisors.nimble.discovery.core.service.HpeNimbleDiscoveryItemService;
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
import com.company.product.services.hypervisor.core.dto.HostInfo;
import com.company.product.services.hypervisor.core.integration.HypervisorDiscoveryIntegration;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VirtualCluster;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.utils.Utils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HpeNimbleHypervisorDiscoveryIntegration implements HypervisorDiscoveryIntegration {

    @Autowired
    private HpeNimbleDiscoveryItemService discoveryItemService;

    @Autowired
    private RemoveDiscoveryItemOperation removeOperation;

    /**
     * Lets the two collaborators be supplied directly; every delegating method below relies on
     * both being non-null.
     */
    public HpeNimbleHypervisorDiscoveryIntegration(HpeNimbleDiscoveryItemService discoveryItemService,
                                                   RemoveDiscoveryItemOperation removeOperation) {
        this.discoveryItemService = discoveryItemService;
        this.removeOperation = removeOperation;
    }

    @Override
    public void refresh(RefreshRequest request) throws HypervisorDiscoveryServiceException {
        // Only HpeNimbleDiscoveryException is rewrapped; unchecked exceptions from the service
        // pass through unchanged.
        try {
            discoveryItemService.refreshDiscoveryItem(request);
        } catch (HpeNimbleDiscoveryException exception) {
            throw new HypervisorDiscoveryServiceException(exception);
        }
    }

    @Override
    public void refreshAll(RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
        // There is no catch here, unlike the single-item refresh, so whatever
        // refreshAllDiscoveryItem throws reaches the caller as is.
        discoveryItemService.refreshAllDiscoveryItem(request);
    }

    @Override
    public OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        // The operation's canRun answer is returned unchanged.
        return removeOperation.canRun(discoveryItem);
    }

    @Override
    public void remove(RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // The cast means a discovery item of any other type fails with ClassCastException,
            // which is not rewrapped.
            discoveryItemService.removeDiscoveryItem((HpeNimbleDiscoveryItem) request.getDiscoveryItem());
        } catch (HpeNimbleDiscoveryException exception) {
            throw new HypervisorDiscoveryServiceException(exception);
        }
    }

    @Override
    public OperationCheckResponse canRemoveDependentTransporters(DiscoveryItem discoveryItem)
            throws HypervisorDiscoveryServiceException {
        // Always permits removal: an empty list, null and true are returned without looking at any
        // transporter.
        return new OperationCheckResponse(Collections.emptyList(), null, true);
    }

    @Override
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts()
            throws HypervisorDiscoveryServiceException {
        // The host info list from the service is placed in a new response as is, without filtering
        // or copying here.
        CollectSupportInformationForHostsResponse response = new CollectSupportInformationForHostsResponse();
        List<HostInfo> hostInfos = discoveryItemService.collectHpeNimbleHostInfoDto();
        response.setHostInfoList(hostInfos);
        return response;
    }

    @Override
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason)
            throws HypervisorDiscoveryServiceException {
        try {
            // The reason is forwarded unchanged, and only HpeNimbleDiscoveryException is
            // rewrapped.
            discoveryItemService.refreshOrphanedDiscoveryItems(reason);
        } catch (HpeNimbleDiscoveryException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public Storage refresh(Storage storage) throws HypervisorDiscoveryServiceException {
        // Per-object refresh is not supported; this overload and those taking a virtual machine,
        // source items or a virtual host all throw FeatureNotSupportedException.
        throw new FeatureNotSupportedException();
    }

    @Override
    public VirtualMachine refresh(VirtualMachine virtualMachine, StopListener stopListener)
            throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public void refresh(Collection<SourceItem> sourceItems, StopListener stopListener)
            throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();

    }

    @Override
    public boolean exists(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        // Throws instead of answering false, so callers cannot use this check to test whether a
        // virtual machine is present.
        throw new FeatureNotSupportedException();
    }

    @Override
    public boolean isRunning(SourceItem sourceItem) throws HypervisorDiscoveryServiceException {
        // Likewise throws rather than reporting a running state for any source item.
        throw new FeatureNotSupportedException();
    }

    @Override
    public ListTransporterHostResponse getDependentAssignedTransporters(DiscoveryItem discoveryItem)
            throws HypervisorDiscoveryServiceException {
        // Transporter listing is unsupported, even though canRemoveDependentTransporters above
        // allows removal.
        throw new FeatureNotSupportedException();
    }

    @Override
    public void destroyVirtualMachine(DestroyVirtualMachineRequest request)
            throws HypervisorDiscoveryServiceException {
        // Virtual machine lifecycle actions, including power changes and snapshots below, all
        // throw FeatureNotSupportedException.
        throw new FeatureNotSupportedException();
    }

    @Override
    public DescribeExceptionResponse describeException(Throwable cause) {
        // Starts as GENERIC and switches to CONNECTION only when Utils.isConnectionException
        // recognizes the cause; the description comes from Utils.getDescription in both cases.
        DescribeExceptionResponse.EXCEPTION_TYPE type = DescribeExceptionResponse.EXCEPTION_TYPE.GENERIC;
        String description = Utils.getDescription(cause);
        if (Utils.isConnectionException(cause)) {
            type = DescribeExceptionResponse.EXCEPTION_TYPE.CONNECTION;
        }
        return new DescribeExceptionResponse(type, description);
    }

    /**
     * Returns without touching the item.
     */
    @Override
    public void refreshStorageDeviceMapping(DiscoveryItem discoveryItem) {

    }

    @Override
    public VirtualHost refresh(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public String getDiFromVirtualHost(VirtualHost host) throws HypervisorDiscoveryServiceException {
        // Throws for every host, so no discovery item id is ever derived from a virtual host.
        throw new FeatureNotSupportedException();
    }

    @Override
    public Collection<? extends VirtualHost> getClusterContents(VirtualCluster virtualCluster)
            throws HypervisorDiscoveryServiceException {
        // Cluster membership lookups throw for every cluster.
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
    public DoVmSnapshotActionResponse doVmSnapshotAction(DoVmSnapshotActionRequest request)
            throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public List<VirtualMachine> getVirtualMachines(GetVirtualMachinesRequest request)
            throws HypervisorDiscoveryServiceException {
        // Virtual machine listing throws for every request.
        throw new FeatureNotSupportedException();
    }

    @Override
    public void destroyNetwork(Identifiable targetLu, String networkUuid) throws HypervisorDiscoveryServiceException {
        // Network destruction throws whatever target and network id are given.
        throw new FeatureNotSupportedException();
    }

    @Override
    public com.company.product.api.plugin.misc.HostInfo getHostInfoByVid(String vid)
            throws HypervisorDiscoveryServiceException {
        // Returns null for every vid, so callers must handle an absent host info.
        return null;
    }

    @Override
    public boolean isUsedAsTemporaryVm(String vmName, String vmId) {
        // Reports false for every name and id pair, so no virtual machine is treated as temporary.
        return false;
    }

    @Override
    public boolean isUsedAsTemporaryStorage(String storageName, String storageId) {
        // Reports false for every name and id pair, so no storage is treated as temporary.
        return false;
    }

}
