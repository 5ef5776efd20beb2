/*
 * Stand-in for intel.management.wsman.core.model.hyperv.Msvm_VirtualEthernetSwitchSettingData (the
 * WS-Management client for Hyper-V that no registry serves): the settings of a virtual switch; its
 * InstanceID is "Microsoft:<switch GUID>".
 */
package intel.management.wsman.core.model.hyperv;

import intel.management.wsman.core.model.cim.CIM_ManagedElement;

public class Msvm_VirtualEthernetSwitchSettingData extends CIM_ManagedElement {

	private String VirtualSystemIdentifier;
	private String[] Notes;
}
