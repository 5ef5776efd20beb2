/*
 * Reads alert template data from native SQL tables through the Hibernate session bound to the
 * current Spring transaction. The main query method builds two SQL strings side by side: a paged
 * row query and a matching count query. It joins the container and object tables only when host,
 * VM or datastore id lists are given, and applies the same WHERE text and bound parameters to both
 * queries. Sort and paging go only on the row query, and result rows are mapped by position into
 * DTOs. The other methods each run one standalone query that returns distinct source ids or vids,
 * or a rule count for one template.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core.dao;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.monitoring.alert.dto.AlertTemplateDto;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertTemplate;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.monitoring.alert.core.filter.AlertTemplateFilter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.hibernate.query.NativeQuery;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class AlertTemplateDao {
    
    /**
     * The select order fixes the chunk indexes read when mapping rows: 0 id, 1 name, 2 added, 3
     * enabled, 4 severity, 5 updated. Distinct collapses the repeats the optional container and
     * object joins produce, one per matching join row. The trailing space lets joins and WHERE
     * text be appended directly.
     */
    protected static final String NATIVE_QUERY_ALERT_TEMPLATE =
            "select distinct " +
                "a.id, " +
                "a.name, " +
                "a.added, " +
                "a.enabled, " +
                "a.severity, " +
                "a.updated " +
            "from VMWARE_ALERTTEMPLATES as a ";
    /**
     * Counts distinct ids so the total matches the deduplicated rows. It receives the same joins
     * and WHERE text as the row query but never ORDER BY or LIMIT, so the total covers all pages.
     */
    protected static final String NATIVE_QUERY_COUNT_ALERT_TEMPLATE =
                    "select " +
                        "COUNT(distinct a.id) " +
                    "from VMWARE_ALERTTEMPLATES as a ";

    /**
     * Fallback sort column used when no sort is requested, when the first sort entry is null, or
     * when validation rejects the requested column.
     */
    private static final String DEFAULT_SORT_COLUMN= "updated";
    
    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Returns one page of templates plus the total count across all pages. Every criterion adds
     * one clause, joined to the others with AND. The three id lists are only read by SOURCE_NAME,
     * but they also decide which joins are added.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public ListResult  getAlertTemplatesByCriteria(@NN Filter filter, @NN List<Long> hostdIds, 
            @NN List<Long> vmIds, @NN List<Long> dataStoreIds) {
        StringBuilder queryBuilder = new StringBuilder(NATIVE_QUERY_ALERT_TEMPLATE);
        StringBuilder queryCountBuilder = new StringBuilder(NATIVE_QUERY_COUNT_ALERT_TEMPLATE);        
        // Stays empty until the first clause is written, and that emptiness decides whether each
        // clause starts with WHERE or AND.
        StringBuilder whereClausesBuider = new StringBuilder();
        
        // Named parameters collected here are later bound to both queries, so each placeholder in
        // the shared WHERE text needs an entry.
        Map<String, Object> paramMap = new HashMap<String, Object>();
        
        // The container join is added only when host ids exist, which is also the only case where
        // SOURCE_NAME refers to alias ac.
        if (!hostdIds.isEmpty()) {
            String sJoinContainer = "inner join VMWARE_ALERTCONTAINERS as ac on ac.ALERTID = a.ID "; 
            queryBuilder.append(sJoinContainer);
            queryCountBuilder.append(sJoinContainer);
        }
        
        // The object join serves both the VM and datastore sub-clauses, which share alias ao.
        if (!vmIds.isEmpty() || !dataStoreIds.isEmpty()) {
            String sJoinObject = "inner join VMWARE_ALERTOBJECTS as ao on ao.ALERTID = a.ID ";
            queryBuilder.append(sJoinObject);
            queryCountBuilder.append(sJoinObject);
        }

        for (FilterCriterion criterion : filter.getCriteria()) {
            Object fieldValue = criterion.getValue();
            List<Object> fieldValues = criterion.getValues();
            AlertTemplateFilter filterName = AlertTemplateFilter.getByValue(criterion.getName());
            switch (filterName) {
                case NAME:
                    if (whereClausesBuider.toString().isEmpty()) {
                        whereClausesBuider.append("WHERE ");
                    } else {
                        whereClausesBuider.append("AND ");
                    }
                    whereClausesBuider.append("lower(a.name) like :name ");
                    // Example: the value "Cpu" binds "%cpu%", giving a case-insensitive substring
                    // match against lower(a.name).
                    paramMap.put("name", "%" + fieldValue.toString().toLowerCase() + "%");
                    break;
                case SOURCE_NAME:
                    // The criterion's own value is ignored; the caller's id lists drive this
                    // clause. With hosts and VMs given, the result is "((ac...) OR (ao...))", and
                    // the outer parentheses keep the OR inside the AND chain. If all three lists
                    // are empty, nothing is added and the criterion has no effect.
                    String subClauses = "";
                    
                    if (!hostdIds.isEmpty()) {
                        subClauses = "(ac.isMonitored = true and ac.sourceId in (:hostIds)) ";
                        paramMap.put("hostIds", hostdIds);
                    }
                    
                    if (!vmIds.isEmpty()) {
                        subClauses += subClauses.isEmpty() ? "" : "OR ";
                        subClauses += "(ao.sourceId in (:vmIds) and ao.sourceType = :vmType) ";
                        paramMap.put("vmIds", vmIds);
                        // The source type is stored as the enum ordinal, so the order of the TYPE
                        // constants decides which rows match.
                        paramMap.put("vmType", VmwareConstants.TYPE.VM.ordinal());
                    }
                    
                    if (!dataStoreIds.isEmpty()) {
                        subClauses += subClauses.isEmpty() ? "" : "OR ";
                        subClauses += "(ao.sourceId in (:datastoreIds) and ao.sourceType = :datastoreType) ";
                        paramMap.put("datastoreIds", dataStoreIds);
                        paramMap.put("datastoreType", VmwareConstants.TYPE.VMWARE_DATASTORE.ordinal());
                    }
                    
                    if (!subClauses.isEmpty()) {
                        if (whereClausesBuider.toString().isEmpty()) {
                            whereClausesBuider.append("WHERE ");
                        } else {
                            whereClausesBuider.append("AND ");
                        }
                        whereClausesBuider.append("(" + subClauses + ")");
                    }
                    
                    break;
                case STATE:
                    if (whereClausesBuider.toString().isEmpty()) {
                        whereClausesBuider.append("WHERE ");
                    } else {
                        whereClausesBuider.append("AND ");
                    }
                    // The whole value list is bound as a collection for the IN test.
                    whereClausesBuider.append("a.enabled in :enableds ");
                    paramMap.put("enableds", fieldValues);
                    break;
                case SEVERITY:
                    if (whereClausesBuider.toString().isEmpty()) {
                        whereClausesBuider.append("WHERE ");
                    } else {
                        whereClausesBuider.append("AND ");
                    }
                    whereClausesBuider.append("a.severity in :severities ");
                    paramMap.put("severities", fieldValues);
                    break;
                case ADDED:
                    if (whereClausesBuider.toString().isEmpty()) {
                        whereClausesBuider.append("WHERE ");
                    } else {
                        whereClausesBuider.append("AND ");
                    }
                    whereClausesBuider.append("a.added >= :start and a.added <= :finish ");
                    // Expects at least two DateTime values, start then finish, both inclusive and
                    // compared as epoch milliseconds. A list shorter than two throws
                    // IndexOutOfBoundsException.
                    paramMap.put("start", ((DateTime) fieldValues.get(0)).getMillis());
                    paramMap.put("finish", ((DateTime) fieldValues.get(1)).getMillis());
                    break;
                case UPDATED:
                    if (whereClausesBuider.toString().isEmpty()) {
                        whereClausesBuider.append("WHERE ");
                    } else {
                        whereClausesBuider.append("AND ");
                    }
                    // Uses separate parameter names from ADDED so that both criteria can appear
                    // together without overwriting each other in paramMap.
                    whereClausesBuider.append("a.updated >= :uStart and a.updated <= :uFinish ");
                    paramMap.put("uStart", ((DateTime) fieldValues.get(0)).getMillis());
                    paramMap.put("uFinish", ((DateTime) fieldValues.get(1)).getMillis());
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported filter: " + filterName);
            }
        }
        
        // The same text goes into both queries so that the page and the total agree.
        if (!whereClausesBuider.toString().isEmpty()) {
            queryBuilder.append(whereClausesBuider.toString());
            queryCountBuilder.append(whereClausesBuider.toString());
        }

        // sort
        String requestedSort = DEFAULT_SORT_COLUMN;
        // Only the first sort entry and the first direction are used; the rest are ignored. The
        // default is ascending.
        boolean asc = true;
        if (filter.getSorts() != null && !filter.getSorts().isEmpty()) {
            requestedSort = filter.getSorts().get(0) != null ? filter.getSorts().get(0) : DEFAULT_SORT_COLUMN;
        }
        if (filter.getSortsAsc() != null && !filter.getSortsAsc().isEmpty()) {
            // Unboxes the first element, so a null entry throws NullPointerException.
            asc = (boolean) filter.getSortsAsc().get(0);
        }
        // A null result means the column was rejected. The STATE field is renamed to the enabled
        // column. Column names cannot be bound as parameters, so the ORDER BY text is built only
        // from this resolved value.
        String mapped = AlertTemplateFilter.validateAndResolveSortColumn(requestedSort);
        final String safeSortColumn;
        if (mapped == null) {
            safeSortColumn = DEFAULT_SORT_COLUMN;
        } else {
            safeSortColumn = AlertTemplateFilter.STATE.getField().equals(mapped) ? "enabled" : mapped;
        }
        queryBuilder.append("order by a.").append(safeSortColumn).append(" ");
        queryBuilder.append(asc ? "asc " : "desc ");
        
        // limit
        int limit = filter.getCount() >= 0 ? filter.getCount() : 0;
        int offset = filter.getStart() >= 0 ? filter.getStart() : 0;
        queryBuilder.append("limit :limit offset :offset");
        
        NativeQuery query = sessionFactory.getCurrentSession().createSQLQuery(queryBuilder.toString());
        NativeQuery countQuery = sessionFactory.getCurrentSession().createSQLQuery(queryCountBuilder.toString());
        
        // Limit and offset are bound separately below, and only to the row query, because the
        // count query has no such placeholders.
        for (Map.Entry<String, Object> map: paramMap.entrySet()) {
            query.setParameter(map.getKey(), map.getValue());
            countQuery.setParameter(map.getKey(), map.getValue());
        }
        
        query.setParameter("limit", limit);
        query.setParameter("offset", offset);

        List<Object> dataList = query.list();
        List<AlertTemplateDto> list = new ArrayList<AlertTemplateDto>(dataList.size());
        for (int i = 0; i< dataList.size(); i++) {
            Object o = dataList.get(i);
            // Each row arrives as an Object[] in the select-list order.
            Object[] chunk = (Object[]) o;

            // The vid is derived from a transient AlertTemplate that carries only the id.
            String vid = InventoryTypeService.toVid(
                    new AlertTemplate().setId(((Number) chunk[0]).longValue()));
            
            // The added and updated values are cast to BigInteger, so the driver must return them
            // as that type. Only updated is checked for null.
            AlertTemplateDto  alertTemplateDto = new AlertTemplateDto()
            .setVid(vid)
            .setName(chunk[1].toString())
            .setAdded(new DateTime(((BigInteger) chunk[2]).longValue()))
            .setState(Boolean.valueOf(chunk[3].toString()).booleanValue() 
                    ? ApiConstants.MONITORING_ALERT_STATE.ENABLED : ApiConstants.MONITORING_ALERT_STATE.DISABLED)
            .setSeverity(ApiConstants.MONITORING_ALERT_SEVERITY.values()[((Number) chunk[4]).intValue()])
            .setUpdated(chunk[5] != null ? new DateTime(((BigInteger) chunk[5]).longValue()) : null);

            list.add(alertTemplateDto);
        }

        // The count query runs after the page query and ignores paging.
        int totalCount = ((Number)countQuery.uniqueResult()).intValue();   
        
        return new ListResult(totalCount, list);
    }
    
    /**
     * Returns the distinct source ids of monitored container rows in ascending order. Converting
     * through Number accepts whichever integer type the driver returns.
     */
    @Transactional
    public List<Long> getAlertContainerIds() {
        String sQuery = "Select distinct ac.sourceId from vmware_AlertContainers ac where ac.isMonitored = true ORDER BY ac.sourceId";
        NativeQuery nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(sQuery);
        final List<Object> dataList = nativeQuery.list();
        final List<Long> list = new ArrayList<Long>(dataList.size());
        for(Object obj : dataList) {
            list.add(((Number)obj).longValue());
        }
        return list;
    }
    
    /**
     * Returns the distinct source ids of object rows whose stored ordinal equals type.ordinal(),
     * in ascending order.
     */
    @Transactional
    public List<Long> getAlertObjectIds(@NN VmwareConstants.TYPE type) {
        String sQuery = "Select distinct ao.sourceId from vmware_AlertObjects ao where ao.sourceType = :sourceType ORDER BY ao.sourceId";
        NativeQuery nativeQuery = sessionFactory
                                    .getCurrentSession().createSQLQuery(sQuery)
                                    .setParameter("sourceType", type.ordinal());
        final List<Object> dataList = nativeQuery.list();
        final List<Long> list = new ArrayList<Long>(dataList.size());
        for(Object obj : dataList) {
            list.add(((Number)obj).longValue());
        }
        return list;
    }
    
    /**
     * Converts the vid to an id, then counts that template's rules. A null isActive counts all of
     * them; otherwise only rules whose active flag equals isActive are counted. The clause and its
     * parameter are added under the same null test so that they stay paired.
     */
    @Transactional
    public int countRuleInAlertTemplate(@NN String alertVid, @N Boolean isActive) {
        Long alertId = InventoryTypeService.getIdFromVid(alertVid);
        String sQuery = "select count(r.id) from vmware_AlertRules r where r.alertId = :alertId ";
        if (isActive != null) {
            sQuery += "and r.active = :isActive";
        }
        NativeQuery nativeQuery = sessionFactory
                                    .getCurrentSession().createSQLQuery(sQuery)
                                        .setParameter("alertId", alertId);
        if (isActive != null) {
            nativeQuery.setParameter("isActive", isActive);
        }
        return ((Number)nativeQuery.uniqueResult()).intValue();
    }
    
    /**
     * Returns the distinct vids of all object rows, of every source type, in no defined order.
     */
    @Transactional
    public List<String> getAlertObjectVids() {
        String sQuery = "Select distinct ao.sourceVid from vmware_AlertObjects ao";
        NativeQuery nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(sQuery);
        final List<Object> dataList = nativeQuery.list();
        final List<String> list = new ArrayList<String>(dataList.size());
        for(Object obj : dataList) {
            list.add(obj.toString());
        }
        return list;
    }
    
    /**
     * Returns the distinct vids of monitored container rows only; no ORDER BY is applied.
     */
    @Transactional
    public List<String> getAlertContainerVids() {
        String sQuery = "Select distinct ac.sourceVid from vmware_AlertContainers ac where ac.isMonitored = true ";
        NativeQuery nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(sQuery);
        final List<Object> dataList = nativeQuery.list();
        final List<String> list = new ArrayList<String>(dataList.size());
        for(Object obj : dataList) {
            list.add(obj.toString());
        }
        return list;
    }

}
