/*
 * Stand-in for intel.management.wsman.core.model.mscluster.MSCluster_ClusterUtilities (the
 * WS-Management client for Hyper-V that no registry serves): tells whether the host takes part in
 * failover clustering, i.e. whether it offers the root/MSCluster namespace.
 */
package intel.management.wsman.core.model.mscluster;

public class MSCluster_ClusterUtilities {

	private final boolean clusterSupported;

	public MSCluster_ClusterUtilities(boolean clusterSupported) {
		this.clusterSupported = clusterSupported;
	}

	public boolean isClusterSupported() {
		return clusterSupported;
	}
}
