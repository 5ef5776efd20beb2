/*
 * Stand-in for intel.management.wsman.core.model.hyperv.GetVirtualHardDiskSettingData (the
 * WS-Management client for Hyper-V that no registry serves): the answer of
 * GetVirtualHardDiskSettingData: its return value and the disk settings.
 */
package intel.management.wsman.core.model.hyperv;

public class GetVirtualHardDiskSettingData {

	private final int returnValue;
	private final Msvm_VirtualHardDiskSettingData value;

	public GetVirtualHardDiskSettingData(int returnValue, Msvm_VirtualHardDiskSettingData value) {
		this.returnValue = returnValue;
		this.value = value;
	}

	public int getReturnValue() {
		return returnValue;
	}

	public Msvm_VirtualHardDiskSettingData getSettingData() {
		return value;
	}
}
