/*
 * Stand-in for the VMware Vm helper of the maker's plugin controller library, which no registry
 * serves: a virtual machine of the served yavijava binding, reached through a VmwareService.
 */
package com.nakivo.nbr.controller.vmware.utils;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.VirtualMachine;

public class Vm extends VirtualMachine {

	public Vm(ServerConnection connection, ManagedObjectReference mor) {
		super(connection, mor);
	}

	/** The virtual machine of the managed object id (e.g. vm-42) on the service's host. */
	public static Vm newObject(String morId, VmwareService service) {
		ManagedObjectReference mor = new ManagedObjectReference();
		mor.setType("VirtualMachine");
		mor.setVal(morId);
		return new Vm(service.getServerConnection(), mor);
	}
}
