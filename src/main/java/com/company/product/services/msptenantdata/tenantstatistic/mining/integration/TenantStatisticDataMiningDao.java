/*
 * Turns a list of tenant filter criteria into native SQL over tenants, their statistics row, state
 * info and labels, counts the matching tenants, then fetches one sorted page as TenantBasicInfoDto
 * objects. Every criterion adds its WHERE fragment and named values to one shared parameter map,
 * which is bound to both the count query and the page query. Build order matters: WHERE, then
 * GROUP BY, then the count, then ORDER BY, then paging. The class also lists tenants for data
 * collection in priority order, counts undismissed tenant events by source and severity, and moves
 * a tenant's lastDataUpdated forward only.
 */
package com.company.product.services.msptenantdata.tenantstatistic.mining.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.msptenantdata.tenantstatistic.dto.TenantBasicInfoDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.msptenantdata.core.operation.MtDataCollectService;
import com.company.product.services.msptenantdata.core.operation.dto.TenantDataCollectInfo;
import com.company.product.services.msptenantdata.tenantstatistic.core.model.TenantStatisticsFilter;
import com.company.product.services.msptenantdata.tenantstatistic.mining.dto.TenantStatisticResultTransformer;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.multitenancy.tenant.model.StateInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.lock.LockService;
import com.company.product.utils.TransformDataUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.NativeQuery;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Data mining dao for TenantStatistics
 */
public abstract class TenantStatisticDataMiningDao implements TenantStatisticDataMiningIntegration {
    /**
     * Source of the current session for every query here, so callers must run inside the
     * transactions that the public methods declare.
     */
    @Autowired
    private SessionFactory sessionFactory;
    /**
     * This service and the next three are used only to build the row transformer in runQuery.
     */
    @Autowired
    private MultitenancyService multitenancyService;
    @Autowired
    private MultitenancyInfoService multitenancyInfoService;
    @Autowired
    private LockService lockService;
    @Autowired
    private DtoHelperService dtoHelperService;

    /**
     * Decides which tenants getSortedTenantDataCollectable leaves out.
     */
    @Autowired
    private MtDataCollectService mtDataCollectService;

    /**
     * The LEFT JOINs keep tenants that have no statistics or state row, with those columns null;
     * the "ts.id is null" adding filter depends on this. The label join can give one row per
     * label, and the GROUP BY added later folds these back into one row per tenant. The string
     * ends in a space so WHERE can be appended directly.
     */
    private static final String SQL_QUERY_TEMPLATE = "SELECT " +
            "tenant.id as tenantId, tenant.uuid as tenantUuid, tenant.name as tenantName, "
            + "tenant.type as tenantType, state.isEnabled as isEnabled, state.state as tenantState, "
            + "ts.id, ts.tenantStatusOrder, ts.jobErrorCount, ts.jobWarningCount, ts.jobStatusOrder, "
            + "ts.transporterErrorCount, ts.transporterWarningCount, ts.transporterStatusOrder, "
            + "ts.repositoryErrorCount, ts.repositoryWarningCount, ts.repositoryStatusOrder, "
            + "ts.inventoryErrorCount, ts.inventoryWarningCount, ts.inventoryStatusOrder, "
            + "ts.repositoryAllocatedUsedStorage, ts.repositoryUsedStorage, "
            + "ts.repositoryAllocatedAvailableStorage, ts.repositoryAvailableStorage, "
            + "ts.tenantErrorCount, ts.tenantWarningCount, tenant.updated, "
            + " ts.lastDataUpdated, ts.repositoryCount, state.status as tenantStatus "
            + "FROM TENANTS as tenant " + "LEFT JOIN TENANTSTATISTICS ts ON tenant.id = ts.tenantId "
            + "LEFT JOIN TENANTSTATEINFO as state ON tenant.stateInfoId = state.id "
            + "LEFT JOIN TenantToLabel as lb ON tenant.id = lb.id ";

    /**
     * Returns the total number of matching tenants plus the requested page.
     * connectedTenantUuidList holds the remote tenants counted as connected, and
     * actualEnabledTenantIds holds the tenants treated as really enabled; both feed the
     * accessibility and status fragments. When nothing matches, an empty result is returned and
     * the page query never runs.
     */
    @Transactional(readOnly = true)
    @Override
    public ListResult getTenantStatisticByCriteria(final Filter filter, final Collection<String> connectedTenantUuidList,
            final Set<Long> actualEnabledTenantIds) {
        final StringBuilder queryBuilder = new StringBuilder(SQL_QUERY_TEMPLATE);

        // WHERE clause
        final List<String> whereClauses = new ArrayList<>();
        // HAVING clause
        final List<String> havingClauses = new ArrayList<>();
        // Shared by all criteria. Keys such as tenantUuids or actualEnabledTenantIds are put again
        // by several criteria with the same value, so the last put changes nothing. Per-criterion
        // keys carry the map size as a suffix, so they stay distinct.
        final Map<String, Object> params = new HashMap<>();
        // Each top-level criterion adds at most one clause, and all of those clauses are joined
        // with AND below.
        for (FilterCriterion criterion : filter.getCriteria()) {
            extractRequest(criterion, whereClauses, havingClauses, params, connectedTenantUuidList,
                    actualEnabledTenantIds);
        }

        // With no clauses there is no WHERE, and every tenant is counted and paged.
        if (CollectionUtils.isNotEmpty(whereClauses)) {

            queryBuilder.append(" WHERE ");
            queryBuilder.append(StringUtils.joinWith(" AND ", whereClauses.toArray()));
        }

        // Grouping must come after WHERE and before ORDER BY. It also makes the count below count
        // tenants rather than tenant-label rows.
        queryBuilder.append(" GROUP BY tenant.id, ts.id, state.isEnabled, state.state ");
        // Counted before ORDER BY is appended, since ordering does not change the number of
        // groups.
        final int totalCount = getTotalCount(queryBuilder.toString(), params);
        if (totalCount == 0) {
            return new ListResult(0, Collections.<TenantBasicInfoDto> emptyList());
        }

        // The ORDER BY is built only from whitelisted sort names, never from raw filter text.
        queryBuilder.append(buildSafeOrderClause(filter));

        // The same parameter map is bound again, and start and count become the row offset and
        // limit.
        final List<TenantBasicInfoDto> results = runQuery(queryBuilder.toString(), params, filter.getStart(),
                filter.getCount());
        return new ListResult(totalCount, results);
    }

