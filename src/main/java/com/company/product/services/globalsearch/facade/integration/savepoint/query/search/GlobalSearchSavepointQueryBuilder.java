/*
 * Builds and runs the Hibernate query behind the savepoint category of global search. buildQuery
 * turns the HQL from buildHqlQueryFindSavepoint into a query on the current session. getResults
 * caps the rows at the inherited limit, binds the named parameters that this HQL declared, and
 * maps rows through the inherited result transformer. The searchText and excludedSourceTypes
 * checks in both methods must stay in step, because each parameter is bound only when its clause
 * was appended.
 */
package com.company.product.services.globalsearch.facade.integration.savepoint.query.search;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQueryBuilder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.SessionFactory;

public class GlobalSearchSavepointQueryBuilder extends GlobalSearchCategoryQueryBuilder {
    private static final String SEARCH_TEXT_PARAM = "searchText";
    /**
     * Must match the :excludedSourceTypes placeholder written into the HQL below.
     */
    private static final String SOURCE_TYPE_PARAM = "excludedSourceTypes";
    
    public GlobalSearchSavepointQueryBuilder(IntegrationLocatorService integrationLocatorService, SessionFactory sessionFactory) {
        super(integrationLocatorService, sessionFactory);
    }

    /**
     * Source types whose backup objects are dropped from the results; null or empty adds no
     * filter. It is set through the fluent setter before getResults runs.
     */
    private List<BackupObject.SOURCE_TYPE> excludedSourceTypes;

    public List<BackupObject.SOURCE_TYPE> getExcludedSourceTypes() {
        return excludedSourceTypes;
    }

    public GlobalSearchSavepointQueryBuilder setExcludedSourceTypes(final List<BackupObject.SOURCE_TYPE> excludedSourceTypes) {
        this.excludedSourceTypes = excludedSourceTypes;
        return this;
    }

    @Override
    protected Query buildQuery() {
        return sessionFactory.getCurrentSession().createQuery(buildHqlQueryFindSavepoint());
    }

    @Override
    protected com.company.product.api.constants.ApiConstants.GLOBAL_SEARCH_CATEGORY getCategory() {
        return ApiConstants.GLOBAL_SEARCH_CATEGORY.SAVEPOINT;
    }

    private String buildHqlQueryFindSavepoint() {
        // Each row carries the savepoint id and name, a fixed type literal, the joined backup
        // object's hypervisor type, and the savepoint's backupObjectSavepointId aliased as
        // specificInfo. The left join keeps savepoints that match no backup object.
        String hql = "select s.id, s.name, '" + ApiConstants.TYPE.SAVEPOINT + "', bo.hvType, " + "s.backupObjectSavepointId" + " specificInfo from " + Savepoint.class.getName() + " s left join BackupObject bo ON s.backupObjectSavepointId = bo.id ";

        // With text, results are restricted to savepoints sharing a backupObjectSavepointId with
        // any savepoint whose lowercased name matches the pattern. The text is bound exactly as
        // the caller passed it.
        boolean searchByName = !StringUtils.isEmpty(searchText);
        if (searchByName) {
            hql += " where s.backupObjectSavepointId in";
            hql += " (select sp.backupObjectSavepointId from " + Savepoint.class.getName() + " sp where lower(sp.name) like :searchText order by lower(sp.name), sp.id)";
        }

        if (CollectionUtils.isNotNullAndNotEmpty(excludedSourceTypes)) {
            // The connective depends on whether a where clause already exists. Text plus
            // exclusions yields "where ... and bo.sourceType not in", while exclusions alone yield
            // "where bo.sourceType not in".
            hql += searchByName ? " and" : " where";
            hql += " bo.sourceType not in (:excludedSourceTypes)";
        }
        return hql;
    }

    @Override
    public List<ItemDto> getResults() {
        Query query = buildQuery();
        query.setMaxResults(limit);
        if (!StringUtils.isEmpty(searchText)) {
            query.setParameter(SEARCH_TEXT_PARAM, searchText);
        }
        if (CollectionUtils.isNotNullAndNotEmpty(excludedSourceTypes)) {
            query.setParameter(SOURCE_TYPE_PARAM, excludedSourceTypes);
        }
        return query.setResultTransformer(getResultTransformer()).list();
    }
}
