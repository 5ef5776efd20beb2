/*
 * Lists and bulk-dismisses events in an H2 database by assembling query text at runtime. Both
 * public methods walk the Filter's criteria with the inherited extractRequest or
 * extractSingleRequest, which fill a shared list of WHERE fragments and a map of named parameters,
 * and then join the fragments with AND. Listing builds an HQL page query and a matching count
 * query, runs the count first, and hands the page query to runQuery for binding, paging and
 * mapping to Event beans. Dismissal instead issues a native UPDATE in its own transaction.
 */
package com.company.product.services.event.mining.integration.h2;

import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.core.model.EventFilter;
import com.company.product.services.event.mining.integration.DefaultEventDataMiningDao;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.hibernate.HibernateUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.transform.Transformers;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class H2EventDataMiningDao extends DefaultEventDataMiningDao {

    /**
     * Runs in a read-only transaction that no thrown exception marks for rollback.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public ListResult getEventsByCriteria(Filter filter, final List<Long> includeUserIds, final List<Long> excludeUserIds) {
        // Only the first sort field is checked. When it is the initiated-by field, the page query
        // gets a left join on User keyed by triggeredByUserId, while the count query never joins.
        boolean isSortByInitiatedBy = CollectionUtils.isNotEmpty(filter.getSorts()) &&
                EventFilter.INITIATEDBY.getField().equals(filter.getSorts().get(0));

        // Every selected column carries an alias equal to an Event property name because runQuery
        // maps rows with aliasToBean, so a new column needs both a matching alias and a matching
        // property.
        String query = isSortByInitiatedBy ? "SELECT e.id as id, e.name as name, e.severity as severity, e.type as type, e.source as source, " +
                "e.progress as progress, e.updated as updated, e.title as title, " +
                "e.description as description, e.triggeredByUserId as triggeredByUserId, e.dismissed as dismissed, e.dismissible as dismissible, e.jobId as jobId, " +
                "e.jobExecutionId as jobExecutionId, e.lParam as lParam, e.rParam as rParam, e.jobScheduleName as jobScheduleName FROM Event as e " +
                "left join User u on e.triggeredByUserId = u.id" :
                "SELECT e.id as id, e.name as name, e.severity as severity, e.type as type, e.source as source, " +
                        "e.progress as progress, e.updated as updated, e.title as title, " +
                        "e.description as description, e.triggeredByUserId as triggeredByUserId, e.dismissed as dismissed, e.dismissible as dismissible, e.jobId as jobId, " +
                        "e.jobExecutionId as jobExecutionId, e.lParam as lParam, e.rParam as rParam, e.jobScheduleName as jobScheduleName FROM Event as e";

        StringBuilder queryBuilder = new StringBuilder(query);

        StringBuilder queryCountBuilder = new StringBuilder("SELECT count(e.id) FROM Event as e ");
        boolean filterRowNum = false;

        List<String> whereClauses = new ArrayList<>();
        final Map<String, Object> params = new HashMap<>();

        // AND and OR criteria are group nodes handled by extractRequest, which also receives the
        // group type, and every other criterion goes through extractSingleRequest. Both add to
        // whereClauses and params in place.
        for (FilterCriterion criterion : filter.getCriteria()) {
            FilterCriterion.TYPE type = criterion.getType();
            if (FilterCriterion.TYPE.OR.equals(type) || FilterCriterion.TYPE.AND.equals(type)) {
                extractRequest(criterion, whereClauses, params, includeUserIds, excludeUserIds, type);
            } else {
                extractSingleRequest(criterion, whereClauses, params, includeUserIds, excludeUserIds);
            }
        }
        // The same joined fragments go to both queries, so the count matches the rows being paged.
        if (CollectionUtils.isNotEmpty(whereClauses)) {
            queryBuilder.append(" WHERE ").append(StringUtils.joinWith(" AND ", whereClauses.toArray()));
            queryCountBuilder.append(" WHERE ").append(StringUtils.joinWith(" AND ", whereClauses.toArray()));
        } else if (!isSortByInitiatedBy && filter.getStart() == 0) {
            // Rownum is assigned before ORDER BY, so it is only used when there is no start offset
            queryBuilder.append(" WHERE ");
            // The rownum filter goes on the page query only. Otherwise no WHERE is added and
            // setFirstResult applies the offset instead.
            queryBuilder.append(" rownum > :rownum");
            // With start 0 the bound value is 0, so rownum > 0 keeps every row and setMaxResults
            // alone caps the page, and runQuery then skips setFirstResult.
            filterRowNum = true;
        }

        // A custom order needs both a sort field and a direction list, and only the first entry of
        // each is used.
        if (CollectionUtils.isNotEmpty(filter.getSorts()) && CollectionUtils.isNotEmpty(filter.getSortsAsc())) {
            String originalSortField = filter.getSorts().get(0);
            // The requested field is resolved through EventFilter's sortable map with updated as
            // the default, and a null result falls back to the default order.
            String safeSortColumn = FilterUtils.validateAndResolveSortColumn(
                    EventFilter.getSortableMap(),
                    originalSortField,
                    "updated");

            if (safeSortColumn == null) {
                queryBuilder.append(" ORDER BY e.updated desc, e.id asc ");
            } else {
                String sortBy = getSortBy(safeSortColumn);
                boolean sortAsc = filter.getSortsAsc().get(0);
                queryBuilder.append(" ORDER BY ").append(sortBy).append(sortAsc ? " asc" : " desc");
                // Sorting by updated adds e.id in the same direction as a tie-breaker, so rows
                // with equal timestamps keep a stable order across pages.
                if (safeSortColumn.equals("updated"))
                    queryBuilder.append(", e.id ").append(sortAsc ? " asc" : " desc");
            }
        } else {
            queryBuilder.append(" ORDER BY e.updated desc, e.id asc ");
        }

        // The count runs first and a zero count returns early, so the page query runs only when
        // the count is non-zero.
        int totalCount = getTotalCount(queryCountBuilder.toString(), params);
        if (totalCount == 0) {
            return new ListResult(0, Collections.emptyList());
        }

        List<Event> results = runQuery(queryBuilder.toString(), params, filter.getStart(), filter.getCount(), filterRowNum);
        return new ListResult(totalCount, results);
    }

    private List<Event> runQuery(String text, Map<String, Object> params, int start, int count, boolean filterRowNum) {
        Query query = sessionFactory.getCurrentSession().createQuery(text);
        query.setCacheable(false);
        if (!params.isEmpty()) {
            for (String key : params.keySet()) {
                Object value = params.get(key);

                // Only the keys ids and idStateDels are bound as lists and must hold a Collection;
                // any other value, even a collection, is bound as a single parameter.
                if (key.equals("ids") || key.equals("idStateDels"))
                    query.setParameterList(key, (Collection<?>) value);
                else
                    query.setParameter(key, value);
            }
        }
        // The offset is applied once, either as the rownum parameter or through setFirstResult,
        // never both.
        if (filterRowNum) {
            query.setParameter("rownum", start);
        } else {
            query.setFirstResult(start);
        }
        query.setMaxResults(count);
        query.setResultTransformer(Transformers.aliasToBean(Event.class));

        return (List<Event>) query.list();
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
    public void dismissEventsWithCriteria(Filter filter) {
        StringBuilder queryBuilder = new StringBuilder("UPDATE Events e SET e.dismissed = 'true'");

        List<String> whereClauses = new ArrayList<>();
        final Map<String, Object> params = new HashMap<>();

        for (FilterCriterion criterion : filter.getCriteria()) {
            FilterCriterion.TYPE type = criterion.getType();
            if (FilterCriterion.TYPE.OR.equals(type) || FilterCriterion.TYPE.AND.equals(type)) {
                // No user ids apply to dismissal, so both user-id lists are passed empty.
                extractRequest(criterion, whereClauses, params, Collections.emptyList(), Collections.emptyList(), type);
            } else {
                extractSingleRequest(criterion, whereClauses, params, Collections.emptyList(), Collections.emptyList());
            }
        }
        // The dismissible check always applies and is prepended to the criteria clauses.
        queryBuilder.append(" WHERE e.dismissible = true");
        if (CollectionUtils.isNotEmpty(whereClauses)) {
            queryBuilder.append(" AND ").append(StringUtils.joinWith(" AND ", whereClauses.toArray()));
        }

        Session session = sessionFactory.getCurrentSession();
        // The query is native, so its text names the Events table and its columns rather than the
        // entity.
        org.hibernate.query.Query query = session.createNativeQuery(queryBuilder.toString());

        if (!params.isEmpty()) {
            for (String key : params.keySet()) {
                Object value = params.get(key);
                // Every value passes through CommonUtils.toOrdinal before binding, and no value is
                // bound as a list.
                query.setParameter(key, CommonUtils.toOrdinal(value));
            }
        }

        // executeUpdate is handed to HibernateUtils.runWithoutH2UndoLog together with the session
        // instead of being called directly, and this method returns no row count.
        HibernateUtils.runWithoutH2UndoLog(session, query::executeUpdate);
    }
}
