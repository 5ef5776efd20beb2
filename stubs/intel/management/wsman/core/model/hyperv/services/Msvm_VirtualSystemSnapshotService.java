/*
 * Stand-in for intel.management.wsman.core.model.hyperv.services.Msvm_VirtualSystemSnapshotService
 * (the WS-Management client for Hyper-V that no registry serves): the host service that takes,
 * applies and removes snapshots (checkpoints) of virtual machines.
 */
package intel.management.wsman.core.model.hyperv.services;

import java.util.List;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.cim.CIM_ManagedElement;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualSystemSettingData;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.system.ManagedReference;
import intel.management.wsman.core.system.MethodResult;
import intel.management.wsman.core.system.WsmanConnection;

public class Msvm_VirtualSystemSnapshotService extends CIM_ManagedElement {

	private String Name;
	private String CreationClassName;
	private String SystemName;
	private String SystemCreationClassName;

	public static Msvm_VirtualSystemSnapshotService find(WsmanConnection connection) throws HypervException {
		List<Msvm_VirtualSystemSnapshotService> services = connection.query(WsmanConnection.VIRTUALIZATION,
				"SELECT * FROM Msvm_VirtualSystemSnapshotService", Msvm_VirtualSystemSnapshotService.class);
		if (services.isEmpty()) {
			throw new HypervException("the host offers no snapshot service");
		}
		return services.get(0);
	}

	/** Takes a snapshot of a virtual machine (snapshot type 2: a full snapshot) and returns its settings. */
	public Msvm_VirtualSystemSettingData createSnapshot(InstanceId system, int snapshotType) throws HypervException {
		MethodResult result = connection().invoke(reference(), "CreateSnapshot",
				"AffectedSystem", Msvm_ComputerSystem.referenceTo(system), "SnapshotType", snapshotType);
		connection().check(result, "CreateSnapshot");
		ManagedReference snapshot = result.getReference("ResultingSnapshot");
		if (snapshot != null) {
			return connection().get(snapshot, Msvm_VirtualSystemSettingData.class);
		}
		ManagedReference job = result.getReference("Job");
		if (job != null) {
			List<Msvm_VirtualSystemSettingData> made = connection().associators(job, "Msvm_VirtualSystemSettingData",
					Msvm_VirtualSystemSettingData.class);
			if (!made.isEmpty()) {
				return made.get(0);
			}
		}
		return null;
	}

	public void applySnapshot(InstanceId snapshot) throws HypervException {
		connection().check(connection().invoke(reference(), "ApplySnapshot",
				"Snapshot", Msvm_VirtualSystemSettingData.referenceTo(snapshot)), "ApplySnapshot");
	}

	public void destroySnapshot(InstanceId snapshot) throws HypervException {
		connection().check(connection().invoke(reference(), "DestroySnapshot",
				"AffectedSnapshot", Msvm_VirtualSystemSettingData.referenceTo(snapshot)), "DestroySnapshot");
	}

	public Msvm_VirtualSystemSettingData getSnapshot(InstanceId snapshot) throws HypervException {
		return connection().get(Msvm_VirtualSystemSettingData.referenceTo(snapshot), Msvm_VirtualSystemSettingData.class);
	}
}
