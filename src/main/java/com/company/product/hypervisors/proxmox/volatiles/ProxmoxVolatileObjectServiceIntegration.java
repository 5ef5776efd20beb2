/*
 * Removes and describes Proxmox volatile objects for the generic volatile-object framework. remove
 * dispatches on the stored object type. Plugin objects have their JSON data decoded into
 * ProxmoxVolatileObjectInfo and get an event listener carrying the VM vid resolved from the
 * parent, and the inherited removePluginObject does the removal. Generic objects go through
 * removeObject and removeVm, which destroys a VM only when no job blocks it. isParentOf and
 * constructEndpointInfo read the same JSON info: the first matches on its discovery item id, the
 * second builds plugin endpoint info from its discovery item and host.
 */
package com.company.product.hypervisors.proxmox.volatiles;

import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.misc.EndpointInfo;
import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.ProxmoxDiscoveryService;
import com.company.product.hypervisors.proxmox.discovery.core.call.DestroyVirtualMachineRequest;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.proxmox.plugin.ProxmoxPluginDtoHelperService;
import com.company.product.hypervisors.proxmox.transporter.core.ProxmoxTransporterHostService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectServiceIntegration;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;
import com.company.product.services.util.volatiles.integration.call.RemoveIntegrationVolatileObjectRequest;
import com.company.product.services.util.volatiles.model.VolatileObject;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProxmoxVolatileObjectServiceIntegration extends
		AbstractVolatileObjectServiceIntegration {

	/**
	 * The Enum SERIALIZED_OBJECT_TYPE.
	 */
	public enum SERIALIZED_OBJECT_TYPE {

		/**
		 * A plugin object.
		 */
		PLUGIN_OBJECT,

		/**
		 * A generic object.
		 */
		GENERIC;
	}

	/**
	 * The job service.
	 */
	@Autowired
	private JobService jobService;

	/**
	 * The proxmox discovery service.
	 */
	@Autowired
	private ProxmoxDiscoveryService proxmoxDiscoveryService;

	/**
	 * The integration locator service.
	 */
	@Autowired
	private IntegrationLocatorService integrationLocatorService;

	/**
	 * The vm service.
	 */
	@Autowired
	private VirtualMachineService virtualMachineService;

	/**
	 * The proxmox transporter host service.
	 */
	@Autowired
	private ProxmoxTransporterHostService proxmoxTransporterHostService;

	/**
	 * The proxmox plugin dto helper service.
	 */
	@Autowired
	private ProxmoxPluginDtoHelperService proxmoxPluginDtoHelperService;

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.company.product.services.util.volatiles.integration.AbstractVolatileObjectServiceIntegration
	 * #remove
	 * (com.company.product.services.util.volatiles.integration.call
	 * .RemoveIntegrationVolatileObjectRequest)
	 */
	@Override
	public void remove(final RemoveIntegrationVolatileObjectRequest request)
			throws VolatileObjectServiceException {
		final VolatileObject vo = request.getVolatileObject();
		final String objectType = vo.getObjectType();
		// valueOf throws IllegalArgumentException when the stored object type is neither
		// PLUGIN_OBJECT nor GENERIC, so such objects fail before any removal starts.
		final SERIALIZED_OBJECT_TYPE type = SERIALIZED_OBJECT_TYPE
				.valueOf(objectType);
		switch (type) {
		case PLUGIN_OBJECT:

			// The data is the JSON form of ProxmoxVolatileObjectInfo; its diId drives the vid
			// lookup and its activity goes to the event listener.
			final ProxmoxVolatileObjectInfo objectInfo = gson
					.fromJson(vo.getData(),
							ProxmoxVolatileObjectInfo.class);
			final Job job = request.getJob();
			String sourceItemVid = null;
			try {
				// The vid is resolved only when a job is attached; without a job it stays null and
				// the listener gets no source item.
				if (job != null) {
					sourceItemVid = resolveVmVid(vo, objectInfo);
				}
			} catch (final ProxmoxDiscoveryServiceException e) {
				// A discovery failure is logged but does not stop removal; the event is then built
				// with a null vid.
				alerter.error(e);
			}
			// The activity comes from the stored info rather than from the request.
			final ProxmoxVolatileObjectPluginEventListener listener = new ProxmoxVolatileObjectPluginEventListener(
					EventConstants.SOURCE.VOLATILE_OBJECT, integrationLocatorService,
					alerter, BasicAccountInfo.createSystem(), job,
					sourceItemVid, objectInfo.getActivity());
			removePluginObject(vo, objectInfo, listener);
			break;
		case GENERIC:
			removeObject(vo);
			break;
		default:
			throw new FeatureNotSupportedException();

		}
	}

	/**
	 * Resolve vm vid.
	 *
	 * @param vo         the vo
	 * @param objectInfo the object info
	 * @return the string
	 * @throws ProxmoxDiscoveryServiceException the proxmox discovery service
	 *                                          exception
	 */
	private String resolveVmVid(final VolatileObject vo, final ProxmoxVolatileObjectInfo objectInfo)
			throws ProxmoxDiscoveryServiceException {
		String sourceItemVid = null;
		// Both a parent type and decoded info are needed; otherwise null is returned without any
		// lookup.
		if (vo.getParentTypeId() != null && objectInfo != null) {
			final TypeInfo typeinfo = InventoryTypeService
					.getTypeInfoFromTypeName(vo.getParentTypeId());
			// Only a VM parent can yield a vid; parents of any other inventory type give null.
			if (InventoryTypeService.isVm(typeinfo)) {
				final ProxmoxDiscoveryItem di = gr.get(
						ProxmoxDiscoveryItem.class, objectInfo.getDiId());
				// A discovery item that cannot be found for the stored diId also gives null.
				if (di != null) {
					final List<VirtualMachine> vmList = virtualMachineService
							.getByDiscoveryItem(di, vo.getParentId());
					// The vid is set only on a unique match: if the lookup by discovery item and
					// parent id returns zero or two VMs, the result stays null.
					if (vmList.size() == 1) {
						sourceItemVid = InventoryTypeService.toVid(vmList
								.get(0));
					}
				}

			}
		}
		return sourceItemVid;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.company.product.services.util.volatiles.integration.AbstractVolatileObjectServiceIntegration
	 * #isParentOf
	 * (com.company.product.services.core.model.Identifiable,
	 * com.company.product.services.util.volatiles.model.VolatileObject)
	 */
	@Override
	public boolean isParentOf(final Identifiable parent,
			final VolatileObject vo) {

		// Objects without data cannot be matched and are never reported as children.
		final ProxmoxVolatileObjectInfo info = vo.getData() == null ? null
				: gson.fromJson(vo.getData(),
						ProxmoxVolatileObjectInfo.class);

		boolean isParent = false;
		// Only parents that expose a discovery item can match, by comparing its id with the stored
		// diId; for example, a parent whose item has id 7 owns info with diId 7.
		if (info != null && parent instanceof DiscoveryItemAware) {
			final DiscoveryItem discoveryItem = ((DiscoveryItemAware) parent)
					.getDiscoveryItem();
			if (discoveryItem != null) {
				isParent = discoveryItem.getId().equals(info.getDiId());
			}
		}
		return isParent;
	}

	/**
	 * Removes the object.
	 *
	 * @param vo the vo
	 * @throws VolatileObjectServiceException the volatile object service
	 *                                        exception
	 */
	private void removeObject(final VolatileObject vo) throws VolatileObjectServiceException {
		try {

			// The object type id must name a ProxmoxConstants.TYPE constant; an unknown name
			// throws IllegalArgumentException, which the catch below wraps.
			final ProxmoxConstants.TYPE type = ProxmoxConstants.TYPE.valueOf(vo.getObjectTypeId());
			switch (type) {
			// PROXMOX_VM is the only type handled; any other constant raises
			// FeatureNotSupportedException.
			case PROXMOX_VM:
				removeVm(vo);
				break;
			default:
				throw new FeatureNotSupportedException(
						"Volatile object type is not supported: "
								+ type.toString());
			}

		} catch (final Throwable e) {
			// Every failure leaves as a VolatileObjectServiceException, including the
			// unsupported-type and unknown-name cases and exceptions from removeVm.
			throw new VolatileObjectServiceException(e);
		}
	}

	/**
	 * Removes the vm.
	 *
	 * @param vo the vo
	 * @throws VolatileObjectServiceException the volatile object service
	 *                                        exception
	 */
	private void removeVm(final VolatileObject vo)
			throws VolatileObjectServiceException {
		try {
			// The object id is converted with Long.valueOf and used as the VirtualMachine key.
			final VirtualMachine vm = gr.get(VirtualMachine.class,
					Long.valueOf(vo.getObjectId()));
			// A VM that is already gone is not an error: a warning naming the object is logged and
			// removal ends.
			if (vm == null) {
				alerter.l7warn("proxmox.services.volatile.no.item",
						new Object[]{vo.getName()});
				return;
			}

			// Dependent jobs of all filter types are queried, but only the blocking subset decides
			// whether the VM may be destroyed.
			final GetDependentJobsResponse response = jobService
					.getDependentJobs(GetDependentJobsRequest.create(vm,
							Job.FILTER_TYPE.ALL));
			if (response.getBlockingJobs().isEmpty()) {
				// there are no blocking jobs - destroy the vm
				proxmoxDiscoveryService
						.destroyVirtualMachine(new DestroyVirtualMachineRequest()
								.setVirtualMachine(vm));
			} else {
				// With one or more blocking jobs the VM is kept, and the warning reports the
				// object name and the count, for example 2 for two blocking jobs.
				alerter.l7warn("proxmox.services.volatile.used", new Object[]{
						vo.getName(), response.getBlockingJobs().size()});
			}
		} catch (ProxmoxDiscoveryServiceException | JobServiceException e) {
			// Discovery and job service failures are wrapped, so callers see one exception type.
			throw new VolatileObjectServiceException(e);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.company.product.services.util.volatiles.integration.
	 * AbstractVolatileObjectServiceIntegration
	 * #getService(com.company.product.api.plugin.factory.services.plugin.Plugin)
	 */
	@Override
	protected SupportsVolatileObjectProcessing getService(final Plugin plugin) {
		// The plugin is expected to implement SupportsVolatileObjectProcessing; any other plugin
		// makes this cast throw ClassCastException.
		return (SupportsVolatileObjectProcessing) plugin;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.company.product.services.util.volatiles.integration.
	 * AbstractVolatileObjectServiceIntegration
	 * #constructEndpointInfo(com.company
	 * .product.services.util.volatiles.model.VolatileObject,
	 * com.company.product.services.util.volatiles.integration.
	 * VolatileObjectInfo)
	 */
	@Override
	protected EndpointInfo constructEndpointInfo(final VolatileObject vo,
			final VolatileObjectInfo voInfo) {
		try {
			// The lookups run inside a closure passed to gr.readAndReturn, and the closure's
			// result is returned as the endpoint info.
			return gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					// voInfo must be a ProxmoxVolatileObjectInfo; any other type fails this cast,
					// and the exception ends in the catch below.
					final ProxmoxVolatileObjectInfo proxmoxVolatileObjectInfo = (ProxmoxVolatileObjectInfo) voInfo;
					final ProxmoxDiscoveryItem di = gr.get(
							ProxmoxDiscoveryItem.class,
							proxmoxVolatileObjectInfo.getDiId());
					// A missing discovery item or host means no endpoint can be built, so null is
					// returned instead of an error.
					if (di == null) {
						return null;
					}
					// A null hostId skips the lookup and leads to the same null result.
					final ProxmoxHost host = proxmoxVolatileObjectInfo
							.getHostId() != null ? gr.get(ProxmoxHost.class,
							proxmoxVolatileObjectInfo.getHostId()) : null;
					if (host == null) {
						return null;
					}

					// The transporter found for the host is converted with the static
					// PluginDtoHelperService helper and attached to the plugin DTO built from the
					// discovery item and host.
					final TransporterHost th = proxmoxTransporterHostService.getTransporterOnProxmoxHost(host);
					return (T) proxmoxPluginDtoHelperService.toPluginType(di, host, gr).setTransporterHostInfo(
							PluginDtoHelperService.toPluginType(gr, th));
				}

			});
		} catch (final Exception ex) {
			// Any failure is logged and becomes a null endpoint, so callers see the same null as
			// for a missing item or host.
			alerter.error(ex);
			return null;
		}
	}

	/**
	 * Gets the host name or ip.
	 *
	 * @param proxmoxHost the host
	 * @return the host name or ip
	 * @throws Exception the exception
	 */
	@SuppressWarnings("unused")
	private String getHostNameOrIp(final ProxmoxHost proxmoxHost) throws Exception {
		return gr.readAndReturn(new ExecuteAndReturnClosure() {
			@Override
			public <T> T execute() throws Exception {
				return (T) gr.reattach(proxmoxHost).getHostNameOrIp();
			}
		});
	}
}
