/*
 * Implements the generic hypervisor discovery integration for AWS by turning each generic call
 * into a call on one injected AwsDiscoveryService. Account-level refreshes copy the shared request
 * fields into AWS request objects. Per-item calls pick the AMI or EC2 path by testing for Ami
 * first and treating every other virtual machine as an Ec2Instance. Failures of type
 * AwsDiscoveryServiceException are rewrapped as HypervisorDiscoveryServiceException, so callers
 * deal with one exception type. Operations tied to hosts, clusters, storages, networks, snapshots
 * and transporters throw FeatureNotSupportedException or return fixed empty, false or null values.
 */
package com.company.product.hypervisors.aws.discovery.core;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.hypervisors.aws.discovery.core.call.DestroyAmiRequest;
import com.company.product.hypervisors.aws.discovery.core.call.DestroyInstanceRequest;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Adapts the generic discovery integration to AWS: accounts are refreshed and removed, and EC2
 * instances and replica AMIs are refreshed, checked, destroyed and powered on or off through the
 * AWS discovery service. AWS has no storages, hosts or clusters.
 */
@Component
public class AwsHypervisorDiscoveryIntegration
        implements HypervisorDiscoveryIntegration {

    /**
     * Injected by Spring. Every AWS call below goes through this one service, and the integration
     * keeps no other state.
     */
    @Autowired
    private AwsDiscoveryService awsDiscoveryService;

    @Override
    public void refresh(RefreshRequest request)
            throws HypervisorDiscoveryServiceException {
        try {
            // copyTo moves the shared request fields before the item is set. The cast requires a
            // AwsDiscoveryItem; any other type fails with a ClassCastException, which is not
            // caught here.
            RefreshDiscoveryItemRequest serviceRequest = request.copyTo(new RefreshDiscoveryItemRequest())
                    .setDiscoveryItem((AwsDiscoveryItem) request.getDiscoveryItem());
            awsDiscoveryService.refresh(serviceRequest);
        } catch (AwsDiscoveryServiceException e) {
            // Only AwsDiscoveryServiceException is rewrapped, with the AWS exception passed as the
            // argument. Runtime exceptions, such as a failed cast, pass through unchanged.
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refreshAll(RefreshAllRequest request)
            throws HypervisorDiscoveryServiceException {
        try {
            // Carries only the fields that copyTo moves. No discovery item is set, since every
            // item is refreshed.
            RefreshAllDiscoveryItemsRequest serviceRequest = request.copyTo(new RefreshAllDiscoveryItemsRequest());
            awsDiscoveryService.refreshAll(serviceRequest);
        } catch (AwsDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public Storage refresh(Storage storage) throws HypervisorDiscoveryServiceException {
        // Thrown for every storage, before any service call is made.
        throw new FeatureNotSupportedException();
    }

    /**
     * Returns the object the service gives back after the refresh, not the argument itself.
     */
    @Override
    public VirtualMachine refresh(VirtualMachine virtualMachine, StopListener stopListener) throws HypervisorDiscoveryServiceException {
        try {
            // Ami is tested first, and every other virtual machine reaches the Ec2Instance cast. A
            // type that is neither fails there with ClassCastException, which the catch does not
            // handle.
            if (virtualMachine instanceof Ami) {
                return awsDiscoveryService.refresh((Ami) virtualMachine, stopListener);
            }
            return awsDiscoveryService.refresh((Ec2Instance) virtualMachine, stopListener);
        } catch (AwsDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Refreshes each virtual machine of the batch; other items are skipped.
     */
    @Override
    public void refresh(Collection<SourceItem> collection, StopListener stopListener) throws HypervisorDiscoveryServiceException {
        // Items are refreshed one at a time in iteration order. An exception from one item ends
        // the loop and leaves the remaining items unrefreshed.
        for (SourceItem sourceItem : collection) {
            // Source items that are not virtual machines are skipped without notice. The stop
            // listener is only passed on; it is never checked here between items.
            if (sourceItem instanceof VirtualMachine) {
                refresh((VirtualMachine) sourceItem, stopListener);
            }
        }
    }

    /**
     * Asks EC2 whether the instance, or the images of the replica AMI, still exist.
     */
    @Override
    public boolean exists(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        try {
            // Uses the same dispatch as refresh: Ami first, and anything else is cast to
            // Ec2Instance.
            if (virtualMachine instanceof Ami) {
                return awsDiscoveryService.exists((Ami) virtualMachine);
            }
            return awsDiscoveryService.exists((Ec2Instance) virtualMachine);
        } catch (AwsDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public boolean isRunning(SourceItem sourceItem) throws HypervisorDiscoveryServiceException {
        try {
            // The instanceof test short-circuits, so an AMI or any other item returns false
            // without a service call. Only EC2 instances are asked.
            return sourceItem instanceof Ec2Instance && awsDiscoveryService.isRunning((Ec2Instance) sourceItem);
        } catch (AwsDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Unlike the refresh methods, no catch surrounds this call. The service's response is returned
     * as is.
     */
    @Override
    public OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        // The cast has the same requirement as in refresh. The check itself comes from the remove
        // operation.
        return awsDiscoveryService.canRemove((AwsDiscoveryItem) discoveryItem);
    }

    @Override
    public OperationCheckResponse canRemoveDependentTransporters(DiscoveryItem discoveryItem)
            throws HypervisorDiscoveryServiceException {
        // Always returns the same response, built from an empty list, null and true; no
        // transporter state is consulted.
        return new OperationCheckResponse(Collections.emptyList(), null, true);
    }

    @Override
    public ListTransporterHostResponse getDependentAssignedTransporters(DiscoveryItem discoveryItem)
            throws HypervisorDiscoveryServiceException {
        // Thrown for every discovery item. Unlike canRemoveDependentTransporters, which answers
        // without any check, this lookup has no AWS form.
        throw new FeatureNotSupportedException();
    }

    /**
     * The call is not wrapped in a try, as in canRemove, so whatever the service throws reaches
     * the caller as thrown.
     */
    @Override
    public void remove(RemoveDiscoveryItemRequest request)
            throws HypervisorDiscoveryServiceException {
        // Only the discovery item is taken from the request; no other request field is passed on.
        awsDiscoveryService.remove((AwsDiscoveryItem) request.getDiscoveryItem());
    }

    /**
     * Builds an AMI or instance destroy request from the generic one and copies only the
     * volatile-object flag onto it. The branch is chosen by the same Ami-first test as refresh.
     */
    @Override
    public void destroyVirtualMachine(DestroyVirtualMachineRequest request)
            throws HypervisorDiscoveryServiceException {
        try {
            if (request.getVirtualMachine() instanceof Ami) {
                DestroyAmiRequest destroyRequest = new DestroyAmiRequest().setAmi((Ami) request.getVirtualMachine());
                // The flag is copied on both branches, so failure handling is the same for AMIs
                // and instances.
                destroyRequest.setCreateVolatileObjectOnFailure(request.isCreateVolatileObjectOnFailure());
                awsDiscoveryService.destroyAmi(destroyRequest);
            } else {
                DestroyInstanceRequest destroyRequest = new DestroyInstanceRequest().setEc2Instance((Ec2Instance) request.getVirtualMachine());
                destroyRequest.setCreateVolatileObjectOnFailure(request.isCreateVolatileObjectOnFailure());
                awsDiscoveryService.destroyInstance(destroyRequest);
            }
        } catch (AwsDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason)
            throws HypervisorDiscoveryServiceException {
        // Wraps the service exception in a HypervisorDiscoveryServiceException, as both refresh
        // methods do.
        try {
            // The reason is passed through unchanged; this integration does not inspect it.
            awsDiscoveryService.refreshOrphanedDiscoveryItems(reason);
        } catch (AwsDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Returns null, so callers get no AWS-specific description and must handle a null
     * response.
     */
    @Override
    public DescribeExceptionResponse describeException(Throwable cause) {
        return null;
    }

    @Override
    public VirtualHost refresh(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();

    }

    @Override
    public String getDiFromVirtualHost(VirtualHost host) throws HypervisorDiscoveryServiceException {
        // Host and cluster lookups all throw here, so none of them reaches the service.
        throw new FeatureNotSupportedException();
    }

    @Override
    public Collection<? extends VirtualHost> getClusterContents(VirtualCluster virtualCluster) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public void changeVmPowerState(ChangeVmPowerStateRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // The generic request goes to the service unchanged, and the service decides which
            // item types it accepts. refreshVmPowerState, by contrast, filters here.
            awsDiscoveryService.changeVmPowerState(request);
        } catch (AwsDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refreshVmPowerState(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        try {
            // Only instances have their power state refreshed. AMIs and other machines are ignored
            // without error.
            if (virtualMachine instanceof Ec2Instance) {
                awsDiscoveryService.refreshInstancePowerState((Ec2Instance) virtualMachine);
            }
        } catch (AwsDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervisorDiscoveryServiceException {
        // Returns an empty host list rather than null, so callers can iterate the result directly.
        return new CollectSupportInformationForHostsResponse().setHostInfoList(Collections.emptyList());
    }

    @Override
    public DoVmSnapshotActionResponse doVmSnapshotAction(DoVmSnapshotActionRequest request) throws HypervisorDiscoveryServiceException {
        // Snapshot actions are refused for every request, before any service call.
        throw new FeatureNotSupportedException();
    }

    @Override
    public List<VirtualMachine> getVirtualMachines(GetVirtualMachinesRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // Copies the service's instances into a new ArrayList. This widens the element type to
            // VirtualMachine and gives the caller a list it can change without touching the
            // service's collection.
            return new ArrayList<>(awsDiscoveryService.getEc2Instances(request));
        } catch (AwsDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void destroyNetwork(Identifiable targetLu, String networkUuid)
            throws HypervisorDiscoveryServiceException {
        // No network is destroyed; the call throws for every target and uuid.
        throw new FeatureNotSupportedException();
    }

    @Override
    public HostInfo getHostInfoByVid(String vid) {
        // Always returns null, whatever vid is given.
        return null;
    }

    @Override
    public boolean isUsedAsTemporaryVm(String vmName, String vmId) {
        // No VM is ever reported as temporary, whatever name or id is given.
        return false;
    }

    @Override
    public boolean isUsedAsTemporaryStorage(String storageName, String storageId) {
        // Likewise, no storage is ever reported as temporary.
        return false;
    }

    /**
     * Does nothing: AWS has no storage devices to map.
     */
    @Override
    public void refreshStorageDeviceMapping(DiscoveryItem discoveryItem) {

    }
}
