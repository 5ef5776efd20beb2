/*
 * Stand-in for intel.management.wsman.core.model.hyperv.Msvm_StorageAllocationSettingData (the
 * WS-Management client for Hyper-V that no registry serves): the settings of a virtual disk or
 * image attached to a drive; HostResource holds the file path.
 */
package intel.management.wsman.core.model.hyperv;

import intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData;

public class Msvm_StorageAllocationSettingData extends CIM_ResourceAllocationSettingData {
}