    /**
     * Handles one top-level criterion. An AND or OR group sends each child to
     * extractSingleRequest, collecting the results in a private list, then joins that list with
     * the group's operator in parentheses. For example, an OR group over two TYPE values gives "(
     * (tenant.type = :TYPE0) OR  (tenant.type = :TYPE1))". If no child adds a clause, for instance
     * TYPE criteria with null values, the group adds nothing.
     */
    private void extractRequest(final FilterCriterion criterion, final List<String> whereClauses,
            final List<String> havingClauses, final Map<String, Object> params,
            Collection<String> connectedTenantUuidList, final Set<Long> actualEnabledTenantIds) {
        if (criterion.getType() == FilterCriterion.TYPE.AND || criterion.getType() == FilterCriterion.TYPE.OR) {

            final List<String> internalWhereClauses = new ArrayList<>();
            for (FilterCriterion internalCriterion : criterion.getCriteria()) {
                extractSingleRequest(internalCriterion, internalWhereClauses, havingClauses, params,
                        connectedTenantUuidList, actualEnabledTenantIds);
            }
            if (!internalWhereClauses.isEmpty()) {
                // The parentheses keep an OR group from mixing with the top-level ANDs.
                final String subQuery = StringUtils.joinWith(criterion.getType() == FilterCriterion.TYPE.AND ? " AND "
                        : " OR ", internalWhereClauses.toArray());
                whereClauses.add("(" + subQuery + ")");
            }
        } else {
            extractSingleRequest(criterion, whereClauses, havingClauses, params, connectedTenantUuidList,
                    actualEnabledTenantIds);
        }
    }

