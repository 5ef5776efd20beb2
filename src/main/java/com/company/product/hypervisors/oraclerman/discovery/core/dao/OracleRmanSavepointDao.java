/*
 * Reads savepoint rows through the Hibernate session bound to the current context, so callers need
 * such a session already open. One query returns the newest savepoint of a database in a given
 * status. The other finds the page a savepoint falls on under a filter. It turns each filter
 * criterion into a SQL condition with a named parameter, orders by a sort column resolved through
 * the filter enum's sortable map, numbers the rows, and divides the savepoint's row number by the
 * page size.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.dao;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseSavepoint;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseSavepointFilter;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class OracleRmanSavepointDao
{
    /**
     * Injected by Spring; both queries use its current session rather than opening one.
     */
    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * Fallback passed to the sort resolver when no usable sort is requested.
     */
    private static final String DEFAULT_SORT_COLUMN = "added";

    /**
     * Sorting by added descending and keeping one row picks the newest match; returns null when
     * the database has no savepoint with that status.
     */
    public OracleRmanDatabaseSavepoint getLatestAvailableSavepoint(@N Long databaseId, @N OracleRmanDatabaseSavepoint.STATUS status)
    {
        Query query = sessionFactory.getCurrentSession().createQuery("FROM OracleRmanDatabaseSavepoint sp WHERE sp.database.id = :databaseId AND sp.status = :status order by sp.added desc")
                .setParameter("databaseId", databaseId)
                .setParameter("status", status)
                .setMaxResults(1)
                .setReadOnly(true)
                .setCacheable(true);
        List<OracleRmanDatabaseSavepoint> list = query.list();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Returns the zero-based page index of the savepoint, or null when the savepoint is not among
     * the filtered rows. Criterion names must be "name", "database.id" or "added", as resolved by
     * getByValue.
     */
    public Integer getSavePointPageIndex(@N Long savepointId, Filter filter) {
        StringBuilder queryBuilder = new StringBuilder("select sp.id as id from oraclerman_Databases_Savepoints as sp ");
        StringBuilder whereClausesBuider = new StringBuilder();
        Map<String, Object> paramMap = new HashMap<>();
        for (FilterCriterion criterion : filter.getCriteria())
        {
            Object fieldValue = criterion.getValue();
            List<Object> fieldValues = criterion.getValues();
            // An unknown criterion name yields null here, and a switch on null throws
            // NullPointerException instead of reaching default.
            OracleRmanDatabaseSavepointFilter filterName = OracleRmanDatabaseSavepointFilter.getByValue(criterion.getName());
            switch (filterName) {
                case NAME: {
                    // The first condition opens with WHERE and each later one is joined with AND.
                    if (whereClausesBuider.toString().isEmpty()) {
                        whereClausesBuider.append("WHERE ");
                    } else {
                        whereClausesBuider.append("AND ");
                    }
                    whereClausesBuider.append("lower(sp.name) like :name ");
                    // Case-insensitive substring match: a value of "Nightly" binds as "%nightly%".
                    paramMap.put("name", "%" + fieldValue.toString().toLowerCase() + "%");
                    break;
                }
                case DATABASE_ID: {
                    if (whereClausesBuider.toString().isEmpty()) {
                        whereClausesBuider.append("WHERE ");
                    } else {
                        whereClausesBuider.append("AND ");
                    }
                    // The criterion's single value is bound as given and cast to bigint in the
                    // SQL.
                    whereClausesBuider.append("sp.oracleRmanDatabaseId = cast(:oracleRmanDatabaseId as bigint) ");
                    paramMap.put("oracleRmanDatabaseId", fieldValue);
                    break;
                }
                case DATE: {
                    if (whereClausesBuider.toString().isEmpty()) {
                        whereClausesBuider.append("WHERE ");
                    } else {
                        whereClausesBuider.append("AND ");
                    }
                    whereClausesBuider.append("sp.added >= :start and sp.added <= :finish ");
                    // DATE needs two DateTime values, start then finish. Both bounds are inclusive
                    // and compared as epoch millis, matching how Added is stored.
                    paramMap.put("start", ((DateTime) fieldValues.get(0)).getMillis());
                    paramMap.put("finish", ((DateTime) fieldValues.get(1)).getMillis());
                    break;
                }
                default:
                    // Reached only by a filter constant with no case above.
                    throw new FeatureNotSupportedException("unsupported filter: " + filterName);
            }
        }
        // With no criteria the subquery covers every savepoint row.
        if (!whereClausesBuider.toString().isEmpty()) {
            queryBuilder.append(whereClausesBuider.toString());
        }

        // Only the first requested sort is used.
        String requestedSort = filter.getSorts().isEmpty() ? null
                : filter.getSorts().get(0);
        String safeSortColumn = FilterUtils.validateAndResolveSortColumn(
                OracleRmanDatabaseSavepointFilter.getSortableMap(),
                requestedSort, DEFAULT_SORT_COLUMN);
        // Ascending unless the first sort says otherwise, as in the list query.
        boolean ascRequested = filter.getFirstSortAscAttribute();
        String sortDirection = sanitizeSortDirection(ascRequested);
        queryBuilder.append("order by sp.").append(safeSortColumn).append(" ").append(sortDirection).append(" ");

        // The 1-based row number, less one, is divided by the page count, and only the intValue is
        // kept. For example, row 25 with a count of 10 gives 2, and row 10 gives 0.
        String sQuery = "select ((numbered.rn - 1) / :pageCount) from (select subquery.id as id, row_number() over () as rn from (" + queryBuilder + ") as subquery) as numbered where numbered.id = :savepointId";

        // filter.getCount() is the page size. A count of zero makes the database divide by zero on
        // the matching row.
        NativeQuery nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(sQuery)
                .setParameter("pageCount", filter.getCount())
                .setParameter("savepointId", savepointId);

        // Criterion parameters are bound only after the SQL text is final; their names match the
        // placeholders added above.
        for (Map.Entry<String, Object> map : paramMap.entrySet()) {
            nativeQuery.setParameter(map.getKey(), map.getValue());
        }
        // uniqueResult gives null when no numbered row has the savepoint id, and that null is
        // returned as is.
        Number result = (Number) nativeQuery.uniqueResult();
        return result != null ? result.intValue() : null;
    }

    /**
     * Only the literal "asc" or "desc" ever reaches the ORDER BY text.
     */
    private String sanitizeSortDirection(boolean ascRequested) {
        return ascRequested ? "asc" : "desc";
    }

}
