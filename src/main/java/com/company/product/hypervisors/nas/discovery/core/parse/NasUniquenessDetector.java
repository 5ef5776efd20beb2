/*
 * Decides whether a NAS discovery item's path is already taken by another item, and whether that
 * path still matches the path of the file share the item discovered. The item service is asked
 * first for every item with the same path. Only if none of them is a different item is the item's
 * share compared. Each outcome is logged through the discovery alerter and returned as a
 * UniquenessAssessmentResult.
 */
package com.company.product.hypervisors.nas.discovery.core.parse;

import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.parse.UniquenessAssessmentResult.RESULT;
import com.company.product.hypervisors.nas.discovery.core.services.NasDiscoveryItemService;
import com.company.product.hypervisors.nas.discovery.core.services.NasFileShareService;
import com.company.product.hypervisors.nas.discovery.core.services.exception.NasDiscoveryServiceException;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * A NAS share is known by its path (case ignored): two items with one path are duplicates, and an
 * item whose path no longer is the path of the share it discovered points at a different NAS.
 */
@Component
public class NasUniquenessDetector {
	@Autowired
	private NasDiscoveryItemService nasDiscoveryItemService;
	@Autowired
	private NasFileShareService nasFileShareService;
	/**
	 * The discovery alerter is picked by qualifier; it carries both the duplicate warning and the
	 * result message.
	 */
	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;

	/**
	 * DUPLICATE_FOUND when another item has the same path; MATCH_FOUND when the item's share was
	 * discovered at this path; NOTHING_FOUND when the item has no share yet or its share has
	 * another path.
	 */
	public UniquenessAssessmentResult isNasUnique(NasDiscoveryItem di) throws NasDiscoveryServiceException {
		try {
			// An empty list, or one holding only the item itself, which isSame filters out, falls
			// through to the share check.
			final List<NasDiscoveryItem> samePath = nasDiscoveryItemService.getByPath(di.getPath());
			for (NasDiscoveryItem candidate : samePath) {
				// The first other item in the list wins. For example, if items B and C share the
				// checked item's path, whichever comes first is reported and the other is never
				// examined.
				if (!di.isSame(candidate)) {
					alerter.l7warn(Options.prefixedBy(di), "nas.services.uniqueness.not.unique", di.getName(), candidate.getName(), di.getPath());
					return new UniquenessAssessmentResult(RESULT.DUPLICATE_FOUND, candidate);
				}
			}

			final NasFileShare share = nasFileShareService.getByDi(di);
			// A null share path is checked before comparing. The comparison ignores case, so a
			// share path SERVER/Data matches an item path server/data. A null item path never
			// matches, which gives NOTHING_FOUND.
			final RESULT result = share != null && share.getPath() != null && share.getPath().equalsIgnoreCase(di.getPath())
					? RESULT.MATCH_FOUND
					: RESULT.NOTHING_FOUND;
			alerter.l7info(Options.prefixedBy(di), "nas.services.discovery.uniqueness.result", result);
			return new UniquenessAssessmentResult(result, null);
		} catch (Throwable t) {
			// Failures from either lookup, and from logging, reach the caller as
			// NasDiscoveryServiceException.
			throw new NasDiscoveryServiceException(t);
		}
	}
}
