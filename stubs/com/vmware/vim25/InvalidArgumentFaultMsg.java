/*
 * Stand-in for com.vmware.vim25.InvalidArgumentFaultMsg (the checked fault of the JAX-WS vSphere
 * bindings, which the served yavijava jar lacks): a call was given an argument the server rejects.
 */
package com.vmware.vim25;

public class InvalidArgumentFaultMsg extends Exception {

	private static final long serialVersionUID = 1L;

	private final InvalidArgument faultInfo;

	/**
	 * No cause constructor here, unlike generated JAX-WS faults.
	 */
	public InvalidArgumentFaultMsg(String message, InvalidArgument faultInfo) {
		super(message);
		this.faultInfo = faultInfo;
	}

	public InvalidArgument getFaultInfo() {
		return faultInfo;
	}
}
