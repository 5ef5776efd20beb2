package com.company.product.hypervisors.nutanix.discovery.core.services;

import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.ClusterDiscoveryRequest;
import com.company.product.hypervisors.nutanix.discovery.core.services.host.HostService;
import com.company.product.libs.nutanix.model.Cluster;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("NutanixClusterService")
public class ClusterService {
	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;
	@Autowired
	private GenericResolver gr;
	@Autowired
	private HostService hostService;
	
	@Transactional(readOnly=true)
	public NutanixCluster getByDiscoveryItem(final NutanixDiscoveryItem di) throws NutanixDiscoveryServiceException {
		try {
			return gr.getSingleByAttribute(NutanixCluster.class, Restriction.NAME_ASC_CI , new Object[] {"discoveryItem",  di});
		} catch (Throwable t) {
			throw new NutanixDiscoveryServiceException(t);
		}
	}
	
	public NutanixCluster getByDiscoveryHost(final String host) throws NutanixDiscoveryServiceException {
		try {
			// Joins through the discoveryItem alias so the restriction can filter on the item's
			// host field. The detector treats a null result as no cluster.
			return gr.getSingleByAttribute(NutanixCluster.class,  
					Restriction.withAlias(new String[] {"discoveryItem"}), 
					new Object[] {
							"discoveryItem.host", host
					});
		} catch (Throwable t) {
			throw new NutanixDiscoveryServiceException(t);
		}
	}
	
	/**
	 * Upserts the cluster keyed by the discovery host. A new record takes the remote cluster id as
	 * uuid and the refresh timestamp as added. New and existing records then get name, version,
	 * updated and NORMAL condition before saving.
	 */
	public NutanixCluster discover(final ClusterDiscoveryRequest request) throws NutanixDiscoveryServiceException {
		try {
			final Cluster nutanixCluster = request.getCluster().getCluster();
			final NutanixDiscoveryItem di = request.getDi();
			final String name = nutanixCluster.getName();
			alerter.l7info(Options.prefixedBy(di), "nutanix.services.cluster.start", name, nutanixCluster.toString());
			final String uuid = nutanixCluster.getId();
			// An existing cluster keeps its original uuid and added time even if the remote
			// cluster id has since changed.
			NutanixCluster cluster = getByDiscoveryHost(di.getHost());
			if(cluster == null) {
				cluster = new NutanixCluster()
				.setUuid(uuid)
				.setAdded(request.getTimestamp());
			}
			cluster.setDiscoveryItem(di)
			.setVersion(request.getVersion())
			.setName(name)
			.setUpdated(request.getTimestamp())
			.setCondition(Hierarchical.CONDITION.NORMAL)
			;
			gr.save(cluster);
			alerter.l7info(Options.prefixedBy(di), "nutanix.services.cluster.end", name);
			return cluster;
		} catch (Throwable t) {
			throw new NutanixDiscoveryServiceException(t);
		}
	}
	
	/**
	 * Descendants are counted through the host service, by host.
	 */
	public int countDescendants(@NN NutanixCluster cluster) throws NutanixDiscoveryServiceException {
		try {
			return hostService.countDescendantsByCluster(cluster);
		} catch (Throwable t) {
			throw new NutanixDiscoveryServiceException(t);
		}
	}
}
