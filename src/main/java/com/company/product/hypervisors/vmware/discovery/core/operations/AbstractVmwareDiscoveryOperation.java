/*
 * Gives every VMware discovery operation its service dependencies through Spring field injection,
 * plus one shared settings check. Subclasses call into these services for the real work and also
 * use gr and alerter, which come from AbstractDiscoveryOperation, not from here. The settings
 * service stays private, so subclasses read the tag setting only through isSkipTagDiscovery.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.ClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatacenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreService;
import com.company.product.hypervisors.vmware.discovery.core.services.FolderService;
import com.company.product.hypervisors.vmware.discovery.core.services.NetworkService;
import com.company.product.hypervisors.vmware.discovery.core.services.ResourcePoolService;
import com.company.product.hypervisors.vmware.discovery.core.services.VirtualCenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.volatiles.VolatileObjectService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base for VMware discovery operations. Subclasses reach the services of the VMware inventory
 * through these injected protected fields.
 */
public abstract class AbstractVmwareDiscoveryOperation extends AbstractDiscoveryOperation {

	@Autowired
	protected VirtualCenterService virtualCenterService;

	@Autowired
	protected DatacenterService datacenterService;

	@Autowired
	protected FolderService folderService;

	@Autowired
	protected ClusterService clusterService;

	@Autowired
	protected EsxHostService esxHostService;

	@Autowired
	protected ResourcePoolService resourcePoolService;

	@Autowired
	protected NetworkService networkService;

	@Autowired
	protected DatastoreService datastoreService;

	@Autowired
	protected DatastoreClusterService datastoreClusterService;

	@Autowired
	protected VirtualMachineService virtualMachineService;

	/**
	 * Used, for example, by the destroy operation to record a VM as a volatile object when
	 * destruction fails.
	 */
	@Autowired
	protected VolatileObjectService volatileObjectService;

	/**
	 * The qualifier picks the bean named SettingsService when more than one SettingsService bean
	 * exists.
	 */
	@Autowired
	@Qualifier("SettingsService")
	private SettingsService vmwareSettingsService;

	/**
	 * vSphere tags are not discovered when the system setting says so.
	 */
	protected boolean isSkipTagDiscovery(VmwareDiscoveryItem di) {
		// The setting defaults to false, and Boolean.TRUE.equals also maps a null result to false,
		// so tags are skipped only when the value is explicitly true.
		return Boolean.TRUE.equals(vmwareSettingsService.getBooleanValue(SettingsConstants.SYSTEM_VMWARE_SKIP_TAG_DISCOVERY, false));
	}
}
