/*
 * Runs the replica search over all hypervisor kinds through
 * GlobalSearchHypervisorCategoryQueryBuilder, using each integration's replica query strings, and
 * wraps any failure in GlobalSearchServiceException. The job lookup delegates to the shared item
 * service.
 */
package com.company.product.services.globalsearch.facade.integration.replica;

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
 * Replicas in the global search: the VMs that hold replica savepoints, found through the replica
 * queries of every hypervisor, and the jobs that use one.
 */
@Service
public class GlobalSearchReplicaService {

    /**
     * Handed to the query builder for its database access.
     */
    @Autowired
    private SessionFactory sessionFactory;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    @Autowired
    private GlobalSearchCategoryItemService globalSearchCategoryItemService;

    @Transactional(readOnly = true)
    public List<ItemDto> searchByName(String searchText, int limit) throws GlobalSearchServiceException {
        try {
            // Each hypervisor integration builds its replica queries from the search text; the
            // builder receives the same text and the limit before getResults runs them.
            return new GlobalSearchHypervisorCategoryQueryBuilder(integrationLocatorService, sessionFactory,
                    ApiConstants.GLOBAL_SEARCH_CATEGORY.REPLICA, integration -> integration.buildReplicaQuery(searchText))
                    .setLimit(limit)
                    .setSearchText(searchText)
                    .getResults();
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    /**
     * Passes the vid unchanged; the shared service finds the jobs that have it as a source or a
     * target.
     */
    public List<JobItemDto> getJobsUseReplicaAsEitherSourceOrTarget(String vid) throws GlobalSearchServiceException {
        return globalSearchCategoryItemService.getJobsUseItemAsEitherSourceOrTarget(vid);
    }
}
