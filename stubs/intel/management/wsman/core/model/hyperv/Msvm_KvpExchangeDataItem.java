/*
 * Stand-in for intel.management.wsman.core.model.hyperv.Msvm_KvpExchangeDataItem (the WS-Management
 * client for Hyper-V that no registry serves): one key-value pair of the exchange between host and
 * guest.
 */
package intel.management.wsman.core.model.hyperv;

import intel.management.wsman.core.model.cim.CIM_ManagedElement;

public class Msvm_KvpExchangeDataItem extends CIM_ManagedElement {

	private String Name;
	private String Data;

	public String getName() {
		return Name;
	}

	public String getData() {
		return Data;
	}
}
