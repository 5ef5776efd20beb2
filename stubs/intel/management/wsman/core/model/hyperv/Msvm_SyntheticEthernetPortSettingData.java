/*
 * Stand-in for intel.management.wsman.core.model.hyperv.Msvm_SyntheticEthernetPortSettingData (the
 * WS-Management client for Hyper-V that no registry serves): a synthetic network adapter of a
 * virtual machine (resource type 10); Address is its MAC address.
 */
package intel.management.wsman.core.model.hyperv;

import intel.management.wsman.core.model.cim.CIM_EthernetPortAllocationSettingData;

public class Msvm_SyntheticEthernetPortSettingData extends CIM_EthernetPortAllocationSettingData {
}
