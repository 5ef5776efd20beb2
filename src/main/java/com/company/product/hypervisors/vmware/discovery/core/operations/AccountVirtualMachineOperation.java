/*
 * Discovers a single VMware virtual machine by its managed object id and, when a non-master tenant
 * owns it, copies it to the master tenant. run hands the request to doAccount and wraps any
 * failure in VmwareDiscoveryServiceException. doAccount opens a ServiceInstance inside a
 * gr.readAndReturn closure and uses it to build a DiscoveryRequest, then calls
 * virtualMachineService.discover, and logs the connection out in its finally block.
 * createVmInMasterIfAny runs after discovery and reports its own errors to alerter instead of
 * throwing them.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.vmware.discovery.core.call.DiscoveryRequest;
import com.company.product.hypervisors.vmware.discovery.core.context.MergeVmDiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.call.CreateVirtualMachineForMasterRequest;
import com.company.product.services.multitenancy.core.call.UpdateAssignedVidRequest;
import com.company.product.services.multitenancy.discovery.TenantInventoryDiscoverService;
import com.vmware.vim25.mo.ServiceInstance;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("VmwareAccountVirtualMachineOperation")
public class AccountVirtualMachineOperation extends AbstractVmwareDiscoveryOperation {

	/**
	 * Used only by createVmInMasterIfAny, to create the master copy of the VM and then update its
	 * assigned vid.
	 */
	@Autowired
	private TenantInventoryDiscoverService tenantInventoryDiscoverService;

	/**
	 * Every Throwable is wrapped, including a VmwareDiscoveryServiceException already thrown by
	 * doAccount, so callers can get one wrapped inside another.
	 */
	public AccountVirtualMachineResponse run(final AccountVirtualMachineRequest request)
			throws VmwareDiscoveryServiceException {
		try {
			VirtualMachine vm = doAccount(request.getMorId(), gr.reattach(request.getDatacenter()),
					request.isReplica(), request.isRealtimeReplica());
			return new AccountVirtualMachineResponse(vm);
		} catch (Throwable t) {
			throw new VmwareDiscoveryServiceException(t);
		}
	}

	private VirtualMachine doAccount(final String morId, Datacenter datacenter, boolean isReplica,
			boolean isRealtimeReplica) throws VmwareDiscoveryServiceException {
		// A one-element array lets the anonymous closure store the connection while the finally
		// block below can still read it; a plain local captured by the closure would have to be
		// effectively final.
		final ServiceInstance[] serviceInstance = new ServiceInstance[] { null };
		try {
			// The closure only connects and builds the request; the discovery itself runs
			// afterwards, outside the closure.
			DiscoveryRequest request = gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					Datacenter localDc = gr.reattach(datacenter);
					serviceInstance[0] = VmwareUtils.createServiceInstance(gr, localDc);
					com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(morId, serviceInstance[0]);
					// The skip-tag flag comes from the datacenter's discovery item, through the
					// inherited isSkipTagDiscovery.
					MergeVmDiscoveryContext context = new MergeVmDiscoveryContext(localDc.getDiscoveryItem(), localDc,
							isSkipTagDiscovery(localDc.getDiscoveryItem()));
					return (T) new DiscoveryRequest(vmwareVm, context);
				}
			});

			VirtualMachine discoveredVm = virtualMachineService.discover(request);

			// Failures in the master-tenant step are caught and reported inside that method, so
			// the discovered VM is still returned when the master copy fails.
			createVmInMasterIfAny(discoveredVm, isReplica, isRealtimeReplica);
			return gr.reattach(discoveredVm);
		} catch (Throwable t) {
			throw new VmwareDiscoveryServiceException(t);
		} finally {
			// The array slot stays null when createServiceInstance threw before assigning it;
			// otherwise logout runs whether discovery succeeded or failed.
			if (serviceInstance[0] != null) {
				serviceInstance[0].getServerConnection().logout();
			}
		}
	}

	/**
	 * All four checks must hold. Example: multitenancy is on, the current tenant is not the
	 * master, the VM's config datastore is assigned, and the VM has no master vid, so a master
	 * record is created. If the VM already has a master vid, nothing is done.
	 */
	private void createVmInMasterIfAny(VirtualMachine discoveredVm, boolean isReplica, boolean isRealtimeReplica) {
		try {
			Datastore configLocation = gr.reattach(discoveredVm.getConfigLocation());
			if (MultitenancyInfoService.isMultitenancyModeEnabled() && !MultitenancyInfoService.isMasterTenant()
					&& MultiTenantUtils.isAssignedDatastore(configLocation)
					&& discoveredVm.getMasterTenantVid() == null) {
				CreateVirtualMachineForMasterRequest createVirtualMachineForMasterRequest =
						new CreateVirtualMachineForMasterRequest(CommonConstants.HvType.VMWARE, discoveredVm.getId(),
								MultitenancyInfoService.getTenantIdentifier());
				createVirtualMachineForMasterRequest.setReplica(isReplica);
				createVirtualMachineForMasterRequest.setRealtimeReplica(isRealtimeReplica);
				VirtualMachine savedVm = (VirtualMachine) tenantInventoryDiscoverService
						.createVirtualMachineFromLocalToMaster(createVirtualMachineForMasterRequest);
				// The parent vid is chosen in priority order: resource pool, then a folder whose
				// type is not VM, then host, then cluster. It stays null if none of these applies.
				// Example: a VM in a VM-type folder with no pool takes its host's vid.
				String parentMasterVid = null;
				Folder folder = savedVm.getFolder() != null ? gr.reattach(savedVm.getFolder()) : null;
				if (savedVm.getResourcePool() != null) {
					parentMasterVid = gr.reattach(savedVm.getResourcePool()).getMasterTenantVid();
				} else if ((folder != null) && (VmwareConstants.FOLDER_TYPE.VM != folder.getType())) {
					parentMasterVid = folder.getMasterTenantVid();
				} else if (savedVm.getHost() != null) {
					parentMasterVid = gr.reattach(savedVm.getHost()).getMasterTenantVid();
				} else if (savedVm.getCluster() != null) {
					parentMasterVid = gr.reattach(savedVm.getCluster()).getMasterTenantVid();
				}
				// The VM's vid is read from savedVm, the record returned by the master creation
				// call, not from discoveredVm.
				tenantInventoryDiscoverService.updateAssignedVid(new UpdateAssignedVidRequest(savedVm.getMasterTenantVid(),
						parentMasterVid, MultitenancyInfoService.getTenantIdentifier(), CommonConstants.HvType.VMWARE));
			}
		} catch (Throwable t) {
			// Errors are reported, not rethrown, so accounting still completes without the master
			// copy.
			alerter.error(t);
		}
	}
}
