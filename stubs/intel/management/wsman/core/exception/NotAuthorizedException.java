/*
 * Stand-in for intel.management.wsman.core.exception.NotAuthorizedException (the WS-Management
 * client for Hyper-V that no registry serves): the host refused the credentials (HTTP 401).
 */
package intel.management.wsman.core.exception;

public class NotAuthorizedException extends HypervException {

	private static final long serialVersionUID = 1L;

	public NotAuthorizedException(String message) {
		super(message);
	}
}
