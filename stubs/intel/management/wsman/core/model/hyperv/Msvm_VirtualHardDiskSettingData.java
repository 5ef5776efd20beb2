/*
 * Stand-in for intel.management.wsman.core.model.hyperv.Msvm_VirtualHardDiskSettingData (the
 * WS-Management client for Hyper-V that no registry serves): the settings of a virtual hard disk
 * file; sizes are in bytes.
 */
package intel.management.wsman.core.model.hyperv;

import java.math.BigInteger;

import intel.management.wsman.core.model.cim.CIM_ManagedElement;

public class Msvm_VirtualHardDiskSettingData extends CIM_ManagedElement {

	private String Path;
	private String ParentPath;
	private Integer Type;
	private Integer Format;
	private BigInteger MaxInternalSize;
	private String VirtualDiskId;

	public String getPath() {
		return Path;
	}

	/** The parent of a differencing disk; empty or null for a disk that has none. */
	public String getParentPath() {
		return ParentPath;
	}

	public BigInteger getMaxInternalSize() {
		return MaxInternalSize;
	}

	public String getVirtualDiskId() {
		return VirtualDiskId;
	}
}
