/*
 * Checks, before a discovery item records a target, whether that cluster or host is already held
 * in the inventory, and by which item. isHostOrClusterUnique takes a cluster path or a host path,
 * looks up a stored candidate, and resolves the candidate's owning item through getDi. Comparing
 * that item with the calling one gives NOTHING_FOUND, MATCH_FOUND or DUPLICATE_FOUND. The verdict
 * is logged and returned in a UniquenessAssessmentResult, which also carries the other item for a
 * duplicate. Every failure, including a missing live cluster or host, comes back as
 * HypervDiscoveryServiceException.
 */
package com.company.product.hypervisors.hyperv.discovery.core.parse;

import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.identification.HypervIdentificationService;
import com.company.product.hypervisors.hyperv.discovery.core.identification.call.FindLocalHostRequest;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.parse.UniquenessAssessmentResult.RESULT;
import com.company.product.hypervisors.hyperv.discovery.core.services.ClusterService;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostIdentityInfo;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostService;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;


import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.mscluster.MSCluster_Cluster;
import intel.management.wsman.core.services.HypervService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class HypervUniquenessDetector {
	@Autowired
	private HypervIdentificationService identificationService;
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
	public UniquenessAssessmentResult isHostOrClusterUnique(final HypervService hypervService, final HypervDiscoveryItem di, final boolean isClusterMode) throws HypervDiscoveryServiceException {
		try {
			// Starts as NOTHING_FOUND; only a found candidate changes it.
			RESULT result = RESULT.NOTHING_FOUND;
			HypervDiscoveryItem existingDi = null;
			if(isClusterMode) {
				// The live cluster is used only to confirm that one exists and to supply its fqdn
				// for the duplicate warning; the lookup below does not use it.
				final MSCluster_Cluster cluster = HypervUtils.getCluster(hypervService);
				if(cluster != null) {
					final String clusterHost = di.getHost();
					// The lookup keys on the discovery host string, not on the cluster id. The
					// same cluster reached through another address therefore gives NOTHING_FOUND.
					final HypervCluster candidate = clusterService.getByDiscoveryHost(di.getHost());
					if(candidate == null) {
						result = RESULT.NOTHING_FOUND;
					} else {
						// getDi resolves the owning item of a stored cluster, which may belong to
						// another discovery item.
						final HypervDiscoveryItem alienDi = getDi(candidate);
						// The same item means this item is running again. Any other item owns the
						// record, so it is returned to the caller and logged as a duplicate.
						if(di.sharesSameDiscoveryItem(alienDi)) {
							result = RESULT.MATCH_FOUND;
						} else {
							result = RESULT.DUPLICATE_FOUND;
							alerter.l7warn(Options.prefixedBy(di), "hyperv.services.uniqueness.not.unique.cluster", cluster.getFqdn(), alienDi.getName(), clusterHost);
							existingDi = alienDi;
						}
					}
				} else {
					throw new HypervDiscoveryServiceException(Lang.get("hyperv.services.discovery.no.cluster"));
				}
			} else {
				// Host mode reads the target host from the live connection, then matches on
				// identity rather than on an address.
				final Msvm_ComputerSystem targetHost = hypervService.getHypervHostService().getHost();
				if(targetHost != null) {
					// The gathered identity drives the lookup and is also logged beside the stored
					// identity when a duplicate is found.
					final HostIdentityInfo hostIdentityInfo = hostService.gatherIdentityInfo(hypervService, targetHost, null);
					final FindLocalHostRequest request = new FindLocalHostRequest()
							.setDi(di)
							.setIdentity(hostIdentityInfo)
							.setAllowAlienDi(false)
							;
					final HypervHost candidate = identificationService.findLocalHost(request);
					// A null candidate leaves NOTHING_FOUND, and existingDi stays null.
					if(candidate != null) {
						final HypervDiscoveryItem alienDi = getDi(candidate);
						if(di.sharesSameDiscoveryItem(alienDi)) {
							result = RESULT.MATCH_FOUND;
						} else {
							result = RESULT.DUPLICATE_FOUND;
							// Both identities are logged, the one just gathered and the stored
							// one, so the mismatch of owners can be traced to the matching host.
							alerter.l7warn(Options.prefixedBy(di), "hyperv.services.uniqueness.not.unique.host", hostIdentityInfo.getName(), alienDi.getName(), String.valueOf(hostIdentityInfo), String.valueOf(candidate.getIdentityInfo()));
							existingDi = alienDi;
						}
					}
				} else {
					throw new HypervDiscoveryServiceException(Lang.get("hyperv.services.discovery.no.host2"));
				}
			}
			// Logged for every outcome, including NOTHING_FOUND.
			alerter.l7info(Options.prefixedBy(di), "hyperv.services.discovery.uniqueness.result", result);

			return new UniquenessAssessmentResult(result, existingDi);
		} catch (Exception e) {
			// The exceptions thrown above for a missing cluster or host are caught here too, and
			// come out wrapped once more.
			throw new HypervDiscoveryServiceException(e);
		}
	}

	/**
	 * Reattaches the host inside a read unit of work so its discovery item can be navigated. The
	 * item is reattached too before it is returned.
	 */
	private HypervDiscoveryItem getDi(final HypervHost host) throws HypervDiscoveryServiceException {
		try {
			// The closure runs inside gr.readAndReturn, and its result is returned as the owning
			// discovery item.
			return gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					final HypervHost localHost = gr.reattach(host);
					// The cast to T is unchecked; T is inferred as HypervDiscoveryItem from the
					// return type of getDi.
					return (T)gr.reattach(localHost.getDiscoveryItem());
				}
			});
		} catch (Exception e) {
			throw new HypervDiscoveryServiceException(e);
		}
	}

	/**
	 * Same as the host variant, but navigates from the cluster to its discovery item.
	 */
	private HypervDiscoveryItem getDi(final HypervCluster cluster) throws HypervDiscoveryServiceException {
		try {
			return gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					final HypervCluster localCluster = gr.reattach(cluster);
					return (T)gr.reattach(localCluster.getDiscoveryItem());
				}
			});
		} catch (Exception e) {
			throw new HypervDiscoveryServiceException(e);
		}
	}
}
