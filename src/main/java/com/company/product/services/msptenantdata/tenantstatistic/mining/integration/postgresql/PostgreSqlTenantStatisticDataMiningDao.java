/*
 * Builds and runs a paged SQL query that lists tenants with their statistics, state and labels,
 * narrowed by filter criteria. getTenantStatisticByCriteria sends each criterion to
 * extractRequest, which opens AND/OR groups one level deep and hands each leaf to
 * extractSingleRequest. That method appends SQL text to a shared list of WHERE fragments and fills
 * one shared parameter map, which the final query binds. Status and storage filters count only
 * accessible tenants: enabled, in the set of actually enabled ids, not inaccessible, and, for
 * remote tenants, listed among the connected UUIDs. The query is counted first and returns early
 * when empty; only then is it ordered and fetched for the requested page.
 */
package com.company.product.services.msptenantdata.tenantstatistic.mining.integration.postgresql;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.msptenantdata.tenantstatistic.dto.TenantBasicInfoDto;
import com.company.product.dto.Pair;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.msptenantdata.tenantstatistic.core.model.TenantStatisticsFilter;
import com.company.product.services.msptenantdata.tenantstatistic.mining.integration.TenantStatisticDataMiningDao;
import com.company.product.services.multitenancy.tenant.model.StateInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * getTotalCount, runQuery, buildSafeOrderClause, setInternalWhere and getDivisorInfoForByte are
 * called here without qualification or static import, so they come from the class hierarchy rather
 * than this class.
 */
@Repository
public class PostgreSqlTenantStatisticDataMiningDao extends TenantStatisticDataMiningDao {

    /**
     * Every join is a LEFT JOIN, so a tenant with no statistics row still appears, with null ts
     * columns; the ADDING status filter relies on ts.id being null. The label join can repeat a
     * tenant once per label, and the GROUP BY appended later collapses those rows. Fragments in
     * extractSingleRequest refer to the aliases tenant, ts, state and lb, so renaming an alias
     * here breaks them.
     */
    private static final String SQL_QUERY_TEMPLATE =
        "SELECT tenant.id as tenantId, tenant.uuid as tenantUuid, tenant.name as tenantName, tenant.type as tenantType, state.isEnabled as isEnabled, "
        + "state.state as tenantState, ts.id, ts.tenantStatusOrder, ts.jobErrorCount, ts.jobWarningCount, ts.jobStatusOrder, "
        + "ts.transporterErrorCount, ts.transporterWarningCount, ts.transporterStatusOrder, ts.repositoryErrorCount, ts.repositoryWarningCount, "
        + "ts.repositoryStatusOrder, ts.inventoryErrorCount, ts.inventoryWarningCount, ts.inventoryStatusOrder, ts.repositoryAllocatedUsedStorage, "
        + "ts.repositoryUsedStorage, ts.repositoryAllocatedAvailableStorage, ts.repositoryAvailableStorage, ts.tenantErrorCount, ts.tenantWarningCount, tenant.updated, "
        + " ts.lastDataUpdated, ts.repositoryCount, state.status as tenantStatus FROM TENANTS as tenant "
        + "LEFT JOIN TENANTSTATISTICS ts ON tenant.id = ts.tenantId "
        + "LEFT JOIN TENANTSTATEINFO as state ON tenant.stateInfoId = state.id "
        + "LEFT JOIN TenantToLabel as lb ON tenant.id = lb.id ";

