/*
 * Stand-in for intel.management.wsman.core.model.hyperv.Msvm_DiskDrive (the WS-Management client
 * for Hyper-V that no registry serves): a disk drive of the host that can be passed through to a
 * virtual machine.
 */
package intel.management.wsman.core.model.hyperv;

import intel.management.wsman.core.model.cim.CIM_ManagedElement;

public class Msvm_DiskDrive extends CIM_ManagedElement {

	private String DeviceID;
	private String SystemName;
	private String Name;

	public String getDeviceID() {
		return DeviceID;
	}
}
