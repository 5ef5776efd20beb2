/*
 * Connects the generic hypervisor discovery contract to AzureDiscoveryService. Refresh requests
 * are rebuilt as Azure request types through copyTo, and discovery items are cast to
 * AzureDiscoveryItem before being handed on. AzureDiscoveryServiceException is rewrapped as
 * HypervisorDiscoveryServiceException, so callers only ever see the contract's exception type. The
 * injected service is the only state; the class keeps nothing between calls, so its methods can be
 * called in any order.
 */
package com.company.product.hypervisors.azure.discovery.core;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.hypervisors.azure.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.azure.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.azure.discovery.core.exception.AzureDiscoveryServiceException;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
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
import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Adapts the generic discovery integration to Azure. Only discovery-item refresh, removal and
 * orphan handling are delegated. Host, VM, storage, network and snapshot calls throw
 * FeatureNotSupportedException, and the remaining queries return empty, false or null answers.
 */
@Component
public class AzureHypervisorDiscoveryIntegration
        implements HypervisorDiscoveryIntegration {

    /**
     * Injected by Spring; none of the delegating methods checks it for null, so they all rely on
     * injection having completed.
     */
    @Autowired
    private AzureDiscoveryService azureDiscoveryService;

    @Override
    public void refresh(RefreshRequest request)
            throws HypervisorDiscoveryServiceException {
        try {
            // copyTo moves the shared request fields before the item is set. The cast requires a
            // AzureDiscoveryItem; any other type fails with a ClassCastException, which is not
            // caught here.
            RefreshDiscoveryItemRequest serviceRequest = request.copyTo(new RefreshDiscoveryItemRequest())
                    .setDiscoveryItem((AzureDiscoveryItem) request.getDiscoveryItem());
            // Only AzureDiscoveryServiceException is caught and rewrapped below; any other
            // exception from the service passes through unchanged.
            azureDiscoveryService.refresh(serviceRequest);
        } catch (AzureDiscoveryServiceException e) {
            // The service exception is kept as the cause, so its message and stack trace stay
            // reachable from the wrapper.
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Same conversion and wrapping as the single-item refresh, but with no downcast, so any
     * RefreshAllRequest is accepted.
     */
    @Override
    public void refreshAll(RefreshAllRequest request)
            throws HypervisorDiscoveryServiceException {
        try {
            // Carries only the fields that copyTo moves. No discovery item is set, since every
            // item is refreshed.
            RefreshAllDiscoveryItemsRequest serviceRequest = request.copyTo(new RefreshAllDiscoveryItemsRequest());
            azureDiscoveryService.refreshAll(serviceRequest);
        } catch (AzureDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Unsupported for Azure: every call throws FeatureNotSupportedException, whatever storage is
     * passed, including null.
     */
    @Override
    public Storage refresh(Storage storage) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    /**
     * Throws before the stop listener is touched, so no stop notification is ever sent.
     */
    @Override
    public VirtualMachine refresh(VirtualMachine virtualMachine, StopListener stopListener) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    /**
     * Does nothing, so a batch of source items is accepted without error.
     */
    @Override
    public void refresh(Collection<SourceItem> collection, StopListener stopListener) throws HypervisorDiscoveryServiceException {

    }

    /**
     * Always false, so callers see every virtual machine as absent.
     */
    @Override
    public boolean exists(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        // The argument is never read, so null is accepted too.
        return false;
    }

    /**
     * Reports every source item, null included, as not running, without contacting Azure.
     */
    @Override
    public boolean isRunning(SourceItem sourceItem) throws HypervisorDiscoveryServiceException {
        return false;
    }

    @Override
    public OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        // The cast has the same requirement as in refresh. The check itself comes from the remove
        // operation.
        return azureDiscoveryService.canRemove((AzureDiscoveryItem) discoveryItem);
    }

    @Override
    public OperationCheckResponse canRemoveDependentTransporters(DiscoveryItem discoveryItem)
            throws HypervisorDiscoveryServiceException {
        // Always returns the same response, built from an empty list, null and true; no
        // transporter state is consulted.
        return new OperationCheckResponse(Collections.emptyList(), null, true);
    }

    /**
     * Unlike canRemoveDependentTransporters, which always answers with the same permissive
     * response, this query throws instead of returning an empty answer.
     */
    @Override
    public ListTransporterHostResponse getDependentAssignedTransporters(DiscoveryItem discoveryItem)
            throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    /**
     * There is no exception wrapping here, unlike the refresh methods; whatever the service's
     * remove throws reaches the caller as it is.
     */
    @Override
    public void remove(RemoveDiscoveryItemRequest request)
            throws HypervisorDiscoveryServiceException {
        // Only the discovery item is taken from the request; no other request field is passed on.
        azureDiscoveryService.remove((AzureDiscoveryItem) request.getDiscoveryItem());
    }

    /**
     * Unsupported: the request is not read, and the call always throws.
     */
    @Override
    public void destroyVirtualMachine(DestroyVirtualMachineRequest request)
            throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason)
            throws HypervisorDiscoveryServiceException {
        // Wraps the service exception in a HypervisorDiscoveryServiceException, as both refresh
        // methods do.
        try {
            // The reason is passed on unchanged; this class does not interpret it.
            azureDiscoveryService.refreshOrphanedDiscoveryItems(reason);
        } catch (AzureDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Returns null, so callers get no Azure-specific description and must handle a null
     * response.
     */
    @Override
    public DescribeExceptionResponse describeException(Throwable cause) {
        return null;
    }

    /**
     * Unsupported for Azure: always throws, whatever host is given.
     */
    @Override
    public VirtualHost refresh(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();

    }

    /**
     * Unsupported: always throws FeatureNotSupportedException, and the host is not read.
     */
    @Override
    public String getDiFromVirtualHost(VirtualHost host) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    /**
     * Unsupported, so clusters cannot be expanded into their hosts through this integration.
     */
    @Override
    public Collection<? extends VirtualHost> getClusterContents(VirtualCluster virtualCluster) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    /**
     * Power-state changes are unsupported; the call throws before the request is read.
     */
    @Override
    public void changeVmPowerState(ChangeVmPowerStateRequest request) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    /**
     * Unsupported, like changeVmPowerState.
     */
    @Override
    public void refreshVmPowerState(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervisorDiscoveryServiceException {
        // Returns an empty host list rather than null, so callers can iterate the result directly.
        return new CollectSupportInformationForHostsResponse().setHostInfoList(Collections.emptyList());
    }

    /**
     * Snapshot actions are unsupported; no response object is ever built.
     */
    @Override
    public DoVmSnapshotActionResponse doVmSnapshotAction(DoVmSnapshotActionRequest request) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public List<VirtualMachine> getVirtualMachines(GetVirtualMachinesRequest request) throws HypervisorDiscoveryServiceException {
        // Returns an empty list, never null.
        return Collections.emptyList();
    }

    /**
     * Unsupported: neither the target nor the network uuid is read.
     */
    @Override
    public void destroyNetwork(Identifiable targetLu, String networkUuid)
            throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public HostInfo getHostInfoByVid(String vid) {
        // Always returns null, whatever vid is given.
        return null;
    }

    /**
     * Always false: no VM is treated as temporary, whatever name and id are passed.
     */
    @Override
    public boolean isUsedAsTemporaryVm(String vmName, String vmId) {
        return false;
    }

    /**
     * Always false: no storage is treated as temporary, whatever name and id are passed.
     */
    @Override
    public boolean isUsedAsTemporaryStorage(String storageName, String storageId) {
        return false;
    }

    /**
     * Does nothing for Azure discovery items.
     */
    @Override
    public void refreshStorageDeviceMapping(DiscoveryItem discoveryItem) {

    }
}