    /**
     * The count query and the page query run inside the same read-only transaction.
     */
    @Transactional(readOnly = true)
    @Override
    public ListResult getTenantStatisticByCriteria(Filter filter, Collection<String> connectedTenantUuidList, Set<Long> actualEnabledTenantIds) {
        // The builder is extended in a fixed order: WHERE, then GROUP BY, then ORDER BY. The count
        // is taken between GROUP BY and ORDER BY.
        StringBuilder queryBuilder = new StringBuilder(SQL_QUERY_TEMPLATE);
        List<String> whereClauses = new ArrayList<>();
        List<String> havingClauses = new ArrayList<>();
        // Named parameters from every criterion share this one map, so a fixed key such as
        // remoteType is bound once however many criteria use it.
        Map<String, Object> params = new HashMap<>();

        // A top-level criterion adds at most one WHERE fragment, and some add none, such as TYPE
        // with a null value.
        for (FilterCriterion criterion: filter.getCriteria()) {
            extractRequest(criterion, whereClauses, havingClauses, params, connectedTenantUuidList, actualEnabledTenantIds);
        }
        // An empty set of enabled ids is never written into the SQL, so it is not bound either.
        if (actualEnabledTenantIds != null && actualEnabledTenantIds.isEmpty()) {
            params.remove("actualEnabledTenantIds");
        }
        // With no fragments, no WHERE is written and every tenant row is listed.
        if (CollectionUtils.isNotEmpty(whereClauses)) {
            queryBuilder.append(" WHERE ");
            // Top-level fragments are always ANDed; OR only appears inside a group built by
            // extractRequest.
            queryBuilder.append(StringUtils.joinWith(" AND ", whereClauses.toArray()));
        }

        // Grouping by tenant.id and the selected ts and state keys collapses the repeated rows
        // that a tenant gets from having several labels.
        queryBuilder.append(" GROUP BY tenant.id, ts.id, state.isEnabled, state.state, state.status ");

        // The count uses the query before ORDER BY is appended, so it reflects the grouped rows
        // that match the filter, not just one page.
        int totalCount = getTotalCount(queryBuilder.toString(), params);
        // With no matches, the ordering and page query are skipped.
        if (totalCount == 0) {
            return new ListResult(0, Collections.emptyList());
        }
        // The order clause comes from the filter and is appended only after counting, so it has no
        // effect on the total.
        queryBuilder.append(buildSafeOrderClause(filter));

        // Start and count from the filter select the page; the total from the count query is
        // returned with it.
        List<TenantBasicInfoDto> results = runQuery(queryBuilder.toString(), params, filter.getStart(), filter.getCount());
        return new ListResult(totalCount, results);
    }

    /**
     * Flattens one top-level criterion into at most one entry of whereClauses. A group criterion's
     * members are combined with the group's own operator and wrapped in parentheses, so the group
     * stays one unit when top-level fragments are ANDed.
     */
    private void extractRequest(FilterCriterion criterion, List<String> whereClauses, List<String> havingClauses, Map<String, Object> params, Collection<String> connectedTenantUuidList, Set<Long> actualEnabledTenantIds) {

        // Only the AND and OR types are treated as groups; every other type, including comparison
        // types, is a single named criterion.
        if (criterion.getType() == FilterCriterion.TYPE.AND || criterion.getType() == FilterCriterion.TYPE.OR) {
            List<String> internalWhereClauses = new ArrayList<>();
            for (FilterCriterion internalCriterion : criterion.getCriteria()) {
                // Members go straight to extractSingleRequest and not back through this method, so
                // a group nested inside a group is looked up as a named filter instead of being
                // expanded.
                extractSingleRequest(internalCriterion, internalWhereClauses, havingClauses, params, connectedTenantUuidList, actualEnabledTenantIds);
            }
            // A group whose members produced no fragment adds nothing, rather than writing empty
            // parentheses.
            if (!internalWhereClauses.isEmpty()) {
                // For example, an OR group of two TENANTNAME criteria produces "((…name…
                // :TENANTNAME0) OR (…name… :TENANTNAME1))".
                String subQuery = StringUtils.joinWith(criterion.getType() == FilterCriterion.TYPE.AND ? " AND " : " OR ", internalWhereClauses.toArray());
                whereClauses.add("(" + subQuery + ")");
            }
        } else {
            extractSingleRequest(criterion, whereClauses, havingClauses, params, connectedTenantUuidList, actualEnabledTenantIds);
        }
    }

