/*
 * Reads and upserts the cluster record of a discovery item. The stored cluster is found either by
 * its owning item or by that item's host string. discover reads the live failover cluster from the
 * request and writes its fields onto the stored record, creating one when none exists.
 * countDescendants passes the work to HostService. Lookups and discover rethrow any failure as
 * HypervDiscoveryServiceException.
 */
package com.company.product.hypervisors.hyperv.discovery.core.services;

import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.ClusterDiscoveryRequest;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostService;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import intel.management.wsman.core.model.mscluster.MSCluster_Cluster;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps the failover cluster of a cluster discovery item.
 */
@Service("HypervClusterService")
public class ClusterService {
	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;
	@Autowired
	private GenericResolver gr;
	@Autowired
	private HostService hostService;

	@Transactional(readOnly = true)
	public HypervCluster getByDiscoveryItem(final HypervDiscoveryItem di) throws HypervDiscoveryServiceException {
		try {
			// Looks for the cluster whose discovery item column equals di; one cluster per item is
			// expected.
			return gr.getSingleByAttribute(HypervCluster.class, Restriction.NAME_ASC_CI, new Object[] {HypervCluster.COLUMN_DI, di});
		} catch (Throwable t) {
			throw new HypervDiscoveryServiceException(t);
		}
	}

	/**
	 * No transaction annotation here, unlike getByDiscoveryItem; HypervUniquenessDetector uses
	 * this method to detect duplicates across items.
	 */
	public HypervCluster getByDiscoveryHost(final String host) throws HypervDiscoveryServiceException {
		try {
			// Joins through the discoveryItem alias so the restriction can filter on the item's
			// host field.
			return gr.getSingleByAttribute(HypervCluster.class,
					Restriction.withAlias(new String[] {HypervCluster.COLUMN_DI}),
					new Object[] {"discoveryItem.host", host});
		} catch (Throwable t) {
			throw new HypervDiscoveryServiceException(t);
		}
	}

	/**
	 * Upserts the cluster of the discovery item. The cluster is known by its fully qualified
	 * name, which also serves as its uuid; its name is the first label of that name. The version
	 * is the one of the host the item connects to.
	 */
	public HypervCluster discover(final ClusterDiscoveryRequest request) throws HypervDiscoveryServiceException {
		try {
			final MSCluster_Cluster hypervCluster = request.getCluster();
			final HypervDiscoveryItem di = request.getDi();
			// Checked first, so that a host reporting no cluster gives a message naming the item's
			// host instead of failing later on a null fqdn.
			if (hypervCluster == null) {
				throw new HypervDiscoveryServiceException("no failover cluster is reported by " + di.getHost());
			}
			final String fqdn = hypervCluster.getFqdn();
			// Everything before the first dot: "clu.a.b" gives "clu", and an fqdn with no dot is
			// used whole. A null fqdn throws NullPointerException, which is wrapped below.
			final String name = fqdn.contains(".") ? fqdn.substring(0, fqdn.indexOf('.')) : fqdn;
			alerter.l7info(Options.prefixedBy(di), "hyperv.services.cluster.start", name, hypervCluster.toString());
			// Read from the host that the request's Hyper-V service is connected to.
			final String version = request.getHypervService().getHypervHostService().getHypervVersion().getVersionString();

			// An existing cluster keeps its added time.
			HypervCluster cluster = getByDiscoveryItem(di);
			if (cluster == null) {
				cluster = new HypervCluster().setAdded(request.getTimestamp());
			}
			// Every field except added is rewritten on each pass, and condition is reset to
			// NORMAL; the timestamp marks the cluster as seen in this refresh.
			cluster.setDiscoveryItem(di)
				.setUuid(HypervUtils.getClusterUuid(hypervCluster))
				.setFqdn(fqdn)
				.setName(name)
				.setVersion(version)
				.setUpdated(request.getTimestamp())
				.setCondition(Hierarchical.CONDITION.NORMAL);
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
		// No try block: the host service's HypervDiscoveryServiceException passes straight
		// through.
		return hostService.countDescendantsByCluster(cluster);
	}
}
