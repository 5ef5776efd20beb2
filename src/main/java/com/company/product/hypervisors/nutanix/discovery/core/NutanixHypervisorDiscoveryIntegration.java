/*
 * Adapts the generic hypervisor discovery contract to the Nutanix services. Most operations check
 * or cast generic objects to Nutanix model types and pass them to the discovery, host or network
 * service. Where the service throws NutanixDiscoveryServiceException, it is rewrapped as
 * HypervisorDiscoveryServiceException so callers deal with a single checked exception type.
 * Operations Nutanix does not offer either throw FeatureNotSupportedException or return a fixed
 * answer. The class keeps no state of its own beyond its injected collaborators, so calls need no
 * particular order.
 */
package com.company.product.hypervisors.nutanix.discovery.core;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.services.HostService;
import com.company.product.hypervisors.nutanix.discovery.core.services.NetworkService;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.DestroyNetworkRequest;
import com.company.product.hypervisors.nutanix.plugin.NutanixPluginDtoHelperService;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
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
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring bean whose collaborators are filled in by field injection; it holds no mutable state, so
 * the instance is shared across callers.
 */
@Component
public class NutanixHypervisorDiscoveryIntegration implements HypervisorDiscoveryIntegration {

    /**
     * Receives nearly every call; the host and network services are used only for cluster contents
     * and network removal.
     */
    @Autowired
    private NutanixDiscoveryService nutanixDiscoveryService;

    @Autowired
    private HostService hostService;

    @Autowired
    private NetworkService networkService;

    /**
     * Turns a Nutanix discovery item into the plugin-facing HostInfo returned by getHostInfoByVid.
     */
    @Autowired
    protected NutanixPluginDtoHelperService nutanixPluginDtoHelperService;

    /**
     * Handed to InventoryUtils.get so an inventory object can be looked up by its vid string.
     */
    @Autowired
    private GenericResolver gr;

