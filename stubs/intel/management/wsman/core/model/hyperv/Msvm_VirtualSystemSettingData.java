/*
 * Stand-in for intel.management.wsman.core.model.hyperv.Msvm_VirtualSystemSettingData (the
 * WS-Management client for Hyper-V that no registry serves): the settings of a virtual machine, or
 * of one of its snapshots (checkpoints). Fields are the CIM properties of the same name; the
 * device settings are the instances associated with it on the host.
 */
package intel.management.wsman.core.model.hyperv;

import java.util.ArrayList;
import java.util.List;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.cim.CIM_EthernetPortAllocationSettingData;
import intel.management.wsman.core.model.cim.CIM_ManagedElement;
import intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData;
import intel.management.wsman.core.model.hyperv.services.Msvm_ImageManagementService;
import intel.management.wsman.core.model.hyperv.services.Msvm_VirtualSystemManagementService;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.system.ManagedReference;
import intel.management.wsman.core.system.WsmanConnection;

public class Msvm_VirtualSystemSettingData extends CIM_ManagedElement {

	private String VirtualSystemIdentifier;
	private String VirtualSystemType;
	private String VirtualSystemSubType;
	private String Version;
	private String ConfigurationDataRoot;
	private String CreationTime;
	private String[] Notes;
	private String BIOSGUID;
	private String BIOSSerialNumber;
	private String BaseBoardSerialNumber;
	private String ChassisAssetTag;
	private String ChassisSerialNumber;

	public static ManagedReference referenceTo(InstanceId settings) {
		return ManagedReference.of(WsmanConnection.VIRTUALIZATION, "Msvm_VirtualSystemSettingData", "InstanceID", settings.getInstanceId());
	}

	@Override
	public Msvm_VirtualSystemSettingData setElementName(String elementName) {
		super.setElementName(elementName);
		return this;
	}

	@Override
	public Msvm_VirtualSystemSettingData setCaption(String caption) {
		super.setCaption(caption);
		return this;
	}

	public Msvm_VirtualSystemSettingData setNotes(String[] notes) {
		this.Notes = notes;
		return this;
	}

	public InstanceId getInstanceId() {
		return getInstanceID() == null ? null : InstanceId.fromInstanceId(getInstanceID());
	}

	public String getVirtualSystemSubType() {
		return VirtualSystemSubType;
	}

	public String getVersion() {
		return Version;
	}

	public String getConfigurationDataRoot() {
		return ConfigurationDataRoot;
	}

	/** When the snapshot was taken, in ISO 8601 form. */
	public String getCreationTime() {
		return CreationTime;
	}

	public String getBIOSGUID() {
		return BIOSGUID;
	}

	public String getBIOSSerialNumber() {
		return BIOSSerialNumber;
	}

	public String getChassisAssetTag() {
		return ChassisAssetTag;
	}

	public String getChassisSerialNumber() {
		return ChassisSerialNumber;
	}

	public Msvm_MemorySettingData getMemorySettingData() throws HypervException {
		List<Msvm_MemorySettingData> memory = components("Msvm_MemorySettingData", Msvm_MemorySettingData.class);
		return memory.isEmpty() ? null : memory.get(0);
	}

	public List<Msvm_StorageAllocationSettingData> getStorageAllocationSettingData() throws HypervException {
		return components("Msvm_StorageAllocationSettingData", Msvm_StorageAllocationSettingData.class);
	}

	public List<Msvm_ResourceAllocationSettingData> getResourceAllocationSettingData() throws HypervException {
		return components("Msvm_ResourceAllocationSettingData", Msvm_ResourceAllocationSettingData.class);
	}

	public List<? extends CIM_ResourceAllocationSettingData> getAllResourceAllocationSettingData() throws HypervException {
		return components("CIM_ResourceAllocationSettingData", CIM_ResourceAllocationSettingData.class);
	}

	/** The network adapters (resource type 10) and their switch connections (resource type 33). */
	public List<? extends CIM_EthernetPortAllocationSettingData> getEthernetPortSettingData() throws HypervException {
		return components("CIM_EthernetPortAllocationSettingData", CIM_EthernetPortAllocationSettingData.class);
	}

	public List<Msvm_SyntheticEthernetPortSettingData> getSyntheticEthernetPortSettingData() throws HypervException {
		return components("Msvm_SyntheticEthernetPortSettingData", Msvm_SyntheticEthernetPortSettingData.class);
	}

	public GetSummaryInformationResponse getSummaryInformation() throws HypervException {
		return Msvm_VirtualSystemManagementService.find(connection()).getSummaryInformation(reference());
	}

	public GetVirtualHardDiskSettingData getVirtualHardDiskSettingData(String path) throws HypervException {
		return Msvm_ImageManagementService.find(connection()).getVirtualHardDiskSettingData(path);
	}

	GetVirtualHardDiskState getVirtualHardDiskState(String path) throws HypervException {
		return Msvm_ImageManagementService.find(connection()).getVirtualHardDiskState(path);
	}

	private <T extends CIM_ResourceAllocationSettingData> List<T> components(String cimClass, Class<T> type) throws HypervException {
		List<T> result = new ArrayList<>();
		for (T component : connection().associators(reference(), cimClass, type)) {
			result.add(component);
		}
		return result;
	}
}
