/*
 * Adapts the platform's hypervisor discovery contract to this integration's own discovery service.
 * Refresh calls are copied into the service's request types, and any
 * Hpe3ParDiscoveryServiceException is rewrapped as HypervisorDiscoveryServiceException. Removal is
 * checked and run by the injected remove operation. Support information and orphan recovery both
 * read every discovery item of this type through the generic resolver. Virtual machine, host,
 * cluster, network and snapshot operations throw FeatureNotSupportedException, while a few queries
 * return fixed answers instead of throwing.
 */
package com.company.product.hypervisors.hpe3par.discovery.core;

import com.company.product.hypervisors.hpe3par.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.hpe3par.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.hpe3par.discovery.core.exception.Hpe3ParDiscoveryServiceException;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;
import com.company.product.hypervisors.hpe3par.discovery.core.model.StateInfo;
import com.company.product.hypervisors.hpe3par.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AbstractRequest;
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Hypervisor discovery integration of HPE 3PAR: refreshes and removes its discovery items through
 * Hpe3ParDiscoveryService; the virtual machine operations do not apply to a storage system.
 */
@Component
public class Hpe3ParHypervisorDiscoveryIntegration implements HypervisorDiscoveryIntegration {

    /**
     * Every refresh in this class goes through this service, and it is the only source of the
     * exceptions rewrapped here.
     */
    @Autowired
    private Hpe3ParDiscoveryService hpe3ParDiscoveryService;

    /**
     * Loads all discovery items of this integration's type for support information and orphan
     * refresh.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Decides whether an item may be removed and performs the removal.
     */
    @Autowired
    private RemoveDiscoveryItemOperation removeOperation;

    /**
     * Runs as the request asks (async or not) and reports back through its callback.
     */
    @Override
    public void refresh(RefreshRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // copyTo carries the shared request fields into the new item request. The cast is
            // outside the caught exception type, so an item of another class fails with
            // ClassCastException before the service is reached.
            RefreshDiscoveryItemRequest itemRequest = request.copyTo(new RefreshDiscoveryItemRequest())
                    .setDiscoveryItem((Hpe3ParDiscoveryItem) request.getDiscoveryItem());
            // The async flag is set explicitly so the service honours the caller's choice of
            // running in the background or not.
            itemRequest.setAsync(request.isAsync());
            // The outer request learns the outcome only through this callback: success calls
            // request.success(), and any failure hands the throwable to request.failure().
            itemRequest.setCallback((succeeded, throwable) -> {
                if (succeeded) {
                    request.success();
                } else {
                    request.failure(throwable);
                }
            });
            hpe3ParDiscoveryService.refresh(itemRequest);
        } catch (Hpe3ParDiscoveryServiceException e) {
            // Callers see only the interface's exception type, with the service exception kept as
            // cause; runtime exceptions pass through unwrapped.
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refreshAll(RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // Only the copied fields and the async flag are passed on, and no callback links this
            // request back to the outer one, unlike the single-item refresh.
            RefreshAllDiscoveryItemsRequest itemsRequest = request.copyTo(new RefreshAllDiscoveryItemsRequest());
            itemsRequest.setAsync(request.isAsync());
            hpe3ParDiscoveryService.refreshAll(itemsRequest);
        } catch (Hpe3ParDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        // The decision rests entirely with the remove operation; nothing about the item is checked
        // here.
        return removeOperation.canRun(discoveryItem);
    }

    @Override
    public void remove(RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
        // The cast limits removal to items of this integration's type, and the operation runs
        // directly with no async handling or exception wrapping.
        removeOperation.run((Hpe3ParDiscoveryItem) request.getDiscoveryItem());
    }

    @Override
    public OperationCheckResponse canRemoveDependentTransporters(DiscoveryItem discoveryItem)
            throws HypervisorDiscoveryServiceException {
        // Returns the same response for every item, an empty list, null and true, without looking
        // at the item.
        return new OperationCheckResponse(Collections.emptyList(), null, true);
    }

    /**
     * One entry per host with a known system version, counting the items on it.
     */
    @Override
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts()
            throws HypervisorDiscoveryServiceException {
        // LinkedHashMap keeps hosts in the order the resolver first yields them, and it accepts a
        // null key, so items without a host are grouped together.
        Map<String, HostInfo> hostInfoMap = new LinkedHashMap<>();
        for (Hpe3ParDiscoveryItem di : gr.getAll(Hpe3ParDiscoveryItem.class)) {
            // Items with a blank version are not counted at all, even when another item on the
            // same host has a version.
            if (StringUtils.isBlank(di.getSystemVersion())) {
                continue;
            }
            // Example: items on host a with versions 1, 2 and blank give one entry with hardware
            // version 1 and count 2. The first creates the entry with count 1, the second only
            // increments it, and the third is skipped. The socket count is always 0.
            HostInfo hostInfo = hostInfoMap.get(di.getHost());
            if (hostInfo == null) {
                hostInfoMap.put(di.getHost(), new HostInfo().setHwVersion(di.getSystemVersion()).setSocketCount(0).setVmCount(1));
            } else {
                hostInfo.setVmCount(hostInfo.getVmCount() + 1);
            }
        }
        CollectSupportInformationForHostsResponse response = new CollectSupportInformationForHostsResponse();
        response.setHostInfoList(new ArrayList<>(hostInfoMap.values()));
        return response;
    }

    /**
     * On import every item is refreshed, otherwise only those left updating; one at a time, with
     * alarms, skipping locked items.
     */
    @Override
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason)
            throws HypervisorDiscoveryServiceException {
        for (Hpe3ParDiscoveryItem di : gr.getAll(Hpe3ParDiscoveryItem.class)) {
            // Example: for a reason other than IMPORT, an item with status NONE is skipped and one
            // with UPDATING is refreshed. For IMPORT the short circuit means the state info is
            // never read.
            if (!MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason)
                    && !StateInfo.STATUS.getIntermediateStates().contains(di.getStateInfo().getStatus())) {
                continue;
            }
            RefreshDiscoveryItemRequest itemRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
            // The same settings apply to every item whatever the reason. No callback is set, so
            // this loop learns of a failure only through the exception caught below.
            itemRequest.setAsync(false)
                    .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM)
                    .setSilent(false)
                    .setSkipOnLockFail(true);
            try {
                hpe3ParDiscoveryService.refresh(itemRequest);
            } catch (Hpe3ParDiscoveryServiceException e) {
                // the refresh has reported the failure already; go on with the next item
            }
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
    public void refresh(Collection<SourceItem> sourceItems, StopListener stopListener)
            throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();

    }

    @Override
    public boolean exists(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public boolean isRunning(SourceItem sourceItem) throws HypervisorDiscoveryServiceException {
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
        // Like the other unsupported operations, this throws for every host, so callers cannot
        // rely on it for this integration.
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
        // Power state cannot be refreshed here, so any caller must expect
        // FeatureNotSupportedException rather than a stale or default state.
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
        // Even listing virtual machines throws rather than returning an empty list, so callers
        // must catch the exception instead of checking for emptiness.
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