    @Override
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervisorDiscoveryServiceException {
        try {
            nutanixDiscoveryService.refreshOrphanedDiscoveryItems(reason);
        }
        catch(NutanixDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Sorts a failure into CONNECTION, AUTHORIZATION or GENERIC and always keeps its text
     * description. The connection test runs first, so an exception that passes both tests is
     * reported as CONNECTION. For example, an authorization failure that is not a connection error
     * gives AUTHORIZATION, and anything matching neither test stays GENERIC.
     */
    @Override
    public DescribeExceptionResponse describeException(Throwable itThrowAnException) {
        DescribeExceptionResponse.EXCEPTION_TYPE type = DescribeExceptionResponse.EXCEPTION_TYPE.GENERIC;
        String description = Utils.getDescription(itThrowAnException);

        if((Utils.isConnectionException(itThrowAnException))) {
            type = DescribeExceptionResponse.EXCEPTION_TYPE.CONNECTION;
        }
        else if(NutanixUtils.isNotAuthorizedException(itThrowAnException)) {
            type = DescribeExceptionResponse.EXCEPTION_TYPE.AUTHORIZATION;
        }
        return new DescribeExceptionResponse(type, description);
    }

    @Override
    public void refresh(RefreshRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // copyTo moves the generic request fields into the Nutanix request, and the item is
            // then attached by cast. A discovery item that is not a NutanixDiscoveryItem causes a
            // ClassCastException, which this catch block does not wrap.
            RefreshDiscoveryItemRequest serviceRequest = request.copyTo(new RefreshDiscoveryItemRequest())
                    .setDiscoveryItem((NutanixDiscoveryItem)request.getDiscoveryItem());
            nutanixDiscoveryService.refresh(serviceRequest);
        }
        catch(NutanixDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refreshAll(RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // Unlike single refresh, no discovery item is attached; only the copied generic fields
            // reach the service.
            RefreshAllDiscoveryItemsRequest serviceRequest = request.copyTo(new RefreshAllDiscoveryItemsRequest());
            nutanixDiscoveryService.refreshAll(serviceRequest);
        }
        catch(NutanixDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public Storage refresh(Storage storage) throws HypervisorDiscoveryServiceException {
        try {
            return nutanixDiscoveryService.refresh(storage);
        } catch (NutanixDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * The type check comes before the cast, so a non-Nutanix machine gives
     * FeatureNotSupportedException rather than a ClassCastException.
     */
    @Override
    public VirtualMachine refresh(VirtualMachine virtualMachine, StopListener listener) throws HypervisorDiscoveryServiceException {
        try {
            if (virtualMachine instanceof com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine) {
                return nutanixDiscoveryService.refresh((com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine) virtualMachine, listener);
            }
            throw new FeatureNotSupportedException();
        } catch (NutanixDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refresh(Collection<SourceItem> vms, StopListener listener) throws HypervisorDiscoveryServiceException {
        try {
            for (SourceItem vm : vms) {
                if (vm instanceof com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine) {
                    nutanixDiscoveryService.refresh((com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine) vm, listener);
                }
                else {
                    throw new FeatureNotSupportedException();
                }
            }
        } catch (NutanixDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Unlike refresh, the cast here is unchecked, so a non-Nutanix machine fails with
     * ClassCastException, which is not wrapped.
     */
    @Override
    public boolean exists(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        try {
            return nutanixDiscoveryService.exists((com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine)virtualMachine);
        } catch (NutanixDiscoveryServiceException ndse) {
            throw new HypervisorDiscoveryServiceException(ndse);
        }
    }

    /**
     * The generic SourceItem must be a Nutanix VirtualMachine; the cast is not guarded.
     */
    @Override
    public boolean isRunning(SourceItem dto) throws HypervisorDiscoveryServiceException {
        try {
            return nutanixDiscoveryService.isRunning((com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine) dto);
        } catch (NutanixDiscoveryServiceException ndse) {
            throw new HypervisorDiscoveryServiceException(ndse);
        }
    }

    /**
     * There is no try block here, so whatever the service throws passes through unwrapped.
     */
    @Override
    public OperationCheckResponse canRemove(DiscoveryItem dto) throws HypervisorDiscoveryServiceException {
        return nutanixDiscoveryService.canRemove((NutanixDiscoveryItem) dto);
    }

    /**
     * Always reports that removal is allowed, with an empty list and a null second argument; the
     * catch only turns a failure while building the response into the declared exception.
     */
    @Override
    public OperationCheckResponse canRemoveDependentTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            return new OperationCheckResponse(Collections.emptyList(), null, true);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Always throws, for every input.
     */
    @Override
    public ListTransporterHostResponse getDependentAssignedTransporters(DiscoveryItem transportersRequest) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    /**
     * Casts without a check and, with no try block, passes service exceptions through unwrapped.
     */
    @Override
    public void remove(RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
        nutanixDiscoveryService.remove((NutanixDiscoveryItem) request.getDiscoveryItem());
    }

    @Override
    public void destroyVirtualMachine(DestroyVirtualMachineRequest destroyServiceRequest) throws HypervisorDiscoveryServiceException {
        try {
            // Only the virtual machine and the volatile-object flag are copied into the Nutanix
            // request; no other field of the generic request is carried over.
            com.company.product.hypervisors.nutanix.discovery.core.call.DestroyVirtualMachineRequest destroyVirtualMachineRequest = new com.company.product.hypervisors.nutanix.discovery.core.call.DestroyVirtualMachineRequest()
                .setVirtualMachine((com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine) destroyServiceRequest.getVirtualMachine());
            destroyVirtualMachineRequest.setCreateVolatileObjectOnFailure(destroyServiceRequest.isCreateVolatileObjectOnFailure());
            nutanixDiscoveryService.destroyVirtualMachine(destroyVirtualMachineRequest);
        } catch (NutanixDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Only NutanixHost instances are refreshed; any other VirtualHost gets
     * FeatureNotSupportedException.
     */
    @Override
    public VirtualHost refresh(VirtualHost vh) throws HypervisorDiscoveryServiceException {
        try {
            if (vh instanceof NutanixHost) {
                return nutanixDiscoveryService.refresh((NutanixHost) vh);
            }
            throw new FeatureNotSupportedException();
        } catch (NutanixDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public String getDiFromVirtualHost(VirtualHost sourceItem) {
        /* Not supported */
        throw new FeatureNotSupportedException();
    }

    /**
     * Only a NutanixCluster is supported. The service returns a wildcard collection, and it is
     * handed back through an unchecked cast, which holds for reading because every element is a
     * VirtualHost.
     */
    @Override
    public Collection<VirtualHost> getClusterContents(VirtualCluster vc) throws HypervisorDiscoveryServiceException {
        if (vc instanceof NutanixCluster) {
            try {
                Collection<? extends VirtualHost> hosts = hostService.getByCluster((NutanixCluster)vc);
                return (Collection<VirtualHost>) hosts;
            } catch (NutanixDiscoveryServiceException e) {
                throw new HypervisorDiscoveryServiceException(e);
            }
        }
        throw new FeatureNotSupportedException();
    }

    @Override
    public void changeVmPowerState(ChangeVmPowerStateRequest powerRequest) throws HypervisorDiscoveryServiceException {
        try {
            // The generic request is passed unchanged; no Nutanix-specific request is built.
            nutanixDiscoveryService.changeVmPowerState(powerRequest);
        }
        catch(NutanixDiscoveryServiceException nde) {
            throw new HypervisorDiscoveryServiceException(nde);
        }
    }

    @Override
    public void refreshVmPowerState(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        try {
            // Same unguarded cast as exists: the machine must be a Nutanix VirtualMachine.
            nutanixDiscoveryService.refreshVmPowerState((com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine) virtualMachine);
        }
        catch(NutanixDiscoveryServiceException nde) {
            throw new HypervisorDiscoveryServiceException(nde);
        }
    }

    @Override
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervisorDiscoveryServiceException {
        try {
            return nutanixDiscoveryService.collectSupportInformationForHosts();
        } catch (NutanixDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public DoVmSnapshotActionResponse doVmSnapshotAction(DoVmSnapshotActionRequest snapshotRequest) throws HypervisorDiscoveryServiceException {
        try {
            return nutanixDiscoveryService.doVmSnapshotAction(snapshotRequest);
        } catch (NutanixDiscoveryServiceException ndse) {
            throw new HypervisorDiscoveryServiceException(ndse);
        }
    }

    @Override
    public List<VirtualMachine> getVirtualMachines(GetVirtualMachinesRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // convertFrom gives the service's Nutanix machine list the generic element type the
            // interface declares.
            return CollectionUtils.convertFrom(nutanixDiscoveryService.getVirtualMachines(request));
        } catch (NutanixDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void destroyNetwork(Identifiable targetLu, String networkUuid) throws HypervisorDiscoveryServiceException {
        try {
            // A network is destroyed only through the cluster that owns it; any other target kind
            // gets FeatureNotSupportedException.
            if (targetLu instanceof NutanixCluster) {
                DestroyNetworkRequest destroyRequest = new DestroyNetworkRequest().setNetworkUuid(networkUuid).setCluster((NutanixCluster)targetLu);
                networkService.destroyNetwork(destroyRequest);
            }
            else {
                throw new FeatureNotSupportedException();
            }
        } catch (NutanixDiscoveryServiceException ndse) {
            throw new HypervisorDiscoveryServiceException(ndse);
        }
    }

    /**
     * The inventory lookup and the conversion of the machine's discovery item run inside one
     * read-only transaction.
     */
    @Override
    @Transactional(readOnly = true)
    public HostInfo getHostInfoByVid(String vid) throws HypervisorDiscoveryServiceException {
        try {
            // The resolver returns an untyped object, so the cast to Identifiable fails at run
            // time if the vid resolves to something else; that failure is wrapped by the catch
            // below.
            Identifiable mightHav = (Identifiable) InventoryUtils.get(gr, vid);

            // Both an unresolved vid (null) and any object that is not a Nutanix VirtualMachine
            // fail the instanceof test and give null, not an exception.
            if (!(mightHav instanceof com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine))
                return null;

            return nutanixPluginDtoHelperService.toPluginType(((com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine)mightHav).getDiscoveryItem());
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Always false, whatever the uuid and discovery item id.
     */
    @Override
    public boolean isUsedAsTemporaryVm(String uuid, String diId) {
        return false;
    }

    /**
     * Always false, whatever the uuid and discovery item id.
     */
    @Override
    public boolean isUsedAsTemporaryStorage(String uuid, String diId) {
        return false;
    }

    /**
     * Intentionally empty: callers may invoke it, and nothing is refreshed.
     */
    @Override
    public void refreshStorageDeviceMapping(DiscoveryItem discoveryItem) {
        // unsupported operation for nutanix
    }
}
