/*
 * Stand-in for intel.management.wsman.core.proxy.ProxyTransporterHostInfo (the WS-Management
 * client for Hyper-V that no registry serves): the transporter through which the connection to a
 * Hyper-V host is to be relayed, with the pre-shared key and certificate fingerprint that
 * authenticate it.
 */
package intel.management.wsman.core.proxy;

import lombok.Getter;

@Getter
public class ProxyTransporterHostInfo {

	private final String host;
	private final Integer port;
	private final byte[] key;
	private final byte[] fingerprint;
	private final String uuid;
	private final boolean activeDirectConnect;
	private final Integer internalPort;

	public ProxyTransporterHostInfo(String host, Integer port, byte[] key, byte[] fingerprint, String uuid,
			boolean activeDirectConnect, Integer internalPort) {
		this.host = host;
		this.port = port;
		this.key = key;
		this.fingerprint = fingerprint;
		this.uuid = uuid;
		this.activeDirectConnect = activeDirectConnect;
		this.internalPort = internalPort;
	}
}
