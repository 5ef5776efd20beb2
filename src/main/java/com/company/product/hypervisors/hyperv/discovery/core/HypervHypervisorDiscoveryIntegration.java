/*
 * Adapts the generic hypervisor discovery contract to Hyper-V. Most methods cast the generic
 * argument to a Hyper-V model type, delegate to HypervDiscoveryService or another Hyper-V service,
 * and rethrow HypervDiscoveryServiceException as HypervisorDiscoveryServiceException so callers
 * see one exception type. The transporter methods work on the transporters linked to a discovery
 * item: they check whether each can be removed, list the assigned ones, and remove them before the
 * discovery item itself. Several methods return fixed results such as an empty list, null or false
 * without calling any service.
 */
package com.company.product.hypervisors.hyperv.discovery.core;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.services.HypervDiscoveryItemService;
import com.company.product.hypervisors.hyperv.discovery.core.services.NetworkService;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.DestroyNetworkRequest;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostService;
import com.company.product.hypervisors.hyperv.transporter.core.HypervTransporterHostService;
import com.company.product.hypervisors.hyperv.transporter.core.HypervTransporterHostServiceException;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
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

/**
 * Every collaborator is field-injected, so the class only works when Spring creates it; built with
 * new, all fields stay null.
 */
@Component
public class HypervHypervisorDiscoveryIntegration implements HypervisorDiscoveryIntegration {

    @Autowired
    private HypervDiscoveryService hypervDiscoveryService;

    @Autowired
    private TransporterService transporterService;

    @Autowired
    private HypervTransporterHostService hypervTransporterHostService;

    @Autowired
    private HypervDiscoveryItemService hypervDiscoveryItemService;

    @Autowired
    private HostService hostService;

    @Autowired
    private NetworkService networkService;

    @Autowired
    private GenericResolver gr;

