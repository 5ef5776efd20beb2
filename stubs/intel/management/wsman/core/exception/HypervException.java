/*
 * Stand-in for intel.management.wsman.core.exception.HypervException (the WS-Management client
 * for Hyper-V that no registry serves): a call to the Hyper-V host failed.
 */
package intel.management.wsman.core.exception;

public class HypervException extends Exception {

	private static final long serialVersionUID = 1L;

	public HypervException(String message) {
		super(message);
	}

	public HypervException(String message, Throwable cause) {
		super(message, cause);
	}
}
