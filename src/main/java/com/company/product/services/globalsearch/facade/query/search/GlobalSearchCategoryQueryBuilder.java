/*
 * Base of the per-category search runners: a subclass is configured through the chained setters,
 * then getResults runs the query that buildQuery makes. For hypervisor categories,
 * buildHypervisorQuery asks every registered integration for its SQL texts and unites them into
 * one native query sorted by name. getHypervisorResults then binds the search text and limit, maps
 * rows to items through the result transformer, and lets each item's integration refine it. Search
 * text and limit are plain mutable fields read at run time, so the setters must be called before
 * getResults.
 */
package com.company.product.services.globalsearch.facade.query.search;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchHypervisorIntegration;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.hibernate.transform.ResultTransformer;

/**
 * Builds and runs the query of one global search category, created fresh for each search. The
 * search text is a lowercase SQL LIKE pattern; the limit caps the rows returned. Rows hold the
 * item's id, name, type and hypervisor type, and may hold its specific info as a fifth column.
 */
public abstract class GlobalSearchCategoryQueryBuilder {

    /**
     * Must match the :searchText placeholder that GlobalSearchCategoryQuery.buildSqlQuery writes.
     */
    protected static final String SEARCH_TEXT_PARAM = "searchText";

    protected final IntegrationLocatorService integrationLocatorService;
    protected final SessionFactory sessionFactory;

    /**
     * Null or empty means no name filter; the query then has no placeholder to bind.
     */
    protected String searchText;
    /**
     * No cap until setLimit is called; the value goes to setMaxResults.
     */
    protected int limit = Integer.MAX_VALUE;

    protected GlobalSearchCategoryQueryBuilder(IntegrationLocatorService integrationLocatorService, SessionFactory sessionFactory) {
        this.integrationLocatorService = integrationLocatorService;
        this.sessionFactory = sessionFactory;
    }

    public GlobalSearchCategoryQueryBuilder setSearchText(String searchText) {
        this.searchText = searchText;
        return this;
    }

    public GlobalSearchCategoryQueryBuilder setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    protected abstract Query buildQuery();

    /**
     * Set on every item the transformer builds.
     */
    protected abstract ApiConstants.GLOBAL_SEARCH_CATEGORY getCategory();

    public abstract List<ItemDto> getResults();

    /**
     * Turns each row into an item of this category. Rows without an id (outer joins that found no
     * item) are dropped.
     */
    protected ResultTransformer getResultTransformer() {
        // Reads columns by position (id, name, type, hvtype and an optional fifth for specific
        // info) and ignores the aliases.
        return new ResultTransformer() {
            @Override
            public Object transformTuple(Object[] tuple, String[] aliases) {
                // The null returned here is removed again by transformList.
                if (tuple[0] == null) {
                    return null;
                }
                // Number accepts whatever numeric type the driver returns for the id; an enum
                // hvtype gives its name, so an enum constant and its name give the same text.
                return new ItemDto()
                        .setId(((Number) tuple[0]).longValue())
                        .setName(tuple[1] != null ? tuple[1].toString() : null)
                        .setCategory(getCategory())
                        .setType(tuple[2] != null ? tuple[2].toString() : null)
                        .setHvType(tuple[3] instanceof Enum ? ((Enum<?>) tuple[3]).name() : (tuple[3] != null ? tuple[3].toString() : null))
                        .setSpecificInfo(tuple.length > 4 ? tuple[4] : null);
            }

            @Override
            @SuppressWarnings("rawtypes")
            public List transformList(List collection) {
                // Keeps the rows in order but skips the nulls of id-less rows, so 5 rows with 2
                // null ids give a list of 3.
                List<Object> result = new ArrayList<>(collection.size());
                for (Object item : collection) {
                    if (item != null) {
                        result.add(item);
                    }
                }
                return result;
            }
        };
    }

    /**
     * The native query over the queries every hypervisor integration gives for this category, joined
     * with UNION ALL and ordered by name; null when no integration gives one.
     */
    protected Query buildHypervisorQuery(Function<GlobalSearchHypervisorIntegration, List<String>> queries) {
        // Each integration gives zero or more SQL texts. A null list or a blank text is skipped,
        // and the rest are parenthesised so their own clauses stay inside their part of the union.
        List<String> sqls = new ArrayList<>();
        IntegrationHolder<GlobalSearchHypervisorIntegration> integrations =
                integrationLocatorService.getIntegrations(GlobalSearchHypervisorIntegration.class);
        // Without a registry of integrations the list stays empty and null is returned.
        if (integrations != null) {
            for (GlobalSearchHypervisorIntegration integration : integrations.getIntegrations()) {
                List<String> integrationQueries = queries.apply(integration);
                if (integrationQueries == null) {
                    continue;
                }
                for (String sql : integrationQueries) {
                    if (!StringUtils.isBlank(sql)) {
                        sqls.add("(" + sql + ")");
                    }
                }
            }
        }
        // Returning null instead of a query lets getHypervisorResults answer with an empty list
        // without touching the database.
        if (sqls.isEmpty()) {
            return null;
        }
        // Parts A and B become select ... from ((A) union all (B)) items, filtered and ordered as
        // below. Union all keeps rows that several integrations return, and id breaks ties between
        // equal names so the order is fixed. Only four columns are selected, so specific info
        // stays null for these rows.
        String sql = "select items.id, items.name, items.type, items.hvtype from (" + String.join(" union all ", sqls)
                + ") items where items.id is not null order by lower(items.name), items.id";
        // Uses the session bound to the current context, so one must be open when this is called.
        return sessionFactory.getCurrentSession().createSQLQuery(sql);
    }

    /**
     * Runs a query of {@link #buildHypervisorQuery}, and lets the hypervisor integration of each item
     * set its sub-type.
     */
    @SuppressWarnings("unchecked")
    protected List<ItemDto> getHypervisorResults(Query query) {
        // No query means no integration gave SQL; a new mutable list is returned.
        if (query == null) {
            return new ArrayList<>();
        }
        // The database applies the limit to the united and sorted rows, not to each integration
        // separately.
        query.setMaxResults(limit);
        if (!StringUtils.isEmpty(searchText)) {
            query.setParameter(SEARCH_TEXT_PARAM, searchText);
        }
        // The unchecked result relies on the transformer making an ItemDto for every kept row.
        List<ItemDto> items = query.setResultTransformer(getResultTransformer()).list();
        IntegrationHolder<GlobalSearchHypervisorIntegration> integrations =
                integrationLocatorService.getIntegrations(GlobalSearchHypervisorIntegration.class);
        for (ItemDto item : items) {
            CommonConstants.HvType hvType = CommonConstants.HvType.getByValue(item.getHvType());
            // An item whose hvtype gives no HvType, or whose HvType has no registered integration,
            // is returned as the query made it.
            if (hvType != null && integrations != null && integrations.exists(hvType)) {
                integrations.get(hvType).updateSubTypeItem(item);
            }
        }
        return items;
    }
}
