/*
 * Decides whether the host or cluster reachable through a Proxmox service is already recorded
 * under another discovery item. In cluster mode it looks up a stored cluster by the discovery
 * item's host string; otherwise it picks the matching node, gathers its identity and asks the
 * identification service for a local host. Either way the owning discovery item of any stored
 * match is compared with the current one, giving nothing found, a match or a duplicate. Every
 * failure is rethrown as ProxmoxDiscoveryServiceException.
 */
package com.company.product.hypervisors.proxmox.discovery.core.parse;

import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.identification.ProxmoxIdentificationService;
import com.company.product.hypervisors.proxmox.discovery.core.identification.call.FindLocalHostRequest;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.parse.UniquenessAssessmentResult.RESULT;
import com.company.product.hypervisors.proxmox.discovery.core.services.ClusterService;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.HostIdentityInfo;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.HostService;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.libs.proxmox.model.Cluster;
import com.company.product.libs.proxmox.model.GetNetworksRequest;
import com.company.product.libs.proxmox.model.GetNetworksResponse;
import com.company.product.libs.proxmox.model.NetWork;
import com.company.product.libs.proxmox.model.Node;
import com.company.product.libs.proxmox.service.ProxmoxService;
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
public class ProxmoxUniquenessDetector {
	@Autowired
	private ProxmoxIdentificationService identificationService;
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
	 * The outcome stays NOTHING_FOUND unless a stored candidate is found, and the existing
	 * discovery item is only filled in for DUPLICATE_FOUND.
	 */
	public UniquenessAssessmentResult isHostOrClusterUnique(final ProxmoxService proxmoxService, final ProxmoxDiscoveryItem di, final boolean isClusterMode, final String proxmoxVersion) throws ProxmoxDiscoveryServiceException {
		try {
			RESULT result = RESULT.NOTHING_FOUND;
			ProxmoxDiscoveryItem existingDi = null;
			if(isClusterMode) {
				// The cluster read from the service is only used to prove one exists and to name
				// it in the warning; the lookup below goes by the discovery item's host string.
				final Cluster cluster = ProxmoxUtils.getCluster(proxmoxService).getCluster();
				if(cluster != null) {
					final String clusterHost = di.getHost();
					final ProxmoxCluster candidate = clusterService.getByDiscoveryHost(di.getHost());
					if(candidate == null) {
						result = RESULT.NOTHING_FOUND;
					} else {
						final ProxmoxDiscoveryItem alienDi = getDi(candidate);
						// A candidate owned by this same discovery item is a MATCH_FOUND; one
						// owned by any other item is a DUPLICATE_FOUND, and that other item is
						// returned so the caller can report it.
						if(di.sharesSameDiscoveryItem(alienDi)) {
							result = RESULT.MATCH_FOUND;
						} else {
							result = RESULT.DUPLICATE_FOUND;
							alerter.l7warn(Options.prefixedBy(di), "proxmox.services.uniqueness.not.unique.cluster", cluster.getName(), alienDi.getName(), clusterHost);
							existingDi = alienDi;
						}
					}
				} else {
					// No cluster on the service while cluster mode was requested stops the
					// assessment; the catch below wraps this exception in a further
					// ProxmoxDiscoveryServiceException.
					throw new ProxmoxDiscoveryServiceException(Lang.get("proxmox.services.discovery.no.cluster"));
				}
			} else {
				// With several nodes, only one whose network address equals the discovery item's
				// host is accepted; null here means none matched or there were no nodes.
				final Node targetHost = getNode(proxmoxService, di);
				if(targetHost != null) {
					// The identity is gathered from the live node, and the lookup is told not to
					// allow alien discovery items.
					final HostIdentityInfo hostIdentityInfo = hostService.gatherIdentityInfo(proxmoxService, targetHost, proxmoxVersion, di);
					final FindLocalHostRequest request = new FindLocalHostRequest()
							.setDi(di)
							.setIdentity(hostIdentityInfo)
							.setAllowAlienDi(false)
							;
					final ProxmoxHost candidate = identificationService.findLocalHost(request);
					if(candidate != null) {
						final ProxmoxDiscoveryItem alienDi = getDi(candidate);
						if(di.sharesSameDiscoveryItem(alienDi)) {
							result = RESULT.MATCH_FOUND;
						} else {
							result = RESULT.DUPLICATE_FOUND;
							// The warning carries both identity infos, the one just gathered and
							// the stored candidate's, so the two can be compared in the log.
							alerter.l7warn(Options.prefixedBy(di), "proxmox.services.uniqueness.not.unique.host", hostIdentityInfo.getName(), alienDi.getName(), String.valueOf(hostIdentityInfo), String.valueOf(candidate.getIdentityInfo()));
							existingDi = alienDi;
						}
					}
				} else {
					throw new ProxmoxDiscoveryServiceException(Lang.get("proxmox.services.discovery.no.host2"));
				}
			}
			// Reached for all three outcomes; the two throw paths above skip this log.
			alerter.l7info(Options.prefixedBy(di), "proxmox.services.discovery.uniqueness.result", result);

			return new UniquenessAssessmentResult(result, existingDi);
		} catch (Exception e) {
			// Every exception, including the ones thrown just above, is wrapped once more before
			// leaving the method.
			throw new ProxmoxDiscoveryServiceException(e);
		}
	}

