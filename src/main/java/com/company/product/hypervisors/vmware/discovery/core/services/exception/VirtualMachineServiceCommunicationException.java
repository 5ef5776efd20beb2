/*
 * A checked exception whose only constructor takes the cause, so the runtime fault that triggered
 * it travels with it.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.exception;

/**
 * The vSphere server answered a VM discovery with a runtime fault, so the connection itself is in
 * doubt and the discovery of the remaining VMs stops.
 */
public class VirtualMachineServiceCommunicationException extends Exception {

	public VirtualMachineServiceCommunicationException(Throwable cause) {
		super(cause);
	}
}
