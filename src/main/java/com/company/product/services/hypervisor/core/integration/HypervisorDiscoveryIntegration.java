/*
 * Declares what each platform supplies so a caller can route discovery work by hypervisor type:
 * refreshing items one at a time, in groups or all at once, checking and carrying out removals,
 * power and snapshot actions, and lookups of hosts, cluster contents and temporary items.
 * RefreshSourceItemOperation fetches an implementation by type and passes it one group of source
 * items with a stop listener. The default methods return null, an empty list or zero. Only
 * platforms that use credentials, certificates or proxy transporters need to override them.
 */
package com.company.product.services.hypervisor.core.integration;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.services.certificate.core.model.Certificate;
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
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VirtualCluster;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The discovery of one platform (a hypervisor, a cloud, physical machines, a storage array or an
 * application), registered for its hypervisor type. The discovery service routes every call about
 * an item to the integration of the item's type.
 */
public interface HypervisorDiscoveryIntegration {

    /**
     * Removes the discovery items that no tenant or master item refers to any more.
     */
    void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervisorDiscoveryServiceException;

    /**
     * Takes any Throwable, not only this service's exception, so callers can pass failures from
     * anywhere in the discovery path.
     */
    DescribeExceptionResponse describeException(Throwable cause);

    void refresh(RefreshRequest request) throws HypervisorDiscoveryServiceException;

    void refreshAll(RefreshAllRequest request) throws HypervisorDiscoveryServiceException;

    /**
     * The overloads for one storage, machine or host return the item. Callers should keep using
     * the returned one, since it need not be the instance passed in.
     */
    Storage refresh(Storage storage) throws HypervisorDiscoveryServiceException;

    VirtualMachine refresh(VirtualMachine virtualMachine, StopListener stopListener) throws HypervisorDiscoveryServiceException;

    /**
     * This is the group form that RefreshSourceItemOperation calls with the items of one
     * hypervisor type. The stop listener is passed along unchanged.
     */
    void refresh(Collection<SourceItem> sourceItems, StopListener stopListener) throws HypervisorDiscoveryServiceException;

    VirtualHost refresh(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException;

    boolean exists(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException;

    boolean isRunning(SourceItem sourceItem) throws HypervisorDiscoveryServiceException;

    /**
     * AbstractRemoveOperation builds the same kind of OperationCheckResponse: the dependent items,
     * then a flag that allows the removal only when that list is empty.
     */
    OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException;

    /**
     * What of this hypervisor kind blocks removing the credential; null when nothing uses it.
     */
    default OperationCheckResponse canRemove(Credential credential) throws HypervisorDiscoveryServiceException {
        // A platform that keeps this default answers with null rather than an empty response, so
        // callers must check for null before reading the result.
        return null;
    }

    /**
     * What of this hypervisor kind blocks removing the certificate; null when nothing uses it.
     */
    default OperationCheckResponse canRemove(Certificate certificate) throws HypervisorDiscoveryServiceException {
        return null;
    }

    OperationCheckResponse canRemoveDependentTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException;

    ListTransporterHostResponse getDependentAssignedTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException;

    void remove(RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException;

    void destroyVirtualMachine(DestroyVirtualMachineRequest request) throws HypervisorDiscoveryServiceException;

    /**
     * Unlike its neighbours it declares no checked exception, so any failure surfaces only as an
     * unchecked one.
     */
    void refreshStorageDeviceMapping(DiscoveryItem discoveryItem);

    /**
     * The vid of the discovery item that the host was found through.
     */
    String getDiFromVirtualHost(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException;

    Collection<? extends VirtualHost> getClusterContents(VirtualCluster virtualCluster) throws HypervisorDiscoveryServiceException;

    void changeVmPowerState(ChangeVmPowerStateRequest request) throws HypervisorDiscoveryServiceException;

    void refreshVmPowerState(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException;

    CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervisorDiscoveryServiceException;

    DoVmSnapshotActionResponse doVmSnapshotAction(DoVmSnapshotActionRequest request) throws HypervisorDiscoveryServiceException;

    List<VirtualMachine> getVirtualMachines(GetVirtualMachinesRequest request) throws HypervisorDiscoveryServiceException;

    /**
     * How the plugin reaches the host of the item with this vid.
     */
    HostInfo getHostInfoByVid(String vid) throws HypervisorDiscoveryServiceException;

    /**
     * Whether the machine is one that the product made for its own use and removes again.
     */
    boolean isUsedAsTemporaryVm(String vmName, String vmId);

    /**
     * Storage counterpart of the temporary-machine check above. Neither of the two declares a
     * checked exception.
     */
    boolean isUsedAsTemporaryStorage(String storageName, String storageId);

    void destroyNetwork(Identifiable targetLu, String networkUuid) throws HypervisorDiscoveryServiceException;

    /**
     * The discovery items reached through the proxy transporter; none for platforms without proxy
     * transporters.
     */
    default List<DiscoveryItem> getDiscoveryItemsViaProxyTransporter(TransporterHost proxyTransporter) throws HypervisorDiscoveryServiceException {
        // Collections.emptyList is immutable, so a caller that wants to add items must copy the
        // list first.
        return Collections.emptyList();
    }

    /**
     * Returns 0, which agrees with the default list above. Overriding only one of the two would
     * let the count and the list size differ.
     */
    default int countDiscoveryItemsViaProxyTransporter(TransporterHost proxyTransporter) throws HypervisorDiscoveryServiceException {
        return 0;
    }

    /**
     * The discovery items whose work the transporter does; none unless the platform ties
     * transporters to its items.
     */
    default List<DiscoveryItem> getDiscoveryItemsUsingTransporter(TransporterHost transporterHost) throws HypervisorDiscoveryServiceException {
        // The same immutable empty list as the proxy query, so callers must copy it before adding.
        return Collections.emptyList();
    }
}
