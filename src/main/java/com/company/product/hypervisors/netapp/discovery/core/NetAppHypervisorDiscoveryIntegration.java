/*
 * Adapts the generic hypervisor discovery contract to the NetApp discovery service. Refresh,
 * refreshAll, canRemove, remove and the orphan refresh are turned into NetApp service calls, and
 * NetAppDiscoveryServiceException is rewrapped as HypervisorDiscoveryServiceException. Discovery
 * items taken from the generic requests are cast to NetAppDiscoveryItem, so they must be of that
 * type. VM, host, cluster, storage, snapshot and network operations throw
 * FeatureNotSupportedException. Existence, running-state and temporary-use queries answer false,
 * and support collection returns an empty host list.
 */
package com.company.product.hypervisors.netapp.discovery.core;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.hypervisors.netapp.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.netapp.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.netapp.discovery.core.exception.NetAppDiscoveryServiceException;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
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

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NetAppHypervisorDiscoveryIntegration implements HypervisorDiscoveryIntegration {

	@Autowired
	private NetAppDiscoveryService netAppDiscoveryService;

	@Override
	public void refresh(RefreshRequest request) throws HypervisorDiscoveryServiceException {
		try {
			// copyTo fills a new RefreshDiscoveryItemRequest from the generic request, and the
			// item is then attached with a cast. A non-NetApp item throws ClassCastException,
			// which the catch below does not intercept.
			RefreshDiscoveryItemRequest serviceRequest = request.copyTo(new RefreshDiscoveryItemRequest())
					.setDiscoveryItem((NetAppDiscoveryItem) request.getDiscoveryItem());
			netAppDiscoveryService.refresh(serviceRequest);
		} catch (NetAppDiscoveryServiceException e) {
			throw new HypervisorDiscoveryServiceException(e);
		}
	}

	@Override
	public void refreshAll(RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
		try {
			// No discovery item is attached, so the all-items refresh works only from what copyTo
			// carries over.
			RefreshAllDiscoveryItemsRequest serviceRequest = request.copyTo(new RefreshAllDiscoveryItemsRequest());
			netAppDiscoveryService.refreshAll(serviceRequest);
		} catch (NetAppDiscoveryServiceException e) {
			throw new HypervisorDiscoveryServiceException(e);
		}
	}

	@Override
	public Storage refresh(Storage storage) throws HypervisorDiscoveryServiceException {
		// Storage refresh is not offered by this integration; callers must expect
		// FeatureNotSupportedException.
		throw new FeatureNotSupportedException();
	}

	@Override
	public VirtualMachine refresh(VirtualMachine virtualMachine, StopListener stopListener) throws HypervisorDiscoveryServiceException {
		throw new FeatureNotSupportedException();
	}

	@Override
	public void refresh(Collection<SourceItem> sourceItems, StopListener stopListener) throws HypervisorDiscoveryServiceException {
		throw new FeatureNotSupportedException();
	}

	@Override
	public boolean exists(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
		// Returns false for every VM, since this integration tracks no virtual machines.
		return false;
	}

	@Override
	public boolean isRunning(SourceItem sourceItem) throws HypervisorDiscoveryServiceException {
		// False for every source item, for the same reason as exists.
		return false;
	}

	@Override
	public OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
		return netAppDiscoveryService.canRemove(discoveryItem);
	}

	@Override
	public OperationCheckResponse canRemoveDependentTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
		// Built fresh on every call from an empty list, null and true, whatever the item, because
		// no transporter dependencies are checked for NetApp items.
		return new OperationCheckResponse(Collections.emptyList(), null, true);
	}

	@Override
	public ListTransporterHostResponse getDependentAssignedTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
		// Unsupported, unlike canRemoveDependentTransporters, which answers without checking.
		throw new FeatureNotSupportedException();
	}

	@Override
	public void remove(RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
		try {
			// Casts to NetAppDiscoveryItem, so a foreign item fails with ClassCastException. A
			// HypervisorDiscoveryServiceException from the service is wrapped in another of the
			// same type, which gives callers one extra cause level.
			netAppDiscoveryService.remove((NetAppDiscoveryItem) request.getDiscoveryItem());
		} catch (HypervisorDiscoveryServiceException e) {
			throw new HypervisorDiscoveryServiceException(e);
		}
	}

	@Override
	public void destroyVirtualMachine(DestroyVirtualMachineRequest request) throws HypervisorDiscoveryServiceException {
		throw new FeatureNotSupportedException();
	}

	@Override
	public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervisorDiscoveryServiceException {
		try {
			// The service's checked exception is rewrapped so that it fits the generic interface
			// signature.
			netAppDiscoveryService.refreshOrphanedDiscoveryItems(reason);
		} catch (NetAppDiscoveryServiceException e) {
			throw new HypervisorDiscoveryServiceException(e);
		}
	}

	@Override
	public DescribeExceptionResponse describeException(Throwable cause) {
		// Starts as GENERIC and switches to CONNECTION only when Utils classifies the cause as a
		// connection failure; the description comes from Utils in either case.
		DescribeExceptionResponse.EXCEPTION_TYPE type = DescribeExceptionResponse.EXCEPTION_TYPE.GENERIC;
		String description = Utils.getDescription(cause);

		if (Utils.isConnectionException(cause)) {
			type = DescribeExceptionResponse.EXCEPTION_TYPE.CONNECTION;
		} 
		return new DescribeExceptionResponse(type, description);
	}

	@Override
	public VirtualHost refresh(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
		// Host, cluster and power-state operations all throw FeatureNotSupportedException because
		// NetApp items expose no virtual hosts or VMs here.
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

	@Override
	public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervisorDiscoveryServiceException {
		// Returns an empty host list rather than null, so callers can iterate without a check.
		return new CollectSupportInformationForHostsResponse().setHostInfoList(Collections.emptyList());
	}

	@Override
	public HostInfo getHostInfoByVid(String vid) {
		// Returns null for every vid, so callers must handle a missing host.
		return null;
	}

	@Override
	public boolean isUsedAsTemporaryVm(String vmName, String vmId) {
		// No VM or storage is ever treated as temporary by this integration.
		return false;
	}

	@Override
	public boolean isUsedAsTemporaryStorage(String storageName, String storageId) {
		return false;
	}

	/**
	 * Intentionally empty: there is no storage device mapping to refresh for NetApp items.
	 */
	@Override
	public void refreshStorageDeviceMapping(DiscoveryItem discoveryItem) {
	}


	@Override
	public DoVmSnapshotActionResponse doVmSnapshotAction(DoVmSnapshotActionRequest request) throws HypervisorDiscoveryServiceException {
		// Snapshot, VM listing and network teardown are unsupported and always throw.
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
}
