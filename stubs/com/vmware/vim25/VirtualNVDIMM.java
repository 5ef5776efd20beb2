/*
 * Stand-in for com.vmware.vim25.VirtualNVDIMM (a vSphere 6.7 device type that the served yavijava
 * jar lacks): a virtual non-volatile memory module. yavijava maps a device that the server reports
 * with this type onto this class by its name, and fills its public fields as it does for its own.
 */
package com.vmware.vim25;

public class VirtualNVDIMM extends VirtualDevice {

	public long capacityInMB;

	public long getCapacityInMB() {
		return capacityInMB;
	}

	public void setCapacityInMB(long capacityInMB) {
		this.capacityInMB = capacityInMB;
	}
}
