/*
 * A category runner configured entirely by its constructor: it takes the category and a function
 * that picks, from each hypervisor integration, the SQL texts for that category, so one class
 * serves every hypervisor-backed category. Each call to getResults builds the union query from
 * that function and runs it through the base class, with whatever search text and limit were set
 * before.
 */
package com.company.product.services.globalsearch.facade.query.search;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchHypervisorIntegration;
import com.company.product.services.integration.IntegrationLocatorService;

import java.util.List;
import java.util.function.Function;

import org.hibernate.Query;
import org.hibernate.SessionFactory;

/**
 * A category whose items are the hypervisors' own (replicas, protected and unprotected items): the
 * query unites the queries that every hypervisor integration gives for it.
 */
public class GlobalSearchHypervisorCategoryQueryBuilder extends GlobalSearchCategoryQueryBuilder {

    private final ApiConstants.GLOBAL_SEARCH_CATEGORY category;
    /**
     * Applied to every registered integration; it may return null or blank texts, which are
     * skipped.
     */
    private final Function<GlobalSearchHypervisorIntegration, List<String>> hypervisorQueries;

    public GlobalSearchHypervisorCategoryQueryBuilder(IntegrationLocatorService integrationLocatorService, SessionFactory sessionFactory,
                                                      ApiConstants.GLOBAL_SEARCH_CATEGORY category,
                                                      Function<GlobalSearchHypervisorIntegration, List<String>> hypervisorQueries) {
        super(integrationLocatorService, sessionFactory);
        this.category = category;
        this.hypervisorQueries = hypervisorQueries;
    }

    @Override
    protected Query buildQuery() {
        return buildHypervisorQuery(hypervisorQueries);
    }

    @Override
    protected ApiConstants.GLOBAL_SEARCH_CATEGORY getCategory() {
        return category;
    }

    @Override
    public List<ItemDto> getResults() {
        // The query is rebuilt on every call, from the integrations the locator gives at that
        // time.
        return getHypervisorResults(buildQuery());
    }
}
