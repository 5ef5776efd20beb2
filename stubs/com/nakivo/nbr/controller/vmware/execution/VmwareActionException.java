/*
 * Stand-in for the VmwareActionException of the maker's plugin controller library, which no
 * registry serves: a VMware action failed, for one of the VMware-specific reasons.
 */
package com.nakivo.nbr.controller.vmware.execution;

import com.nakivo.nbr.controller.execution.ActionException;

public class VmwareActionException extends ActionException {

	private static final long serialVersionUID = 1L;

	public enum VmwareFailureReason {
		CONVERT_TEMPLATE_TO_VM_FAILURE("The VM template cannot be converted to a VM.");

		private final String message;

		VmwareFailureReason(String message) {
			this.message = message;
		}

		public String getMessage() {
			return message;
		}
	}

	public VmwareActionException(VmwareFailureReason vmwareReason) {
		super(FailureReason.GENERIC, vmwareReason.getMessage());
	}
}
