/*
 * Adapts the generic hypervisor discovery contract to Proxmox. Each call is handed to the Proxmox
 * discovery, transporter, host, network or discovery-item service, and their checked failures are
 * rethrown wrapped in HypervisorDiscoveryServiceException. Generic arguments are cast to their
 * Proxmox model types before delegation. Some methods test the type first and throw
 * FeatureNotSupportedException; others cast directly, so a non-Proxmox argument fails with a
 * ClassCastException. Removal and removal checks combine transporter lookups by discovery item
 * with the generic TransporterService. The GenericResolver field supplies inventory reads,
 * reattachment and counts.
 */
package com.company.product.hypervisors.proxmox.discovery.core;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.hypervisors.proxmox.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.identification.ProxmoxIdentificationService;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.services.NetworkService;
import com.company.product.hypervisors.proxmox.discovery.core.services.ProxmoxDiscoveryItemService;
import com.company.product.hypervisors.proxmox.discovery.core.services.call.DestroyNetworkRequest;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.HostService;
import com.company.product.hypervisors.proxmox.plugin.ProxmoxPluginDtoHelperService;
import com.company.product.hypervisors.proxmox.transporter.core.ProxmoxTransporterHostService;
import com.company.product.hypervisors.proxmox.transporter.core.ProxmoxTransporterHostServiceException;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.PluginDtoHelperService;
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
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring component. All collaborators are field-injected, so none of them is set until the
 * container has built the bean, and the no-argument constructor does nothing else.
 */
@Component
public class ProxmoxHypervisorDiscoveryIntegration implements HypervisorDiscoveryIntegration {
	
	@Autowired
	private ProxmoxDiscoveryService proxmoxDiscoveryService;
	
	@Autowired
	private TransporterService transporterService;
	
	@Autowired
	private ProxmoxTransporterHostService proxmoxTransporterHostService;
	
	@Autowired
	private HostService hostService;

	@Autowired
	private NetworkService networkService;
	
	@Autowired
	private ProxmoxPluginDtoHelperService proxmoxPluginDtoHelperService;
	
	@Autowired
	private ProxmoxIdentificationService proxmoxIdentificationService;
	
	@Autowired
	private ProxmoxDiscoveryItemService proxmoxDiscoveryItemService;
	
	/**
	 * Used for three jobs: resolving a VID to an inventory object, running a read closure that
	 * reattaches a host, and counting discovery items by a property value.
	 */
	@Autowired
	private GenericResolver gr;
	
	public ProxmoxHypervisorDiscoveryIntegration() {
	}

	/**
	 * Delegates orphan refresh for the given tenant state-change reason and wraps only
	 * ProxmoxDiscoveryServiceException. Other failures propagate unchanged.
	 */
	@Override
	public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervisorDiscoveryServiceException {
		try {
			proxmoxDiscoveryService.refreshOrphanedDiscoveryItems(reason);
		} catch (ProxmoxDiscoveryServiceException e) {
			throw new HypervisorDiscoveryServiceException(e);
		}
	}

	/**
	 * Classifies a throwable without rethrowing it. GENERIC is the default, and the description
	 * comes from Utils.getDescription whatever the type turns out to be.
	 */
	@Override
	public DescribeExceptionResponse describeException(Throwable e) {
		DescribeExceptionResponse.EXCEPTION_TYPE type = DescribeExceptionResponse.EXCEPTION_TYPE.GENERIC;
		String description = Utils.getDescription(e);
		// The connection test runs first, so a throwable that is both a connection and an
		// authorization failure is reported as CONNECTION.
		if(Utils.isConnectionException(e)) {
			type = DescribeExceptionResponse.EXCEPTION_TYPE.CONNECTION;
		} else if(ProxmoxUtils.isNotAuthorizedException(e)) {
			type = DescribeExceptionResponse.EXCEPTION_TYPE.AUTHORIZATION;
		}
		return new DescribeExceptionResponse(type, description);
	}

	/**
	 * Builds the Proxmox refresh request from the generic one. copyTo fills the shared fields and
	 * returns the new request, which then receives the discovery item cast to
	 * ProxmoxDiscoveryItem.
	 */
	@Override
	public void refresh(RefreshRequest request) throws HypervisorDiscoveryServiceException {
		try {
			// The cast is unchecked, so a discovery item from another hypervisor fails here with
			// ClassCastException. That exception is not wrapped.
			RefreshDiscoveryItemRequest serviceRequest = request.copyTo(new RefreshDiscoveryItemRequest())
					.setDiscoveryItem((ProxmoxDiscoveryItem) request.getDiscoveryItem());
			proxmoxDiscoveryService.refresh(serviceRequest);
		} catch (ProxmoxDiscoveryServiceException e) {
			throw new HypervisorDiscoveryServiceException(e);
		}
	}

