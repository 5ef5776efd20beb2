/*
 * Stand-in for intel.management.wsman.core.system.WsmanFault (the WS-Management client for
 * Hyper-V that no registry serves): the SOAP fault a WS-Management service answered with. The code
 * is the WSManFault code as the service sends it (a decimal number, e.g. 2150858752 =
 * 0x80338000 for an instance that does not exist), else the SOAP subcode.
 */
package intel.management.wsman.core.system;

public class WsmanFault {

	private final String code;
	private final String reason;

	public WsmanFault(String code, String reason) {
		this.code = code;
		this.reason = reason;
	}

	public String getCode() {
		return code;
	}

	public String getReason() {
		return reason;
	}

	@Override
	public String toString() {
		return (code != null ? "[" + code + "] " : "") + (reason != null ? reason : "WS-Management fault");
	}
}
