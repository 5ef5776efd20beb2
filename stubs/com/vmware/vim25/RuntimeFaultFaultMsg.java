/*
 * Stand-in for com.vmware.vim25.RuntimeFaultFaultMsg (the checked fault of the JAX-WS vSphere
 * bindings, which the served yavijava jar lacks): a call failed on the server side.
 */
package com.vmware.vim25;

public class RuntimeFaultFaultMsg extends Exception {

	private static final long serialVersionUID = 1L;

	private final RuntimeFault faultInfo;

	/**
	 * No cause constructor here, unlike generated JAX-WS faults.
	 */
	public RuntimeFaultFaultMsg(String message, RuntimeFault faultInfo) {
		super(message);
		this.faultInfo = faultInfo;
	}

	public RuntimeFault getFaultInfo() {
		return faultInfo;
	}
}
