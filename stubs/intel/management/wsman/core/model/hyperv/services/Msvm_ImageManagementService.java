/*
 * Stand-in for intel.management.wsman.core.model.hyperv.services.Msvm_ImageManagementService (the
 * WS-Management client for Hyper-V that no registry serves): the host service that inspects
 * virtual hard disk files.
 */
package intel.management.wsman.core.model.hyperv.services;

import java.util.List;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.cim.CIM_ManagedElement;
import intel.management.wsman.core.model.hyperv.GetVirtualHardDiskSettingData;
import intel.management.wsman.core.model.hyperv.GetVirtualHardDiskState;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualHardDiskSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualHardDiskState;
import intel.management.wsman.core.system.MethodResult;
import intel.management.wsman.core.system.WsmanConnection;

public class Msvm_ImageManagementService extends CIM_ManagedElement {

	private String Name;
	private String CreationClassName;
	private String SystemName;
	private String SystemCreationClassName;

	public static Msvm_ImageManagementService find(WsmanConnection connection) throws HypervException {
		List<Msvm_ImageManagementService> services = connection.query(WsmanConnection.VIRTUALIZATION,
				"SELECT * FROM Msvm_ImageManagementService", Msvm_ImageManagementService.class);
		if (services.isEmpty()) {
			throw new HypervException("the host offers no image management service");
		}
		return services.get(0);
	}

	/** Deletes a virtual hard disk file on the host (through the CIM_DataFile of the path). */
	public static void deleteVirtualHardDisk(WsmanConnection connection, String path) throws HypervException {
		List<CIM_ManagedElement> files = connection.query(WsmanConnection.CIMV2,
				"SELECT * FROM CIM_DataFile WHERE Name = " + WsmanConnection.quote(path), CIM_ManagedElement.class);
		if (files.isEmpty()) {
			throw new HypervException("no file " + path + " on the host");
		}
		CIM_ManagedElement file = files.get(0);
		if (file.getReference() == null) {
			throw new HypervException("the host gave no reference to " + path);
		}
		int returnValue = connection.invoke(file.getReference(), "Delete").getReturnValue();
		if (returnValue != 0) {
			throw new HypervException("deleting " + path + " failed with code " + returnValue);
		}
	}

	public GetVirtualHardDiskSettingData getVirtualHardDiskSettingData(String path) throws HypervException {
		MethodResult result = connection().invoke(reference(), "GetVirtualHardDiskSettingData", "Path", path);
		int returnValue = connection().complete(result, false);
		String settings = result.getText("SettingData");
		return new GetVirtualHardDiskSettingData(returnValue,
				settings == null ? null : connection().readInstance(settings, Msvm_VirtualHardDiskSettingData.class));
	}

	public GetVirtualHardDiskState getVirtualHardDiskState(String path) throws HypervException {
		MethodResult result = connection().invoke(reference(), "GetVirtualHardDiskState", "Path", path);
		int returnValue = connection().complete(result, false);
		String state = result.getText("State");
		return new GetVirtualHardDiskState(returnValue,
				state == null ? null : connection().readInstance(state, Msvm_VirtualHardDiskState.class));
	}
}
