/*
 * Stand-in for intel.management.wsman.core.model.hyperv.Msvm_MemorySettingData (the WS-Management
 * client for Hyper-V that no registry serves): the memory settings of a virtual machine;
 * VirtualQuantity is in megabytes.
 */
package intel.management.wsman.core.model.hyperv;

import java.math.BigInteger;

import intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData;

public class Msvm_MemorySettingData extends CIM_ResourceAllocationSettingData {

	private BigInteger VirtualQuantity;

	public BigInteger getVirtualQuantity() {
		return VirtualQuantity;
	}
}
