/*
 * Removes the volatile objects whose objectType names a SERIALIZED_OBJECT_TYPE. Plugin objects go
 * to the base class's removePluginObject with a listener that carries the job and, when it can be
 * found, the owning VM's vid. Generic objects are dispatched by VmwareConstants.TYPE to removeVm,
 * which destroys the VMs found under the stored discovery item unless a job blocks them. The gson,
 * gr and alerter used here come from the base class. isParentOf and constructEndpointInfo link an
 * object to a discovery item through the stored diId.
 */
package com.company.product.hypervisors.vmware.volatiles;

import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.misc.EndpointInfo;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.call.DestroyVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectServiceIntegration;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;
import com.company.product.services.util.volatiles.integration.call.RemoveIntegrationVolatileObjectRequest;
import com.company.product.services.util.volatiles.model.VolatileObject;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Removes VMware volatile objects, the leftovers of failed jobs and deployments. Plugin objects
 * are removed through the VMware plugin with an event listener; generic objects are handled here,
 * and of those only virtual machines are supported. A VM that a job still uses is kept.
 */
@Service("vmwareVolatileObjectServiceIntegration")
public class VmwareVolatileObjectServiceIntegration extends AbstractVolatileObjectServiceIntegration {

	/**
	 * The constant names are matched against the stored object type with valueOf, so renaming a
	 * constant makes stored objects of that type unreadable.
	 */
	public enum SERIALIZED_OBJECT_TYPE {
		PLUGIN_OBJECT,
		GENERIC
	}

	@Autowired
	private JobService jobService;

	@Autowired
	private VmwareDiscoveryService vmwareDiscoveryService;

	@Autowired
	private IntegrationLocatorService integrationLocatorService;

	@Autowired
	private VirtualMachineService virtualMachineService;

	@Autowired
	private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;

	@Override
	public void remove(final RemoveIntegrationVolatileObjectRequest request) throws VolatileObjectServiceException {
		final VolatileObject vo = request.getVolatileObject();
		// valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
		// null; neither is caught, so remove fails before anything is removed.
		final SERIALIZED_OBJECT_TYPE type = SERIALIZED_OBJECT_TYPE.valueOf(vo.getObjectType());
		switch (type) {
			case PLUGIN_OBJECT:
				// The same parsed info supplies the diId for the VM lookup and the activity for
				// the listener.
				final VmwareVolatileObjectInfo objectInfo = gson.fromJson(vo.getData(), VmwareVolatileObjectInfo.class);
				final Job job = request.getJob();
				String sourceItemVid = null;
				// The VM vid is looked up only when the request has a job. A failure is only
				// reported, so removal still goes ahead with a null vid.
				try {
					if (job != null) {
						sourceItemVid = resolveVmVid(vo, objectInfo);
					}
				} catch (final Exception e) {
					alerter.error(e);
				}
				// Reports under the VOLATILE_OBJECT source and a system account, and passes the
				// job along even when it is null.
				final VmwareVolatileObjectPluginEventListener listener = new VmwareVolatileObjectPluginEventListener(
						EventConstants.SOURCE.VOLATILE_OBJECT, integrationLocatorService, alerter, BasicAccountInfo.createSystem(), job,
						sourceItemVid, objectInfo.getActivity());
				// Hands the object, its parsed info and the listener to the base class's plugin
				// removal.
				removePluginObject(vo, objectInfo, listener);
				break;
			case GENERIC:
				removeObject(vo);
				break;
			// Reached only if a constant without a case here is added to SERIALIZED_OBJECT_TYPE.
			default:
				throw new FeatureNotSupportedException();
		}
	}

	/**
	 * The vid of the one VM of the discovery item whose managed object id is the parent of the
	 * object, or null.
	 */
	private String resolveVmVid(final VolatileObject vo, final VmwareVolatileObjectInfo objectInfo) throws Exception {
		// Any missing piece (no parent type, no parsed info or no diId) gives null rather than an
		// error.
		if (vo.getParentTypeId() == null || objectInfo == null || objectInfo.getDiId() == null) {
			return null;
		}
		final TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromTypeName(vo.getParentTypeId());
		// Only a VM parent has a vid to report; any other parent type gives null.
		if (!InventoryTypeService.isVm(typeInfo)) {
			return null;
		}
		final VmwareDiscoveryItem di = gr.get(VmwareDiscoveryItem.class, objectInfo.getDiId());
		if (di == null) {
			return null;
		}
		// The parent id is taken as a managed object id. Only an unambiguous match counts: one VM
		// gives its vid, while none or two VMs under the item with that id give null.
		final Collection<VirtualMachine> vms = virtualMachineService.getByDiscoveryItem(di, vo.getParentId());
		return vms.size() == 1 ? InventoryTypeService.toVid(vms.iterator().next()) : null;
	}

