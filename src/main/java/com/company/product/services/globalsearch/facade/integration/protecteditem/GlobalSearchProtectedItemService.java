/*
 * Runs the protected and unprotected item searches across all hypervisor kinds. Each search builds
 * a GlobalSearchHypervisorCategoryQueryBuilder from the locator, the session factory, its category
 * and a function that asks every hypervisor integration for its query strings. It then sets the
 * limit and the search text and reads the results. Both searches wrap any failure in
 * GlobalSearchServiceException, and the job lookup delegates to the shared item service.
 */
package com.company.product.services.globalsearch.facade.integration.protecteditem;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchCategoryItemService;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchHypervisorCategoryQueryBuilder;
import com.company.product.services.integration.IntegrationLocatorService;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Protected and unprotected items in the global search: the hypervisors' items that a backup or
 * replication job has among its sources, or that none has, and the jobs that use one.
 */
@Service
public class GlobalSearchProtectedItemService {

    /**
     * Handed to the query builder for its database access.
     */
    @Autowired
    private SessionFactory sessionFactory;
    /**
     * Gives the query builder the hypervisor integrations whose query methods the lambda calls.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    @Autowired
    private GlobalSearchCategoryItemService globalSearchCategoryItemService;

    @Transactional(readOnly = true)
    public List<ItemDto> searchProtectedByName(String searchText, int limit) throws GlobalSearchServiceException {
        try {
            // The same search text reaches the integrations through the lambda and the builder
            // through setSearchText.
            return new GlobalSearchHypervisorCategoryQueryBuilder(integrationLocatorService, sessionFactory,
                    ApiConstants.GLOBAL_SEARCH_CATEGORY.PROTECTED_ITEM, integration -> integration.buildProtectedItemQuery(searchText))
                    .setLimit(limit)
                    .setSearchText(searchText)
                    .getResults();
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<ItemDto> searchUnprotectedByName(String searchText, int limit) throws GlobalSearchServiceException {
        try {
            // Follows the same flow as the protected search; only the category and the integration
            // method that supplies the queries differ.
            return new GlobalSearchHypervisorCategoryQueryBuilder(integrationLocatorService, sessionFactory,
                    ApiConstants.GLOBAL_SEARCH_CATEGORY.UNPROTECTED_ITEM, integration -> integration.buildUnprotectedItemQuery(searchText))
                    .setLimit(limit)
                    .setSearchText(searchText)
                    .getResults();
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    /**
     * Takes the vid directly and passes it on; no entity is resolved first.
     */
    public List<JobItemDto> getJobsUseProtectedItemAsEitherSourceOrTarget(String vid) throws GlobalSearchServiceException {
        return globalSearchCategoryItemService.getJobsUseItemAsEitherSourceOrTarget(vid);
    }
}
