package com.company.product.services.globalsearch.mining.unprotecteditem;

import com.company.product.services.globalsearch.mining.GlobalSearchDataMining;
import com.company.product.services.globalsearch.mining.GlobalSearchHypervisorQueryBuilder;
import com.company.product.services.integration.IntegrationLocatorService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Has no SQL of its own. Each GlobalSearchHypervisorQueryBuilder found by the locator may add a
 * part for unprotected items, and a null part is skipped. The parts are joined with UNION ALL in
 * the collection's iteration order, so duplicates are kept. With no builders, or only null parts,
 * the result is an empty string rather than null.
 */
@Service
public class GlobalSearchUnProtectedMiningIntegration implements GlobalSearchDataMining {

    // ----- Interface injection points -------------------------------------------

    @Autowired private IntegrationLocatorService integrationLocatorService;


    // ----- Implemented methods --------------------------------------------------

    /**
     *
     * @see GlobalSearchDataMining#buildQuery(String)
     */
    @Override
    public String buildQuery(String searchText) {

        // Create a collection of queries that is used to create a combined query
        // calling all integrations that will be used
        List<String> integrationQueries = new ArrayList<>();


        // Get all integrations that implement the below defined interface for the
        // global search data mining UNION statement
        Collection<GlobalSearchHypervisorQueryBuilder> globalSearchQueryBuilders =
                this.integrationLocatorService.getIntegrations(GlobalSearchHypervisorQueryBuilder.class).getIntegrations();


        // Iterate over all integrations and check which UNION query part they want to add
        for (GlobalSearchHypervisorQueryBuilder queryBuilder : globalSearchQueryBuilders) {

            // Build the query part for the current integration
            String integrationQueryPart = queryBuilder.buildQueryForUnProtected(searchText);

            // Check if the integration has added any own query part
            if (integrationQueryPart != null)
                integrationQueries.add(integrationQueryPart);

        }


        // Combine all integrations UNION query parts and return the result
        return String.join(" UNION ALL ", integrationQueries);
    }

}
