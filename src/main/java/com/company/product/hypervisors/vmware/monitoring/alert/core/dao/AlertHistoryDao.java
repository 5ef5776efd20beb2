/*
 * Reads and deletes VMware alert history rows with native SQL through the current Hibernate
 * session. getAlertHistoriesByCriteria turns a Filter into one shared WHERE clause with named
 * parameters. It runs a paged data query and an unpaged count query over that clause and maps each
 * row array into an AlertHistoryDto by column position. The two delete methods issue bulk native
 * deletes, then flush and clear the session. Every method calls getCurrentSession, so each needs
 * the surrounding Spring transaction.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core.dao;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.monitoring.alert.dto.AlertHistoryDto;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertHistory;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertTemplate;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.monitoring.alert.core.filter.AlertHistoryFilter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.NativeQuery;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class AlertHistoryDao {
    /**
     * Column order here is a contract: the row mapping below reads chunk[0] to chunk[7] by index,
     * so adding or reordering columns must be mirrored there.
     */
    protected static final String NATIVE_QUERY_ALERT_HISTORY = "select a.id, a.alertId, a.name, a.sourcevid, a.sourceName, a.severity, a.description, a.triggered from "
            + "VMWARE_ALERTHISTORIES" + " as a ";
    /**
     * Receives the same WHERE text as the data query but no ORDER BY or LIMIT, so its count covers
     * every matching row, not just one page.
     */
    protected static final String NATIVE_QUERY_COUNT_ALERT_HISTORY = "select COUNT(a.id) from "
            + "VMWARE_ALERTHISTORIES" + " as a ";
    private static final String DEFAULT_SORT_COLUMN = "triggered";
    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Runs read-only, and noRollbackFor = Throwable keeps a thrown exception from marking the
     * transaction for rollback.
     */
    @SuppressWarnings("unchecked")
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public ListResult getAlertHistoriesByCriteria(@NN Filter filter) {
        StringBuilder queryBuilder = new StringBuilder(NATIVE_QUERY_ALERT_HISTORY);
        StringBuilder queryCountBuilder = new StringBuilder(NATIVE_QUERY_COUNT_ALERT_HISTORY);
        StringBuilder whereClausesBuider = new StringBuilder();
        Map<String, Object> paramMap = new HashMap<String, Object>();

        // Each top-level criterion is ANDed with the ones before it; AND is prepended only once
        // the builder already holds a clause, so the text never starts with AND.
        for (int i = 0; i < filter.getCriteria().size(); i++) {
            FilterCriterion criterion = filter.getCriteria().get(i);
            Object fieldValue = criterion.getValue();
            List<Object> fieldValues = criterion.getValues();
            // A null result means the name is not a direct AlertHistoryFilter field; such a
            // criterion is used only if it is an OR group and is otherwise skipped.
            AlertHistoryFilter filterName = AlertHistoryFilter.getByValue(criterion.getName());
            FilterCriterion.TYPE filterType = criterion.getType();
            if (filterName != null) {
                switch (filterName) {
                    case SEVERITY:
                        if (!whereClausesBuider.toString().isEmpty()) {
                            whereClausesBuider.append("AND ");
                        }
                        // The values list is bound as a collection parameter, so the IN list grows
                        // with it; for example, two severities give two placeholders.
                        whereClausesBuider.append("a.severity in :severities ");
                        paramMap.put("severities", fieldValues);
                        break;
                    case TRIGGERED:
                        if (!whereClausesBuider.toString().isEmpty()) {
                            whereClausesBuider.append("AND ");
                        }
                        // Expects fieldValues to hold a start and a finish DateTime. Both are
                        // bound as epoch milliseconds and both bounds are inclusive, so [t, t]
                        // matches rows triggered at exactly t.
                        whereClausesBuider.append("a.triggered >= :start and a.triggered <= :finish ");
                        paramMap.put("start", ((DateTime) fieldValues.get(0)).getMillis());
                        paramMap.put("finish", ((DateTime) fieldValues.get(1)).getMillis());
                        break;
                    default:
                        throw new FeatureNotSupportedException("unsupported filter: " + filterName);
                }
            } else if (filterType != null && FilterCriterion.TYPE.OR.equals(filterType)) {
                // An OR group contributes one parenthesized clause whose children are joined by
                // OR; an empty group adds neither AND nor parentheses.
                if (!whereClausesBuider.toString().isEmpty() && criterion.getCriteria().size() > 0)
                    whereClausesBuider.append("AND ");
                StringBuilder childClausesBuider = new StringBuilder();
                for (FilterCriterion cri : criterion.getCriteria()) {
                    fieldValue = cri.getValue();
                    filterName = AlertHistoryFilter.getByValue(cri.getName());
                    switch (filterName) {
                        case NAME:
                            if (!childClausesBuider.toString().isEmpty()) {
                                childClausesBuider.append("OR ");
                            }
                            // The match is a case-insensitive substring search: the column is
                            // lowercased, and the value is lowercased and wrapped in %, so "Cpu"
                            // binds "%cpu%".
                            childClausesBuider.append("lower(a.name) like :name ");
                            paramMap.put("name", "%" + fieldValue.toString().toLowerCase() + "%");
                            break;
                        case SOURCENAME:
                            if (!childClausesBuider.toString().isEmpty()) {
                                childClausesBuider.append("OR ");
                            }
                            childClausesBuider.append("lower(a.sourceName) like :sourceName ");
                            paramMap.put("sourceName", "%" + fieldValue.toString().toLowerCase() + "%");
                            break;
                        case DESCRIPTION:
                            if (!childClausesBuider.toString().isEmpty()) {
                                childClausesBuider.append("OR ");
                            }
                            childClausesBuider.append("lower(a.description) like :description ");
                            paramMap.put("description", "%" + fieldValue.toString().toLowerCase() + "%");
                            break;
                        default:
                            throw new FeatureNotSupportedException("unsupported filter: " + filterName);
                    }
                }
                if (criterion.getCriteria().size() > 0)
                    whereClausesBuider.append("(" + childClausesBuider.toString() + ") ");
            }
        }
        // always get undismissed ones only
        if (!whereClausesBuider.toString().isEmpty()) {
            whereClausesBuider.append("AND ");
        }
        whereClausesBuider.append("a.dismissed = false ");
        // WHERE is inserted at the front only after all clauses are built, and the dismissed
        // clause guarantees the builder is never empty here.
        whereClausesBuider.insert(0, "WHERE ");
        queryBuilder.append(whereClausesBuider.toString());
        queryCountBuilder.append(whereClausesBuider.toString());

        // Only the first sort field and the first direction are used; missing or null entries fall
        // back to triggered, ascending.
        String requestedSort = DEFAULT_SORT_COLUMN;
        boolean asc = true; // Default to ascending
        if (filter.getSorts() != null && !filter.getSorts().isEmpty()) {
            requestedSort = filter.getSorts().get(0) != null ? filter.getSorts().get(0) : DEFAULT_SORT_COLUMN;
        }
        if (filter.getSortsAsc() != null && !filter.getSortsAsc().isEmpty()) {
            asc = filter.getSortsAsc().get(0);
        }
        // A column name cannot be a bound parameter, so the requested sort is resolved against
        // AlertHistoryFilter's sortable map, with triggered as fallback, before it is concatenated
        // into the SQL.
        String safeSortColumn = FilterUtils.validateAndResolveSortColumn(
                AlertHistoryFilter.getSortableMap(),
                requestedSort, DEFAULT_SORT_COLUMN);

        queryBuilder.append("order by a.").append(safeSortColumn).append(" ");
        queryBuilder.append(asc ? "asc " : "desc ");
        // Limit and Offset
        int limit = filter.getCount() >= 0
                ? filter.getCount()
                : 0;

        int offset = filter.getStart() >= 0
                ? filter.getStart()
                : 0;

        queryBuilder.append("limit :limit offset :offset");

        NativeQuery query = this.sessionFactory.getCurrentSession().createSQLQuery(queryBuilder.toString());
        NativeQuery countQuery = this.sessionFactory.getCurrentSession().createSQLQuery(queryCountBuilder.toString());
        // Both queries share the filter parameters; limit and offset are bound only on the data
        // query because only its text contains them.
        for (Map.Entry<String, Object> map : paramMap.entrySet()) {
            query.setParameter(map.getKey(), map.getValue());
            countQuery.setParameter(map.getKey(), map.getValue());
        }

        query.setParameter("limit", limit);
        query.setParameter("offset", offset);

        List dataList = query.list();

        List<AlertHistoryDto> list = new ArrayList<AlertHistoryDto>(dataList.size());
        for (int i = 0; i < dataList.size(); i++) {
            Object o = dataList.get(i);
            // Each row arrives as an Object[] in select column order; the numeric ids go through
            // Number, so any integer type the driver returns is accepted.
            Object chunk[] = (Object[]) o;
            String vid = InventoryTypeService.toVid(new AlertHistory().setId(((Number) chunk[0]).longValue()));
            String alertVid = InventoryTypeService.toVid(new AlertTemplate().setId(((Number) chunk[1]).longValue()));
            AlertHistoryDto alertHistoryDto = new AlertHistoryDto()
                    .setVid(vid)
                    .setAlertVid(alertVid)
                    .setName(chunk[2].toString())
                    .setSourceVid(chunk[3].toString())
                    .setSourceName(chunk[4].toString())
                    .setSeverity(ApiConstants.MONITORING_ALERT_SEVERITY.values()[((Number) chunk[5]).intValue()])
                    .setDescription(chunk[6].toString())
                    .setTriggered(new DateTime(((BigInteger) chunk[7]).longValue()));

            list.add(alertHistoryDto);
        }

        // The total comes from the unpaged count query, so it can exceed the number of DTOs in
        // list.
        int totalCount = ((Number) countQuery.uniqueResult()).intValue();

        return new ListResult(totalCount, list);
    }

    @Transactional
    public int deleteAlertHistory(@NN Long alertId, @NN List<String> sourceVids) {
        Session session = sessionFactory.getCurrentSession();
        final String deleteQuery = "delete from VMWARE_ALERTHISTORIES h where h.sourceVid in (:sourceVids) " + "and h.alertId = :alertId ";
        final Query query = session.createSQLQuery(deleteQuery)
                .setParameter("sourceVids", sourceVids)
                .setParameter("alertId", alertId);
        final int result = query.executeUpdate();

        // The bulk delete bypasses the session cache, so flushing and then clearing stops entities
        // already loaded in this session from outliving their deleted rows.
        session.flush();
        session.clear();

        return result;
    }

    @Transactional
    public int deleteOldestAlertHistory(@NN int totalDeleting) {
        Session session = sessionFactory.getCurrentSession();
        final String deleteQuery = "delete from VMWARE_ALERTHISTORIES limit :totalDeleting";
        final Query query = session.createSQLQuery(deleteQuery)
                .setParameter("totalDeleting", totalDeleting);
        final int result = query.executeUpdate();

        session.flush();
        session.clear();

        return result;
    }
}
