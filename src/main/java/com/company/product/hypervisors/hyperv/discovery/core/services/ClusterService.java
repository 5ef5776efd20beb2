package com.company.product.hypervisors.hyperv.discovery.core.services;

import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.ClusterDiscoveryRequest;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostService;
import com.company.product.libs.hyperv.model.Cluster;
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

@Service("HypervClusterService")
public class ClusterService {
	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;
	@Autowired
	private GenericResolver gr;
	@Autowired
	private HostService hostService;
	
	@Transactional(readOnly=true)
	public HypervCluster getByDiscoveryItem(final HypervDiscoveryItem di) throws HypervDiscoveryServiceException {
		try {
			return gr.getSingleByAttribute(HypervCluster.class, Restriction.NAME_ASC_CI , new Object[] {"discoveryItem",  di});
		} catch (Throwable t) {
			throw new HypervDiscoveryServiceException(t);
		}
	}
	
	public HypervCluster getByDiscoveryHost(final String host) throws HypervDiscoveryServiceException {
		try {
			// Joins through the discoveryItem alias so the restriction can filter on the item's
			// host field. The detector treats a null result as no cluster.
			return gr.getSingleByAttribute(HypervCluster.class,  
					Restriction.withAlias(new String[] {"discoveryItem"}), 
					new Object[] {
							"discoveryItem.host", host
					});
		} catch (Throwable t) {
			throw new HypervDiscoveryServiceException(t);
		}
	}
	
	/**
	 * Upserts the cluster keyed by the discovery host. A new record takes the remote cluster id as
	 * uuid and the refresh timestamp as added. New and existing records then get name, version,
	 * updated and NORMAL condition before saving.
	 */
	public HypervCluster discover(final ClusterDiscoveryRequest request) throws HypervDiscoveryServiceException {
		try {
			final Cluster hypervCluster = request.getCluster().getCluster();
			final HypervDiscoveryItem di = request.getDi();
			final String name = hypervCluster.getName();
			alerter.l7info(Options.prefixedBy(di), "hyperv.services.cluster.start", name, hypervCluster.toString());
			final String uuid = hypervCluster.getId();
			// An existing cluster keeps its original uuid and added time even if the remote
			// cluster id has since changed.
			HypervCluster cluster = getByDiscoveryHost(di.getHost());
			if(cluster == null) {
				cluster = new HypervCluster()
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
			alerter.l7info(Options.prefixedBy(di), "hyperv.services.cluster.end", name);
			return cluster;
		} catch (Throwable t) {
			throw new HypervDiscoveryServiceException(t);
		}
	}
	
	/**
	 * Descendants are counted through the host service, by host.
	 */
	public int countDescendants(@NN HypervCluster cluster) throws HypervDiscoveryServiceException {
		try {
			return hostService.countDescendantsByCluster(cluster);
		} catch (Throwable t) {
			throw new HypervDiscoveryServiceException(t);
		}
	}
}