	/**
	 * Same translation as the single-item refresh, but with no discovery item to set. Only the
	 * fields copied by copyTo reach the service.
	 */
	@Override
	public void refreshAll(RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
		try {
			RefreshAllDiscoveryItemsRequest serviceRequest = request.copyTo(new RefreshAllDiscoveryItemsRequest());
			proxmoxDiscoveryService.refreshAll(serviceRequest);
		} catch (ProxmoxDiscoveryServiceException e) {
			throw new HypervisorDiscoveryServiceException(e);
		}
	}

	@Override
	public Storage refresh(Storage storage) throws HypervisorDiscoveryServiceException {
		try {
			return proxmoxDiscoveryService.refresh(storage);
		} catch (ProxmoxDiscoveryServiceException e) {
			throw new HypervisorDiscoveryServiceException(e);
		}
	}

	/**
	 * Refreshes one VM and returns the service's refreshed instance, not the argument. The
	 * instanceof test turns a foreign VM type into FeatureNotSupportedException instead of a cast
	 * failure.
	 */
	@Override
	public VirtualMachine refresh(VirtualMachine virtualMachine, StopListener stopListener)
			throws HypervisorDiscoveryServiceException {
		try {
			if(!(virtualMachine instanceof com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine)) {
				throw new FeatureNotSupportedException();
			}
			return proxmoxDiscoveryService.refresh(
					(com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine)virtualMachine, stopListener);
		} catch (ProxmoxDiscoveryServiceException e) {
			throw new HypervisorDiscoveryServiceException(e);
		}
	}

	/**
	 * Validates the whole collection before refreshing any of it. One non-Proxmox element stops
	 * the call with nothing refreshed. An empty collection passes straight to the service.
	 */
	@Override
	public void refresh(Collection<SourceItem> virtualMachines, StopListener stopListener)
			throws HypervisorDiscoveryServiceException {
		try {
			for(SourceItem vm : virtualMachines) {
				if(!(vm instanceof com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine)) {
					throw new FeatureNotSupportedException();
				}
			}
			// The raw Collection cast is allowed because the loop above has proved every element
			// is a Proxmox VM.
			proxmoxDiscoveryService.refresh((Collection) virtualMachines, stopListener);
		}catch(Throwable t) {
			throw new HypervisorDiscoveryServiceException(t);
		}
	}

	/**
	 * Cast without a type check. A foreign VM produces an unwrapped ClassCastException, not false.
	 */
	@Override
	public boolean exists(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
		try {
			return proxmoxDiscoveryService.exists((com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine)virtualMachine);
		} catch (ProxmoxDiscoveryServiceException e) {
			throw new HypervisorDiscoveryServiceException(e);
		}
	}
	
	/**
	 * The SourceItem must be a Proxmox VirtualMachine. Any other source item type fails in the
	 * cast.
	 */
	@Override
	public boolean isRunning(SourceItem sourceItem) throws HypervisorDiscoveryServiceException {
		try {
			return proxmoxDiscoveryService.isRunning((com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine)sourceItem);
		} catch (ProxmoxDiscoveryServiceException e) {
			throw new HypervisorDiscoveryServiceException(e);
		}
	}
	
	/**
	 * Has no try block, so anything the service throws reaches the caller directly.
	 */
	@Override
	public OperationCheckResponse canRemove(DiscoveryItem cr) throws HypervisorDiscoveryServiceException {
		return proxmoxDiscoveryService.canRemove((ProxmoxDiscoveryItem)cr);
	}
	
