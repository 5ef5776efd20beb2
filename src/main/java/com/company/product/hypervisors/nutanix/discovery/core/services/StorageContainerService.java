/*
 * Keeps the stored StorageContainer records of Nutanix clusters in step with the clusters. Lookups
 * read containers one cluster at a time with the NAME_ASC_CI restriction, and widen that to all
 * clusters of a discovery item through ClusterService. discover upserts one container reported
 * during a refresh, using the refresh context's API client to read its sizes. refresh re-reads one
 * stored container with a client built for it and records the outcome as its condition. Both paths
 * get capacity and free space from readUsage, whose ContainerUsage applies fallbacks when
 * statistics are missing.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services;

import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.hypervisors.nutanix.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.DiscoverStorageContainerRequest;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import io.swagger.client.model.GetDtoApplianceConfigurationContainerDTO;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nutanix.v2.ApiClient2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps the storage containers of the Nutanix clusters. Capacity and free space come from the
 * container's usage statistics, in bytes.
 */
@Service("NutanixStorageContainerService")
public class StorageContainerService {

	/**
	 * Keys looked up in ContainerUsage.usageStats. The two user keys are tried first and the other
	 * two serve as fallbacks.
	 */
	private static final String STAT_CAPACITY = "storage.capacity_bytes";
	private static final String STAT_FREE = "storage.free_bytes";
	private static final String STAT_USER_CAPACITY = "storage.user_capacity_bytes";
	private static final String STAT_USER_FREE = "storage.user_free_bytes";

	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;
	@Autowired
	private GenericResolver gr;
	/**
	 * Supplies the clusters of a discovery item. discover attaches containers to the first of
	 * these clusters.
	 */
	@Autowired
	private ClusterService clusterService;

	@Transactional(readOnly = true)
	public List<StorageContainer> getByCluster(final NutanixCluster cluster) throws NutanixDiscoveryServiceException {
		try {
			// Matches containers whose cluster column equals the given cluster, with the
			// NAME_ASC_CI restriction applied.
			return gr.getMultipleByAttribute(StorageContainer.class, Restriction.NAME_ASC_CI, StorageContainer.COLUMN_CLUSTER, cluster);
		} catch (Throwable t) {
			throw new NutanixDiscoveryServiceException(t);
		}
	}

	/**
	 * Concatenates the containers of each of the item's clusters, in the order ClusterService
	 * returns the clusters. An item with no clusters gives an empty list.
	 */
	public List<StorageContainer> getByDiscoveryItem(final NutanixDiscoveryItem di) throws NutanixDiscoveryServiceException {
		List<StorageContainer> result = new ArrayList<>();
		for (NutanixCluster cluster : clusterService.getByDiscoveryItem(di)) {
			result.addAll(getByCluster(cluster));
		}
		return result;
	}

	/**
	 * Linear scan over every container of the item. Several matches are kept when more than one
	 * cluster holds the same uuid, and no match gives an empty list.
	 */
	public List<StorageContainer> getByUuid(final NutanixDiscoveryItem di, final String uuid) throws NutanixDiscoveryServiceException {
		List<StorageContainer> result = new ArrayList<>();
		for (StorageContainer container : getByDiscoveryItem(di)) {
			if (container.getUuid().equals(uuid)) {
				result.add(container);
			}
		}
		return result;
	}

	/**
	 * The accessible container of the cluster with the most free space; null when there is none.
	 */
	public StorageContainer getAvailableStorageContainerWhichHasMostFreeSpace(final NutanixCluster cluster) throws NutanixDiscoveryServiceException {
		StorageContainer best = null;
		for (StorageContainer container : getByCluster(cluster)) {
			// The strict greater-than keeps the first container on a tie: with free spaces 50, 80,
			// 80, the first 80 wins. An inaccessible container is never chosen, even when it is
			// the only one.
			if (container.isAccessible() && (best == null || container.getFreeSpace() > best.getFreeSpace())) {
				best = container;
			}
		}
		return best;
	}

