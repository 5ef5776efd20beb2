/*
 * Holds two per-host lookup tables for VM discovery. The references are final, but the maps are
 * kept as given rather than copied.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations.refresh;

import intel.management.wsman.core.model.cim.CIM_EthernetPortAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_MemorySettingData;

import java.util.Map;

/**
 * Settings read once for all VMs of a host and shared by their discovery tasks: memory settings
 * and switch port settings keyed by instance id. Either map may be null, in which case each VM
 * reads its own settings.
 */
public class VmDiscoveryContext {

	private final Map<String, Msvm_MemorySettingData> memorySettingDataMap;

	private final Map<String, CIM_EthernetPortAllocationSettingData> ethernetPortAllocationSettingDataMap;

	/**
	 * Because the maps are stored as given, a caller that changes one afterwards changes what
	 * every task sharing this context sees.
	 */
	public VmDiscoveryContext(Map<String, Msvm_MemorySettingData> memorySettingDataMap,
							  Map<String, CIM_EthernetPortAllocationSettingData> ethernetPortAllocationSettingDataMap) {
		this.memorySettingDataMap = memorySettingDataMap;
		this.ethernetPortAllocationSettingDataMap = ethernetPortAllocationSettingDataMap;
	}

	public Map<String, Msvm_MemorySettingData> getMemorySettingDataMap() {
		return memorySettingDataMap;
	}

	public Map<String, CIM_EthernetPortAllocationSettingData> getEthernetPortAllocationSettingDataMap() {
		return ethernetPortAllocationSettingDataMap;
	}
}
