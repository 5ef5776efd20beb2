/*
 * Stand-in for intel.management.wsman.core.services.HypervClusterService (the WS-Management client
 * for Hyper-V that no registry serves): the failover cluster a Hyper-V host belongs to, read from
 * the host's root/MSCluster namespace.
 */
package intel.management.wsman.core.services;

import java.util.List;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.mscluster.MSCluster_Cluster;
import intel.management.wsman.core.model.mscluster.MSCluster_ClusterUtilities;
import intel.management.wsman.core.model.mscluster.MSCluster_Node;
import intel.management.wsman.core.model.mscluster.MSCluster_Resource;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.system.WsmanConnection;
import intel.management.wsman.core.system.WsmanException;

public class HypervClusterService {

	private final WsmanConnection connection;

	public HypervClusterService(WsmanConnection connection) {
		this.connection = connection;
	}

	/** Clustering is supported when the host answers queries in its cluster namespace. */
	public MSCluster_ClusterUtilities getUtilities() throws HypervException {
		try {
			connection.query(WsmanConnection.CLUSTER, "SELECT * FROM MSCluster_Cluster", MSCluster_Cluster.class);
			return new MSCluster_ClusterUtilities(true);
		} catch (WsmanException e) {
			return new MSCluster_ClusterUtilities(false);
		}
	}

	public List<MSCluster_Cluster> listClusters() throws HypervException {
		return connection.query(WsmanConnection.CLUSTER, "SELECT * FROM MSCluster_Cluster", MSCluster_Cluster.class);
	}

	public List<MSCluster_Node> listClusterNode() throws HypervException {
		return connection.query(WsmanConnection.CLUSTER, "SELECT * FROM MSCluster_Node", MSCluster_Node.class);
	}

	/** The cluster resource of a virtual machine; null when the machine is not clustered. */
	public MSCluster_Resource getClusterVmResource(String instanceId) throws HypervException {
		String vmId = InstanceId.fromInstanceId(instanceId).getName();
		List<MSCluster_Resource> resources = connection.query(WsmanConnection.CLUSTER,
				"SELECT * FROM MSCluster_Resource WHERE Type = 'Virtual Machine'", MSCluster_Resource.class);
		for (MSCluster_Resource resource : resources) {
			if (vmId.equalsIgnoreCase(resource.getVmId())) {
				return resource;
			}
		}
		return null;
	}
}
