/*
 * Stand-in for intel.management.wsman.core.model.hyperv.Msvm_ShutdownComponent (the WS-Management
 * client for Hyper-V that no registry serves): the guest shutdown service of a virtual machine's
 * integration services.
 */
package intel.management.wsman.core.model.hyperv;

import intel.management.wsman.core.model.cim.CIM_ManagedElement;

public class Msvm_ShutdownComponent extends CIM_ManagedElement {

	private String SystemName;
	private String Name;
}