    /**
     * Turns one named criterion into a WHERE fragment and binds its parameters. Any fragment built
     * on tenantIsAccessible needs isInaccessibleState and remoteType bound, and
     * actualEnabledTenantIds when that set is non-empty. It also needs tenantUuids when connectedTenantUuidList is non-empty, and every branch
     * that uses the clause puts these.
     */
    private void extractSingleRequest(FilterCriterion criterion, List<String> whereClauses, List<String> havingClauses, Map<String, Object> params, Collection<String> connectedTenantUuidList, Set<Long> actualEnabledTenantIds) {
        // The raw name is used twice: to choose the enum case, and, for the per-column storage
        // cases, as the column written into the SQL.
        String fieldName = criterion.getName();
        Object fieldValue = criterion.getValue();
        List<Object> fieldValues = criterion.getValues();

        TenantStatisticsFilter filterName = TenantStatisticsFilter.getByValue(fieldName);
        // action is the SQL keyword for the criterion's comparison type and is inserted as text
        // into the name, storage and type fragments.
        String action = FilterUtils.convertToHqlKeyword(criterion.getType());
        // Each criterion binds its values under its own key, so two criteria on one filter, as in an
        // OR group, keep both values.
        String paramName = filterName.name() + params.size();

        // generalWhere collects the conditions of the TENANTSTATISTICSTATUS case across its
        // several status values; the other cases leave it null.
        String tenantIsAccessible = null;
        String generalWhere = null;
        // An empty IN list is not valid SQL, so an empty set of enabled ids matches no tenant.
        String enabledIdsCondition = (actualEnabledTenantIds != null && actualEnabledTenantIds.isEmpty())
            ? "false" : "tenant.id in (:actualEnabledTenantIds)";
        // General requirement for tenant accessibility, prepended to the status and storage conditions
        if (connectedTenantUuidList.size() > 0) {
            // A remote-type tenant passes only if its uuid is in the connected list; other types
            // pass on the enabled, enabled-id and state checks alone. The trailing " AND " lets
            // this be joined directly in front of a condition.
            tenantIsAccessible =
                "((state.isEnabled = true and " + enabledIdsCondition + ") and " +
                "(state.state != :isInaccessibleState) " +
                " and (tenant.type != :remoteType or (tenant.type = :remoteType and tenant.uuid in (:tenantUuids)))) AND ";
        } else {
            // With no connected UUIDs, no tenant of the remote type can pass, so only other types
            // can count as accessible.
            tenantIsAccessible =
                "((state.isEnabled = true and " + enabledIdsCondition + ") and " +
                "(state.state != :isInaccessibleState) " +
                " and (tenant.type != :remoteType)) AND ";

        }

        // When fieldValues is null, all three health flags end up false for the checks below and
        // hasParamInaccessibleState stays false, so no health condition is written. The initial
        // true of isGood is replaced whenever values are present.
        boolean isWarning = false;
        boolean isError = false;
        boolean isGood = true;
        boolean hasParamInaccessibleState = false;
        if (fieldValues != null) {
            isWarning = fieldValues.stream().anyMatch(c -> c.equals(ApiConstants.TENANT_STATISTIC_STATUS.WARNING));
            isError = fieldValues.stream().anyMatch(c -> c.equals(ApiConstants.TENANT_STATISTIC_STATUS.ERROR));
            isGood = fieldValues.stream().anyMatch(c -> c.equals(ApiConstants.TENANT_STATISTIC_STATUS.OK));
            // Only WARNING, ERROR and OK set this flag; values such as DISABLE or ADDING alone
            // leave it false.
            hasParamInaccessibleState = isError || isWarning || isGood;
        }

        switch (filterName) {
            case TENANTNAME:
                // The name must be non-null, so a tenant with a null name never matches, whatever
                // the action.
                whereClauses.add(
                    MessageFormat.format("(tenant.name IS NOT NULL AND lower(tenant.name) {1} :{2})", fieldName, action, paramName)
                );
                // The value is lowercased and wrapped in % signs, so "Ab" binds "%ab%"; matched
                // against the lowercased name, this gives a case-insensitive contains match when
                // the action is LIKE.
                params.put(paramName, "%" + String.valueOf(fieldValue).toLowerCase() + "%");
                break;
            case TENANTSTATISTICSTATUS:
                // This case reads fieldValues without a null check, so a status criterion must
                // carry a list of values.
                boolean isDisabled = fieldValues.stream().anyMatch(c -> c.equals(ApiConstants.TENANT_STATISTIC_STATUS.DISABLE));
                boolean isInaccessible = fieldValues.stream().anyMatch(c -> c.equals(ApiConstants.TENANT_STATISTIC_STATUS.INACCESSIBLE));
                boolean isDisconnect = fieldValues.stream().anyMatch(c -> c.equals(ApiConstants.TENANT_STATISTIC_STATUS.DISCONNECT));
                boolean isAdding = fieldValues.stream().anyMatch(c -> c.equals(ApiConstants.TENANT_STATISTIC_STATUS.ADDING));
                boolean isEnabling = fieldValues.stream().anyMatch(c -> c.equals(ApiConstants.TENANT_STATISTIC_STATUS.ENABLING));

                // Each requested status produces one condition, and each is folded into
                // generalWhere through setInternalWhere. The first condition added meets a null
                // generalWhere unless DISABLE already set it.
                String internalWhere = null;
                if (isDisabled) {
                    // A disabled tenant that is in the middle of enabling is left out here; the
                    // ENABLING value covers it instead.
                    generalWhere = "(state.isEnabled = false and state.status != :enabling)";
                    params.put("enabling", StateInfo.STATUS.ENABLING.ordinal());
                }
                if (isAdding) {
                    if (!connectedTenantUuidList.isEmpty()) {
                        // Without a statistics row, a tenant counts as adding only if it is local
                        // or a remote tenant that is currently connected.
                        internalWhere =
                            "ts.id is null AND ((tenant.type = :localType) OR (tenant.type = :rmType and tenant.uuid in (:connectedUuids)))";
                        params.put("connectedUuids", connectedTenantUuidList);
                        params.put("rmType", Tenant.TYPE.REMOTE_TENANT.ordinal());
                        params.put("localType", Tenant.TYPE.LOCAL_TENANT.ordinal());
                    } else {
                        // With no connected UUIDs, every tenant without a statistics row counts as
                        // adding, whatever its type.
                        internalWhere = "ts.id is null ";
                    }
                    generalWhere = setInternalWhere(generalWhere, internalWhere);
                }
                if (isEnabling) {
                    if (!actualEnabledTenantIds.isEmpty()) {
                        internalWhere =
                            "(state.status = :enablingStatus) OR (state.isEnabled = true and tenant.id not in (:actualEnabledTenantIds))";
                        // The set is bound only on this non-empty path, since an empty list cannot
                        // be written inside NOT IN.
                        params.put("actualEnabledTenantIds", actualEnabledTenantIds);
                    } else {
                        // With no actually enabled ids, only the ENABLING status marks a tenant as
                        // enabling.
                        internalWhere =
                            "(state.status = :enablingStatus) ";
                    }
                    generalWhere = setInternalWhere(generalWhere, internalWhere);
                    params.put("enablingStatus", StateInfo.STATUS.ENABLING.ordinal());
                }
                if (isInaccessible) {
                    internalWhere = "(state.state = :state)";
                    generalWhere = setInternalWhere(generalWhere, internalWhere);
                    params.put("state", Stateful.STATE.INACCESSIBLE.ordinal());
                }
                if (isDisconnect) {
                    if (connectedTenantUuidList.size() > 0) {
                        // A disconnected tenant is a remote-type tenant whose uuid is not among
                        // the connected ones.
                        internalWhere = "(tenant.type = :tenantType and tenant.uuid not in (:tenantUuids))";
                        // This binds the same tenantUuids key that tenantIsAccessible reads, with
                        // the same list, so the two do not conflict.
                        params.put("tenantUuids", connectedTenantUuidList);
                    } else {
                        // With nobody connected, every remote-type tenant counts as disconnected.
                        internalWhere = "(tenant.type = :tenantType)";
                    }
                    generalWhere = setInternalWhere(generalWhere, internalWhere);
                    params.put("tenantType", Tenant.TYPE.REMOTE_TENANT.ordinal());
                }
                // This is the general requirement for tenant accessibility - it works everywhere regardless of the filter
                if (hasParamInaccessibleState) {
                    // Error means the error count is above zero. Warning means warnings above zero
                    // and no errors. OK means neither, with null read as zero. Each tenant
                    // therefore fits exactly one of the three; errors 0 and warnings 2 is a
                    // warning only.
                    String localCondition = null;
                    if (isError) {
                        localCondition = "(ts.tenantErrorCount is not null and ts.tenantErrorCount > 0)";
                    }
                    if (isWarning) {
                        String localConditionTemp =
                            "((ts.tenantWarningCount is not null and ts.tenantWarningCount > 0) " +
                                "and (ts.tenantErrorCount is null or ts.tenantErrorCount = 0))";
                        // Example: values [ERROR, WARNING] fold the warning condition in after the
                        // error condition, through setInternalWhere.
                        localCondition = setInternalWhere(localCondition, localConditionTemp);
                    }
                    if (isGood) {
                        String localConditionTemp =
                            "((ts.tenantWarningCount is null or ts.tenantWarningCount = 0) " +
                                "and (ts.tenantErrorCount is null or ts.tenantErrorCount = 0))";
                        localCondition = setInternalWhere(localCondition, localConditionTemp);
                    }
                    // The wrapping keeps the merged health conditions together, so the AND in
                    // front of them applies to all of them.
                    localCondition = " (" + localCondition + ") ";

                    // The health conditions are placed after tenantIsAccessible, so a tenant that
                    // is not accessible never gets an ERROR, WARNING or OK status.
                    internalWhere = " (" + String.join("", tenantIsAccessible, localCondition) + ") ";

                    generalWhere = setInternalWhere(generalWhere, internalWhere);
                    // These keys and the two below are the parameters that the tenantIsAccessible
                    // text needs.
                    params.put("isInaccessibleState", Stateful.STATE.INACCESSIBLE.ordinal());
                    params.put("remoteType", Tenant.TYPE.REMOTE_TENANT.ordinal());

                    if (connectedTenantUuidList.size() > 0) {
                        params.put("tenantUuids", connectedTenantUuidList);
                    }

                    // The set is bound even when empty; the caller then removes it, because the
                    // SQL already reads "false" in that case.
                    params.put("actualEnabledTenantIds", actualEnabledTenantIds);
                }
                // If none of the values is recognized, this criterion adds no WHERE text and has
                // no effect.
                if (generalWhere != null) {
                    whereClauses.add(" (" + generalWhere + ") ");
                }
                break;
            case JOBSTATUS:
                // This is the general requirement for tenant accessibility - it works everywhere regardless of the filter
                if (hasParamInaccessibleState) {
                    String localCondition = null;
                    if (isError) {
                        localCondition = "(ts.jobErrorCount is not null and ts.jobErrorCount > 0)";
                    }
                    if (isWarning) {
                        String localConditionTemp =
                            "((ts.jobWarningCount is not null and ts.jobWarningCount > 0) " +
                                "and (ts.jobErrorCount is null or ts.jobErrorCount = 0))";
                        localCondition = setInternalWhere(localCondition, localConditionTemp);
                    }
                    if (isGood) {
                        String localConditionTemp =
                            "((ts.jobWarningCount is null or ts.jobWarningCount = 0) " +
                                "and (ts.jobErrorCount is null or ts.jobErrorCount = 0))";
                        localCondition = setInternalWhere(localCondition, localConditionTemp);
                    }
                    localCondition = " (" + localCondition + ") ";

                    internalWhere = " (" + String.join("", tenantIsAccessible, localCondition) + ") ";
                    generalWhere = setInternalWhere(generalWhere, internalWhere);
                    params.put("isInaccessibleState", Stateful.STATE.INACCESSIBLE.ordinal());
                    params.put("remoteType", Tenant.TYPE.REMOTE_TENANT.ordinal());

                    if (connectedTenantUuidList.size() > 0) {
                        params.put("tenantUuids", connectedTenantUuidList);
                    }

                    params.put("actualEnabledTenantIds", actualEnabledTenantIds);
                    // generalWhere starts as null in this case, so the fragment is just the
                    // accessible tenants' job health condition.
                    whereClauses.add(" (" + generalWhere + ") ");
                }
                break;
            case NODESTATUS:
                // This is the general requirement for tenant accessibility - it works everywhere regardless of the filter
                if (hasParamInaccessibleState) {
                    String localCondition = null;
                    if (isError) {
                        localCondition = "(ts.transporterErrorCount is not null and ts.transporterErrorCount > 0)";
                    }
                    if (isWarning) {
                        String localConditionTemp =
                            "((ts.transporterWarningCount is not null and ts.transporterWarningCount > 0) " +
                                "and (ts.transporterErrorCount is null or ts.transporterErrorCount = 0))";
                        localCondition = setInternalWhere(localCondition, localConditionTemp);
                    }
                    if (isGood) {
                        String localConditionTemp =
                            "((ts.transporterWarningCount is null or ts.transporterWarningCount = 0) " +
                                "and (ts.transporterErrorCount is null or ts.transporterErrorCount = 0))";
                        localCondition = setInternalWhere(localCondition, localConditionTemp);
                    }
                    localCondition = " (" + localCondition + ") ";

                    internalWhere = " (" + String.join("", tenantIsAccessible, localCondition) + ") ";
                    generalWhere = setInternalWhere(generalWhere, internalWhere);
                    params.put("isInaccessibleState", Stateful.STATE.INACCESSIBLE.ordinal());
                    params.put("remoteType", Tenant.TYPE.REMOTE_TENANT.ordinal());

                    if (connectedTenantUuidList.size() > 0) {
                        params.put("tenantUuids", connectedTenantUuidList);
                    }

                    params.put("actualEnabledTenantIds", actualEnabledTenantIds);

                    whereClauses.add(" (" + generalWhere + ") ");
                }
                break;
            case REPOSITORYSTATUS:
                // This is the general requirement for tenant accessibility - it works everywhere regardless of the filter
                if (hasParamInaccessibleState) {
                    String localCondition = null;
                    if (isError) {
                        localCondition = "(ts.repositoryErrorCount is not null and ts.repositoryErrorCount > 0)";
                    }
                    if (isWarning) {
                        String localConditionTemp =
                            "((ts.repositoryWarningCount is not null and ts.repositoryWarningCount > 0) " +
                                "and (ts.repositoryErrorCount is null or ts.repositoryErrorCount = 0))";
                        localCondition = setInternalWhere(localCondition, localConditionTemp);
                    }
                    if (isGood) {
                        String localConditionTemp =
                            "((ts.repositoryWarningCount is null or ts.repositoryWarningCount = 0) " +
                                "and (ts.repositoryErrorCount is null or ts.repositoryErrorCount = 0))";
                        localCondition = setInternalWhere(localCondition, localConditionTemp);
                    }
                    localCondition = " (" + localCondition + ") ";

                    internalWhere = " (" + String.join("", tenantIsAccessible, localCondition) + ") ";

                    generalWhere = setInternalWhere(generalWhere, internalWhere);
                    params.put("isInaccessibleState", Stateful.STATE.INACCESSIBLE.ordinal());
                    params.put("remoteType", Tenant.TYPE.REMOTE_TENANT.ordinal());

                    if (connectedTenantUuidList.size() > 0) {
                        params.put("tenantUuids", connectedTenantUuidList);
                    }

                    params.put("actualEnabledTenantIds", actualEnabledTenantIds);

                    whereClauses.add(" (" + generalWhere + ") ");
                }
                break;
            case INVENTORYSTATUS:
                // This is the general requirement for tenant accessibility - it works everywhere regardless of the filter
                if (hasParamInaccessibleState) {
                    String localCondition = null;
                    if (isError) {
                        localCondition = "(ts.inventoryErrorCount is not null and ts.inventoryErrorCount > 0)";
                    }
                    if (isWarning) {
                        String localConditionTemp =
                            "((ts.inventoryWarningCount is not null and ts.inventoryWarningCount > 0) " +
                                "and (ts.inventoryErrorCount is null or ts.inventoryErrorCount = 0))";
                        localCondition = setInternalWhere(localCondition, localConditionTemp);
                    }
                    if (isGood) {
                        String localConditionTemp =
                            "((ts.inventoryWarningCount is null or ts.inventoryWarningCount = 0) " +
                                "and (ts.inventoryErrorCount is null or ts.inventoryErrorCount = 0))";
                        localCondition = setInternalWhere(localCondition, localConditionTemp);
                    }
                    localCondition = " (" + localCondition + ") ";

                    internalWhere = " (" + String.join("", tenantIsAccessible, localCondition) + ") ";
                    generalWhere = setInternalWhere(generalWhere, internalWhere);
                    params.put("isInaccessibleState", Stateful.STATE.INACCESSIBLE.ordinal());
                    params.put("remoteType", Tenant.TYPE.REMOTE_TENANT.ordinal());


                    if (connectedTenantUuidList.size() > 0) {
                        params.put("tenantUuids", connectedTenantUuidList);
                    }

                    params.put("actualEnabledTenantIds", actualEnabledTenantIds);

                    whereClauses.add(" (" + generalWhere + ") ");
                }
                break;
            // Compares the sum of used and allocated used storage. It is always placed after
            // tenantIsAccessible, so storage filters also leave out tenants that are not
            // accessible.
            case USEDSTORAGETOTAL:

                // BETWEEN needs at least two values, read at index 0 and 1. Any value that is not
                // numeric text makes Double.parseDouble throw NumberFormatException.
                if (FilterCriterion.TYPE.BETWEEN.equals(criterion.getType())) {

                    Double filterValue1 = Double.parseDouble(String.valueOf(fieldValues.get(0)));
                    Double filterValue2 = Double.parseDouble(String.valueOf(fieldValues.get(1)));

                    Double compareValue1 = 0.0;
                    Double compareValue2 = 0.0;

                    // The divisor and rounding precision come from the lower bound only, so both
                    // bounds and the column are scaled by that same divisor.
                    Pair<Double, Integer> pairInfo = getDivisorInfoForByte(filterValue1);
                    Double div = pairInfo.getOne();
                    Integer precisionFormat = pairInfo.getTwo();

                    // Example: if the pair were divisor 1024.0 and precision 2, bounds 2048 and
                    // 4096 would bind 2.0 and 4.0, and the column would be divided by 1024.0 and
                    // rounded to two decimals.
                    compareValue1 = filterValue1 / div;
                    compareValue2 = filterValue2 / div;

                    // With paramName "USEDSTORAGETOTAL0", the fragment reads "… BETWEEN
                    // :fromUSEDSTORAGETOTAL0 AND :toUSEDSTORAGETOTAL0" when the action is BETWEEN.
                    internalWhere = MessageFormat.format("(ROUND((ts.repositoryUsedStorage + ts.repositoryAllocatedUsedStorage)/{0}, {1}) {2} :from{3} AND :to{3})",
                        div.toString(), precisionFormat, action, paramName);

                    whereClauses.add(" (" + String.join("", tenantIsAccessible, internalWhere) + ") ");
                    params.put("from" + paramName, compareValue1);
                    params.put("to" + paramName, compareValue2);

                } else {
                    Double compareValue = 0.0;
                    // A single comparison uses the criterion's single value, not the values list.
                    Double filterValue = Double.parseDouble(String.valueOf(fieldValue));
                    Pair<Double, Integer> pairInfo = getDivisorInfoForByte(filterValue);
                    Double div = pairInfo.getOne();
                    Integer precisionFormat = pairInfo.getTwo();

                    compareValue = filterValue / div;

                    // The column is rounded after division, so the comparison is made in the
                    // scaled unit and at the chosen precision.
                    internalWhere = MessageFormat.format(" (ROUND((ts.repositoryUsedStorage + ts.repositoryAllocatedUsedStorage) /{0}, {1}){2} :{3})",
                        div.toString(), precisionFormat, action, paramName);

                    whereClauses.add(" (" + String.join("", tenantIsAccessible, internalWhere) + ") ");
                    params.put(paramName, compareValue);
                }
                // This is the general requirement for tenant accessibility - it works everywhere regardless of the filter
                params.put("isInaccessibleState", Stateful.STATE.INACCESSIBLE.ordinal());
                params.put("remoteType", Tenant.TYPE.REMOTE_TENANT.ordinal());

                if (connectedTenantUuidList.size() > 0) {
                    params.put("tenantUuids", connectedTenantUuidList);
                }
                params.put("actualEnabledTenantIds", actualEnabledTenantIds);
                break;
            // These four cases share one body. The criterion's name itself is written as the
            // column being divided, so it must be a column the joined query can resolve.
            case USEDSTORAGETENANT:
            case USEDSTORAGEALLOCATED:
            case AVAILABLESTORAGETENANT:
            case AVAILABLESTORAGEALLOCATED:

                if (FilterCriterion.TYPE.BETWEEN.equals(criterion.getType())) {

                    Double filterValue1 = Double.parseDouble(String.valueOf(fieldValues.get(0)));
                    Double filterValue2 = Double.parseDouble(String.valueOf(fieldValues.get(1)));

                    Double compareValue1 = 0.0;
                    Double compareValue2 = 0.0;

                    Pair<Double, Integer> pairInfo = getDivisorInfoForByte(filterValue1);
                    Double div = pairInfo.getOne();
                    Integer precisionFormat = pairInfo.getTwo();

                    compareValue1 = filterValue1 / div;
                    compareValue2 = filterValue2 / div;

                    // The five arguments are the column name, divisor, precision, action and
                    // parameter name, in that order.
                    internalWhere = MessageFormat.format( "(ROUND({0}/{1}, {2}) {3} :from{4} AND :to{4})", fieldName, div.toString(), precisionFormat, action, paramName);

                    whereClauses.add(" (" + String.join("", tenantIsAccessible, internalWhere) + ") ");
                    params.put("from" + paramName, compareValue1);
                    params.put("to" + paramName, compareValue2);

                } else {
                    Double compareValue = 0.0;
                    Double filterValue = Double.parseDouble(String.valueOf(fieldValue));
                    Pair<Double, Integer> pairInfo = getDivisorInfoForByte(filterValue);
                    Double div = pairInfo.getOne();
                    Integer precisionFormat = pairInfo.getTwo();

                    compareValue = filterValue / div;

                    internalWhere = MessageFormat.format( "(ROUND({0}/{1}, {2}) {3} :{4})", fieldName, div.toString(), precisionFormat, action, paramName);

                    whereClauses.add(" (" + String.join("", tenantIsAccessible, internalWhere) + ") ");
                    params.put(paramName, compareValue);
                }
                // This is the general requirement for tenant accessibility - it works everywhere regardless of the filter
                params.put("isInaccessibleState", Stateful.STATE.INACCESSIBLE.ordinal());
                params.put("remoteType", Tenant.TYPE.REMOTE_TENANT.ordinal());

                if (connectedTenantUuidList.size() > 0) {
                    params.put("tenantUuids", connectedTenantUuidList);
                }

                params.put("actualEnabledTenantIds", actualEnabledTenantIds);
                break;
            // Same scaling as USEDSTORAGETOTAL, applied to the sum of available and allocated
            // available storage.
            case AVAILABLESTORAGETOTAL:

                if (FilterCriterion.TYPE.BETWEEN.equals(criterion.getType())) {

                    Double filterValue1 = Double.parseDouble(String.valueOf(fieldValues.get(0)));
                    Double filterValue2 = Double.parseDouble(String.valueOf(fieldValues.get(1)));

                    Double compareValue1 = 0.0;
                    Double compareValue2 = 0.0;

                    // As in the other storage cases, only the lower bound chooses the divisor and
                    // precision.
                    Pair<Double, Integer> pairInfo = getDivisorInfoForByte(filterValue1);
                    Double div = pairInfo.getOne();
                    Integer precisionFormat = pairInfo.getTwo();

                    compareValue1 = filterValue1 / div;
                    compareValue2 = filterValue2 / div;

                    internalWhere = MessageFormat.format(" (ROUND((ts.repositoryAvailableStorage + ts.repositoryAllocatedAvailableStorage) /{0}, {1}) {2} :from{3} AND :to{3})",
                        div.toString(), precisionFormat, action, paramName);

                    whereClauses.add(" (" + String.join("", tenantIsAccessible, internalWhere) + ") ");
                    params.put("from" + paramName, compareValue1);
                    params.put("to" + paramName, compareValue2);

                } else {
                    Double compareValue = 0.0;
                    Double filterValue = Double.parseDouble(String.valueOf(fieldValue));
                    Pair<Double, Integer> pairInfo = getDivisorInfoForByte(filterValue);
                    Double div = pairInfo.getOne();
                    Integer precisionFormat = pairInfo.getTwo();

                    compareValue = filterValue / div;

                    internalWhere = MessageFormat.format(" (ROUND((ts.repositoryAvailableStorage + ts.repositoryAllocatedAvailableStorage) /{0}, {1}){2} :{3})",
                        div.toString(), precisionFormat, action, paramName);

                    whereClauses.add(" (" + String.join("", tenantIsAccessible, internalWhere) + ") ");
                    params.put(paramName, compareValue);
                }
                // This is the general requirement for tenant accessibility - it works everywhere regardless of the filter
                params.put("isInaccessibleState", Stateful.STATE.INACCESSIBLE.ordinal());
                params.put("remoteType", Tenant.TYPE.REMOTE_TENANT.ordinal());

                if (connectedTenantUuidList.size() > 0) {
                    params.put("tenantUuids", connectedTenantUuidList);
                }

                params.put("actualEnabledTenantIds", actualEnabledTenantIds);
                break;
            case TYPE:
                // A null value adds no fragment. Otherwise the value is bound as given and
                // compared to tenant.type with the criterion's action.
                if (fieldValue != null) {
                    whereClauses.add(MessageFormat.format(" (tenant.type {0} :{1})", action, paramName));
                    params.put(paramName, fieldValue);
                }
                break;
            case LABELS:
                // A tenant matches if any of its labels has an id in the list. Its repeated label
                // rows are collapsed by the GROUP BY.
                whereClauses.add("(lb.Labels_id IN (:" + paramName + "))");
                params.put(paramName, fieldValues);
                break;
            default:
                // Any filter without a case here stops the whole query build with this exception.
                throw new FeatureNotSupportedException("unsupported filter: " + filterName);
        }
    }
}
