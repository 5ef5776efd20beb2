/*
 * Runs the savepoint name search by setting up a fresh GlobalSearchSavepointQueryBuilder with the
 * excluded source types, the limit and the search text, then returning its results.
 */
package com.company.product.services.globalsearch.facade.integration.savepoint;

import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.savepoint.query.search.GlobalSearchSavepointQueryBuilder;
import com.company.product.services.integration.IntegrationLocatorService;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class GlobalSearchSavepointDao {

    @Autowired
    private SessionFactory sessionFactory;
    @Autowired
    private IntegrationLocatorService locatorService;

    public List<ItemDto> searchByName(String searchText, List<BackupObject.SOURCE_TYPE> excludedSourceTypes, int limit) throws GlobalSearchServiceException {
        try {
            // A new builder is made for each call, so no query state carries over between
            // searches; the setters only configure it, and the query runs in getResults.
            return new GlobalSearchSavepointQueryBuilder(locatorService, sessionFactory)
                    .setExcludedSourceTypes(excludedSourceTypes)
                    .setLimit(limit)
                    .setSearchText(searchText)
                    .getResults();
        } catch (Throwable t) {
            // Any failure from building or running the query, unchecked ones included, is rethrown
            // as GlobalSearchServiceException.
            throw new GlobalSearchServiceException(t);
        }
    }

}