    /**
     * Maps one criterion to a WHERE fragment chosen by the TenantStatisticsFilter resolved from
     * the criterion name. action is the SQL keyword for the criterion type and is placed between
     * the column and the bound parameter. Each branch puts into params every name its fragment
     * uses.
     */
    private void extractSingleRequest(final FilterCriterion criterion, final List<String> whereClauses,
            final List<String> havingClauses, final Map<String, Object> params,
            Collection<String> connectedTenantUuidList, final Set<Long> actualEnabledTenantIds) {

        final String fieldName = criterion.getName();
        final Object fieldValue = criterion.getValue();
        final List<Object> fieldValues = criterion.getValues();
        final TenantStatisticsFilter filterName = TenantStatisticsFilter.getByValue(fieldName);
        final String action = FilterUtils.convertToHqlKeyword(criterion.getType());
        // Each criterion binds its values under its own key, so two criteria on one filter, as in an
        // OR group, keep both values.
        final String paramName = filterName.name() + params.size();

        String generalWhere = null;
        // Prefix for every status and storage fragment. It matches only tenants that are stored as
        // enabled and are listed in actualEnabledTenantIds, that are not in the inaccessible
        // state, and that are either not remote or are in the connected uuid list. It ends in "
        // AND " so the condition that follows is joined to it, and it needs the four parameters
        // that each user of it puts into the map.
        String tenantIsAccessible = "((state.isEnabled = true and tenant.id in (:actualEnabledTenantIds))"
                + " and (state.state != :isInaccessibleState) " + " and (tenant.type != :remoteType "
                + " or (tenant.type = :remoteType and tenant.uuid in (:tenantUuids)))) AND ";
        boolean isWarning = false;
        boolean isError = false;
        boolean isGood = true;
        boolean hasParamInaccessibleState = false;

        // The OK, WARNING and ERROR flags are read from the value list. hasParamInaccessibleState
        // becomes true when any of the three is requested, and only then are the count-based
        // conditions built.
        if (fieldValues != null) {
            isWarning = fieldValues.stream().anyMatch(c -> c.equals(ApiConstants.TENANT_STATISTIC_STATUS.WARNING));
            isError = fieldValues.stream().anyMatch(c -> c.equals(ApiConstants.TENANT_STATISTIC_STATUS.ERROR));
            isGood = fieldValues.stream().anyMatch(c -> c.equals(ApiConstants.TENANT_STATISTIC_STATUS.OK));
            hasParamInaccessibleState = isError || isWarning || isGood;
        }

        switch (filterName) {
        case TENANTNAME:
            // Both sides are lowercased, so the match ignores case, and tenants with a null name
            // never match.
            whereClauses
                    .add(MessageFormat.format("(tenant.name IS NOT NULL AND lower(tenant.name) {0} :{1})", action,
                            paramName));
            // The lowercased value is wrapped in % so a LIKE-type action matches a substring. A
            // null value becomes the text "null".
            params.put(paramName, "%" + String.valueOf(fieldValue).toLowerCase() + "%");
            break;
        // Every requested status adds one condition, and setInternalWhere joins them with OR into
        // generalWhere. For example, values [DISABLE, ERROR] give "(state.isEnabled = false and
        // state.status != :enabling) OR  (<accessible prefix> (errorCount > 0)) ".
        case TENANTSTATISTICSTATUS:
            boolean isDisabled = fieldValues.stream()
                    .anyMatch(c -> c.equals(ApiConstants.TENANT_STATISTIC_STATUS.DISABLE));
            boolean isInaccessible = fieldValues.stream()
                    .anyMatch(c -> c.equals(ApiConstants.TENANT_STATISTIC_STATUS.INACCESSIBLE));
            boolean isDisconnect = fieldValues.stream()
                    .anyMatch(c -> c.equals(ApiConstants.TENANT_STATISTIC_STATUS.DISCONNECT));
            boolean isAdding = fieldValues.stream()
                    .anyMatch(c -> c.equals(ApiConstants.TENANT_STATISTIC_STATUS.ADDING));
            boolean isEnabling = fieldValues.stream()
                    .anyMatch(c -> c.equals(ApiConstants.TENANT_STATISTIC_STATUS.ENABLING));

            // Excluding status ENABLING keeps a tenant that is being enabled out of DISABLE; the
            // ENABLING branch matches it instead.
            if (isDisabled) {
                generalWhere = "(state.isEnabled = false and state.status != :enabling)";
                params.put("enabling", StateInfo.STATUS.ENABLING.ordinal());
            }
            // "Adding" means the tenant has no statistics row yet. With a non-empty connected
            // list, only local tenants and connected remote tenants match. With an empty list, any
            // tenant without statistics matches.
            if (isAdding) {
                final String internalCondition;
                if (!connectedTenantUuidList.isEmpty()) {
                    internalCondition = "ts.id is null "
                            + "AND ((tenant.type = :localType) OR (tenant.type = :rmType and tenant.uuid in (:connectedUuids)))";
                    params.put("connectedUuids", connectedTenantUuidList);
                    params.put("rmType", Tenant.TYPE.REMOTE_TENANT.ordinal());
                    params.put("localType", Tenant.TYPE.LOCAL_TENANT.ordinal());
                } else {
                    internalCondition = "ts.id is null ";
                }
                generalWhere = setInternalWhere(generalWhere, internalCondition);
            }
            // Matches tenants whose status is ENABLING, plus, when actualEnabledTenantIds is
            // non-empty, tenants that are stored as enabled but are not in that set.
            if (isEnabling) {
                final String internalCondition;
                if (!actualEnabledTenantIds.isEmpty()) {
                    internalCondition = "(state.status = :enablingStatus) OR (state.isEnabled = true and tenant.id not in (:actualEnabledTenantIds))";
                    params.put("actualEnabledTenantIds", actualEnabledTenantIds);
                } else {
                    internalCondition = "(state.status = :enablingStatus) ";
                }
                generalWhere = setInternalWhere(generalWhere, internalCondition);
                params.put("enablingStatus", StateInfo.STATUS.ENABLING.ordinal());
            }
            if (isInaccessible) {
                final String internalCondition = "(state.state = :state)";
                generalWhere = setInternalWhere(generalWhere, internalCondition);
                params.put("state", Stateful.STATE.INACCESSIBLE.ordinal());
            }
            // A disconnected tenant is a remote tenant whose uuid is not in the connected list.
            if (isDisconnect) {
                final String internalCondition = "(tenant.type = :tenantType and tenant.uuid not in (:tenantUuids))";
                generalWhere = setInternalWhere(generalWhere, internalCondition);
                params.put("tenantType", Tenant.TYPE.REMOTE_TENANT.ordinal());
                params.put("tenantUuids", connectedTenantUuidList);
            }

            // The three conditions cover separate cases based on tenantErrorCount and
            // tenantWarningCount, with null counted as zero. ERROR means errors > 0. WARNING means
            // warnings > 0 and no errors. OK means neither. A tenant with 0 errors and 3 warnings
            // therefore matches only WARNING.
            if (hasParamInaccessibleState) {
                String localCondition = null;
                if (isError) {
                    localCondition = "(ts.tenantErrorCount is not null and ts.tenantErrorCount > 0)";
                }
                if (isWarning) {
                    final String localConditionTemp = "((ts.tenantWarningCount is not null and ts.tenantWarningCount > 0) and (ts.tenantErrorCount is null or ts.tenantErrorCount = 0))";
                    localCondition = setInternalWhere(localCondition, localConditionTemp);
                }
                if (isGood) {
                    final String localConditionTemp = "((ts.tenantWarningCount is null or ts.tenantWarningCount = 0) and "
                            + "(ts.tenantErrorCount is null or ts.tenantErrorCount = 0))";

                    localCondition = setInternalWhere(localCondition, localConditionTemp);
                }
                // The OR'ed conditions are wrapped in parentheses before the prefix is joined,
                // because the prefix ends in AND and AND binds tighter than OR. Without the wrap,
                // only the first condition would require accessibility.
                localCondition = " (" + localCondition + ") ";
                final String internalCondition = " (" + String.join("", tenantIsAccessible, localCondition) + ") ";
                generalWhere = setInternalWhere(generalWhere, internalCondition);

                params.put("isInaccessibleState", Stateful.STATE.INACCESSIBLE.ordinal());
                params.put("remoteType", Tenant.TYPE.REMOTE_TENANT.ordinal());
                params.put("tenantUuids", connectedTenantUuidList);
                params.put("actualEnabledTenantIds", actualEnabledTenantIds);
            }
            // A status list with none of the recognised values adds no clause at all.
            if (generalWhere != null) {
                whereClauses.add(" (" + generalWhere + ") ");
            }
            break;
        // Uses the same error, warning and OK scheme as the tenant status, but on the job counts,
        // always behind the accessibility prefix. Values other than OK, WARNING and ERROR are
        // ignored, and with none of them no clause is added.
        case JOBSTATUS:
            if (hasParamInaccessibleState) {
                String localCondition = null;
                if (isError) {
                    localCondition = "(ts.jobErrorCount is not null and ts.jobErrorCount > 0)";
                }
                if (isWarning) {
                    final String localConditionTemp = "((ts.jobWarningCount is not null and ts.jobWarningCount > 0) and (ts.jobErrorCount is null or ts.jobErrorCount = 0))";
                    localCondition = setInternalWhere(localCondition, localConditionTemp);
                }
                if (isGood) {
                    final String localConditionTemp = "((ts.jobWarningCount is null or ts.jobWarningCount = 0) and "
                            + "(ts.jobErrorCount is null or ts.jobErrorCount = 0))";

                    localCondition = setInternalWhere(localCondition, localConditionTemp);
                }
                localCondition = " (" + localCondition + ") ";
                final String internalCondition = " (" + String.join("", tenantIsAccessible, localCondition) + ") ";
                generalWhere = setInternalWhere(generalWhere, internalCondition);

                params.put("isInaccessibleState", Stateful.STATE.INACCESSIBLE.ordinal());
                params.put("remoteType", Tenant.TYPE.REMOTE_TENANT.ordinal());
                params.put("tenantUuids", connectedTenantUuidList);
                params.put("actualEnabledTenantIds", actualEnabledTenantIds);
                whereClauses.add(" (" + generalWhere + ") ");
            }
            break;
        // Uses the same scheme on the transporter error and warning counts.
        case NODESTATUS:
            if (hasParamInaccessibleState) {
                String localCondition = null;
                if (isError) {
                    localCondition = "(ts.transporterErrorCount is not null and ts.transporterErrorCount > 0)";
                }
                if (isWarning) {
                    final String localConditionTemp = "((ts.transporterWarningCount is not null " + " and ts.transporterWarningCount > 0) "
                            + " and (ts.transporterErrorCount is null or ts.transporterErrorCount = 0))";
                    localCondition = setInternalWhere(localCondition, localConditionTemp);
                }
                if (isGood) {
                    final String localConditionTemp = "((ts.transporterWarningCount is null or ts.transporterWarningCount = 0) and "
                            + "(ts.transporterErrorCount is null or ts.transporterErrorCount = 0))";

                    localCondition = setInternalWhere(localCondition, localConditionTemp);
                }
                localCondition = " (" + localCondition + ") ";
                final String internalCondition = " (" + String.join("", tenantIsAccessible, localCondition) + ") ";
                generalWhere = setInternalWhere(generalWhere, internalCondition);

                params.put("isInaccessibleState", Stateful.STATE.INACCESSIBLE.ordinal());
                params.put("remoteType", Tenant.TYPE.REMOTE_TENANT.ordinal());
                params.put("tenantUuids", connectedTenantUuidList);
                params.put("actualEnabledTenantIds", actualEnabledTenantIds);
                whereClauses.add(" (" + generalWhere + ") ");
            }
            break;

        // Uses the same scheme on the repository error and warning counts.
        case REPOSITORYSTATUS:
            if (hasParamInaccessibleState) {
                String localCondition = null;
                if (isError) {
                    localCondition = "(ts.repositoryErrorCount is not null and ts.repositoryErrorCount > 0)";
                }
                if (isWarning) {
                    final String localConditionTemp = "((ts.repositoryWarningCount is not null and ts.repositoryWarningCount > 0) and (ts.repositoryErrorCount is null or ts.repositoryErrorCount = 0))";
                    localCondition = setInternalWhere(localCondition, localConditionTemp);
                }
                if (isGood) {
                    final String localConditionTemp = "((ts.repositoryWarningCount is null or ts.repositoryWarningCount = 0) and "
                            + "(ts.repositoryErrorCount is null or ts.repositoryErrorCount = 0))";
                    localCondition = setInternalWhere(localCondition, localConditionTemp);
                }

                localCondition = " (" + localCondition + ") ";
                final String internalCondition = " (" + String.join("", tenantIsAccessible, localCondition) + ") ";
                generalWhere = setInternalWhere(generalWhere, internalCondition);

                params.put("isInaccessibleState", Stateful.STATE.INACCESSIBLE.ordinal());
                params.put("remoteType", Tenant.TYPE.REMOTE_TENANT.ordinal());
                params.put("tenantUuids", connectedTenantUuidList);
                params.put("actualEnabledTenantIds", actualEnabledTenantIds);
                whereClauses.add(" (" + generalWhere + ") ");
            }
            break;

        // Uses the same scheme on the inventory error and warning counts.
        case INVENTORYSTATUS:
            if (hasParamInaccessibleState) {
                String localCondition = null;
                if (isError) {
                    localCondition = "(ts.inventoryErrorCount is not null and ts.inventoryErrorCount > 0)";
                }
                if (isWarning) {
                    final String localConditionTemp = "((ts.inventoryWarningCount is not null and ts.inventoryWarningCount > 0)" + " and"
                            + " (ts.inventoryErrorCount is null or ts.inventoryErrorCount = 0))";
                    localCondition = setInternalWhere(localCondition, localConditionTemp);
                }
                if (isGood) {
                    final String localConditionTemp = "((ts.inventoryWarningCount is null or ts.inventoryWarningCount = 0) and "
                            + "(ts.inventoryErrorCount is null or ts.inventoryErrorCount = 0))";
                    localCondition = setInternalWhere(localCondition, localConditionTemp);
                }

                localCondition = " (" + localCondition + ") ";
                final String internalCondition = " (" + String.join("", tenantIsAccessible, localCondition) + ") ";
                generalWhere = setInternalWhere(generalWhere, internalCondition);

                params.put("isInaccessibleState", Stateful.STATE.INACCESSIBLE.ordinal());
                params.put("remoteType", Tenant.TYPE.REMOTE_TENANT.ordinal());
                params.put("tenantUuids", connectedTenantUuidList);
                params.put("actualEnabledTenantIds", actualEnabledTenantIds);
                whereClauses.add(" (" + generalWhere + ") ");
            }
            break;

        // Compares used plus allocated-used storage, scaled to a binary unit. The unit is chosen
        // from the lower (or only) bound, and the bounds are divided by it. The SQL divides the
        // stored sum by the same divisor and rounds it, so both sides use one unit. Example:
        // bounds 2147483648 and 3221225472 give the divisor 1073741824 and precision 1, so the
        // bound values become 2.0 and 3.0. Tenants whose available totals sum to zero or null
        // never match.
        case USEDSTORAGETOTAL:
            if (FilterCriterion.TYPE.BETWEEN.equals(criterion.getType())) {

                // A BETWEEN criterion needs two values in fieldValues. Each is parsed from its
                // text form.
                final Double filterValue1 = Double.parseDouble(String.valueOf(fieldValues.get(0)));
                final Double filterValue2 = Double.parseDouble(String.valueOf(fieldValues.get(1)));
                Double compareValue1 = 0.0d;
                Double compareValue2 = 0.0d;

                final Pair<Double, Integer> pairInfo = getDivisorInfoForByte(filterValue1);
                Double div = pairInfo.getOne();
                Integer precisionFormat = pairInfo.getTwo();
                compareValue1 = filterValue1 / div;
                compareValue2 = filterValue2 / div;

                final String internalCondition = MessageFormat.format("(ROUND((ts.repositoryUsedStorage + "
                        + "ts.repositoryAllocatedUsedStorage)/{0}, {1}) {2} :from{3} AND :to{3}) And "
                        + "((ts.repositoryAllocatedAvailableStorage + ts.repositoryAvailableStorage) > 0)",
                        div.toString(), precisionFormat, action, paramName);
                whereClauses.add(" (" + String.join("", tenantIsAccessible, internalCondition) + ") ");
                // With the parameter suffix from the map size, a first criterion binds
                // fromUSEDSTORAGETOTAL0 and toUSEDSTORAGETOTAL0.
                params.put("from" + paramName, compareValue1);
                params.put("to" + paramName, compareValue2);
            } else {
                Double compareValue = 0.0d;
                final Double filterValue = Double.parseDouble(String.valueOf(fieldValue));
                final Pair<Double, Integer> pairInfo = getDivisorInfoForByte(filterValue);

                Double div = pairInfo.getOne();
                Integer precisionFormat = pairInfo.getTwo();
                compareValue = filterValue / div;

                final String internalCondition = MessageFormat.format(" (ROUND((ts.repositoryUsedStorage + "
                        + "ts.repositoryAllocatedUsedStorage) /{0}, {1}){2} :{3}) And "
                        + "((ts.repositoryAllocatedAvailableStorage + ts.repositoryAvailableStorage) > 0)",
                        div.toString(), precisionFormat, action, paramName);
                whereClauses.add(" (" + String.join("", tenantIsAccessible, internalCondition) + ") ");
                params.put(paramName, compareValue);
            }
            params.put("isInaccessibleState", Stateful.STATE.INACCESSIBLE.ordinal());
            params.put("remoteType", Tenant.TYPE.REMOTE_TENANT.ordinal());
            params.put("tenantUuids", connectedTenantUuidList);
            params.put("actualEnabledTenantIds", actualEnabledTenantIds);
            break;

        case USEDSTORAGETENANT:
        case USEDSTORAGEALLOCATED:
        case AVAILABLESTORAGETENANT:
        case AVAILABLESTORAGEALLOCATED:
            // The two tenant variants require repositoryAvailableStorage > 0, and the two
            // allocated variants require repositoryAllocatedAvailableStorage > 0. The compared
            // column is the criterion name itself, written into the SQL, so that name must be a
            // column the query can see.
            final String fieldNameDept = (filterName == TenantStatisticsFilter.USEDSTORAGETENANT
                    || filterName == TenantStatisticsFilter.AVAILABLESTORAGETENANT) ? "ts.repositoryAvailableStorage"
                            : ((filterName == TenantStatisticsFilter.USEDSTORAGEALLOCATED
                                    || filterName == TenantStatisticsFilter.AVAILABLESTORAGEALLOCATED)
                                            ? "ts.repositoryAllocatedAvailableStorage" : null);
            if (FilterCriterion.TYPE.BETWEEN.equals(criterion.getType())) {

                final Double filterValue1 = Double.parseDouble(String.valueOf(fieldValues.get(0)));
                final Double filterValue2 = Double.parseDouble(String.valueOf(fieldValues.get(1)));
                Double compareValue1 = 0.0d;
                Double compareValue2 = 0.0d;
                final Pair<Double, Integer> pairInfo = getDivisorInfoForByte(filterValue1);
                Double div = pairInfo.getOne();
                Integer precisionFormat = pairInfo.getTwo();
                compareValue1 = filterValue1 / div;
                compareValue2 = filterValue2 / div;

                // This validation for Available & Used storage of tenant where
                // statistics does not exist
                final String internalCondition = MessageFormat.format("((ROUND({0}/{1}, {2}) {3} :from{4} AND :to{4})"
                        + " and ({5} > 0))", fieldName, div.toString(), precisionFormat, action,
                        paramName, fieldNameDept);
                whereClauses.add(" (" + String.join("", tenantIsAccessible, internalCondition) + ") ");
                params.put("from" + paramName, compareValue1);
                params.put("to" + paramName, compareValue2);
            } else {
                Double compareValue = 0.0d;
                final Double filterValue = Double.parseDouble(String.valueOf(fieldValue));
                final Pair<Double, Integer> pairInfo = getDivisorInfoForByte(filterValue);
                Double div = pairInfo.getOne();
                Integer precisionFormat = pairInfo.getTwo();
                compareValue = filterValue / div;

                // This validation for Available & Used storage of tenant where
                // statistics does not exist
                final String internalCondition = MessageFormat.format("((ROUND({0}/{1}, {2}) {3} " + ":{4}) and "
                        + "({5} > 0))", fieldName, div.toString(), precisionFormat, action, paramName,
                        fieldNameDept);
                whereClauses.add(" (" + String.join("", tenantIsAccessible, internalCondition) + ") ");
                params.put(paramName, compareValue);
            }
            params.put("isInaccessibleState", Stateful.STATE.INACCESSIBLE.ordinal());
            params.put("remoteType", Tenant.TYPE.REMOTE_TENANT.ordinal());
            params.put("tenantUuids", connectedTenantUuidList);
            params.put("actualEnabledTenantIds", actualEnabledTenantIds);
            break;

        // Compares the sum of available and allocated-available storage, with the unit scaling and
        // positive-availability rule used for the used total.
        case AVAILABLESTORAGETOTAL:
            if (FilterCriterion.TYPE.BETWEEN.equals(criterion.getType())) {

                final Double filterValue1 = Double.parseDouble(String.valueOf(fieldValues.get(0)));
                final Double filterValue2 = Double.parseDouble(String.valueOf(fieldValues.get(1)));
                Double compareValue1 = 0.0d;
                Double compareValue2 = 0.0d;

                final Pair<Double, Integer> pairInfo = getDivisorInfoForByte(filterValue1);
                Double div = pairInfo.getOne();
                Integer precisionFormat = pairInfo.getTwo();
                compareValue1 = filterValue1 / div;
                compareValue2 = filterValue2 / div;
                final String internalCondition = MessageFormat
                        .format(" ((ROUND((ts.repositoryAvailableStorage + ts.repositoryAllocatedAvailableStorage)"
                                + " /{0}, {1}) {2} :from{3} AND :to{3}) And "
                                + "((ts.repositoryAllocatedAvailableStorage + ts.repositoryAvailableStorage) > 0))",
                                div.toString(), precisionFormat, action, paramName);
                whereClauses.add(" (" + String.join("", tenantIsAccessible, internalCondition) + ") ");
                params.put("from" + paramName, compareValue1);
                params.put("to" + paramName, compareValue2);
            } else {
                Double compareValue = 0.0d;
                final Double filterValue = Double.parseDouble(String.valueOf(fieldValue));
                final Pair<Double, Integer> pairInfo = getDivisorInfoForByte(filterValue);

                Double div = pairInfo.getOne();
                Integer precisionFormat = pairInfo.getTwo();
                compareValue = filterValue / div;

                final String internalCondition = MessageFormat.format(" ((ROUND((ts.repositoryAvailableStorage"
                        + " + ts.repositoryAllocatedAvailableStorage) /{0}, {1}) {2} :{3})" + " And "
                        + "((ts.repositoryAllocatedAvailableStorage +" + " ts.repositoryAvailableStorage) > " + "0))",
                        div.toString(), precisionFormat, action, paramName);
                whereClauses.add(" (" + String.join("", tenantIsAccessible, internalCondition) + ") ");
                params.put(paramName, compareValue);
            }
            params.put("isInaccessibleState", Stateful.STATE.INACCESSIBLE.ordinal());
            params.put("remoteType", Tenant.TYPE.REMOTE_TENANT.ordinal());
            params.put("tenantUuids", connectedTenantUuidList);
            params.put("actualEnabledTenantIds", actualEnabledTenantIds);
            break;
        // A null value adds no clause. Otherwise the value is bound as given and compared with the
        // stored type.
        case TYPE:
            if (fieldValue != null) {
                whereClauses.add(MessageFormat.format(" (tenant.type {0} :{1})", action, paramName));
                params.put(paramName, fieldValue);
            }
            break;

        // Matches tenants carrying any of the given label ids. The GROUP BY keeps a tenant with
        // several matching labels to one row.
        case LABELS:
            whereClauses.add("(lb.Labels_id IN (:" + paramName + "))");
            params.put(paramName, fieldValues);
            break;
        // Any other filter name aborts building the whole query.
        default:
            throw new FeatureNotSupportedException("unsupported filter: " + filterName);
        }
    }

