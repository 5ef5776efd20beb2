/*
 * Pages through tenants joined with their license and state rows, building one native SQL query at
 * call time from a Filter. Criteria become WHERE fragments with named parameters collected in a
 * single map. The grouped query is first run in full to count rows, then given an ORDER BY and a
 * page window and run again. Rows of the second run are mapped to TenantLicenseBasicInfoDto by
 * TenantLicenseResultTransformer. Both runs use the current Hibernate session of the read-only
 * transaction opened by getTenantLicenseByCriteria.
 */
package com.company.product.services.msptenantdata.tenantlicense.core.mining;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.msptenantdata.tenantlicense.dto.TenantLicenseBasicInfoDto;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.msptenantdata.tenantlicense.core.mining.dto.TenantLicenseResultTransformer;
import com.company.product.services.msptenantdata.tenantlicense.core.model.TenantLicenseFilter;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class TenantLicenseDataMiningDao {

    /**
     * getCurrentSession on this factory relies on the session bound by the read-only transaction
     * of getTenantLicenseByCriteria, which is the only entry point calling the private query
     * helpers.
     */
    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Handed to every TenantLicenseResultTransformer built in runQuery.
     */
    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    /**
     * Left joins keep tenants that have no license row or no state row; for those tenants the tl
     * and state columns come back null. WHERE, GROUP BY and ORDER BY text is appended after this
     * base.
     */
    private static final String SQL_QUERY_TEMPLATE = "SELECT " +
            "tenant.id as tenantId, " +
            "tenant.uuid as tenantUuid, " +
            "tenant.name as tenantName, " +
            "tenant.type as tenantType, " +
            "state.isEnabled as IsEnabled, " +
            "state.state as tenantState, " +
            "tl.id, " +
            "tl.usedWorkloads, " +
            "tl.allocatedWorkloads, " +
            "tl.usedM365Users, " +
            "tl.allocatedM365Users, " +
            "tl.usedSockets, " +
            "tl.usedVms, " +
            "tl.usedEC2Instances, " +
            "tl.usedPhysicalServers, " +
            "tl.usedPhysicalWorkstations, " +
            "tl.usedOracleDatabases, " +
            "tl.usedVmsForMonitoring, " +
            "tl.usedTotalNasSize, " +
            "tl.allocated, " +
            "tl.allocatedProtectedVms, " +
            "tl.allocatedEc2Instances, " +
            "tl.allocatedPhysicalServers, " +
            "tl.allocatedPhysicalWorkstations, " +
            "tl.allocatedOracleDatabases, " +
            "tl.allocatedMonitoring, " +
            "tl.allocatedTotalNasSize, " +
            "tl.licensingLimitMode, " +
            "tl.updatedTime, " +
            "tl.licenseType, " +
            "tl.allocatedWorkloadsForRtr, " +
            "tl.allocatedProtectedVmsForRtr, " +
            "tl.usedSocketsForMonitoring, " +
            "tl.usedSocketsForRtr, " +
            "tl.usedVmsForRtr " +
            "FROM TENANTS as tenant " +
            "LEFT JOIN TenantLicenses tl ON tenant.id = tl.tenantId " +
            "LEFT JOIN TENANTSTATEINFO as state ON tenant.stateInfoId = state.id ";

    /**
     * Sort key for allocated workloads; the first matching WHEN wins. Rows with no limit mode, or
     * remote tenants whose uuid is not in :tenantUuids, get -1. Connected remote tenants in socket
     * mode get 300000 even if their sum is positive. Otherwise, for example, allocatedWorkloads 5
     * plus allocatedMonitoring 2 plus allocatedWorkloadsForRtr 0 gives 7. Local tenants with a
     * zero sum get 0, and the rest get 300001. Under SQL null rules a null term makes the sum
     * null, so the sum branch fails and evaluation moves on to the later WHENs.
     */
    private static final String ORDER_BY_CASE_ALLOCATED_WORKLOADS =
            "( CASE " +
                    "WHEN ((tl.licensingLimitMode is null)  OR (tenant.uuid NOT IN (:tenantUuids) and tenant.type = " + Tenant.TYPE.REMOTE_TENANT.ordinal() + ")) " +
                    " THEN -1 " +
                    "WHEN (tenant.type = " + Tenant.TYPE.REMOTE_TENANT.ordinal() + " And tl.licensingLimitMode = " + LicensingConstants.LIMIT_MODE.SOCKET.ordinal() + ") " +
                    "THEN 300000 " +
                    "WHEN ((tl.allocatedWorkloads + tl.allocatedMonitoring + tl.allocatedWorkloadsForRtr) > 0) " +
                    "THEN (tl.allocatedWorkloads + tl.allocatedMonitoring + tl.allocatedWorkloadsForRtr) " +
                    "WHEN (tenant.type = " + Tenant.TYPE.LOCAL_TENANT.ordinal() + ") " +
                    "THEN 0 " +
                    "ELSE 300001 END )";

    /**
     * Same scheme as the workloads key but on allocatedM365Users alone, with no socket-mode
     * branch.
     */
    private static final String ORDER_BY_CASE_ALLOCATED_M365_USERS =
            "( CASE " +
                    "WHEN ((tl.licensingLimitMode is null)  OR (tenant.uuid NOT IN (:tenantUuids) and tenant.type = " + Tenant.TYPE.REMOTE_TENANT.ordinal() + ")) " +
                    " THEN -1 " +
                    "WHEN (tl.allocatedM365Users > 0) " +
                    "THEN (tl.allocatedM365Users) " +
                    "WHEN (tenant.type = " + Tenant.TYPE.LOCAL_TENANT.ordinal() + ") " +
                    "THEN 0 " +
                    "ELSE 300001 END )";

    /**
     * Builds WHERE and GROUP BY, counts, and returns early on zero. Only after that does it choose
     * the sort, append ORDER BY and fetch the page. The count therefore ignores paging and sort.
     */
    @Transactional(readOnly = true)
    public ListResult getTenantLicenseByCriteria(Filter filter, Collection<String> connectedTenantUuidList) {
        StringBuilder queryBuilder = new StringBuilder(SQL_QUERY_TEMPLATE);

        List<String> whereClauses = new ArrayList<>();

        Map<String, Object> params = new HashMap<>();
        // Each top-level criterion adds at most one clause, or one parenthesised group for AND/OR
        // criteria.
        for (FilterCriterion criterion : filter.getCriteria()) {
            extractRequest(criterion, whereClauses, params);
        }
        // Top-level clauses are always combined with AND; with no clauses the query has no WHERE
        // at all.
        if (CollectionUtils.isNotEmpty(whereClauses)) {
            queryBuilder.append(" WHERE ");
            queryBuilder.append(StringUtils.joinWith(" AND ", whereClauses.toArray()));
        }
        // Yields one row per tenant and license row pair, plus the state columns.
        queryBuilder.append(" GROUP BY tenant.id, tl.id, state.isenabled, state.state ");

        // Run before ORDER BY is appended, so the :tenantUuids placeholder is not yet in the SQL
        // and is not yet in params.
        int totalCount = getTotalCount(queryBuilder.toString(), params);
        if (totalCount == 0) {
            return new ListResult(0, Collections.emptyList());
        }

        // With no sort given, rows are ordered by tenant name.
        String sort = (filter.getSorts() != null && !filter.getSorts().isEmpty())
                ? filter.getSorts().get(0)
                : TenantLicenseFilter.TENANTNAME.getField();

        // Direction defaults to ascending when no flag is supplied.
        boolean asc = filter.getSortsAsc() == null || filter.getSortsAsc().isEmpty() || filter.getSortsAsc().get(0);

        // An invalid field resets both the field and the direction, so a requested descending
        // order is dropped as well.
        if (!TenantLicenseFilter.isValidSortField(sort)) {
            sort = TenantLicenseFilter.TENANTNAME.getField();
            asc = true;
        }

        String dir = (asc ? " asc" : " desc");
        if (TenantLicenseFilter.isCustomCaseSortField(sort)) {
            // Bound only for custom-case fields and only after the count, matching the point where
            // the CASE expressions that use :tenantUuids enter the SQL.
            params.put("tenantUuids", connectedTenantUuidList);
            if (TenantLicenseFilter.ALLOCATEDWORKLOADS.getField().equals(sort)) {
                // tl.id ascending breaks ties among rows with equal sort keys, which keeps page
                // boundaries the same from call to call.
                queryBuilder.append(" ORDER BY ").append(ORDER_BY_CASE_ALLOCATED_WORKLOADS).append(dir).append(", tl.id asc ");
            } else if (TenantLicenseFilter.ALLOCATEDM365USERS.getField().equals(sort)) {
                queryBuilder.append(" ORDER BY ").append(ORDER_BY_CASE_ALLOCATED_M365_USERS).append(dir).append(", tl.id asc ");
            } else {
                // If the field cannot be resolved to a column, ordering falls back to the
                // lower-cased tenant name.
                String safeSortColumn = TenantLicenseFilter.validateAndResolveSortColumn(sort)
                        .orElse("LOWER(tenant.name)");
                queryBuilder.append(" ORDER BY ").append(safeSortColumn).append(dir).append(", tl.id asc ");
            }
        } else {
            String safeSortColumn = TenantLicenseFilter.validateAndResolveSortColumn(sort)
                    .orElse("LOWER(tenant.name)");
            queryBuilder.append(" ORDER BY ").append(safeSortColumn).append(dir).append(", tl.id asc ");
        }

        // start and count select the page window; totalCount still reports every matching row.
        List<TenantLicenseBasicInfoDto> results = this.runQuery(queryBuilder.toString(), params, filter.getStart(), filter.getCount());
        return new ListResult(totalCount, results);
    }

    /**
     * AND/OR criteria are expanded only one level: each child goes through extractSingleRequest,
     * and the joined result is wrapped in parentheses. That way the whole group is ANDed with the
     * other top-level clauses as one unit.
     */
    private void extractRequest(FilterCriterion criterion, List<String> whereClauses, Map<String, Object> params) {

        if (criterion.getType() == FilterCriterion.TYPE.AND || criterion.getType() == FilterCriterion.TYPE.OR) {
            List<String> internalWhereClauses = new ArrayList<>();
            for (FilterCriterion internalCriterion : criterion.getCriteria()) {
                extractSingleRequest(internalCriterion, internalWhereClauses, params);
            }
            // The group type picks the connector, e.g. an OR of two name criteria becomes "(a OR
            // b)".
            final String subQuery = StringUtils.joinWith(criterion.getType() == FilterCriterion.TYPE.AND ? " AND " : " OR ", internalWhereClauses.toArray());
            whereClauses.add("(" + subQuery + ")");
        } else {
            extractSingleRequest(criterion, whereClauses, params);
        }
    }

    /**
     * Parameter names come from the filter name. For tenant name and type the name also carries a
     * suffix, so each criterion keeps its own value. For other fields, if two criteria on the same
     * field appear in one query, the later value replaces the earlier one in params.
     */
    private void extractSingleRequest(FilterCriterion criterion, List<String> whereClauses, Map<String, Object> params) {
        final String fieldName = criterion.getName();
        final Object fieldValue = criterion.getValue();
        final List<Object> fieldValues = criterion.getValues();

        final TenantLicenseFilter filterName = TenantLicenseFilter.getByValue(fieldName);

        String action = FilterUtils.convertToHqlKeyword(criterion.getType());
        // The suffix is the map size at this moment, e.g. with an empty map the first name
        // criterion binds TENANTNAME0 and a second binds TENANTNAME1. Only the name and type cases
        // use it.
        final String paramName = filterName.name() + params.size();
        switch (filterName) {
            case TENANTNAME: {
                whereClauses.add(MessageFormat.format("(tenant.name IS NOT NULL AND lower(tenant.name) {1} :{2})", fieldName, action, paramName));
                // Lower-cased on both sides and wrapped in % so the keyword from the criterion
                // type does a case-insensitive substring match.
                params.put(paramName, "%" + String.valueOf(fieldValue).toLowerCase() + "%");
                break;
            }

            case TYPE: {
                // A type criterion with a null value adds no clause and no parameter.
                if (fieldValue != null) {
                    whereClauses.add(MessageFormat.format(" (tenant.type {0} :{1})", action, paramName));
                    params.put(paramName, fieldValue);
                }
                break;
            }
            case TENANT: {
                // Binds the whole value list under the fixed name TENANT, so two tenant criteria
                // in one query share one binding.
                whereClauses.add(MessageFormat.format(" (tenant.uuid {0} :{1})", action, filterName.name()));
                params.put(filterName.name(), fieldValues);
                break;
            }
            case USEDWORKLOADS: {
                setSearchNumberWhereClauses(whereClauses, fieldValues, fieldValue, criterion.getType(), filterName, params, "tl.usedWorkloads");

                break;
            }
            case ALLOCATEDWORKLOADS: {
                setSearchNumberWhereClauses(whereClauses, fieldValues, fieldValue, criterion.getType(), filterName, params, "tl.allocatedWorkloads");
                break;
            }
            case USEDM365USERS: {
                setSearchNumberWhereClauses(whereClauses, fieldValues, fieldValue, criterion.getType(), filterName, params, "tl.usedM365Users");
                break;
            }
            case ALLOCATEDM365USERS: {
                setSearchNumberWhereClauses(whereClauses, fieldValues, fieldValue, criterion.getType(), filterName, params, "tl.allocatedM365Users");
                break;
            }
            case USEDSOCKETS: {
                setSearchNumberWhereClauses(whereClauses, fieldValues, fieldValue, criterion.getType(), filterName, params, "tl.usedSockets");
                break;
            }
            case LIMITNUMBERPROTECTEDVMS: {
                setSearchNumberWhereClauses(whereClauses, fieldValues, fieldValue, criterion.getType(), filterName, params, "tl.limitNumberProtectedVms");
                break;
            }
            case USEDVMS: {
                setSearchNumberWhereClauses(whereClauses, fieldValues, fieldValue, criterion.getType(), filterName, params, "tl.usedVms");
                break;
            }
            case USEDEC2INSTANCES: {
                setSearchNumberWhereClauses(whereClauses, fieldValues, fieldValue, criterion.getType(), filterName, params, "tl.usedEc2Instances");
                break;
            }
            case USEDPHYSICALSERVERS: {
                setSearchNumberWhereClauses(whereClauses, fieldValues, fieldValue, criterion.getType(), filterName, params, "tl.usedPhysicalServers");
                break;
            }
            case USEDPHYSICALWORKSTATIONS: {
                setSearchNumberWhereClauses(whereClauses, fieldValues, fieldValue, criterion.getType(), filterName, params, "tl.usedPhysicalWorkstations");
                break;
            }
            case USEDORACLEDATABASES: {
                setSearchNumberWhereClauses(whereClauses, fieldValues, fieldValue, criterion.getType(), filterName, params, "tl.usedOracleDatabases");
                break;
            }
            case FILESHAREBACKUPSIZE: {
                setSearchNumberWhereClauses(whereClauses, fieldValues, fieldValue, criterion.getType(), filterName, params, "tl.usedTotalNasSize");
                break;
            }
            case MONITOREDITEMS: {
                setSearchNumberWhereClauses(whereClauses, fieldValues, fieldValue, criterion.getType(), filterName, params, "tl.usedMonitoredVms");
                break;
            }
            case LICENSEMODE: {
                setSearchNumberWhereClauses(whereClauses, fieldValues, fieldValue, criterion.getType(), filterName, params, "tl.licensingLimitMode");
                break;
            }
            // Reached for any filter constant without a case above.
            default:
                throw new FeatureNotSupportedException("unsupported filter: " + filterName);
        }
    }

    /**
     * Builds a null-guarded comparison on the given column, so rows whose column is null never
     * match this clause, including tenants with no license row. Values may be numbers or numeric
     * strings; both go through String.valueOf and Long.parseLong.
     */
    private void setSearchNumberWhereClauses(List<String> whereClauses, List<Object> fieldValues, Object fieldValue, FilterCriterion.TYPE type, TenantLicenseFilter filterName, Map<String, Object> params, String fieldName) {
        String action = FilterUtils.convertToHqlKeyword(type);
        if (FilterCriterion.TYPE.BETWEEN.equals(type)) {
            // For used workloads this reads "(tl.usedWorkloads is not null And tl.usedWorkloads
            // <keyword> :fromUSEDWORKLOADS AND :toUSEDWORKLOADS)". The bounds come from the first
            // two entries of the value list.
            whereClauses.add(MessageFormat.format("({0} is not null And {0} {1} :from{2} AND :to{2})", fieldName, action, filterName.name()));
            // Non-numeric text throws NumberFormatException, and fewer than two values throws
            // IndexOutOfBoundsException, before any query is run.
            params.put("from" + filterName.name(), Long.parseLong(String.valueOf(fieldValues.get(0))));
            params.put("to" + filterName.name(), Long.parseLong(String.valueOf(fieldValues.get(1))));
        } else {
            if (filterName.equals(TenantLicenseFilter.LICENSEMODE)) {
                // Adds an OR branch: rows with tl.licenseType 1 on tenants whose type is not 0
                // match whatever value is compared.
                whereClauses.add(MessageFormat.format("( ({0} is not null And {0} {1} :{2}) Or (tl.licenseType = 1 And tenant.type != 0))", fieldName, action, filterName.name()));
            } else {
                whereClauses.add(MessageFormat.format("({0} is not null And {0} {1} :{2})", fieldName, action, filterName.name()));
            }
            params.put(filterName.name(), Long.parseLong(String.valueOf(fieldValue)));
        }
    }


    /**
     * Runs the full unpaged query and counts the returned rows in memory, so every matching row is
     * loaded once just to size the result.
     */
    private int getTotalCount(String querySql, Map<String, Object> params) {
        Query query = sessionFactory.getCurrentSession().createSQLQuery(querySql);
        query.setCacheable(false);
        if (!params.isEmpty()) {
            // Every entry in params is bound by name.
            params.forEach(query::setParameter);
        }
        return query.list().size();
    }

    /**
     * Executes the sorted query with the same parameter map, limited to one page.
     */
    private List<TenantLicenseBasicInfoDto> runQuery(String sqlQuery, Map<String, Object> params, int start, int count) {
        Query query = this.sessionFactory.getCurrentSession().createSQLQuery(sqlQuery);
        query.setCacheable(false);

        if (!params.isEmpty()) {
            params.forEach(query::setParameter);
        }
        // setFirstResult skips start rows and setMaxResults caps the page at count rows.
        query.setFirstResult(start);
        query.setMaxResults(count);

        // The transformer turns each result row into a TenantLicenseBasicInfoDto, which is why the
        // list can be returned as that type.
        List<TenantLicenseBasicInfoDto> tenantBasicInfoDtoList = query.
                setResultTransformer(new TenantLicenseResultTransformer(multitenancyInfoService)).
                list();
        return tenantBasicInfoDtoList;
    }

}
