package com.company.product.hypervisors.nutanix.discovery.core.parse;

import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.identification.NutanixIdentificationService;
import com.company.product.hypervisors.nutanix.discovery.core.identification.call.FindLocalHostRequest;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.parse.UniquenessAssessmentResult.RESULT;
import com.company.product.hypervisors.nutanix.discovery.core.services.ClusterService;
import com.company.product.hypervisors.nutanix.discovery.core.services.host.HostIdentityInfo;
import com.company.product.hypervisors.nutanix.discovery.core.services.host.HostService;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
import com.company.product.libs.nutanix.model.Cluster;
import com.company.product.libs.nutanix.model.GetNetworksRequest;
import com.company.product.libs.nutanix.model.GetNetworksResponse;
import com.company.product.libs.nutanix.model.NetWork;
import com.company.product.libs.nutanix.model.Node;
import com.company.product.libs.nutanix.service.NutanixService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class NutanixUniquenessDetector {
	@Autowired
	private NutanixIdentificationService identificationService;
	@Autowired
	private GenericResolver gr;
	@Autowired
	private HostService hostService;
	@Autowired
	private ClusterService clusterService;
	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;
	
	/**
	 * Decides whether the target is already recorded under this discovery item or under another
	 * one. Cluster mode matches on the item's host address, and host mode matches on the gathered
	 * host identity. A missing cluster or node raises an exception instead of returning
	 * NOTHING_FOUND.
	 */
	public UniquenessAssessmentResult isHostOrClusterUnique(final NutanixService nutanixService, final NutanixDiscoveryItem di, final boolean isClusterMode, final String nutanixVersion) throws NutanixDiscoveryServiceException {
		try {
			RESULT result = RESULT.NOTHING_FOUND;
			NutanixDiscoveryItem existingDi = null;
			if(isClusterMode) {
				final Cluster cluster = NutanixUtils.getCluster(nutanixService).getCluster();
				if(cluster != null) {
					final String clusterHost = di.getHost();
					// The lookup keys on the discovery host string, not on the cluster id. The
					// same cluster reached through another address therefore gives NOTHING_FOUND.
					final NutanixCluster candidate = clusterService.getByDiscoveryHost(di.getHost());
					if(candidate == null) {
						result = RESULT.NOTHING_FOUND;
					} else {
						final NutanixDiscoveryItem alienDi = getDi(candidate);
						// The same item means this item is running again. Any other item owns the
						// record, so it is returned to the caller and logged as a duplicate.
						if(di.sharesSameDiscoveryItem(alienDi)) {
							result = RESULT.MATCH_FOUND;
						} else {
							result = RESULT.DUPLICATE_FOUND;
							alerter.l7warn(Options.prefixedBy(di), "nutanix.services.uniqueness.not.unique.cluster", cluster.getName(), alienDi.getName(), clusterHost);
							existingDi = alienDi;
						}
					}
				} else {
					throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.discovery.no.cluster"));
				}
			} else {
				final Node targetHost = getNode(nutanixService, di);
				if(targetHost != null) {
					final HostIdentityInfo hostIdentityInfo = hostService.gatherIdentityInfo(nutanixService, targetHost, nutanixVersion, di);
					final FindLocalHostRequest request = new FindLocalHostRequest()
							.setDi(di)
							.setIdentity(hostIdentityInfo)
							.setAllowAlienDi(false)
							;
					final NutanixHost candidate = identificationService.findLocalHost(request);
					if(candidate != null) {
						final NutanixDiscoveryItem alienDi = getDi(candidate);
						if(di.sharesSameDiscoveryItem(alienDi)) {
							result = RESULT.MATCH_FOUND;
						} else {
							result = RESULT.DUPLICATE_FOUND;
							alerter.l7warn(Options.prefixedBy(di), "nutanix.services.uniqueness.not.unique.host", hostIdentityInfo.getName(), alienDi.getName(), String.valueOf(hostIdentityInfo), String.valueOf(candidate.getIdentityInfo()));
							existingDi = alienDi;
						}
					}
				} else {
					throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.discovery.no.host2"));
				}
			}
			alerter.l7info(Options.prefixedBy(di), "nutanix.services.discovery.uniqueness.result", result);

			return new UniquenessAssessmentResult(result, existingDi);
		} catch (Exception e) {
			throw new NutanixDiscoveryServiceException(e);
		}
	}

	/**
	 * Reattaches the host inside a read unit of work so its discovery item can be navigated. The
	 * item is reattached too before it is returned.
	 */
	private NutanixDiscoveryItem getDi(final NutanixHost host) throws NutanixDiscoveryServiceException {
		try {
			return gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					final NutanixHost localHost = gr.reattach(host);
					return (T)gr.reattach(localHost.getDiscoveryItem());
				}
			});
		} catch (Exception e) {
			throw new NutanixDiscoveryServiceException(e);
		}
	}

	private NutanixDiscoveryItem getDi(final NutanixCluster cluster) throws NutanixDiscoveryServiceException {
		try {
			return gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					final NutanixCluster localCluster = gr.reattach(cluster);
					return (T)gr.reattach(localCluster.getDiscoveryItem());
				}
			});
		} catch (Exception e) {
			throw new NutanixDiscoveryServiceException(e);
		}
	}

	/**
	 * With exactly one node, that node is returned whatever its addresses. With several, the first
	 * node with an address exactly equal to the discovery host wins, with no normalisation.
	 * Returns null when there are no nodes or no match.
	 */
	public Node getNode(final NutanixService nutanixService, final NutanixDiscoveryItem di) throws NutanixDiscoveryServiceException {
		try {
			final List<Node> nodeList = nutanixService.getNodes().getNodes();
			if(nodeList == null || nodeList.isEmpty()) return null;
			if(nodeList.size() > 1) {
				// provide node that has the given IP address
				for(Node node: nodeList) {
					final List<NetWork> netWorks = getNetworks(nutanixService, node);
					for(NetWork network: netWorks) {
						if(network.getAddress() != null) {
							if(network.getAddress().equals(di.getHost())) {
								return node;
							}
						}
					}
				}
				return null;
			} else {
				return nutanixService.getNodes().getNodes().get(0);
			}
		} catch (Exception e) {
			throw new NutanixDiscoveryServiceException(e);
		}
	}		
	
	private List<NetWork> getNetworks(final NutanixService nutanixService, final Node node) {
		final List<NetWork> netWorks = new ArrayList<NetWork>();
		try {
			// Offline nodes are skipped without a remote call and yield an empty list, so they
			// never match.
			if(!NutanixUtils.isHostOnline(node.getStatus())) return netWorks;
			final GetNetworksResponse networksResponse = nutanixService.getNetworks(new GetNetworksRequest(node.getNode()));
			return networksResponse.getNetWorks();
		} catch (Throwable t) {
			alerter.error(t);
		}
		return netWorks;
	}
	
}
