/*
 * Adapts the generic hypervisor discovery calls to NAS. Refresh requests are copied into
 * NAS-specific requests for NasDiscoveryService, removal and removal checks go to the same
 * service, and the items using a transporter come from NasDiscoveryItemService. The refresh,
 * transporter and orphan calls wrap NAS service exceptions in HypervisorDiscoveryServiceException.
 * Calls about VMs, hosts, clusters, networks, snapshots and storage refresh throw
 * FeatureNotSupportedException. The support information, host info, temporary-use and
 * storage-mapping calls answer with an empty list, null, false or nothing.
 */
package com.company.product.hypervisors.nas.discovery.core;

import com.company.product.hypervisors.nas.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.nas.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.services.NasDiscoveryItemService;
import com.company.product.hypervisors.nas.discovery.core.services.exception.NasDiscoveryItemServiceException;
import com.company.product.hypervisors.nas.discovery.core.services.exception.NasDiscoveryServiceException;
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
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Hypervisor discovery integration of NAS: refreshes and removes NAS discovery items and refreshes
 * file shares through NasDiscoveryService; the virtual machine operations do not apply to NAS.
 */
@Component
public class NasHypervisorDiscoveryIntegration implements HypervisorDiscoveryIntegration {

    /**
     * Target of the refresh, removal, removal-check and orphan calls.
     */
    @Autowired
    private NasDiscoveryService nasDiscoveryService;

    /**
     * Used only to find the NAS items tied to a transporter.
     */
    @Autowired
    private NasDiscoveryItemService nasDiscoveryItemService;

