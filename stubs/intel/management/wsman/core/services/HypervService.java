/*
 * Stand-in for intel.management.wsman.core.services.HypervService (the WS-Management client for
 * Hyper-V that no registry serves): the entry point to one Hyper-V host. It opens the
 * WS-Management connection to http://host:port/wsman (https for the ports 5986 and 443) and hands
 * out the services of the host.
 *
 * Connections relayed through a transporter (the proxy argument) are not part of this stand-in:
 * asking for one fails with a HypervException.
 */
package intel.management.wsman.core.services;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.services.Msvm_VirtualSystemManagementService;
import intel.management.wsman.core.model.hyperv.services.Msvm_VirtualSystemSnapshotService;
import intel.management.wsman.core.proxy.ProxyTransporterHostInfo;
import intel.management.wsman.core.system.WsmanConnection;

public class HypervService {

	private final WsmanConnection connection;

	private HypervService(WsmanConnection connection) {
		this.connection = connection;
	}

	public static HypervService create(String host, Integer port, String username, String password,
			ProxyTransporterHostInfo proxy) throws HypervException {
		if (proxy != null) {
			throw new HypervException("WS-Management connections to " + host + " relayed through a transporter are not supported"
					+ " (transporter " + proxy.getHost() + ")");
		}
		if (host == null || port == null) {
			throw new HypervException("no host or port to connect to");
		}
		String scheme = port == 5986 || port == 443 ? "https" : "http";
		String address = host.contains(":") && !host.startsWith("[") ? "[" + host + "]" : host;
		return new HypervService(new WsmanConnection(scheme + "://" + address + ":" + port + "/wsman", username, password));
	}

	/** A service on a new connection to the same host, for use on another thread. */
	public HypervService duplicate() throws HypervException {
		return new HypervService(connection.duplicate());
	}

	public WsmanConnection getConnection() {
		return connection;
	}

	public HypervHostService getHypervHostService() {
		return new HypervHostService(connection);
	}

	public HypervVirtualMachineService getHypervVirtualMachineService() {
		return new HypervVirtualMachineService(connection);
	}

	public Msvm_VirtualSystemManagementService getVirtualSystemManagementService() throws HypervException {
		return Msvm_VirtualSystemManagementService.find(connection);
	}

	public Msvm_VirtualSystemSnapshotService getVirtualSystemSnapshotService() throws HypervException {
		return Msvm_VirtualSystemSnapshotService.find(connection);
	}
}
