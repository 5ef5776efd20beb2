/*
 * Stand-in for intel.management.wsman.core.services.HypervNetworkService (the WS-Management client
 * for Hyper-V that no registry serves): the virtual switches of a host.
 */
package intel.management.wsman.core.services;

import java.util.List;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualEthernetSwitchSettingData;
import intel.management.wsman.core.system.WsmanConnection;

public class HypervNetworkService {

	private final WsmanConnection connection;

	public HypervNetworkService(WsmanConnection connection) {
		this.connection = connection;
	}

	public List<Msvm_VirtualEthernetSwitchSettingData> listVirtualEthernetSwitchSettingData() throws HypervException {
		return connection.query(WsmanConnection.VIRTUALIZATION,
				"SELECT * FROM Msvm_VirtualEthernetSwitchSettingData", Msvm_VirtualEthernetSwitchSettingData.class);
	}
}
