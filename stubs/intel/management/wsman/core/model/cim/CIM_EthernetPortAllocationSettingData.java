/*
 * Stand-in for intel.management.wsman.core.model.cim.CIM_EthernetPortAllocationSettingData (the
 * WS-Management client for Hyper-V that no registry serves): the settings of a network adapter
 * (resource type 10) or of its connection to a switch (resource type 33).
 */
package intel.management.wsman.core.model.cim;

public class CIM_EthernetPortAllocationSettingData extends CIM_ResourceAllocationSettingData {
}
