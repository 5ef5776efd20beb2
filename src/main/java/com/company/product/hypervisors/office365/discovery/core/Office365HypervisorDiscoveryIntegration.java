/*
 * Adapts the generic HypervisorDiscoveryIntegration contract to the injected
 * Office365DiscoveryService. Discovery-item refreshes, per-source refreshes, orphan refresh,
 * removal checks, removal and support-information collection are forwarded to that service. Where
 * a call is wrapped, Office365DiscoveryServiceException is rethrown as
 * HypervisorDiscoveryServiceException, so callers see the interface's checked exception type.
 * Virtual machine, storage, snapshot and network operations throw FeatureNotSupportedException,
 * and the remaining host-oriented calls return null or false or do nothing. Generic items and
 * requests are cast to the Office 365 model types, so passing an item of any other kind fails with
 * ClassCastException. The class keeps no state beyond the injected service.
 */
package com.company.product.hypervisors.office365.discovery.core;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.services.certificate.core.model.Certificate;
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
import com.company.product.utils.Utils;

import java.net.ConnectException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Office365HypervisorDiscoveryIntegration implements HypervisorDiscoveryIntegration {
    /**
     * Sole collaborator, injected by Spring; every delegating method below depends on it being
     * set.
     */
    @Autowired
    private Office365DiscoveryService office365DiscoveryService;

    @Override
    public void refreshOrphanedDiscoveryItems(final MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervisorDiscoveryServiceException {
        // Wrapped so the service's own checked exception surfaces as the type the interface
        // declares.
        try {
            office365DiscoveryService.refreshOrphanedDiscoveryItems(reason);
        } catch (Office365DiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public DescribeExceptionResponse describeException(final Throwable cause) {
        // GENERIC is the fallback. ConnectException is tested before the authorization check, so a
        // connection failure is always reported as CONNECTION. The description is computed the
        // same way whatever type is chosen.
        DescribeExceptionResponse.EXCEPTION_TYPE type = DescribeExceptionResponse.EXCEPTION_TYPE.GENERIC;
        String description = Utils.getDescription(cause);
        if (cause instanceof ConnectException) {
            type = DescribeExceptionResponse.EXCEPTION_TYPE.CONNECTION;
        } else if (Office365Utils.isNotAuthorizedException(cause)) {
            type = DescribeExceptionResponse.EXCEPTION_TYPE.AUTHORIZATION;
        }
        return new DescribeExceptionResponse(type, description);
    }

    /**
     * Callers get null here instead of an exception, unlike the Storage and VirtualMachine refresh
     * overloads, which throw FeatureNotSupportedException.
     */
    @Override
    public VirtualHost refresh(VirtualHost host) throws HypervisorDiscoveryServiceException {
        return null;
    }

    @Override
    public String getDiFromVirtualHost(VirtualHost vHost) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public Collection<? extends VirtualHost> getClusterContents(VirtualCluster vCluster) throws HypervisorDiscoveryServiceException {
        return null;
    }

    /**
     * Deliberately a silent no-op: power-state changes have no meaning for Office 365 items, and
     * no exception is raised.
     */
    @Override
    public void changeVmPowerState(ChangeVmPowerStateRequest request) throws HypervisorDiscoveryServiceException {

    }

    /**
     * Silent no-op for the same reason as changeVmPowerState.
     */
    @Override
    public void refreshVmPowerState(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {

    }

    @Override
    public void refresh(RefreshRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // copyTo moves the generic request fields into the service-specific request before the
            // item is attached. The cast is outside the catch, so a non-Office365DiscoveryItem
            // raises an unwrapped ClassCastException.
            RefreshDiscoveryItemRequest serviceRequest = request.copyTo(new RefreshDiscoveryItemRequest())
                    .setDiscoveryItem((Office365DiscoveryItem) request.getDiscoveryItem());
            office365DiscoveryService.refresh(serviceRequest);
        } catch (Office365DiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refreshAll(RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // Same copy as in refresh(RefreshRequest), but no item is attached because the service
            // refreshes every discovery item.
            RefreshAllDiscoveryItemsRequest serviceRequest = request.copyTo(new RefreshAllDiscoveryItemsRequest());
            office365DiscoveryService.refreshAll(serviceRequest);
        } catch (Office365DiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public Storage refresh(Storage storage) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public VirtualMachine refresh(VirtualMachine virtualMachine, StopListener stopListener) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    /**
     * Sources are handled one at a time in iteration order. An empty collection does nothing, and
     * a null collection throws NullPointerException from the loop.
     */
    @Override
    public void refresh(Collection<SourceItem> sources, StopListener stopListener) throws HypervisorDiscoveryServiceException {
        try {
            for (SourceItem source : sources) {
                // Checked before each source, so a stop lets the current source finish and skips
                // the rest. The method then returns normally, with no error. A null listener never
                // stops the loop.
                if (stopListener != null && stopListener.isStopped()) {
                    return;
                }
                // Each source is dispatched on its runtime type to the matching service overload,
                // and the listener is passed on so long refreshes can also stop.
                if (source instanceof ExchangeMailbox) {
                    office365DiscoveryService.refresh((ExchangeMailbox) source, stopListener);
                } else if (source instanceof OneDrive) {
                    office365DiscoveryService.refresh((OneDrive) source, stopListener);
                } else if (source instanceof Team) {
                    office365DiscoveryService.refresh((Team) source, stopListener);
                } else if (source instanceof SharePoint) {
                    office365DiscoveryService.refresh((SharePoint) source, stopListener);
                } else {
                    // Any other source type aborts the loop here. Sources already processed stay
                    // refreshed, and later ones are not touched.
                    throw new FeatureNotSupportedException();
                }
            }
        } catch (Office365DiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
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
    public OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        // The cast assumes the item belongs to this integration; the service's result is returned
        // unchanged.
        return office365DiscoveryService.canRemove((Office365DiscoveryItem) discoveryItem);
    }

    @Override
    public OperationCheckResponse canRemoveDependentTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        // A fixed, non-blocking response built from an empty list, null and true, whatever the
        // item. Office 365 items are not checked for dependent transporters.
        return new OperationCheckResponse(Collections.emptyList(), null, true);
    }

    @Override
    public ListTransporterHostResponse getDependentAssignedTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public void remove(RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
        // The service removes the item, and it is cast the same way as in canRemove.
        office365DiscoveryService.remove((Office365DiscoveryItem) request.getDiscoveryItem());
    }

    @Override
    public void destroyVirtualMachine(DestroyVirtualMachineRequest request) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervisorDiscoveryServiceException {
        try {
            // Wrapped like the refresh calls so that the interface's exception type is kept.
            return office365DiscoveryService.collectSupportInformationForHosts();
        } catch (Office365DiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public DoVmSnapshotActionResponse doVmSnapshotAction(DoVmSnapshotActionRequest request) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public List<VirtualMachine> getVirtualMachines(GetVirtualMachinesRequest request) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public void destroyNetwork(Identifiable targetLu, String networkUuid) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    /**
     * No host lookup is done; every vid yields null.
     */
    @Override
    public HostInfo getHostInfoByVid(String vid) throws HypervisorDiscoveryServiceException {
        return null;
    }

    @Override
    public boolean isUsedAsTemporaryVm(final String vmName, final String vmId) {
        // Office 365 creates no temporary VMs or storage, so this check and
        // isUsedAsTemporaryStorage always answer false.
        return false;
    }

    @Override
    public boolean isUsedAsTemporaryStorage(final String storageName, final String storageId) {
        return false;
    }

    /**
     * No storage device mapping exists for these items, so this is a no-op.
     */
    @Override
    public void refreshStorageDeviceMapping(DiscoveryItem discoveryItem) {

    }

    @Override
    public OperationCheckResponse canRemove(Certificate certificate) throws HypervisorDiscoveryServiceException {
        // Certificate removal checks are delegated without wrapping or casting.
        return office365DiscoveryService.canRemove(certificate);
    }
}
