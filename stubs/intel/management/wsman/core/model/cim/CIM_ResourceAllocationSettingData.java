/*
 * Stand-in for intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData (the
 * WS-Management client for Hyper-V that no registry serves): the settings of one device of a
 * virtual system. Fields are the CIM properties of the same name.
 */
package intel.management.wsman.core.model.cim;

public class CIM_ResourceAllocationSettingData extends CIM_ManagedElement {

	private Integer ResourceType;
	private String ResourceSubType;
	private String[] HostResource;
	private String Parent;
	private String Address;
	private String AddressOnParent;

	public Integer getResourceType() {
		return ResourceType;
	}

	public String getResourceSubType() {
		return ResourceSubType;
	}

	public String[] getHostResource() {
		return HostResource;
	}

	public String getParent() {
		return Parent;
	}

	public String getAddress() {
		return Address;
	}

	public String getAddressOnParent() {
		return AddressOnParent;
	}
}
