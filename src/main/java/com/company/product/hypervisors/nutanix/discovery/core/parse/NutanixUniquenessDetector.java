/*
 * Decides whether a cluster reported by Prism is already recorded, and under which discovery item.
 * It loads every stored cluster with the same uuid across all items, reattaches each one to reach
 * its item, and compares that item's id with the item being refreshed. The outcome is logged, with
 * a warning for a duplicate, and returned together with the other owner.
 */
package com.company.product.hypervisors.nutanix.discovery.core.parse;

import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.parse.UniquenessAssessmentResult.RESULT;
import com.company.product.hypervisors.nutanix.discovery.core.services.ClusterService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import io.swagger.client.model.GetDtoApplianceConfigurationClusterDTO;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * A Nutanix cluster is known by the uuid Prism gives it: recorded under the same discovery item it
 * is a match, under another one a duplicate.
 */
@Component
public class NutanixUniquenessDetector {

	@Autowired
	private GenericResolver gr;

	@Autowired
	private ClusterService clusterService;

	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;

	/**
	 * MATCH_FOUND when the item already holds the cluster, DUPLICATE_FOUND when another item
	 * holds it, NOTHING_FOUND when no item does.
	 */
	public UniquenessAssessmentResult isClusterUnique(final GetDtoApplianceConfigurationClusterDTO clusterDto, final NutanixDiscoveryItem di)
			throws NutanixDiscoveryServiceException {
		try {
			RESULT result = RESULT.NOTHING_FOUND;
			NutanixDiscoveryItem existingDi = null;
			// The lookup is by uuid alone, across all items. An empty list leaves NOTHING_FOUND.
			List<NutanixCluster> candidates = clusterService.getByUuid(clusterDto.getUuid());
			for (NutanixCluster candidate : candidates) {
				NutanixDiscoveryItem candidateDi = getDi(candidate);
				// Comparing ids rather than objects works because candidateDi is a reattached
				// instance, not the one that was passed in.
				if (candidateDi.getId().equals(di.getId())) {
					// A match on this item outranks any duplicate seen earlier in the loop and
					// clears existingDi. Example: candidates from items B and then A, refreshing
					// A, give MATCH_FOUND with no existing item.
					result = RESULT.MATCH_FOUND;
					existingDi = null;
					break;
				}
				// Each non-matching candidate overwrites the previous one, so with several other
				// owners the last one seen is reported.
				result = RESULT.DUPLICATE_FOUND;
				existingDi = candidateDi;
			}
			if (result == RESULT.DUPLICATE_FOUND) {
				// existingDi is non-null here because DUPLICATE_FOUND is set only together with
				// it.
				alerter.l7warn(Options.prefixedBy(di), "nutanix.services.uniqueness.not.unique.cluster", clusterDto.getName(),
						existingDi.getName(), di.getHost());
			}
			alerter.l7info(Options.prefixedBy(di), "nutanix.services.discovery.uniqueness.result", result);
			return new UniquenessAssessmentResult(result, existingDi);
		} catch (Exception e) {
			throw new NutanixDiscoveryServiceException(e);
		}
	}

	private NutanixDiscoveryItem getDi(final NutanixCluster cluster) throws Exception {
		return gr.readAndReturn(new ExecuteAndReturnClosure() {
			@Override
			@SuppressWarnings("unchecked")
			public <T> T execute() throws Exception {
				// The cluster is reattached first so its lazy discovery item can be read inside
				// the read closure. The item is then reattached so its id and name can be used
				// outside.
				return (T) gr.reattach(gr.reattach(cluster).getDiscoveryItem());
			}
		});
	}
}
