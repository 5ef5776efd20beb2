/*
 * Stand-in for intel.management.wsman.core.services.HypervVirtualMachineService (the WS-Management
 * client for Hyper-V that no registry serves): finds the virtual machines of a host.
 */
package intel.management.wsman.core.services;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.system.WsmanConnection;
import intel.management.wsman.core.util.Filter;

public class HypervVirtualMachineService {

	/** Virtual machines are named by a GUID; the host's own computer system is named by its host name. */
	static final Pattern GUID = Pattern.compile("[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}");

	private final WsmanConnection connection;

	public HypervVirtualMachineService(WsmanConnection connection) {
		this.connection = connection;
	}

	/** The virtual machine; a HypervException (a WsmanException with the not-found fault) when there is none. */
	public Msvm_ComputerSystem getVm(InstanceId instanceId) throws HypervException {
		return connection.get(Msvm_ComputerSystem.referenceTo(instanceId), Msvm_ComputerSystem.class);
	}

	public List<Msvm_ComputerSystem> listVirtualMachines() throws HypervException {
		return virtualMachines(connection.query(WsmanConnection.VIRTUALIZATION,
				"SELECT * FROM Msvm_ComputerSystem", Msvm_ComputerSystem.class));
	}

	public List<Msvm_ComputerSystem> listVirtualMachines(Filter filter) throws HypervException {
		return virtualMachines(connection.query(WsmanConnection.VIRTUALIZATION,
				"SELECT * FROM Msvm_ComputerSystem WHERE " + filter.toWql(), Msvm_ComputerSystem.class));
	}

	private static List<Msvm_ComputerSystem> virtualMachines(List<Msvm_ComputerSystem> systems) {
		List<Msvm_ComputerSystem> result = new ArrayList<>();
		for (Msvm_ComputerSystem system : systems) {
			if (system.getName() != null && GUID.matcher(system.getName()).matches()) {
				result.add(system);
			}
		}
		return result;
	}
}