	/**
	 * Upserts one container under the item's cluster, matched by its uuid.
	 */
	@Transactional(readOnly = false, rollbackFor = {Throwable.class})
	public StorageContainer discover(final DiscoverStorageContainerRequest request) throws NutanixDiscoveryServiceException {
		try {
			final GetDtoApplianceConfigurationContainerDTO nutanixContainer = request.getStorageContainer();
			final RefreshContext context = request.getRefreshContext();
			final NutanixDiscoveryItem di = context.getDiscoveryItem();
			final String name = nutanixContainer.getName();
			final String uuid = nutanixContainer.getStorageContainerUuid();
			// Logged before any lookup, so the start entry appears even when discovery then fails.
			alerter.l7info(Options.prefixedBy(di), "nutanix.services.storage.container.start", name, nutanixContainer.toString());

			List<NutanixCluster> clusters = clusterService.getByDiscoveryItem(di);
			// Checked before the API call, so an item without clusters fails at once with its own
			// message. The first catch rethrows that message unwrapped.
			if (clusters.isEmpty()) {
				throw new NutanixDiscoveryServiceException("no cluster is recorded for " + di.getHost());
			}
			// Sizes are read from the API even for a container that already exists. A missing
			// response body gives zeros through the empty ContainerUsage.
			ContainerUsage usage = readUsage(context.getApiClient(), uuid);

			List<StorageContainer> found = getByUuid(di, uuid);
			// The first uuid match is updated in place. Otherwise a new container gets the uuid
			// and, as its added time, the refresh timestamp; an existing container keeps its
			// original added time.
			StorageContainer container = found.isEmpty()
					? new StorageContainer().setUuid(uuid).setAdded(context.getTimestamp())
					: found.get(0);
			// The container is always set to the item's first cluster, even when it was found
			// under another one.
			container.setCluster(clusters.get(0))
				.setName(name)
				.setCapacity(usage.capacity())
				.setFreeSpace(usage.free())
				.setUpdated(context.getTimestamp());
			// Any earlier condition, such as one set by refresh, goes back to NORMAL because the
			// cluster has just reported the container.
			container.setCondition(Hierarchical.CONDITION.NORMAL);
			gr.save(container);
			alerter.l7info(Options.prefixedBy(di), "nutanix.services.storage.container.end", name, container.toString());
			return container;
		} catch (NutanixDiscoveryServiceException e) {
			throw e;
		} catch (Throwable t) {
			throw new NutanixDiscoveryServiceException(t);
		}
	}

	/**
	 * Reads the container again from its cluster and stores its sizes; a container the cluster
	 * no longer has is marked NOT_FOUND, an unreachable cluster makes it INACCESSIBLE.
	 */
	public StorageContainer refresh(final StorageContainer storageContainer) throws NutanixDiscoveryServiceException {
		// Carries no transaction annotation. The reattached container is saved whatever happens
		// while reading it from the cluster.
		try {
			StorageContainer container = gr.reattach(storageContainer);
			// Inner try: a failure while reaching or reading the cluster is logged and turned into
			// a condition instead of being thrown. In that case capacity and free space keep their
			// earlier values.
			try {
				ApiClient2 apiClient = NutanixUtils.createApiClient(gr, container);
				// The result is not used here. If this call throws, readUsage is skipped, the
				// sizes stay unchanged and the catch sets the condition.
				NutanixUtils.getStorageContainer(apiClient, container);
				ContainerUsage usage = readUsage(apiClient, container.getUuid());
				container.setCapacity(usage.capacity()).setFreeSpace(usage.free());
				container.setCondition(Hierarchical.CONDITION.NORMAL);
			} catch (Throwable t) {
				alerter.error(t);
				container.setCondition(NutanixUtils.resolveContainerCondition(t));
			}
			// The updated time is set on both paths, so it records the last attempt rather than
			// the last success.
			return gr.save(container.setUpdated(com.company.product.utils.DatetimeUtils.getCurrentDatetime()));
		} catch (Throwable t) {
			throw new NutanixDiscoveryServiceException(t);
		}
	}

	/**
	 * The uuid is URL-encoded as UTF-8 before it goes into the path. A null body from invokeAPI
	 * becomes an empty ContainerUsage whose sizes are 0.
	 */
	private static ContainerUsage readUsage(ApiClient2 apiClient, String uuid) throws Exception {
		ContainerUsage usage = apiClient.invokeAPI("GET", "/storage_containers/" + URLEncoder.encode(uuid, StandardCharsets.UTF_8.name()),
				null, null, ContainerUsage.class);
		return usage == null ? new ContainerUsage() : usage;
	}

	/**
	 * The container properties read here, as the Prism v2 API names them (snake case on the
	 * wire). The user statistics take the container's own limits into account and are preferred.
	 */
	static class ContainerUsage {
		/**
		 * Fallback capacity, used only when neither capacity statistic yields a number.
		 */
		private Long maxCapacity;
		/**
		 * Maps a statistic name to its numeric string. When the map is null, every lookup gives
		 * null.
		 */
		private Map<String, String> usageStats;

		/**
		 * Tries user capacity, then total capacity, then maxCapacity, then 0. Example: usageStats
		 * holding only storage.capacity_bytes "1000", with maxCapacity 2000, gives 1000.
		 */
		long capacity() {
			Long value = stat(STAT_USER_CAPACITY);
			if (value == null) {
				value = stat(STAT_CAPACITY);
			}
			if (value == null) {
				value = maxCapacity;
			}
			return value == null ? 0L : value;
		}

		/**
		 * Follows the same order without a maxCapacity step: user free, then free, then 0. A
		 * container with only maxCapacity therefore reports its full size with 0 free.
		 */
		long free() {
			Long value = stat(STAT_USER_FREE);
			if (value == null) {
				value = stat(STAT_FREE);
			}
			return value == null ? 0L : value;
		}

		/**
		 * Trims before parsing, so " 42 " gives 42. A missing key, an empty value or a non-integer
		 * such as "4.2" gives null, and the caller moves on to its next source.
		 */
		private Long stat(String name) {
			String value = usageStats == null ? null : usageStats.get(name);
			try {
				return value == null ? null : Long.valueOf(value.trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
	}
}
