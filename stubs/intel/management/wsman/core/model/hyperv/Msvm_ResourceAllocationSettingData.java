/*
 * Stand-in for intel.management.wsman.core.model.hyperv.Msvm_ResourceAllocationSettingData (the
 * WS-Management client for Hyper-V that no registry serves): the settings of one device of a
 * Hyper-V virtual machine (controllers, drives, ...).
 */
package intel.management.wsman.core.model.hyperv;

import intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData;

public class Msvm_ResourceAllocationSettingData extends CIM_ResourceAllocationSettingData {
}
