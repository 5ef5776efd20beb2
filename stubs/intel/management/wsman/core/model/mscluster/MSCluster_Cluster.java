/*
 * Stand-in for intel.management.wsman.core.model.mscluster.MSCluster_Cluster (the WS-Management
 * client for Hyper-V that no registry serves): a failover cluster, from the host's root/MSCluster
 * namespace.
 */
package intel.management.wsman.core.model.mscluster;

import intel.management.wsman.core.model.cim.CIM_ManagedElement;

public class MSCluster_Cluster extends CIM_ManagedElement {

	private String Name;
	private String Fqdn;

	public String getFqdn() {
		return Fqdn;
	}
}
