/*
 * Stand-in for intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem (the WS-Management
 * client for Hyper-V that no registry serves): a Hyper-V host or virtual machine. Its Name is the
 * virtual machine's GUID (the host's name for the host). The settings, snapshots and devices are
 * looked up on the host through the connection the instance came from; state changes invoke the
 * CIM methods of the virtual machine.
 */
package intel.management.wsman.core.model.hyperv;

import java.util.ArrayList;
import java.util.List;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.cim.CIM_ComputerSystem;
import intel.management.wsman.core.model.cim.CIM_EthernetPortAllocationSettingData;
import intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.system.ManagedReference;
import intel.management.wsman.core.system.WsmanConnection;

public class Msvm_ComputerSystem extends CIM_ComputerSystem {

	private String TimeOfLastConfigurationChange;

	public static ManagedReference referenceTo(InstanceId system) {
		return ManagedReference.of(WsmanConnection.VIRTUALIZATION, "Msvm_ComputerSystem",
				"CreationClassName", "Msvm_ComputerSystem", "Name", system.getName());
	}

	public InstanceId getInstanceId() {
		return InstanceId.fromName(getName());
	}

	/** When the configuration last changed, in ISO 8601 form. */
	public String getTimeOfLastConfigurationChange() {
		return TimeOfLastConfigurationChange;
	}

	/** The enabled state as the host reports it now (getEnabledState() is the one read with this instance). */
	public Integer getEnabledStateRemotely() throws HypervException {
		return connection().get(reference(), Msvm_ComputerSystem.class).getEnabledState();
	}

	public int requestStateChange(int requestedState) throws HypervException {
		return requestStateChange(requestedState, false);
	}

	/** Asks for a new state (2 running, 3 off, ...); 0 when it is reached, or only started when initiateOnly. */
	public int requestStateChange(int requestedState, boolean initiateOnly) throws HypervException {
		return connection().complete(connection().invoke(reference(), "RequestStateChange", "RequestedState", requestedState), initiateOnly);
	}

	/** Asks the guest to shut down through its integration services; 0 when that succeeded. */
	public int initiateShutdown(boolean force, String reason) throws HypervException {
		List<Msvm_ShutdownComponent> components = connection().query(WsmanConnection.VIRTUALIZATION,
				"SELECT * FROM Msvm_ShutdownComponent WHERE SystemName = " + WsmanConnection.quote(getName()),
				Msvm_ShutdownComponent.class);
		if (components.isEmpty() || components.get(0).getReference() == null) {
			throw new HypervException("the guest of " + getElementName() + " offers no shutdown service");
		}
		return connection().complete(connection().invoke(components.get(0).getReference(), "InitiateShutdown",
				"Force", force, "Reason", reason), false);
	}

	/** The current settings of the virtual machine. */
	public Msvm_VirtualSystemSettingData getVirtualSystemSettingData() throws HypervException {
		return connection().get(Msvm_VirtualSystemSettingData.referenceTo(getInstanceId()), Msvm_VirtualSystemSettingData.class);
	}

	/** The settings of the virtual machine's snapshots. */
	public List<Msvm_VirtualSystemSettingData> getSnapshots() throws HypervException {
		return connection().query(WsmanConnection.VIRTUALIZATION,
				"SELECT * FROM Msvm_VirtualSystemSettingData WHERE VirtualSystemIdentifier = " + WsmanConnection.quote(getName())
						+ " AND VirtualSystemType LIKE 'Microsoft:Hyper-V:Snapshot:%'",
				Msvm_VirtualSystemSettingData.class);
	}

	public Msvm_MemorySettingData getMemorySettingData() throws HypervException {
		return getVirtualSystemSettingData().getMemorySettingData();
	}

	public List<Msvm_StorageAllocationSettingData> getStorageAllocationSettingData() throws HypervException {
		return getVirtualSystemSettingData().getStorageAllocationSettingData();
	}

	public List<Msvm_ResourceAllocationSettingData> getResourceAllocationSettingData() throws HypervException {
		return getVirtualSystemSettingData().getResourceAllocationSettingData();
	}

	public List<? extends CIM_ResourceAllocationSettingData> getAllResourceAllocationSettingData() throws HypervException {
		return getVirtualSystemSettingData().getAllResourceAllocationSettingData();
	}

	public List<? extends CIM_EthernetPortAllocationSettingData> getEthernetPortSettingData() throws HypervException {
		return getVirtualSystemSettingData().getEthernetPortSettingData();
	}

	public List<Msvm_SyntheticEthernetPortSettingData> getSyntheticEthernetPortSettingData() throws HypervException {
		return getVirtualSystemSettingData().getSyntheticEthernetPortSettingData();
	}

	public GetSummaryInformationResponse getSummaryInformation() throws HypervException {
		return getVirtualSystemSettingData().getSummaryInformation();
	}

	public GetVirtualHardDiskSettingData getVirtualHardDiskSettingData(String path) throws HypervException {
		return getVirtualSystemSettingData().getVirtualHardDiskSettingData(path);
	}

	public GetVirtualHardDiskState getVirtualHardDiskState(String path) throws HypervException {
		return getVirtualSystemSettingData().getVirtualHardDiskState(path);
	}

	/** What the guest's integration services report; empty values when they do not run. */
	public IntegrationServicesData getIntegrationServicesData() throws HypervException {
		List<Msvm_KvpExchangeComponent> exchanges = connection().query(WsmanConnection.VIRTUALIZATION,
				"SELECT * FROM Msvm_KvpExchangeComponent WHERE SystemName = " + WsmanConnection.quote(getName()),
				Msvm_KvpExchangeComponent.class);
		return new IntegrationServicesData(exchanges.isEmpty() ? new java.util.HashMap<>() : exchanges.get(0).guestIntrinsicItems());
	}

	public String getIntegrationServicesVersion() throws HypervException {
		return getIntegrationServicesData().getIntegrationServicesVersion();
	}

	public Long getOsPlatformId() throws HypervException {
		return getIntegrationServicesData().getOsPlatformId();
	}

	/** The IP addresses the guest reports. */
	public List<String> getIpAddresses() throws HypervException {
		List<String> addresses = new ArrayList<>();
		for (String address : getIntegrationServicesData().getIpAddresses()) {
			if (!address.trim().isEmpty()) {
				addresses.add(address.trim());
			}
		}
		return addresses;
	}

	@Override
	protected ManagedReference reference() throws HypervException {
		return getReference() != null ? getReference() : referenceTo(getInstanceId());
	}
}