	/**
	 * Decides whether the transporters tied to this discovery item may be removed. With no
	 * transporters the answer is an immediate proceed-true response with an empty list. Otherwise
	 * each transporter is checked in turn. The first response that cannot proceed is returned at
	 * once. If none blocks, the last transporter's response is returned. Example: transporters A
	 * and B, where A may proceed and B may not, gives B's response.
	 */
	@Override
	public OperationCheckResponse canRemoveDependentTransporters(DiscoveryItem di) throws HypervisorDiscoveryServiceException {
		try {
			List<TransporterHost> transporterHosts = proxmoxTransporterHostService.getTransportersByDi((ProxmoxDiscoveryItem) di);
			if(transporterHosts.isEmpty()) {
				return new OperationCheckResponse(Collections.emptyList(), null, true);
			}
			// Loaded once outside the loop so each transporter's hosts can be filtered down to the
			// hosts that belong to this discovery item.
			List<ProxmoxHost> allHosts = hostService.getByDiscoveryItem((ProxmoxDiscoveryItem) di);
			OperationCheckResponse result = null;
			for (TransporterHost th : transporterHosts) {
				List<ProxmoxHost> hostsInDiUsingTransporter = new ArrayList<>();
				for(ProxmoxHost proxmoxHost : proxmoxTransporterHostService.getProxmoxHosts(th)) {
					if(allHosts.contains(proxmoxHost)) {
						hostsInDiUsingTransporter.add(proxmoxHost);
					}
				}
				// The VIDs of this item's hosts served by the transporter go to the check as its
				// skipped VID list. A transporter that also serves hosts from other items is
				// checked with only this item's hosts skipped.
				List<String> skippedVidList = hostsInDiUsingTransporter.stream().map(InventoryTypeService::toVid).collect(Collectors.toList());
				// Depends only on the discovery item, so it yields the same value on every
				// iteration.
				boolean fromMasterTenant = MultiTenantUtils.isAssignedDiscoveryItem(di);
				result = transporterService.canRemove(new CanRemoveTransporterRequest().setTransporterHost(th)
						.setSkippedVidList(skippedVidList).setFromMasterTenant(fromMasterTenant));
				if(!result.isCanProceed()) {
					return result;
				}
			}
			return result;
		} catch(Throwable t) {
			throw new HypervisorDiscoveryServiceException(t);
		}
	}
	
	/**
	 * Keeps only transporters that MultiTenantUtils reports as assigned and returns their
	 * master-tenant VIDs. No transporters, or none assigned, gives an empty list.
	 */
	@Override  
	public ListTransporterHostResponse getDependentAssignedTransporters(DiscoveryItem di) throws HypervisorDiscoveryServiceException {
		try {
			List<TransporterHost> transportersByDi = proxmoxTransporterHostService.getTransportersByDi((ProxmoxDiscoveryItem) di);
			List<String> collect = transportersByDi.stream().filter(MultiTenantUtils::isAssignedTransporter).map(TransporterHost::getMasterTenantVid)
					.collect(Collectors.toList());
			return new ListTransporterHostResponse(collect); 
		} catch(Throwable t) {
			throw new HypervisorDiscoveryServiceException(t);
		}
	}
	
	/**
	 * Removes in a fixed order. First the item's transporters, and only when the request asks for
	 * it. Then its VM agents, always. Then the discovery item itself. Both transporter lookups
	 * query by the discovery item, so the item is removed only after both have run. Only
	 * transporter-related exceptions are wrapped. A failure partway through leaves the earlier
	 * removals in place.
	 */
	@Override
	public void remove(RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
		try {
			if (request.isRemoveTransporter()) {
				List<TransporterHost> transporters = proxmoxTransporterHostService.getTransportersByDi((ProxmoxDiscoveryItem) request.getDiscoveryItem());
				for (TransporterHost host : transporters) {
					// Whether the transporter is also destroyed follows the request's uninstall
					// flag.
					RemoveTransporterRequest removeTransporterRequest = new RemoveTransporterRequest().setInstance(host).setDestroy(request.isUninstallTransporter());
					// Asynchronous execution is switched off for each removal, so the transporter
					// service handles each one within this call before the loop moves on.
					removeTransporterRequest.setAsync(false);
					transporterService.remove(removeTransporterRequest);
				}
			}

			// Remove the VM agents of the discovery item
			List<TransporterHost> vmAgents = proxmoxTransporterHostService.getVmAgentsByDi((ProxmoxDiscoveryItem) request.getDiscoveryItem());
			for (TransporterHost host : vmAgents) {
				// VM agents are always removed with destroy set to false, whatever the request's
				// uninstall flag says.
				RemoveTransporterRequest removeTransporterRequest = new RemoveTransporterRequest().setInstance(host).setDestroy(false);
				removeTransporterRequest.setAsync(false);
				transporterService.remove(removeTransporterRequest);
			}
			
			proxmoxDiscoveryService.remove((ProxmoxDiscoveryItem) request.getDiscoveryItem());
		} catch (TransporterServiceException | ProxmoxTransporterHostServiceException e) {
			throw new HypervisorDiscoveryServiceException(e);
		}
	}
	
