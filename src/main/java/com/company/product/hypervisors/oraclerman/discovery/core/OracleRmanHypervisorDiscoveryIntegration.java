/*
 * Connects the generic hypervisor discovery contract to Oracle RMAN discovery items. Refresh,
 * refresh-all, orphan refresh, removal checks and support-information collection are forwarded to
 * OracleRmanDiscoveryService, and its checked exception is rewrapped as
 * HypervisorDiscoveryServiceException. Removal first asks OracleRmanTransporterHostService for the
 * transporters bound to the item. When the request asks for it, each of those transporters is
 * removed through TransporterService before the item itself is removed. Operations on VMs, hosts,
 * clusters, storage, networks and snapshots throw FeatureNotSupportedException, and the VM and
 * storage queries answer false or null.
 */
package com.company.product.hypervisors.oraclerman.discovery.core;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.hypervisors.hyperv.transporter.core.HypervTransporterHostService;
import com.company.product.hypervisors.oraclerman.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.discovery.core.services.exception.OracleRmanDiscoveryServiceException;
import com.company.product.hypervisors.oraclerman.transporter.core.OracleRmanTransporterHostService;
import com.company.product.hypervisors.oraclerman.transporter.core.OracleRmanTransporterHostServiceException;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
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
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OracleRmanHypervisorDiscoveryIntegration implements HypervisorDiscoveryIntegration {

	@Autowired
	private OracleRmanDiscoveryService oracleRmanDiscoveryService;

	/**
	 * Finds the transporter hosts tied to a discovery item; both canRemoveDependentTransporters
	 * and remove depend on it.
	 */
	@Autowired
	private OracleRmanTransporterHostService oracleRmanTransporterHostService;

	/**
	 * Runs the generic transporter removability check and the transporter removal itself.
	 */
	@Autowired
	private TransporterService transporterService;
	
	@Autowired
	private HypervTransporterHostService hypervTransporterHostService;

	@Autowired
	private PhysicalTransporterHostService physicalTransporterHostService;

	@Override
	public void refresh(RefreshRequest request) throws HypervisorDiscoveryServiceException {
		try {
			// Copies the common request fields onto the Oracle-specific request, then attaches the
			// discovery item. The cast throws ClassCastException for an item of another hypervisor
			// type, and that exception is not caught here.
			RefreshDiscoveryItemRequest serviceRequest = request.copyTo(new RefreshDiscoveryItemRequest())
					.setDiscoveryItem((OracleRmanDiscoveryItem) request.getDiscoveryItem());
			oracleRmanDiscoveryService.refresh(serviceRequest);
		} catch (OracleRmanDiscoveryServiceException e) {
			// Converts the service's checked exception into the one type the interface declares.
			throw new HypervisorDiscoveryServiceException(e);
		}
	}

	@Override
	public void refreshAll(RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
		try {
			RefreshAllDiscoveryItemsRequest serviceRequest = request.copyTo(new RefreshAllDiscoveryItemsRequest());
			oracleRmanDiscoveryService.refreshAll(serviceRequest);
		} catch (OracleRmanDiscoveryServiceException e) {
			throw new HypervisorDiscoveryServiceException(e);
		}
	}

	@Override
	public Storage refresh(Storage storage) throws HypervisorDiscoveryServiceException {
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
		try {
			// Items are refreshed one by one in iteration order. If a later item fails or is not
			// an OracleRmanDatabase, the earlier items have already been refreshed and stay
			// refreshed.
			for (SourceItem oracleDatabase : sourceItems) {
				if (oracleDatabase instanceof OracleRmanDatabase) {
					oracleRmanDiscoveryService.refresh((OracleRmanDatabase) oracleDatabase);
				} else {
					throw new FeatureNotSupportedException();
				}
			}
		} catch (OracleRmanDiscoveryServiceException e) {
			throw new HypervisorDiscoveryServiceException(e);
		}
	}

	/**
	 * Answers false for every VM, so callers never see an RMAN source as holding a live VM.
	 */
	@Override
	public boolean exists(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
		return false;
	}

	@Override
	public boolean isRunning(SourceItem sourceItem) throws HypervisorDiscoveryServiceException {
		return false;
	}
	
	@Override
	public OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
		// Delegates directly; any exception from the service passes through unwrapped.
		return oracleRmanDiscoveryService.canRemove(discoveryItem);
	}

	@Override
	public OperationCheckResponse canRemoveDependentTransporters(DiscoveryItem discoveryItem)
			throws HypervisorDiscoveryServiceException {
		try {
			List<TransporterHost> transporterHosts = oracleRmanTransporterHostService
					.getTransportersByDi((OracleRmanDiscoveryItem) discoveryItem);
			// With no transporters, nothing can block removal, so a proceed-true response is
			// returned at once. This also keeps the loop below from leaving result as null.
			if (transporterHosts.isEmpty()) {
				return new OperationCheckResponse(Collections.emptyList(), null, true);
			}
			
			// stops at the first transporter that cannot be removed
			OperationCheckResponse result = null;
			// Example: with transporters A and B, if A can proceed and B cannot, B's refusal is
			// returned. If both can proceed, B's response is returned as the last one checked.
			for (TransporterHost th: transporterHosts) {
				// The skip list holds just one entry, the vid of the discovery item under removal,
				// and it is rebuilt for each transporter.
				final List<String> skippedVidList = CollectionUtils.arl(InventoryTypeService.toVid(discoveryItem));
				result = transporterService.canRemove(new CanRemoveTransporterRequest()
						.setTransporterHost(th)
						.setSkippedVidList(skippedVidList));
				if (!result.isCanProceed()) {
					return result;
				}
			}
			// Only reached when every transporter could proceed, so this is the last transporter's
			// positive response.
			return result;
		} catch (Throwable t) {
			// Catching Throwable wraps everything, including a ClassCastException from the cast
			// and runtime failures inside the transporter check.
			throw new HypervisorDiscoveryServiceException(t);
		}
	}

	
	@Override
	public ListTransporterHostResponse getDependentAssignedTransporters(DiscoveryItem discoveryItem) {
		throw new FeatureNotSupportedException();
	}

	@Override
	public void remove(RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
		try {
			// Transporters are removed before the item. A failing transporter removal throws out
			// of the method, so the item is then left in place.
			if (request.isRemoveTransporter()) {
				final List<TransporterHost> transporters = oracleRmanTransporterHostService
						.getTransportersByDi((OracleRmanDiscoveryItem) request.getDiscoveryItem());

				// Each transporter bound to the item is removed. Whether it is also destroyed
				// follows the request's uninstall flag.
				for (TransporterHost host : transporters) {
					final RemoveTransporterRequest removeTransporterRequest = new RemoveTransporterRequest()
							.setInstance(host).setDestroy(request.isUninstallTransporter());
					// Requests synchronous removal, so each transporter removal is issued and
					// finished in turn before the item removal below.
					removeTransporterRequest.setAsync(false);
					transporterService.remove(removeTransporterRequest);
				}
				
			}
			// Runs whether or not transporters were removed; with the flag off, the transporters
			// are left untouched.
			oracleRmanDiscoveryService.remove((OracleRmanDiscoveryItem) request.getDiscoveryItem());
		} catch (TransporterServiceException | OracleRmanTransporterHostServiceException e) {
			throw new HypervisorDiscoveryServiceException(e);
		}
	}

	@Override
	public void destroyVirtualMachine(DestroyVirtualMachineRequest request) throws HypervisorDiscoveryServiceException {
		throw new FeatureNotSupportedException();
	}

	@Override
	public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason)
			throws HypervisorDiscoveryServiceException {
		try {
			// Passes the reason through unchanged; the discovery service decides which items count
			// as orphaned.
			oracleRmanDiscoveryService.refreshOrphanedDiscoveryItems(reason);
		} catch (OracleRmanDiscoveryServiceException e) {
			throw new HypervisorDiscoveryServiceException(e);
		}
	}

	@Override
	public Collection<? extends VirtualHost> getClusterContents(VirtualCluster virtualCluster)
			throws HypervisorDiscoveryServiceException {
		throw new FeatureNotSupportedException();
	}

	@Override
	public DescribeExceptionResponse describeException(Throwable cause) {
		// Starts as GENERIC and is raised to CONNECTION only when the cause is recognised as a
		// connection failure. For example, a connection exception yields CONNECTION plus its
		// description.
		DescribeExceptionResponse.EXCEPTION_TYPE type = DescribeExceptionResponse.EXCEPTION_TYPE.GENERIC;
		String description = Utils.getDescription(cause);
		if (Utils.isConnectionException(cause)) {
			type = DescribeExceptionResponse.EXCEPTION_TYPE.CONNECTION;
		}
		return new DescribeExceptionResponse(type, description);
	}

	@Override
	public VirtualHost refresh(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
		throw new FeatureNotSupportedException();
	}

	@Override
	public String getDiFromVirtualHost(VirtualHost host) {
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
		try {
			// The discovery service gathers the host information; only its exception is converted
			// here.
			return oracleRmanDiscoveryService.collectSupportInformationForHosts();
		} catch (OracleRmanDiscoveryServiceException e) {
			throw new HypervisorDiscoveryServiceException(e);
		}
	}

	/**
	 * Does nothing for RMAN items.
	 */
	@Override
	public void refreshStorageDeviceMapping(DiscoveryItem discoveryItem) {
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

	@Override
	public HostInfo getHostInfoByVid(String vid) {
		// Returns null for every vid.
		return null;
	}
	
	@Override
	public boolean isUsedAsTemporaryVm(String vmName, String vmId) {
		// Returns false for every name and id.
		return false;
	}
	
	@Override
	public boolean isUsedAsTemporaryStorage(String storageName, String storageId) {
		// Returns false for every storage name and id.
		return false;
	}

}
