/*
 * Adapts the generic hypervisor discovery interface to S3CompatibleDiscoveryService. Generic
 * requests are turned into the service's request types and discovery items are cast to
 * S3CompatibleDiscoveryItem, so an item of another type fails with an unchecked
 * ClassCastException. The service's checked exception is rewrapped as
 * HypervisorDiscoveryServiceException. Methods for virtual machines, hosts, clusters, storage,
 * power state, snapshots and networks either throw FeatureNotSupportedException or return fixed
 * empty, false or null results without calling the service.
 */
package com.company.product.hypervisors.s3compatible.discovery.core;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.hypervisors.s3compatible.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.s3compatible.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.s3compatible.discovery.core.exception.S3CompatibleDiscoveryServiceException;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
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
 * HypervisorDiscoveryIntegration implementation for the s3Compatible plugin.
 */
@Component
public class S3CompatibleHypervisorDiscoveryIntegration implements HypervisorDiscoveryIntegration {

    @Autowired
    private S3CompatibleDiscoveryService s3CompatibleDiscoveryService;

    /**
     * A new RefreshDiscoveryItemRequest is passed to copyTo, and the chained result receives the
     * cast discovery item before the service call; a ClassCastException from the cast is unchecked
     * and escapes the catch below.
     */
    @Override
    public void refresh(RefreshRequest request) throws HypervisorDiscoveryServiceException {
        try {
            RefreshDiscoveryItemRequest serviceRequest = request.copyTo(new RefreshDiscoveryItemRequest())
                    .setDiscoveryItem((S3CompatibleDiscoveryItem) request.getDiscoveryItem());

            s3CompatibleDiscoveryService.refresh(serviceRequest);
        } catch(S3CompatibleDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Same conversion as refresh but with no discovery item set, since the service refreshes all
     * items.
     */
    @Override
    public void refreshAll(RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
        try {
            RefreshAllDiscoveryItemsRequest serviceRequest = request.copyTo(new RefreshAllDiscoveryItemsRequest());

            s3CompatibleDiscoveryService.refreshAll(serviceRequest);
        } catch (S3CompatibleDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Storage, virtual machine and host refreshes are not supported here and throw
     * FeatureNotSupportedException.
     */
    @Override
    public Storage refresh(Storage storage) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public VirtualMachine refresh(VirtualMachine virtualMachine, StopListener stopListener) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    /**
     * Empty body: calls succeed and nothing is refreshed, unlike the single-item refresh
     * overloads, which throw.
     */
    @Override
    public void refresh(Collection<SourceItem> sourceItems, StopListener stopListener) throws HypervisorDiscoveryServiceException {

    }

    /**
     * Returns false for any input without consulting the service, as does isRunning below.
     */
    @Override
    public boolean exists(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        return false;
    }

    @Override
    public boolean isRunning(SourceItem sourceItem) throws HypervisorDiscoveryServiceException {
        return false;
    }

    /**
     * The cast requires an S3CompatibleDiscoveryItem; the service already throws
     * HypervisorDiscoveryServiceException, so nothing is rewrapped.
     */
    @Override
    public OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        return s3CompatibleDiscoveryService.canRemove((S3CompatibleDiscoveryItem) discoveryItem);
    }

    /**
     * Fixed response built from an empty list, null and true; the item is not inspected.
     */
    @Override
    public OperationCheckResponse canRemoveDependentTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        return new OperationCheckResponse(Collections.emptyList(), null, true);
    }

    /**
     * Throws, whereas canRemoveDependentTransporters answers with a fixed response.
     */
    @Override
    public ListTransporterHostResponse getDependentAssignedTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    /**
     * Calls the service's remove directly without running canRemove; the cast has the same type
     * requirement as canRemove.
     */
    @Override
    public void remove(RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
        s3CompatibleDiscoveryService.remove((S3CompatibleDiscoveryItem) request.getDiscoveryItem());
    }

    @Override
    public void destroyVirtualMachine(DestroyVirtualMachineRequest request) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    /**
     * Rewraps the service's checked exception like refresh and refreshAll.
     */
    @Override
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervisorDiscoveryServiceException {
        try {
            s3CompatibleDiscoveryService.refreshOrphanedDiscoveryItems(reason);
        } catch (S3CompatibleDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Returns null for every exception, so callers get no description from this plugin.
     */
    @Override
    public DescribeExceptionResponse describeException(Throwable exception) {
        return null;
    }

    @Override
    public VirtualHost refresh(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public String getDiFromVirtualHost(VirtualHost host) throws HypervisorDiscoveryServiceException {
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

    /**
     * Answers with an empty host info list rather than throwing.
     */
    @Override
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervisorDiscoveryServiceException { return new CollectSupportInformationForHostsResponse().setHostInfoList(Collections.emptyList()); }

    @Override
    public DoVmSnapshotActionResponse doVmSnapshotAction(DoVmSnapshotActionRequest request) throws HypervisorDiscoveryServiceException { throw new FeatureNotSupportedException(); }

    /**
     * Returns an empty list for any request.
     */
    @Override
    public List<VirtualMachine> getVirtualMachines(GetVirtualMachinesRequest request) throws HypervisorDiscoveryServiceException { return Collections.emptyList(); }

    @Override
    public void destroyNetwork(Identifiable targetLu, String networkUuid ) throws HypervisorDiscoveryServiceException { throw new FeatureNotSupportedException(); }

    /**
     * Null for any vid, so callers must handle a missing host info.
     */
    @Override
    public HostInfo getHostInfoByVid(String vid) throws HypervisorDiscoveryServiceException {
        return null;
    }

    /**
     * Both temporary-use checks return false for any name or id.
     */
    @Override
    public boolean isUsedAsTemporaryVm(String vmName, String vmId) {
        return false;
    }

    @Override
    public boolean isUsedAsTemporaryStorage(String storageName, String storageId) {
        return false;
    }

    @Override
    public void refreshStorageDeviceMapping(DiscoveryItem di) {
        // no-op
    }
}
