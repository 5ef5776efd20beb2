/*
 * Stand-in for intel.management.wsman.core.services.HypervHostService (the WS-Management client for
 * Hyper-V that no registry serves): the Hyper-V host itself, its release and its disk drives.
 */
package intel.management.wsman.core.services;

import java.util.List;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.cim.CIM_ManagedElement;
import intel.management.wsman.core.model.hyperv.HypervVersion;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_DiskDrive;
import intel.management.wsman.core.system.WsmanConnection;

public class HypervHostService {

	private final WsmanConnection connection;

	public HypervHostService(WsmanConnection connection) {
		this.connection = connection;
	}

	/** The release for an operating system version such as 10.0.17763. */
	public static HypervVersion getHypervVersion(String version) {
		return new HypervVersion(version);
	}

	/** The host's own computer system (the one that is not a virtual machine); null when none is found. */
	public Msvm_ComputerSystem getHost() throws HypervException {
		for (Msvm_ComputerSystem system : connection.query(WsmanConnection.VIRTUALIZATION,
				"SELECT * FROM Msvm_ComputerSystem", Msvm_ComputerSystem.class)) {
			if (system.getName() != null && !HypervVirtualMachineService.GUID.matcher(system.getName()).matches()) {
				return system;
			}
		}
		return null;
	}

	/** The release of the host, from the version of its operating system. */
	public HypervVersion getHypervVersion() throws HypervException {
		List<OperatingSystem> systems = connection.query(WsmanConnection.CIMV2,
				"SELECT * FROM Win32_OperatingSystem", OperatingSystem.class);
		return new HypervVersion(systems.isEmpty() ? null : systems.get(0).Version);
	}

	/** The disk drives of a host system. */
	public List<Msvm_DiskDrive> getDiskDrives(String systemName) throws HypervException {
		return connection.query(WsmanConnection.VIRTUALIZATION,
				"SELECT * FROM Msvm_DiskDrive WHERE SystemName = " + WsmanConnection.quote(systemName), Msvm_DiskDrive.class);
	}

	/** The Win32_OperatingSystem properties read here. */
	public static class OperatingSystem extends CIM_ManagedElement {

		private String Version;
	}
}
