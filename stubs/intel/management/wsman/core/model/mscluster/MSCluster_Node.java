/*
 * Stand-in for intel.management.wsman.core.model.mscluster.MSCluster_Node (the WS-Management client
 * for Hyper-V that no registry serves): a node (host) of a failover cluster.
 */
package intel.management.wsman.core.model.mscluster;

import intel.management.wsman.core.model.cim.CIM_ComputerSystem;

public class MSCluster_Node extends CIM_ComputerSystem {
}