    /**
     * Picks a binary unit divisor and a rounding precision so that a byte value becomes a small
     * number. Below 1 MiB, which includes zero and negative values, it uses 1024. Then it uses 1
     * MiB, then 1 GiB, each with precision 1. From 1 TiB up it uses 1 TiB, 1 PiB or 1 EiB, each
     * with precision 2. Example: 5242880 gives 1048576 and precision 1, so 5.0. A NaN fails every
     * comparison and keeps 1024 and 1.
     */
    protected Pair<Double, Integer> getDivisorInfoForByte(final Double value) {
        Double div = 1024d;
        Integer precisionFormat = 1;

        if (value < (1024 * 1024)) {
            div = 1024d;
            precisionFormat = 1;

        } else if (value < (1024 * 1024 * 1024)) {
            div = 1024 * 1024d;
            precisionFormat = 1;

        } else if (value >= (1024 * 1024 * 1024) && value < (1024 * 1024 * 1024 * 1024L)) {
            div = 1024 * 1024 * 1024d;
            precisionFormat = 1;

        } else if (value >= (1024 * 1024 * 1024 * 1024L) && value < (1024 * 1024 * 1024 * 1024L * 1024)) {
            div = 1024 * 1024 * 1024 * 1024L * 1d;
            precisionFormat = 2;

        } else if (value >= (1024 * 1024 * 1024 * 1024L * 1024) && value < (1024 * 1024 * 1024 * 1024L * 1024 * 1024)) {
            div = 1024 * 1024 * 1024 * 1024L * 1024 * 1d;
            precisionFormat = 2;

        } else if (value >= (1024 * 1024 * 1024 * 1024L * 1024 * 1024)) {
            div = 1024 * 1024 * 1024 * 1024L * 1024 * 1024 * 1d;
            precisionFormat = 2;
        }
        return new ImmutablePair<Double, Integer>(div, precisionFormat);
    }

