package com.company.product.hypervisors.nutanix.discovery.core.services;

import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.DestroyNetworkRequest;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.DiscoverNetworkRequest;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import io.swagger.client.model.GetDtoAcropolisNetworkConfigDTO;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps the networks of the Nutanix clusters.
 */
@Service("NutanixNetworkService")
public class NetworkService {
	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;
	@Autowired
	private GenericResolver gr;
	@Autowired
	private ClusterService clusterService;

	@Transactional(readOnly = true)
	public List<Network> getByDiscoveryItem(final NutanixDiscoveryItem di) throws NutanixDiscoveryServiceException {
		try {
			List<Network> networks = new ArrayList<>();
			for (NutanixCluster cluster : clusterService.getByDiscoveryItem(di)) {
				networks.addAll(gr.getMultipleByAttribute(Network.class, Restriction.NAME_ASC_CI, Network.COLUMN_CLUSTER, cluster));
			}
			return networks;
		} catch (NutanixDiscoveryServiceException e) {
			throw e;
		} catch (Throwable t) {
			throw new NutanixDiscoveryServiceException(t);
		}
	}

	public List<Network> getByCluster(final NutanixCluster cluster) throws NutanixDiscoveryServiceException {
		try {
			return gr.getMultipleByAttribute(Network.class, Restriction.NAME_ASC_CI, Network.COLUMN_CLUSTER, cluster);
		} catch (Throwable t) {
			throw new NutanixDiscoveryServiceException(t);
		}
	}

	public List<Network> getByUuid(final NutanixDiscoveryItem di, final String uuid) throws NutanixDiscoveryServiceException {
		List<Network> result = new ArrayList<>();
		for (Network network : getByDiscoveryItem(di)) {
			if (network.getUuid().equals(uuid)) {
				result.add(network);
			}
		}
		return result;
	}

	/**
	 * The first accessible network of the item in name order; null when there is none.
	 */
	public Network getFirstAvailableNetwork(final NutanixDiscoveryItem di) throws NutanixDiscoveryServiceException {
		for (Network network : getByDiscoveryItem(di)) {
			if (network.isAccessible()) {
				return network;
			}
		}
		return null;
	}

	/**
	 * Upserts one network under the item's cluster, matched by its uuid. Any failure rolls back
	 * and is rewrapped.
	 */
	@Transactional(readOnly = false, rollbackFor = {Throwable.class})
	public Network discover(final DiscoverNetworkRequest request) throws NutanixDiscoveryServiceException {
		try {
			final GetDtoAcropolisNetworkConfigDTO nutanixNetwork = request.getNetwork();
			final RefreshContext context = request.getRefreshContext();
			final NutanixDiscoveryItem di = context.getDiscoveryItem();
			final String name = nutanixNetwork.getName();
			alerter.l7info(Options.prefixedBy(di), "nutanix.services.network.start", name, nutanixNetwork.toString());

			List<NutanixCluster> clusters = clusterService.getByDiscoveryItem(di);
			if (clusters.isEmpty()) {
				throw new NutanixDiscoveryServiceException("no cluster is recorded for " + di.getHost());
			}
			final List<Network> networkList = getByUuid(di, nutanixNetwork.getUuid());
			final Network network;
			if (networkList.isEmpty()) {
				network = new Network()
					.setUuid(nutanixNetwork.getUuid())
					.setAdded(context.getTimestamp());
			} else {
				network = networkList.get(0);
			}
			network.setCluster(clusters.get(0))
				.setName(name)
				.setUpdated(context.getTimestamp());
			network.setCondition(Hierarchical.CONDITION.NORMAL);
			gr.save(network);
			alerter.l7info(Options.prefixedBy(di), "nutanix.services.network.end", name, network.toString());
			return network;
		} catch (NutanixDiscoveryServiceException e) {
			throw e;
		} catch (Throwable t) {
			throw new NutanixDiscoveryServiceException(t);
		}
	}

	/**
	 * Deletes the network from the cluster and waits for the task that does it.
	 */
	public void destroyNetwork(final DestroyNetworkRequest request) throws NutanixDiscoveryServiceException {
		try {
			NutanixDiscoveryItem di = gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() {
					return (T) gr.reattach(gr.reattach(request.getCluster()).getDiscoveryItem());
				}
			});
			TaskReference task = NutanixUtils.createApiClient(di).invokeAPI("DELETE",
					"/networks/" + URLEncoder.encode(request.getNetworkUuid(), StandardCharsets.UTF_8.name()), null, null, TaskReference.class);
			if (task != null && task.taskUuid != null) {
				NutanixUtils.waitForTask(task.taskUuid, null, NutanixUtils.createApiClient(di));
			}
		} catch (Throwable t) {
			throw new NutanixDiscoveryServiceException(t);
		}
	}

	/**
	 * The task reference the API answers a delete with.
	 */
	static class TaskReference {
		private String taskUuid;
	}
}
