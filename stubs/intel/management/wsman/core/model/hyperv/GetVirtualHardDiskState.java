/*
 * Stand-in for intel.management.wsman.core.model.hyperv.GetVirtualHardDiskState (the WS-Management
 * client for Hyper-V that no registry serves): the answer of GetVirtualHardDiskState: its return
 * value and the disk state.
 */
package intel.management.wsman.core.model.hyperv;

public class GetVirtualHardDiskState {

	private final int returnValue;
	private final Msvm_VirtualHardDiskState value;

	public GetVirtualHardDiskState(int returnValue, Msvm_VirtualHardDiskState value) {
		this.returnValue = returnValue;
		this.value = value;
	}

	public int getReturnValue() {
		return returnValue;
	}

	public Msvm_VirtualHardDiskState getState() {
		return value;
	}
}
