/*
 * Stand-in for intel.management.wsman.core.model.mscluster.MSCluster_Resource (the WS-Management
 * client for Hyper-V that no registry serves): a resource of a failover cluster; a clustered
 * virtual machine is a resource of type "Virtual Machine" whose private properties name the machine
 * (VmID).
 */
package intel.management.wsman.core.model.mscluster;

import java.util.Map;

import intel.management.wsman.core.model.cim.CIM_ManagedElement;

public class MSCluster_Resource extends CIM_ManagedElement {

	private String Name;
	private String Type;
	private String OwnerNode;
	private Map<String, String> PrivateProperties;

	/** The node that currently owns the resource. */
	public String getOwnerNode() {
		return OwnerNode;
	}

	/** The id of the virtual machine a "Virtual Machine" resource stands for. */
	public String getVmId() {
		return PrivateProperties == null ? null : PrivateProperties.get("VmID");
	}
}
