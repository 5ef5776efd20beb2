/*
 * Stand-in for intel.management.wsman.core.model.hyperv.Msvm_EthernetPortAllocationSettingData (the
 * WS-Management client for Hyper-V that no registry serves): the connection of a network adapter to
 * a virtual switch (resource type 33); EnabledState 3 disconnects it.
 */
package intel.management.wsman.core.model.hyperv;

import intel.management.wsman.core.model.cim.CIM_EthernetPortAllocationSettingData;

public class Msvm_EthernetPortAllocationSettingData extends CIM_EthernetPortAllocationSettingData {

	private Integer EnabledState;

	public Integer getEnabledState() {
		return EnabledState;
	}

	public void setEnabledState(int enabledState) {
		this.EnabledState = enabledState;
	}
}