	@Override
	public boolean isParentOf(final Identifiable parent, final VolatileObject vo) {
		// An object without data is never a child. Example: a stored diId of 7 matches a parent
		// that exposes a discovery item with id 7, and nothing else.
		final VmwareVolatileObjectInfo info = vo.getData() == null ? null : gson.fromJson(vo.getData(), VmwareVolatileObjectInfo.class);
		if (info != null && parent instanceof DiscoveryItemAware) {
			final DiscoveryItem discoveryItem = ((DiscoveryItemAware) parent).getDiscoveryItem();
			// Compared with equals on the parent's id, so a stored null diId never matches; the
			// parent's discovery item id must not be null here.
			return discoveryItem != null && discoveryItem.getId().equals(info.getDiId());
		}
		return false;
	}

	private void removeObject(final VolatileObject vo) throws VolatileObjectServiceException {
		try {
			// The object type id has to name a VmwareConstants.TYPE; an unknown name throws here
			// and is wrapped below.
			final VmwareConstants.TYPE type = VmwareConstants.TYPE.valueOf(vo.getObjectTypeId());
			switch (type) {
				case VM:
					removeVm(vo);
					break;
				default:
					throw new FeatureNotSupportedException("Volatile object type is not supported: " + type);
			}
		} catch (final VolatileObjectServiceException e) {
			throw e;
		} catch (final Throwable e) {
			throw new VolatileObjectServiceException(e);
		}
	}

	/**
	 * The object id is the managed object id of the VM. A VM that is no longer known only gives
	 * a warning; one that a job still uses is kept.
	 */
	private void removeVm(final VolatileObject vo) throws Exception {
		final VmwareVolatileObjectInfo info = vo.getData() == null ? null : gson.fromJson(vo.getData(), VmwareVolatileObjectInfo.class);
		final VmwareDiscoveryItem di = info == null || info.getDiId() == null ? null : gr.get(VmwareDiscoveryItem.class, info.getDiId());
		// No data, no diId, or a discovery item that no longer exists all lead to the empty list
		// and so to the warning below.
		final Collection<VirtualMachine> vms = di == null ? java.util.Collections.emptyList()
				: virtualMachineService.getByDiscoveryItem(di, vo.getObjectId());
		if (vms.isEmpty()) {
			alerter.l7warn("vmware.services.volatile.no.item", vo.getName());
			return;
		}
		// More than one VM may share the id; each is checked on its own, so one blocked VM does
		// not keep the others from being destroyed.
		for (VirtualMachine vm : vms) {
			// ALL asks for jobs of every kind; any blocking job keeps the VM, and the warning
			// reports how many there are.
			final GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(vm, Job.FILTER_TYPE.ALL));
			if (response.getBlockingJobs().isEmpty()) {
				vmwareDiscoveryService.destroyVirtualMachine(new DestroyVirtualMachineRequest().setVirtualMachine(vm));
			} else {
				alerter.l7warn("vmware.services.volatile.used", vo.getName(), response.getBlockingJobs().size());
			}
		}
	}

	@Override
	protected SupportsVolatileObjectProcessing getService(final Plugin plugin) {
		// Unchecked cast: the plugin must implement SupportsVolatileObjectProcessing, or a
		// ClassCastException is thrown.
		return (SupportsVolatileObjectProcessing) plugin;
	}

	@Override
	protected EndpointInfo constructEndpointInfo(final VolatileObject vo, final VolatileObjectInfo voInfo) {
		try {
			// Any failure, including a voInfo that is not a VmwareVolatileObjectInfo, is reported
			// and turned into a null endpoint.
			return gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					final VmwareDiscoveryItem di = gr.get(VmwareDiscoveryItem.class, ((VmwareVolatileObjectInfo) voInfo).getDiId());
					// A missing discovery item gives null rather than an endpoint.
					return di == null ? null : (T) vmwarePluginDtoHelperService.toPluginType(di);
				}
			});
		} catch (final Exception ex) {
			alerter.error(ex);
			return null;
		}
	}
}