    /**
     * Only HypervDiscoveryServiceException is wrapped here; unchecked exceptions from the service
     * pass through unchanged.
     */
    @Override
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervisorDiscoveryServiceException {
        try {
            hypervDiscoveryService.refreshOrphanedDiscoveryItems(reason);
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * The checks run in order and the first match wins, so a cause that is both a connection and
     * an authorization failure is reported as CONNECTION. The description is computed before and
     * apart from the type, so every type carries the same text. For example, a cause that is
     * neither a connection nor an authorization failure and whose message contains the session
     * text becomes PROXY_CONNECTION, and any other cause stays GENERIC.
     */
    @Override
    public DescribeExceptionResponse describeException(Throwable cause) {
        DescribeExceptionResponse.EXCEPTION_TYPE type = DescribeExceptionResponse.EXCEPTION_TYPE.GENERIC;
        String description = Utils.getDescription(cause);
        if (Utils.isConnectionException(cause) || HypervUtils.isConnectionPoolException(cause)) {
            type = DescribeExceptionResponse.EXCEPTION_TYPE.CONNECTION;
        } else if (HypervUtils.isNotAuthorizedException(cause)) {
            type = DescribeExceptionResponse.EXCEPTION_TYPE.AUTHORIZATION;
        } else if (cause.getMessage() != null && cause.getMessage().contains("Session wasn't succesfully initialized...")) {
            type = DescribeExceptionResponse.EXCEPTION_TYPE.PROXY_CONNECTION;
        }
        return new DescribeExceptionResponse(type, description);
    }

    /**
     * The generic request's common fields are copied into a Hyper-V request, and its discovery
     * item is cast to HypervDiscoveryItem. A discovery item of another hypervisor fails that cast
     * with a ClassCastException, which the catch does not wrap.
     */
    @Override
    public void refresh(RefreshRequest request) throws HypervisorDiscoveryServiceException {
        try {
            RefreshDiscoveryItemRequest serviceRequest = request.copyTo(new RefreshDiscoveryItemRequest())
                    .setDiscoveryItem((HypervDiscoveryItem) request.getDiscoveryItem());
            hypervDiscoveryService.refresh(serviceRequest);
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * The copied request carries no discovery item, unlike the single refresh above; only the
     * fields that copyTo transfers reach the service.
     */
    @Override
    public void refreshAll(RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
        try {
            RefreshAllDiscoveryItemsRequest serviceRequest = request.copyTo(new RefreshAllDiscoveryItemsRequest());
            hypervDiscoveryService.refreshAll(serviceRequest);
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Plain delegation: the service's returned Storage is passed back, and only its checked
     * exception is wrapped.
     */
    @Override
    public Storage refresh(Storage storage) throws HypervisorDiscoveryServiceException {
        try {
            return hypervDiscoveryService.refresh(storage);
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * The type is checked before the cast so that a non-Hyper-V machine gets
     * FeatureNotSupportedException rather than a ClassCastException. Whether the catch below wraps
     * that exception depends on its type, since only HypervDiscoveryServiceException is caught.
     */
    @Override
    public VirtualMachine refresh(VirtualMachine virtualMachine, StopListener stopListener) throws HypervisorDiscoveryServiceException {
        try {
            if (!(virtualMachine instanceof com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine))
                throw new FeatureNotSupportedException();
            return hypervDiscoveryService.refresh((com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine) virtualMachine, stopListener);
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Every item is checked before the service is called, so one non-Hyper-V item stops the whole
     * batch and no item is refreshed. An empty collection passes the check and is still handed to
     * the service. Unlike the single-item variant, the catch takes any Throwable, so
     * FeatureNotSupportedException also comes out wrapped.
     */
    @Override
    public void refresh(Collection<SourceItem> sourceItems, StopListener stopListener) throws HypervisorDiscoveryServiceException {
        try {
            for (SourceItem vm : sourceItems) {
                if (!(vm instanceof com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine))
                    throw new FeatureNotSupportedException();
            }
            // The raw Collection cast bypasses generics; the loop above guarantees each element is
            // a Hyper-V VirtualMachine.
            hypervDiscoveryService.refresh((Collection) sourceItems, stopListener);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * There is no instanceof guard, so a non-Hyper-V machine fails the cast with an unwrapped
     * ClassCastException.
     */
    @Override
    public boolean exists(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        try {
            return hypervDiscoveryService.exists((com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine) virtualMachine);
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * The SourceItem is cast directly to the Hyper-V VirtualMachine model, so any other source
     * item fails with an unwrapped ClassCastException.
     */
    @Override
    public boolean isRunning(SourceItem sourceItem) throws HypervisorDiscoveryServiceException {
        try {
            return hypervDiscoveryService.isRunning((com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine) sourceItem);
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Unlike most methods here, this has no try block; the response and any exception come
     * straight from the service.
     */
    @Override
    public OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        return hypervDiscoveryService.canRemove((HypervDiscoveryItem) discoveryItem);
    }

    /**
     * Each transporter of the discovery item is asked whether it can be removed while ignoring the
     * hosts of this discovery item it serves, since those hosts go away with the item. The loop
     * returns the first response that denies removal. If none denies, it returns the last
     * transporter's response. For example, with transporters T1 and T2, if T1 serves hosts A in
     * this item and B elsewhere, only A's vid is skipped; if T1 is refused, T2 is never checked.
     */
    @Override
    public OperationCheckResponse canRemoveDependentTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            List<TransporterHost> transporterHosts = hypervTransporterHostService.getTransportersByDi((HypervDiscoveryItem) discoveryItem);
            if (transporterHosts.isEmpty()) {
                // With no transporters there is nothing to block removal, so an empty, proceedable
                // response is returned without reading hosts.
                return new OperationCheckResponse(Collections.emptyList(), null, true);
            }
            List<HypervHost> allHosts = hostService.getByDiscoveryItem((HypervDiscoveryItem) discoveryItem);
            OperationCheckResponse result = null;
            for (TransporterHost th : transporterHosts) {
                List<HypervHost> hostsInDiUsingTransporter = new ArrayList<>();
                for (HypervHost hypervHost : hypervTransporterHostService.getHypervHosts(th)) {
                    // Membership relies on HypervHost equality between the two host lists; hosts
                    // the transporter serves in other discovery items are left out.
                    if (allHosts.contains(hypervHost)) {
                        hostsInDiUsingTransporter.add(hypervHost);
                    }
                }
                List<String> skippedVidList = hostsInDiUsingTransporter.stream().map(InventoryTypeService::toVid).collect(Collectors.toList());
                // The flag reflects the discovery item's assignment, not the transporter's, so it
                // has the same value in every iteration.
                boolean fromMasterTenant = MultiTenantUtils.isAssignedDiscoveryItem(discoveryItem);
                result = transporterService.canRemove(new CanRemoveTransporterRequest()
                        .setTransporterHost(th)
                        .setSkippedVidList(skippedVidList)
                        .setFromMasterTenant(fromMasterTenant));
                if (!result.isCanProceed()) {
                    return result;
                }
            }
            // This is reached only with a non-empty transporter list whose checks all allowed
            // removal, so the result is the last transporter's non-null response.
            return result;
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Only transporters that count as assigned are kept, and their master-tenant vids are
     * returned. A discovery item without such transporters yields an empty list. Every failure,
     * including a failed cast, is wrapped.
     */
    @Override
    public ListTransporterHostResponse getDependentAssignedTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            List<TransporterHost> transportersByDi = hypervTransporterHostService.getTransportersByDi((HypervDiscoveryItem) discoveryItem);
            List<String> collect = transportersByDi.stream().filter(t1-> MultiTenantUtils.isAssignedTransporter(t1))
                    .map(t1-> t1.getMasterTenantVid())
                    .collect(Collectors.toList());
            return new ListTransporterHostResponse(collect);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Removal order is the item's transporters when requested, then its VM agents, then the
     * discovery item itself. Each transporter removal is synchronous, so all of them finish before
     * the item is removed. If any removal throws, the rest, including the discovery item, are not
     * removed.
     */
    @Override
    public void remove(RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
        try {
            if (request.isRemoveTransporter()) {
                for (TransporterHost host : hypervTransporterHostService.getTransportersByDi((HypervDiscoveryItem) request.getDiscoveryItem())) {
                    RemoveTransporterRequest removeTransporterRequest = new RemoveTransporterRequest()
                            .setInstance(host)
                            .setDestroy(request.isUninstallTransporter());
                    // Synchronous removal makes a failure surface here as an exception, which
                    // stops the sequence before the discovery item is deleted.
                    removeTransporterRequest.setAsync(false);
                    transporterService.remove(removeTransporterRequest);
                }
            }

            // VM agents are removed whether or not isRemoveTransporter is set, and they are never
            // destroyed.
            for (TransporterHost host : hypervTransporterHostService.getVmAgentsByDi((HypervDiscoveryItem) request.getDiscoveryItem())) {
                RemoveTransporterRequest removeTransporterRequest = new RemoveTransporterRequest()
                        .setInstance(host)
                        .setDestroy(false);
                removeTransporterRequest.setAsync(false);
                transporterService.remove(removeTransporterRequest);
            }

            hypervDiscoveryService.remove((HypervDiscoveryItem) request.getDiscoveryItem());
        } catch (TransporterServiceException | HypervTransporterHostServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * The generic request is rebuilt as the Hyper-V request type with the machine cast to the
     * Hyper-V model. The volatile-object-on-failure flag is copied over, so the service sees the
     * caller's choice.
     */
    @Override
    public void destroyVirtualMachine(DestroyVirtualMachineRequest request) throws HypervisorDiscoveryServiceException {
        try {
            com.company.product.hypervisors.hyperv.discovery.core.call.DestroyVirtualMachineRequest destroyVirtualMachineRequest
                    = new com.company.product.hypervisors.hyperv.discovery.core.call.DestroyVirtualMachineRequest()
                    .setVirtualMachine((com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine) request.getVirtualMachine());
            destroyVirtualMachineRequest.setCreateVolatileObjectOnFailure(request.isCreateVolatileObjectOnFailure());
            hypervDiscoveryService.destroyVirtualMachine(destroyVirtualMachineRequest);
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * As with virtual machines, the instanceof guard turns a non-Hyper-V host into
     * FeatureNotSupportedException instead of a cast failure.
     */
    @Override
    public VirtualHost refresh(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        try {
            if (!(virtualHost instanceof HypervHost))
                throw new FeatureNotSupportedException();
            return hypervDiscoveryService.refresh((HypervHost) virtualHost);
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * The body is empty, so nothing is refreshed for any discovery item.
     */
    @Override
    public void refreshStorageDeviceMapping(DiscoveryItem discoveryItem) {
        //No need for Hyper-V
    }

    /**
     * Returns the vid of the discovery item that owns the host. The closure casts the result of
     * gr.reattach to HypervHost before reading its discovery item. The outer catch wraps every
     * failure, including the ClassCastException thrown for a non-Hyper-V host.
     */
    @Override
    public String getDiFromVirtualHost(final VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    HypervHost host = (HypervHost) gr.reattach(virtualHost);
                    // The unchecked cast to T lets the vid String come back through the generic
                    // closure signature.
                    return (T) InventoryTypeService.toVid(host.getDiscoveryItem());
                }
            });
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Always an empty list, whatever cluster is passed, and no service is called.
     */
    @Override
    public Collection<VirtualHost> getClusterContents(VirtualCluster virtualCluster) throws HypervisorDiscoveryServiceException {
        return Collections.emptyList();
    }

    /**
     * The generic request is passed to the service unchanged, with no cast or type check here.
     */
    @Override
    public void changeVmPowerState(ChangeVmPowerStateRequest request) throws HypervisorDiscoveryServiceException {
        try {
            hypervDiscoveryService.changeVmPowerState(request);
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * The machine is cast without a guard, so a non-Hyper-V machine fails with an unwrapped
     * ClassCastException.
     */
    @Override
    public void refreshVmPowerState(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        try {
            hypervDiscoveryService.refreshVmPowerState((com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine) virtualMachine);
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Takes no arguments; the response comes straight from the service, and only its checked
     * exception is wrapped.
     */
    @Override
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervisorDiscoveryServiceException {
        try {
            return hypervDiscoveryService.collectSupportInformationForHosts();
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * The request and response are passed through unchanged; only HypervDiscoveryServiceException
     * is wrapped.
     */
    @Override
    public DoVmSnapshotActionResponse doVmSnapshotAction(DoVmSnapshotActionRequest request) throws HypervisorDiscoveryServiceException {
        try {
            return hypervDiscoveryService.doVmSnapshotAction(request);
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * convertFrom turns the service's list of Hyper-V machines into a List of the generic
     * VirtualMachine type.
     */
    @Override
    public List<VirtualMachine> getVirtualMachines(GetVirtualMachinesRequest request) throws HypervisorDiscoveryServiceException {
        try {
            return CollectionUtils.convertFrom(hypervDiscoveryService.getVirtualMachines(request));
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Always returns null for any vid, so callers must handle a null HostInfo.
     */
    @Override
    public HostInfo getHostInfoByVid(String vid) {
        return null;
    }

    /**
     * Always false, whatever name and id are given.
     */
    @Override
    public boolean isUsedAsTemporaryVm(String vmName, String vmId) {
        return false;
    }

    /**
     * Always false, whatever name and id are given.
     */
    @Override
    public boolean isUsedAsTemporaryStorage(String storageName, String storageId) {
        return false;
    }

    /**
     * Only a HypervHost target is accepted; any other Identifiable gets
     * FeatureNotSupportedException before a request is built.
     */
    @Override
    public void destroyNetwork(Identifiable targetLu, String networkUuid) throws HypervisorDiscoveryServiceException {
        try {
            if (!(targetLu instanceof HypervHost))
                throw new FeatureNotSupportedException();

            DestroyNetworkRequest destroyRequest = new DestroyNetworkRequest()
                    .setNetworkUuid(networkUuid)
                    .setHost((HypervHost) targetLu);

            networkService.destroyNetwork(destroyRequest);
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Wrapping the result in a new ArrayList widens the element type to DiscoveryItem and returns
     * a list separate from the service's.
     */
    @Override
    public List<DiscoveryItem> getDiscoveryItemsViaProxyTransporter(TransporterHost proxyTransporter) throws HypervisorDiscoveryServiceException {
        try {
            return new ArrayList<>(hypervDiscoveryItemService.getByProxyTransporter(proxyTransporter));
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * The count is for HypervDiscoveryItem records whose proxyTransporterVid equals the
     * transporter's vid; the null argument is passed as given.
     */
    @Override
    public int countDiscoveryItemsViaProxyTransporter(TransporterHost proxyTransporter) throws HypervisorDiscoveryServiceException {
        try {
            return gr.getInstanceCount(HypervDiscoveryItem.class, null, "proxyTransporterVid", InventoryTypeService.toVid(proxyTransporter));
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }
}
