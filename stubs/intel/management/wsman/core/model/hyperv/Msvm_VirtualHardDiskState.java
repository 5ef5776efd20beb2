/*
 * Stand-in for intel.management.wsman.core.model.hyperv.Msvm_VirtualHardDiskState (the
 * WS-Management client for Hyper-V that no registry serves): the state of a virtual hard disk file;
 * FileSize is in bytes.
 */
package intel.management.wsman.core.model.hyperv;

import java.math.BigInteger;

import intel.management.wsman.core.model.cim.CIM_ManagedElement;

public class Msvm_VirtualHardDiskState extends CIM_ManagedElement {

	private BigInteger FileSize;
	private Boolean InUse;

	public BigInteger getFileSize() {
		return FileSize;
	}
}
