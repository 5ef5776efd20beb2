/*
 * An immutable value built by GuestOperationService after a run in the guest; both fields are set
 * once in the constructor and only read afterwards.
 */
package com.company.product.hypervisors.shared.vmware.guest.call;

/**
 * What a program started in a guest returned: its exit code (-1 when the guest reported none,
 * for example because the wait ran out) and what it wrote to its standard output and error.
 */
public class GuestProgramExecutionResponse {

	private final int exitCode;
	private final String output;

	public GuestProgramExecutionResponse(int exitCode, String output) {
		this.exitCode = exitCode;
		this.output = output;
	}

	public int getExitCode() {
		return exitCode;
	}

	public String getOutput() {
		return output;
	}
}
