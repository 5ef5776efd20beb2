/*
 * Stand-in for intel.management.wsman.core.system.WsmanException (the WS-Management client for
 * Hyper-V that no registry serves): a request that the WS-Management service answered with a
 * fault.
 */
package intel.management.wsman.core.system;

import intel.management.wsman.core.exception.HypervException;

public class WsmanException extends HypervException {

	private static final long serialVersionUID = 1L;

	private final WsmanFault fault;

	public WsmanException(WsmanFault fault) {
		super(fault.toString());
		this.fault = fault;
	}

	public WsmanFault getFault() {
		return fault;
	}
}
