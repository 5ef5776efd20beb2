/*
 * Looks up the clusters of discovery items by item, by the item's host and by uuid, upserts the
 * cluster Prism reports during a refresh, and rolls host sockets and cores up into it. HostService
 * and this service autowire each other: host discovery needs a cluster already recorded under the
 * item, and the socket and core totals are only right once the hosts have been saved. So a refresh
 * is expected to call discover here first, then discover the hosts, then
 * updateSocketAndCoreCountForCluster. Every failure leaves as a NutanixDiscoveryServiceException.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services;

import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.DiscoverClusterRequest;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import io.swagger.client.model.GetDtoApplianceConfigurationClusterDTO;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps the cluster of each Nutanix discovery item.
 */
@Service("NutanixClusterService")
public class ClusterService {
	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;
	@Autowired
	private GenericResolver gr;
	@Autowired
	private HostService hostService;

	@Transactional(readOnly = true)
	public List<NutanixCluster> getByDiscoveryItem(final NutanixDiscoveryItem di) throws NutanixDiscoveryServiceException {
		try {
			// Uses the NAME_ASC_CI restriction, so callers that take element 0, as host and
			// network discovery do, get the first cluster in that order.
			return gr.getMultipleByAttribute(NutanixCluster.class, Restriction.NAME_ASC_CI, NutanixCluster.COLUMN_DI, di);
		} catch (Throwable t) {
			throw new NutanixDiscoveryServiceException(t);
		}
	}

	public NutanixCluster getByDiscoveryHost(final String host) throws NutanixDiscoveryServiceException {
		try {
			// The alias on the discovery item column lets the query filter on the joined item's
			// host through the path "discoveryItem.host".
			return gr.getSingleByAttribute(NutanixCluster.class,
					Restriction.withAlias(new String[] {NutanixCluster.COLUMN_DI}),
					new Object[] {"discoveryItem.host", host});
		} catch (Throwable t) {
			throw new NutanixDiscoveryServiceException(t);
		}
	}

	public List<NutanixCluster> getByUuid(final String uuid) throws NutanixDiscoveryServiceException {
		try {
			// The null restriction applies no ordering. The lookup spans every discovery item,
			// which the uniqueness detector needs in order to see the same cluster recorded under
			// another item.
			return gr.getMultipleByAttribute(NutanixCluster.class, null, NutanixCluster.COLUMN_UUID, uuid);
		} catch (Throwable t) {
			throw new NutanixDiscoveryServiceException(t);
		}
	}

	/**
	 * Upserts the cluster of the refreshed item, matched by its uuid within the item. A new
	 * record starts with no sockets or cores; they are summed from the hosts after those are
	 * discovered.
	 */
	public NutanixCluster discover(final DiscoverClusterRequest request) throws NutanixDiscoveryServiceException {
		try {
			final GetDtoApplianceConfigurationClusterDTO nutanixCluster = request.getCluster();
			final RefreshContext context = request.getRefreshContext();
			final NutanixDiscoveryItem di = context.getDiscoveryItem();
			final String name = nutanixCluster.getName();
			alerter.l7info(Options.prefixedBy(di), "nutanix.services.cluster.start", name, nutanixCluster.toString());

			NutanixCluster cluster = null;
			// Only clusters already under this item are searched, and the first one with an equal
			// uuid wins. A cluster with the same uuid under another item is never reused here.
			for (NutanixCluster candidate : getByDiscoveryItem(di)) {
				if (nutanixCluster.getUuid().equals(candidate.getUuid())) {
					cluster = candidate;
					break;
				}
			}
			// Only a new record gets Added and zero counts. An existing record keeps its Added
			// time and its last counts until updateSocketAndCoreCountForCluster runs again.
			if (cluster == null) {
				cluster = new NutanixCluster()
					.setUuid(nutanixCluster.getUuid())
					.setSocketCount(0)
					.setCoreCount(0)
					.setAdded(context.getTimestamp());
			}
			// This runs for new and existing records alike. It refreshes name and version, stamps
			// Updated with the refresh timestamp and sets the condition back to NORMAL even if the
			// cluster was inaccessible before.
			cluster.setDiscoveryItem(di)
				.setName(name)
				.setVersion(nutanixCluster.getVersion())
				.setUpdated(context.getTimestamp())
				.setCondition(Hierarchical.CONDITION.NORMAL);
			gr.save(cluster);
			alerter.l7info(Options.prefixedBy(di), "nutanix.services.cluster.end", name);
			return cluster;
		} catch (Throwable t) {
			throw new NutanixDiscoveryServiceException(t);
		}
	}

	/**
	 * Sums the sockets and cores of the cluster's accessible hosts into the cluster, which is the
	 * licensed unit.
	 */
	public NutanixCluster updateSocketAndCoreCountForCluster(final NutanixCluster cluster) throws NutanixDiscoveryServiceException {
		try {
			int sockets = 0;
			int cores = 0;
			// Hosts whose condition is null or not normal add nothing. Example: two normal hosts
			// with 2 sockets and 16 cores each plus one inaccessible host give 4 sockets and 32
			// cores. A null count on a normal host counts as 0.
			for (NutanixHost host : hostService.getByCluster(cluster)) {
				if (host.getCondition() != null && host.getCondition().isNormal()) {
					sockets += host.getSocketCount() == null ? 0 : host.getSocketCount();
					cores += host.getCoreCount() == null ? 0 : host.getCoreCount();
				}
			}
			// The totals overwrite the stored values rather than adding to them, so calling this
			// again with the same hosts gives the same result.
			cluster.setSocketCount(sockets).setCoreCount(cores);
			return gr.save(cluster);
		} catch (Throwable t) {
			throw new NutanixDiscoveryServiceException(t);
		}
	}

	/**
	 * The accessible cluster whose hosts have the most memory in total; null when there is no
	 * accessible cluster.
	 */
	@Transactional(readOnly = true)
	public NutanixCluster getAvailableClusterWhichHasMostRam() throws NutanixDiscoveryServiceException {
		try {
			NutanixCluster best = null;
			// Starting at -1 means an accessible cluster whose hosts report no memory at all can
			// still be chosen. Because the comparison is strict, a tie keeps the earlier cluster.
			// Example: A with 0 MB, B with 16384 and C with 16384 returns B.
			long bestMemory = -1;
			for (NutanixCluster cluster : gr.getAll(NutanixCluster.class)) {
				// Inaccessible clusters are skipped before their hosts are loaded. Host memory
				// itself is summed whatever each host's condition.
				if (!cluster.isAccessible()) {
					continue;
				}
				long memory = 0;
				for (NutanixHost host : hostService.getByCluster(cluster)) {
					memory += host.getMemorySize() == null ? 0 : host.getMemorySize();
				}
				if (memory > bestMemory) {
					bestMemory = memory;
					best = cluster;
				}
			}
			return best;
		} catch (Throwable t) {
			throw new NutanixDiscoveryServiceException(t);
		}
	}

	/**
	 * Descendants are counted through the host service, by host.
	 */
	public int countDescendants(@NN NutanixCluster cluster) throws NutanixDiscoveryServiceException {
		// Unlike the other methods, this one does no wrapping of its own; it relies on
		// HostService, which wraps its lookups.
		return hostService.countDescendantsByCluster(cluster);
	}
}