    /**
     * Runs as the request asks (async or not) and reports back through its callback.
     */
    @Override
    public void refresh(RefreshRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // copyTo copies the shared request fields into the NAS request. The item is cast to
            // NasDiscoveryItem, so another item type fails with a ClassCastException, which the
            // catch does not wrap.
            RefreshDiscoveryItemRequest nasRequest = request.copyTo(new RefreshDiscoveryItemRequest())
                    .setDiscoveryItem((NasDiscoveryItem) request.getDiscoveryItem());
            nasRequest.setAsync(request.isAsync());
            // Maps the boolean outcome onto success or failure of the original request, passing
            // the throwable only on failure.
            nasRequest.setCallback((succeeded, throwable) -> {
                if (succeeded) {
                    request.success();
                } else {
                    request.failure(throwable);
                }
            });
            nasDiscoveryService.refresh(nasRequest);
        } catch (NasDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refreshAll(RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // No callback is set here, unlike the single-item refresh, so this method never calls
            // success or failure on the caller's request.
            RefreshAllDiscoveryItemsRequest nasRequest = request.copyTo(new RefreshAllDiscoveryItemsRequest());
            nasRequest.setAsync(request.isAsync());
            nasDiscoveryService.refreshAll(nasRequest);
        } catch (NasDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Refreshes each file share among the items, until the stop listener fires.
     */
    @Override
    public void refresh(Collection<SourceItem> sourceItems, StopListener stopListener)
            throws HypervisorDiscoveryServiceException {
        try {
            for (SourceItem sourceItem : sourceItems) {
                // The stop flag is checked before each item, and the listener is also passed to
                // each share's refresh. A null listener never stops the loop, and shares refreshed
                // before a stop stay refreshed.
                if (stopListener != null && stopListener.isStopped()) {
                    return;
                }
                // Items other than file shares are skipped without error.
                if (sourceItem instanceof NasFileShare) {
                    nasDiscoveryService.refresh((NasFileShare) sourceItem, stopListener);
                }
            }
        } catch (NasDiscoveryServiceException e) {
            // The first share that fails ends the loop, so later shares are not refreshed.
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * A file share counts as running while it is reachable.
     */
    @Override
    public boolean isRunning(SourceItem sourceItem) throws HypervisorDiscoveryServiceException {
        // No service call is made; the answer comes from the item itself.
        return sourceItem.isAccessible();
    }

    @Override
    public OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        // Delegated as is; this class adds no check of its own.
        return nasDiscoveryService.canRemove(discoveryItem);
    }

    @Override
    public void remove(RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
        // The cast relies on a NAS item being passed, and nothing is wrapped here.
        nasDiscoveryService.remove((NasDiscoveryItem) request.getDiscoveryItem());
    }

    @Override
    public OperationCheckResponse canRemoveDependentTransporters(DiscoveryItem discoveryItem)
            throws HypervisorDiscoveryServiceException {
        // Gives the same response for every item, an empty list, a null second value and a true
        // flag, without asking any service.
        return new OperationCheckResponse(Collections.emptyList(), null, true);
    }

    /**
     * The NAS items whose share is reached through the transporter (now or before an edit).
     */
    @Override
    public List<DiscoveryItem> getDiscoveryItemsUsingTransporter(TransporterHost transporterHost)
            throws HypervisorDiscoveryServiceException {
        try {
            // The result is copied into a new list typed as DiscoveryItem.
            return new ArrayList<>(nasDiscoveryItemService.getByTransporter(transporterHost));
        } catch (NasDiscoveryItemServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts()
            throws HypervisorDiscoveryServiceException {
        CollectSupportInformationForHostsResponse response = new CollectSupportInformationForHostsResponse();
        // NAS contributes no host support information; the response always carries an empty list.
        response.setHostInfoList(Collections.<HostInfo>emptyList());
        return response;
    }

    @Override
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason)
            throws HypervisorDiscoveryServiceException {
        try {
            // The reason is passed unchanged to the NAS service.
            nasDiscoveryService.refreshOrphanedDiscoveryItems(reason);
        } catch (NasDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public Storage refresh(Storage storage) throws HypervisorDiscoveryServiceException {
        // This method and the others below that throw FeatureNotSupportedException fail for every
        // input, so callers cannot rely on them for this integration.
        throw new FeatureNotSupportedException();
    }

    @Override
    public VirtualMachine refresh(VirtualMachine virtualMachine, StopListener stopListener)
            throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public boolean exists(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public ListTransporterHostResponse getDependentAssignedTransporters(DiscoveryItem discoveryItem)
            throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public void destroyVirtualMachine(DestroyVirtualMachineRequest request)
            throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public DescribeExceptionResponse describeException(Throwable cause) {
        // GENERIC is the default, and only causes that Utils.isConnectionException recognizes
        // become CONNECTION. In both cases the description is taken from the cause.
        DescribeExceptionResponse.EXCEPTION_TYPE type = DescribeExceptionResponse.EXCEPTION_TYPE.GENERIC;
        String description = Utils.getDescription(cause);
        if (Utils.isConnectionException(cause)) {
            type = DescribeExceptionResponse.EXCEPTION_TYPE.CONNECTION;
        }
        return new DescribeExceptionResponse(type, description);
    }

    /**
     * Does nothing for any item and, unlike the unsupported operations, does not throw.
     */
    @Override
    public void refreshStorageDeviceMapping(DiscoveryItem discoveryItem) {

    }

    @Override
    public VirtualHost refresh(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        // Host, cluster and VM power and snapshot calls below fail the same way for every input
        // and never return a partial answer.
        throw new FeatureNotSupportedException();
    }

    @Override
    public String getDiFromVirtualHost(VirtualHost host) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public Collection<? extends VirtualHost> getClusterContents(VirtualCluster virtualCluster)
            throws HypervisorDiscoveryServiceException {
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
        throw new FeatureNotSupportedException();
    }

    @Override
    public void destroyNetwork(Identifiable targetLu, String networkUuid) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public com.company.product.api.plugin.misc.HostInfo getHostInfoByVid(String vid)
            throws HypervisorDiscoveryServiceException {
        // Returns null for every vid, so callers must handle missing host info.
        return null;
    }

    @Override
    public boolean isUsedAsTemporaryVm(String vmName, String vmId) {
        // Never reports a VM as temporary, and the next method does the same for storage.
        return false;
    }

    @Override
    public boolean isUsedAsTemporaryStorage(String storageName, String storageId) {
        return false;
    }

}