	/**
	 * Looks up the discovery item that owns a stored host: the closure passed to gr.readAndReturn
	 * calls gr.reattach on the host, then on that host's discovery item, and returns the latter.
	 */
	private ProxmoxDiscoveryItem getDi(final ProxmoxHost host) throws ProxmoxDiscoveryServiceException {
		try {
			return gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					final ProxmoxHost localHost = gr.reattach(host);
					return (T)gr.reattach(localHost.getDiscoveryItem());
				}
			});
		} catch (Exception e) {
			throw new ProxmoxDiscoveryServiceException(e);
		}
	}

	/**
	 * Same lookup as for a host, applied to a stored cluster and its discovery item.
	 */
	private ProxmoxDiscoveryItem getDi(final ProxmoxCluster cluster) throws ProxmoxDiscoveryServiceException {
		try {
			return gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					final ProxmoxCluster localCluster = gr.reattach(cluster);
					return (T)gr.reattach(localCluster.getDiscoveryItem());
				}
			});
		} catch (Exception e) {
			throw new ProxmoxDiscoveryServiceException(e);
		}
	}

	public Node getNode(final ProxmoxService proxmoxService, final ProxmoxDiscoveryItem di) throws ProxmoxDiscoveryServiceException {
		try {
			final List<Node> nodeList = proxmoxService.getNodes().getNodes();
			// A null or empty node list gives null, which the caller turns into a no-host error.
			if(nodeList == null || nodeList.isEmpty()) return null;
			if(nodeList.size() > 1) {
				// provide node that has the given IP address
				for(Node node: nodeList) {
					final List<NetWork> netWorks = getNetworks(proxmoxService, node);
					for(NetWork network: netWorks) {
						if(network.getAddress() != null) {
							if(network.getAddress().equals(di.getHost())) {
								return node;
							}
						}
					}
				}
				// Several nodes but no address match: no node is chosen.
				return null;
			} else {
				// A single node is returned without checking its addresses against the discovery
				// host.
				return proxmoxService.getNodes().getNodes().get(0);
			}
		} catch (Exception e) {
			throw new ProxmoxDiscoveryServiceException(e);
		}
	}		
	
	/**
	 * Offline nodes yield an empty list without calling the service, and any failure is logged
	 * through the alerter and also yields an empty list, so one bad node does not stop the scan of
	 * the others.
	 */
	private List<NetWork> getNetworks(final ProxmoxService proxmoxService, final Node node) {
		final List<NetWork> netWorks = new ArrayList<NetWork>();
		try {
			if(!ProxmoxUtils.isHostOnline(node.getStatus())) return netWorks;
			final GetNetworksResponse networksResponse = proxmoxService.getNetworks(new GetNetworksRequest(node.getNode()));
			return networksResponse.getNetWorks();
		} catch (Throwable t) {
			alerter.error(t);
		}
		return netWorks;
	}
	
}
