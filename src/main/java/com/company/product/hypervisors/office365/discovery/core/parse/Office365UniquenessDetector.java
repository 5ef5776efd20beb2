/*
 * Reads all stored discovery items and compares their tenant ids with the tenant id of the given
 * item. From that comparison and the item's own state it returns a UniquenessAssessmentResult. The
 * result and any clash are logged through the discovery alerter.
 */
package com.company.product.hypervisors.office365.discovery.core.parse;

import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.parse.UniquenessAssessmentResult.RESULT;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Decides whether the Microsoft 365 organization (tenant) of a discovery item is already discovered
 * by another item, and whether an existing item still points at the organization it discovered.
 */
@Component
public class Office365UniquenessDetector {
    @Autowired
    private GenericResolver gr;
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * DUPLICATE_FOUND when another item has the same tenant (compared without case). Otherwise a
     * new item gives NOTHING_FOUND; an existing item gives MATCH_FOUND, or NOTHING_FOUND when its
     * pending edit changed the tenant away from the one it discovered.
     */
    public UniquenessAssessmentResult isAccountUnique(final Office365DiscoveryItem di) throws Office365DiscoveryServiceException {
        try {
            RESULT result;
            Office365DiscoveryItem existingDi = null;
            // All discovery items are loaded inside a read closure and then scanned in memory.
            List<Office365DiscoveryItem> items = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    return (T) gr.getAll(Office365DiscoveryItem.class);
                }
            });
            for (Office365DiscoveryItem item : items) {
                // The item is not compared with itself. A new item has a null id, so it is
                // compared with every stored item.
                if (di.getId() != null && di.getId().equals(item.getId())) {
                    continue;
                }
                // The first match wins. A stored item with no tenant id never matches, and a null
                // tenant id on the given item never matches either, because equalsIgnoreCase(null)
                // is false.
                if (item.getTenantId() != null && item.getTenantId().equalsIgnoreCase(di.getTenantId())) {
                    existingDi = item;
                    break;
                }
            }
            if (existingDi != null) {
                result = RESULT.DUPLICATE_FOUND;
                alerter.l7warn(Options.prefixedBy(di), "office365.services.uniqueness.not.unique.account",
                        di.getTenantId(), existingDi.getName());
            } else if (di.getId() == null || di.getStateInfo().getChangeStatus().createIsPending()) {
                result = RESULT.NOTHING_FOUND;
            } else if (di.getTenantIdPrevious() != null && !di.getTenantIdPrevious().equalsIgnoreCase(di.getTenantId())) {
                result = RESULT.NOTHING_FOUND;
            } else {
                result = RESULT.MATCH_FOUND;
            }
            alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.uniqueness.result", result);
            return new UniquenessAssessmentResult(result, existingDi);
        } catch (Exception e) {
            // Only Exception is wrapped; an Error passes through unchanged.
            throw new Office365DiscoveryServiceException(e);
        }
    }
}
