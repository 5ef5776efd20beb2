/*
 * Decides whether a discovery item may proceed by comparing its host against every other stored
 * item and against the director recorded for it. The first other item with a matching host ends
 * the search; the item's own director is consulted only when no other item clashes. Hosts are
 * compared after trimming and ignoring case. Each outcome is logged through the discovery alerter,
 * prefixed by the item.
 */
package com.company.product.hypervisors.vcloud.discovery.core.parse;

import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDirector;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.parse.UniquenessAssessmentResult.RESULT;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDirectorServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * A vCloud Director is known by its address (letter case ignored): two discovery items with one
 * address are duplicates, and an item whose recorded director was found at another address now
 * leads to a different director.
 */
@Component
public class VcloudUniquenessDetector {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * DUPLICATE_FOUND when another item has the same address; MATCH_FOUND when the item's director
     * was recorded at this address; NOTHING_FOUND when the item has no director yet or its
     * director was recorded at another address.
     */
    public UniquenessAssessmentResult isVcloudUnique(VcloudDiscoveryItem di) throws VcloudDirectorServiceException {
        try {
            List<VcloudDiscoveryItem> items = gr.getAll(VcloudDiscoveryItem.class);
            for (VcloudDiscoveryItem candidate : items) {
                // The item itself is excluded by id, and stored ids must be non-null for this
                // comparison. As an example of a match, the hosts ' Vcd01 ' and 'vcd01' are
                // treated as the same.
                if (!candidate.getId().equals(di.getId()) && sameHost(candidate.getHost(), di.getHost())) {
                    alerter.l7warn(Options.prefixedBy(di), "vcloud.services.uniqueness.not.unique", di.getName(), candidate.getName(), di.getHost());
                    return new UniquenessAssessmentResult(RESULT.DUPLICATE_FOUND, candidate);
                }
            }

            // The director's name holds the host it was first recorded under, so comparing it with
            // the item's current host shows whether the host was edited since then.
            VcloudDirector vcloudDirector = gr.getSingleByAttribute(VcloudDirector.class, null, "discoveryItem", di);
            RESULT result = vcloudDirector != null && sameHost(vcloudDirector.getName(), di.getHost())
                    ? RESULT.MATCH_FOUND
                    : RESULT.NOTHING_FOUND;
            alerter.l7info(Options.prefixedBy(di), "vcloud.services.discovery.uniqueness.result", result);
            return new UniquenessAssessmentResult(result, null);
        } catch (Throwable t) {
            throw new VcloudDirectorServiceException(t);
        }
    }

    /**
     * Null on either side never matches, so items without a host are never duplicates of each
     * other.
     */
    private static boolean sameHost(String host1, String host2) {
        return host1 != null && host2 != null && host1.trim().equalsIgnoreCase(host2.trim());
    }
}