    /**
     * Joins a condition with OR, or returns it alone when nothing has been collected yet. For
     * example, null and "A" give "A", and "A" and "B" give "A OR B". It adds no parentheses, so
     * callers wrap the result.
     */
    protected String setInternalWhere(String internalWhere, final String internalCondition) {
        internalWhere = internalWhere != null ? internalWhere.concat(" OR ").concat(internalCondition) : internalCondition;
        return internalWhere;
    }

    /**
     * Runs the full grouped query and counts the rows it returns, so every matching group is
     * loaded just to be counted. Each map entry is bound by name.
     */
    protected int getTotalCount(final String querySql, final Map<String, Object> params) {
        final Query query = sessionFactory.getCurrentSession().createSQLQuery(querySql);
        query.setCacheable(false);
        if (!params.isEmpty()) {
            params.forEach(query::setParameter);
        }
        return query.list().size();
    }

    /**
     * Uses the same binding as getTotalCount, then sets the row offset and limit. The transformer
     * turns each row of the template's columns into a TenantBasicInfoDto.
     */
    protected List<TenantBasicInfoDto> runQuery(final String sqlQuery, final Map<String, Object> params, final int start,
            final int count) {

        final Query query = sessionFactory.getCurrentSession().createSQLQuery(sqlQuery);
        query.setCacheable(false);
        if (!params.isEmpty()) {
            params.forEach(query::setParameter);
        }

        query.setFirstResult(start);
        query.setMaxResults(count);

        return query
                .setResultTransformer(new TenantStatisticResultTransformer(multitenancyService, multitenancyInfoService, lockService, dtoHelperService))
                .list();
    }