	/**
	 * Converts the generic request into the Proxmox request of the same simple name. Only the VM,
	 * cast to the Proxmox model, and the create-volatile-object-on-failure flag are carried over.
	 */
	@Override
	public void destroyVirtualMachine(DestroyVirtualMachineRequest request) throws HypervisorDiscoveryServiceException {
		try {
			com.company.product.hypervisors.proxmox.discovery.core.call.DestroyVirtualMachineRequest destroyVirtualMachineRequest = 
					new com.company.product.hypervisors.proxmox.discovery.core.call.DestroyVirtualMachineRequest()
					.setVirtualMachine((com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine)request.getVirtualMachine());
			destroyVirtualMachineRequest.setCreateVolatileObjectOnFailure(request.isCreateVolatileObjectOnFailure());
			proxmoxDiscoveryService.destroyVirtualMachine(destroyVirtualMachineRequest);
		}catch(ProxmoxDiscoveryServiceException e) {
			throw new HypervisorDiscoveryServiceException(e);
		}
	
	}

	/**
	 * Same pattern as the VM refresh. A host that is not a ProxmoxHost is rejected with
	 * FeatureNotSupportedException, and the refreshed host comes from the service.
	 */
	@Override
	public VirtualHost refresh(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
		try {
			if(!(virtualHost instanceof ProxmoxHost)) {
				throw new FeatureNotSupportedException();
			}
			return proxmoxDiscoveryService.refresh((ProxmoxHost)virtualHost);
		} catch (ProxmoxDiscoveryServiceException e) {
			throw new HypervisorDiscoveryServiceException(e);
		}
	}

