/*
 * Runs paged, sortable global search across several categories as one native SQL query.
 * buildSubQueriesForSelect asks each requested category's GlobalSearchDataMining integration for a
 * SELECT and joins them with UNION ALL. countItems wraps that union in COUNT(*). getItems numbers
 * the union with row_number over the chosen sort and keeps one page, taking a total count as its
 * upper bound. Both bind the lowercased search text, its escaped form when used, and each
 * integration's extra parameters. Result rows go through ItemInfoTransformer, which hands
 * conversion back to the integration for each row's category.
 */
package com.company.product.services.globalsearch.mining;

import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.mining.dto.GlobalDataItemDto;
import com.company.product.services.globalsearch.mining.dto.call.GetGlobalDataItemRequest;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.hibernate.transform.ResultTransformer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class GlobalDataMiningDao {

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Opens an outer select around a numbered derived table. getItems completes the row_number
     * over() clause with its order by.
     */
    private static final String SELECT_ITEMS_TEMPLATE = "Select * from " +
            "(SELECT id, name, category, hvType, uuid, type, subType, " +
            "specificInfo, row_number() over(";

    private static final String COUNT_ITEMS_TEMPLATE = "SELECT COUNT(*) FROM ";

    private static final String UNION_ALL = " UNION ALL ";

    private static final String ORDER_BY = " order by ";

    private static final String DEFAULT_SORT = "name";

    private String buildSubQueriesForSelect(final GetGlobalDataItemRequest request) {
        List<String> queries = new ArrayList<>();
        request.getCategories().stream().forEach(item -> {
            // The integration holder is looked up again for every category. A category whose
            // integration is missing or whose query building throws contributes no subquery.
            IntegrationHolder<GlobalSearchDataMining> integrations = integrationLocatorService.getIntegrations(GlobalSearchDataMining.class);
            if (integrations != null && CollectionUtils.isNotEmpty(integrations.getIntegrations())) {
                try {
                    queries.add(integrations.get(item).buildQuery(request.getSearchText()));
                } catch (Throwable ignore) {
                    // categories whose integration fails are left out of the search
                }
            }
        });
        return String.join(UNION_ALL, queries);
    }

    public List<GlobalDataItemDto> getItems(final GetGlobalDataItemRequest request, final long totalCount) {

        // The requested sort is resolved through GlobalSearchFilter's sortable map, with name as
        // the default column.
        String safeSortColumn = FilterUtils.validateAndResolveSortColumn(GlobalSearchFilter.getSortableMap(), request.getFilter().getSort(),
                DEFAULT_SORT);
        boolean asc = request.getFilter().getSortAsc();
        // Adds name as a tie-breaker in the same direction when sorting by another column. Sorting
        // category descending gives "order by category DESC, name DESC".
        String extraSort = !DEFAULT_SORT.equals(safeSortColumn) ? ("," + " "
                + DEFAULT_SORT + (asc ? " ASC" : " DESC")) : "";

        final StringBuilder queryBuilder = new StringBuilder(SELECT_ITEMS_TEMPLATE);
        queryBuilder.append(ORDER_BY).append(safeSortColumn).
                append(" ").append(asc ? "ASC" : "DESC").append(extraSort).
                append(") as rnum FROM ( ").append(buildSubQueriesForSelect(request)).append(" ) as temp ").
                append(" ) as items " + "WHERE rnum > :start AND rnum <= :end ORDER BY rnum");

        final Query nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(queryBuilder.toString());
        nativeQuery.setParameter("start", request.getFilter().getStart());
        // row_number starts at 1, so the window is exclusive at start and inclusive at end. With
        // start 20, count 10 and total 25, rows 21 through 25 are returned.
        nativeQuery.setParameter("end", Math.min(totalCount, request.getFilter().getStart() + request.getFilter().getCount()));

        if (StringUtils.isNotBlank(request.getSearchText())) {
            String searchText = request.getSearchText().toLowerCase();
            nativeQuery.setParameter("searchText", searchText);
            // escapedSearchText is bound only when some subquery declares it, since Hibernate
            // rejects binding an undeclared name. Backslashes are doubled, so a\b becomes a\\b.
            if (queryBuilder.toString().contains(":escapedSearchText")) {
                nativeQuery.setParameter("escapedSearchText", searchText.replace("\\", "\\\\"));
            }
        }

        setExtraParameters(request, nativeQuery);

        return nativeQuery.setResultTransformer(new ItemInfoTransformer()).list();
    }


    public long countItems(final GetGlobalDataItemRequest request) {
        final StringBuilder queryBuilder = new StringBuilder(COUNT_ITEMS_TEMPLATE);
        queryBuilder.append(" ( ").append(buildSubQueriesForSelect(request)).append(" ) as countedItems");

        final Query nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(queryBuilder.toString());

        if (StringUtils.isNotBlank(request.getSearchText())) {
            String searchText = request.getSearchText().toLowerCase();
            nativeQuery.setParameter("searchText", searchText);
            if (queryBuilder.toString().contains(":escapedSearchText")) {
                nativeQuery.setParameter("escapedSearchText", searchText.replace("\\", "\\\\"));
            }
        }

        setExtraParameters(request, nativeQuery);

        // Depending on the database driver, COUNT(*) arrives as either BigInteger or Integer; both
        // are returned as a long.
        final Object count = nativeQuery.list().get(0);

        return count instanceof BigInteger ? ((BigInteger) count).longValue() : ((Integer) count).intValue();
    }

    //result in the query : id, name, category, hvType, uuid, type, subType, specificInfo
    private class ItemInfoTransformer implements ResultTransformer {

        @Override
        public Object transformTuple(Object[] tuple, String[] aliases) {
            // Tuple positions follow the column order of SELECT_ITEMS_TEMPLATE, and the trailing
            // rnum column is not read. The category string picks the integration used for every
            // conversion below.
            final String category = (String) tuple[2];

            final GlobalDataItemDto globalDataItemDto = new GlobalDataItemDto()
                    .setId(tuple[0] instanceof BigInteger ? ((BigInteger) tuple[0]).longValue() : ((Long) tuple[0]).longValue())
                    .setName((String) tuple[1])
                    .setCategory(category)
                    .setHvType(convertToHvTypeString(category, tuple[3]))
                    .setUuid((String) tuple[4])
                    .setType(convertType(tuple[5], category))
                    .setSubType(convertSubType(tuple[6], category))
                    .setSpecificInfo(tuple[7]);

            // After the common fields are set, the category's integration may fill in specificInfo
            // in its own way.
            getIntegration(category).setSpecificInfo(globalDataItemDto);

            return globalDataItemDto;
        }

        @Override
        public List transformList(List collection) {
            return collection;
        }

        private String convertToHvTypeString(final String category, Object hvTypeObj) {
            return getIntegration(category).convertToHvTypeString(hvTypeObj);
        }

        private String convertSubType(Object subType, String category) {
            return getIntegration(category).convertSubType(subType);
        }

        private String convertType(Object type, final String category) {
            return getIntegration(category).convertType(type);
        }
    }

    private GlobalSearchDataMining getIntegration(GlobalSearchConstants.CATEGORY category) {
        return integrationLocatorService.getIntegrations(GlobalSearchDataMining.class).get(category);
    }

    private GlobalSearchDataMining getIntegration(String category) {
        // The category string is converted to the CATEGORY enum before the integration lookup.
        return integrationLocatorService.getIntegrations(GlobalSearchDataMining.class).get(DtoHelperService.convertTo(GlobalSearchConstants.CATEGORY.class, category));
    }

    private void setExtraParameters(final GetGlobalDataItemRequest request, Query nativeQuery) {
        // Each category's integration may bind its own parameters. A failure is ignored for that
        // category only.
        request.getCategories().stream().forEach(item -> {
            try {

                getIntegration(item).setExtraParameter(request, nativeQuery);
            } catch (Throwable ignore) {
                // categories whose integration fails get no extra parameters
            }
        });

    }
}