    /**
     * This is an entity query, not native SQL. It returns one [source, severity, count] row per
     * pair for the tenant's undismissed events, found by tenant uuid.
     */
    @Transactional(readOnly = true)
    @Override
    public List<Object[]> getCountAlarmSeverityBySource(final String tid) {
        return sessionFactory.getCurrentSession()
                .createQuery("SELECT source, severity, count(*) FROM TenantEvents "
                        + "WHERE tenant.uuid = :tid and dismissed = false GROUP BY source, severity")
                .setParameter("tid", tid).list();
    }

    /**
     * Sort Statistic status ASC, new tenant ASC, lastDataUpdated ASC to prioritize Get Tenant
     * statistic data
     */
    @Transactional(readOnly = true)
    @Override
    public Set<TenantDataCollectInfo> getSortedTenantDataCollectable() {
        // Tenants without any lastDataUpdated come first, then the earliest added, then the oldest
        // update. The converter reads columns by position: id, type, uuid, name, isEnabled, state,
        // lastDataUpdated.
        final String sQuery = "SELECT tenant.id as tenantId, tenant.type as tenantType, tenant.uuid as tenantUuid,"
                + " tenant.name as tenantName, state.isEnabled as isEnabled, state.state as tenantState,"
                + " ts.lastDataUpdated FROM Tenants as tenant LEFT JOIN TenantStatistics ts ON tenant.id = ts.TenantId "
                + "LEFT JOIN TenantStateInfo as state ON tenant.stateInfoId = state.id ORDER BY "
                + "CASE WHEN ts.LastDataUpdated IS NULL THEN 0 ELSE 1 END ASC, tenant.added ASC,"
                + " ts.LastDataUpdated ASC ";
        final NativeQuery nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(sQuery);
        final List<Object[]> dataList = nativeQuery.list();

        // The LinkedHashSet keeps the SQL order. Tenants that the converter rejects come back as
        // null and are dropped.
        return CollectionUtils.emptyIfNull(dataList).stream().map(this::convertResultToTenantDataCollectInfo)
                .filter(Objects::nonNull).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private TenantDataCollectInfo convertResultToTenantDataCollectInfo(final Object[] result) {
        final Long id = TransformDataUtils.convertToLongValue(result[0]);
        final String tenantUuid = (String) result[2];
        // Type and state are stored as ordinals and are turned back into enum constants by index.
        final boolean remoteTenant = Tenant.TYPE.REMOTE_TENANT == Tenant.TYPE.values()[(int) result[1]];
        final boolean storedEnabled = result[4] != null
                ? TransformDataUtils.convertToBooleanValue(result[4]) : false;
        // enabled only if both the stored flag and MultitenancyInfoService report the tenant as enabled
        final boolean physicallyEnabled = MultitenancyInfoService.isEnabled(tenantUuid);
        final boolean isEnabled = storedEnabled && physicallyEnabled;
        final ApiConstants.STATE state = ApiConstants.STATE.values()[(int) result[5]];

        // Tenants that the collect service reports as unavailable, judged from uuid, remote flag,
        // combined enabled flag and inaccessible state, are skipped by returning null.
        if (mtDataCollectService.isTenantUnavailable(tenantUuid, remoteTenant, isEnabled,
                ApiConstants.STATE.INACCESSIBLE == state)) {
            return null;
        }

        return new TenantDataCollectInfo(id, tenantUuid,
                InventoryTypeService.toVid(ResourceConstants.TYPE.TENANT, id), (String) result[3],
                remoteTenant, isEnabled, state, TransformDataUtils.convertToDateTimeValue(result[6]), false);
    }

    /**
     * Builds a safe ORDER BY clause from the filter's sort parameters. Only the first
     * sort column is used. Sort values are validated against a whitelist to prevent
     * SQL injection via sort parameters.
     */
    protected String buildSafeOrderClause(final Filter filter) {
        // Missing sorts, missing directions or a blank first sort name give the default ts.id
        // ascending.
        if (filter == null || CollectionUtils.isEmpty(filter.getSorts())
                || CollectionUtils.isEmpty(filter.getSortsAsc())) {
            return " ORDER BY ts.id asc";
        }
        final String requested = filter.getSorts().get(0);
        // Only an explicit TRUE as the first direction sorts ascending. False or null sorts
        // descending.
        final boolean asc = Boolean.TRUE.equals(filter.getSortsAsc().get(0));
        if (requested == null || requested.trim().isEmpty()) {
            return " ORDER BY ts.id asc";
        }

        // Validate against whitelist -> derive the canonical SQL column
        final String safeSortColumn = FilterUtils.validateAndResolveSortColumn(
                TenantStatisticsFilter.getSortableMap(), requested, null);
        final String direction = asc ? "asc" : "desc";

        if (safeSortColumn == null) {
            // Unknown / blocked sort -> fall back to stable default order
            return " ORDER BY ts.id asc";
        }
        // Special case: tenantName sorts on tenant.name
        if (TenantStatisticsFilter.TENANTNAME.getField().equalsIgnoreCase(requested)) {
            return " ORDER BY LOWER(tenant.name) " + direction;
        }
        // Special case: type sorts on tenant.type; secondary tiebreak on ts.id
        if (TenantStatisticsFilter.TYPE.getField().equalsIgnoreCase(requested)) {
            return " ORDER BY tenant.type " + direction + ", ts.id asc";
        }
        // Statistic columns (ts.*): apply secondary tiebreak on ts.id for stable ordering
        return " ORDER BY " + safeSortColumn + " " + direction + ", ts.id asc";
    }

    /**
     * Moves lastDataUpdated forward only: a non-null value is written when the stored value is
     * null or older, and a null value clears a stored one. It returns whether any row changed. For
     * example, stored 1000 and value 900 leaves the row unchanged and returns false. A tenant
     * without a statistics row always gives false.
     */
    @Transactional
    @Override
    public boolean updateLastDataUpdated(final Long tenantId, final DateTime value) {
        final Session session = sessionFactory.getCurrentSession();
        final String sql;
        final org.hibernate.query.Query<?> query;

        if (value != null) {
            sql = "UPDATE TenantStatistics SET lastDataUpdated = :val "
                    + "WHERE tenantId = :tenantId "
                    + "  AND (lastDataUpdated IS NULL OR lastDataUpdated < :val)";
            // The time is stored as epoch milliseconds, so the older-than check compares numbers.
            query = session.createSQLQuery(sql).setParameter("tenantId", tenantId)
                    .setParameter("val", value.getMillis());
        } else {
            sql = "UPDATE TenantStatistics SET lastDataUpdated = NULL "
                    + "WHERE tenantId = :tenantId AND lastDataUpdated IS NOT NULL";
            query = session.createSQLQuery(sql).setParameter("tenantId", tenantId);
        }
        final int rows = query.executeUpdate();
        return rows > 0;
    }

}