	/**
	 * Returns the VID of the host's discovery item. The host is reattached through the resolver
	 * inside a read closure so its discovery item can be navigated there. Any failure, including a
	 * failed cast, is wrapped.
	 */
	@Override  
	public String getDiFromVirtualHost(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
		try {
			return gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() {
					ProxmoxHost host = (ProxmoxHost)gr.reattach(virtualHost);
					// The unchecked generic cast suits readAndReturn's type parameter, and the
					// value returned is the VID string.
					return (T) InventoryTypeService.toVid(host.getDiscoveryItem());
				}
			});
		} catch(Throwable t) {
			throw new HypervisorDiscoveryServiceException(t);
		}
	}
	
	@Override
	public Collection<VirtualHost> getClusterContents(VirtualCluster virtualCluster) throws HypervisorDiscoveryServiceException {
		// No cluster contents are reported
		return Collections.emptyList();
	}

	/**
	 * The generic power-state request is passed on unchanged. The Proxmox service accepts the
	 * shared request type directly.
	 */
	@Override
	public void changeVmPowerState(ChangeVmPowerStateRequest request) throws HypervisorDiscoveryServiceException {
		try {
			proxmoxDiscoveryService.changeVmPowerState(request);
		} catch (ProxmoxDiscoveryServiceException e) {
			throw new HypervisorDiscoveryServiceException(e);
		}
	}

	@Override
	public void refreshVmPowerState(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
		try {
			proxmoxDiscoveryService.refreshVmPowerState(
					(com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine)virtualMachine);
		}catch(ProxmoxDiscoveryServiceException e) {
			throw new HypervisorDiscoveryServiceException(e);
		}
		
	}

	@Override
	public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervisorDiscoveryServiceException {
		try {
			return proxmoxDiscoveryService.collectSupportInformationForHosts();
		} catch (ProxmoxDiscoveryServiceException e) {
			throw new HypervisorDiscoveryServiceException(e);
		}
	}

	/**
	 * The service's Proxmox VM list goes through CollectionUtils.convertFrom to be returned as the
	 * interface's VirtualMachine list.
	 */
	@Override
	public List<VirtualMachine> getVirtualMachines(GetVirtualMachinesRequest request) throws HypervisorDiscoveryServiceException {
		try {
			return CollectionUtils.convertFrom(proxmoxDiscoveryService.getVirtualMachines(request));
		}catch(ProxmoxDiscoveryServiceException e) {
			throw new HypervisorDiscoveryServiceException(e);
		}
	}
	
	/**
	 * Always false here, whatever name or reference is given.
	 */
	@Override
	public boolean isUsedAsTemporaryVm(String vmName, String moref) {
		return false;
	}

	/**
	 * Always false here, for any storage name or id.
	 */
	@Override
	public boolean isUsedAsTemporaryStorage(String name, String id) {
		return false;
	}

	@Override
	public DoVmSnapshotActionResponse doVmSnapshotAction(DoVmSnapshotActionRequest request) throws HypervisorDiscoveryServiceException {
		try {
			return proxmoxDiscoveryService.doVmSnapshotAction(request);
		} catch (ProxmoxDiscoveryServiceException e) {
			throw new HypervisorDiscoveryServiceException(e);
		}
	}
	
	/**
	 * Only a ProxmoxHost can be the target. Any other Identifiable, including null, is rejected
	 * before a DestroyNetworkRequest is built.
	 */
	@Override
	public void destroyNetwork(Identifiable targetLu, String networkUuid) throws HypervisorDiscoveryServiceException {
		try {
			if(!(targetLu instanceof ProxmoxHost)) {
				throw new FeatureNotSupportedException();
			}
			DestroyNetworkRequest destroyRequest = new DestroyNetworkRequest()
					.setNetworkUuid(networkUuid)
					.setHost((ProxmoxHost)targetLu);
			networkService.destroyNetwork(destroyRequest);
		} catch (ProxmoxDiscoveryServiceException e) {
			throw new HypervisorDiscoveryServiceException(e);
		}
	}
	
	/**
	 * Runs in a read-only transaction so the inventory lookup and the identification calls share
	 * one read context. Returns null when the VID resolves to anything other than a Proxmox VM.
	 */
	@Override
	@Transactional(readOnly = true)
	public HostInfo getHostInfoByVid(String vid) throws HypervisorDiscoveryServiceException {
		try {
			Identifiable item = InventoryUtils.get(gr, vid);
			if (item instanceof com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine) {
				com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine vm =
						(com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine) item;
				ProxmoxHost host;
				ProxmoxDiscoveryItem di;
				TransporterHost th;
				// Resolves in a chain: VM to host, host to discovery item, host to its
				// transporter. Any failure in the chain is wrapped here. The outer catch then
				// wraps that exception a second time.
				try {
					host = proxmoxIdentificationService.getHost(vm);
					di = proxmoxIdentificationService.getDi(host);
					th = proxmoxTransporterHostService.getTransporterOnProxmoxHost(host);
				} catch (Exception ex) {
					throw new HypervisorDiscoveryServiceException(ex);
				}
				// Builds the plugin host info from the discovery item and host, then attaches the
				// transporter converted by the generic helper.
				return proxmoxPluginDtoHelperService.toPluginType(di, host, gr).setTransporterHostInfo(PluginDtoHelperService.toPluginType(gr, th));
			}
		} catch (Exception e) {
			throw new HypervisorDiscoveryServiceException(e);
		}
		return null;
	}
	
	/**
	 * Copies the service's result into a new ArrayList so it can be returned as a list of the
	 * generic DiscoveryItem type.
	 */
	@Override
	public List<DiscoveryItem> getDiscoveryItemsViaProxyTransporter(TransporterHost proxyTransporter) throws HypervisorDiscoveryServiceException {
		try {
			return new ArrayList<>(proxmoxDiscoveryItemService.getByProxyTransporter(proxyTransporter));
		} catch(Throwable t) {
			throw new HypervisorDiscoveryServiceException(t);
		}
	}
	
	/**
	 * Counts ProxmoxDiscoveryItem rows whose proxyTransporterVid equals the given transporter's
	 * VID, without loading the items.
	 */
	@Override
	public int countDiscoveryItemsViaProxyTransporter(TransporterHost proxyTransporter) throws HypervisorDiscoveryServiceException {
		try {
			return gr.getInstanceCount(ProxmoxDiscoveryItem.class, null, "proxyTransporterVid", InventoryTypeService.toVid(proxyTransporter));
		} catch(Throwable t) {
			throw new HypervisorDiscoveryServiceException(t);
		}
	}
	
	/**
	 * Nothing is refreshed here, and no exception is thrown for any discovery item.
	 */
	@Override
	public void refreshStorageDeviceMapping(DiscoveryItem discoveryItem) {
		// Do nothing
	}
}
