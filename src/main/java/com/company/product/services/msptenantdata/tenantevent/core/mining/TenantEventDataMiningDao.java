/*
 * Reads and maintains tenant event rows in TenantEvents, and master-tenant rows in Events, through
 * native SQL and HQL on the current Hibernate session. For listing, extractRequest and its helpers
 * turn Filter criteria into WHERE fragments and named parameters. getTenantEventsByCriteria then
 * joins the tenant and master branches with UNION ALL, counts each branch on its own, and sorts
 * and pages the union into TenantEventDto objects. Removal in this class never deletes a row; it
 * sets every column except id to NULL, leaving a placeholder like those prepareEmptyData inserts
 * and getEmptyTenantEventIdList finds. Dismissal selects matching ids first and then marks them in
 * a second statement.
 */
package com.company.product.services.msptenantdata.tenantevent.core.mining;

import com.company.product.api.services.msptenantdata.tenantevent.dto.TenantEventDto;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.model.EventFilter;
import com.company.product.services.event.facade.EventDtoHelperService;
import com.company.product.services.msptenantdata.core.operation.MtDataCollectService;
import com.company.product.services.msptenantdata.tenantevent.core.mining.dto.TenantEventResultTransformer;
import com.company.product.services.msptenantdata.tenantevent.core.mining.integration.TenantEventDataMiningIntegration;
import com.company.product.services.msptenantdata.tenantevent.core.model.TenantEventsFilter;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.RenderingUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.NativeQuery;
import org.hibernate.type.LongType;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Transactional;

/**
 * DAO class for querying and maintaining tenant event data
 */
public abstract class TenantEventDataMiningDao implements TenantEventDataMiningIntegration {

    /**
     * Gives the current session for every query here; prepareEmptyData is the only method that
     * works on a JDBC connection passed in by the caller.
     */
    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Passed, with the two multitenancy services, into each TenantEventResultTransformer that
     * runQuery creates to map result rows.
     */
    @Autowired
    private EventDtoHelperService eventDtoHelperService;

    @Autowired
    private MultitenancyService multitenancyService;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    /**
     * Checked before each query to decide whether its SQL and parameters are logged.
     */
    @Autowired
    private MtDataCollectService mtDataCollectService;

    /**
     * Gets the debug query logs, warnings for user ids that fail to parse, and progress messages
     * from prepareEmptyData.
     */
    @Autowired
    @Qualifier("AlerterMtDataCollect")
    protected Alerter alerter;

    /**
     * Upper bound on the tenant rows the list query collects; see TENANT_EVENT_COUNT_SQL for when
     * this value is read.
     */
    protected static int MAX_TE_COLLECT = 10000;

    /**
     * Number of eventIds fetched per page in removeNotExistTenantEventInTenant.
     */
    private static final int BATCH_SIZE_UPDATE = 1000;

    private static final String TENANT_EVENT_FROM_SQL = " FROM TenantEvents as te LEFT JOIN TENANTS as t ON te.tenantId = t.id LEFT JOIN TENANTSTATEINFO as state ON t.id = state.id ";

    /**
     * Opens a parenthesised subquery that getTenantEventsByCriteria closes after adding ORDER BY
     * and LIMIT, so the tenant branch keeps its own LIMIT inside the UNION ALL. Its column list
     * and order must match EVENT_SELECT_SQL column for column.
     */
    protected static final String TENANT_EVENT_SELECT_SQL = "( SELECT te.id, te.eventId, te.eventName, te.type, te.severity, te.source, te.dismissible, "
                                                                + "te.added, te.updated, te.tenantId, t.name as tenantName, te.initiatedById, te.title, te.description,"
                                                                + " t.uuid, te.dismissed, t.type as tenantConnectionType, state.isEnabled as isEnabled, state.state as tenantState, LOWER(t.name) as tenantNameLower " +
                                                                " FROM TenantEvents as te LEFT JOIN TENANTS as t ON te.tenantId = t.id LEFT JOIN TENANTSTATEINFO as state ON t.id = state.id ";

    /**
     * Built once, when the class is initialised, from the value MAX_TE_COLLECT has then, 10000.
     * LEAST caps the tenant count at the same number of rows that the subquery's LIMIT lets
     * through. A later assignment to MAX_TE_COLLECT would change that LIMIT but not this string.
     */
    protected static final String TENANT_EVENT_COUNT_SQL = new StringBuilder("SELECT LEAST(COUNT(te.id), ")
                                                                    .append(MAX_TE_COLLECT)
                                                                    .append(")")
                                                                    .append(" FROM TenantEvents as te LEFT JOIN TENANTS as t ON te.tenantId = t.id LEFT JOIN TENANTSTATEINFO as state ON t.id = state.id ")
                                                                    .toString();

    private static final String EVENT_FROM_SQL = " FROM Events as e ";

    /**
     * Shapes master-tenant rows from Events into the same columns as the tenant branch, as UNION
     * ALL requires. Tenant-only columns become NULL ids, the fixed name 'Master Tenant', '0'
     * placeholders and an enabled flag of true.
     */
    protected static final String EVENT_SELECT_SQL = "SELECT CAST(null as bigint) as id, e.id as eventId, e.name as eventName, e.type, e.severity, e.source, "
                                                             + "e.dismissible, e.added, e.updated, CAST(null as bigint) as tenantId, 'Master Tenant' as tenantName, "
                                                             + "e.triggeredbyuserid as initiatedById, e.title, e.description, '0' as uuid, e.dismissed, '0' as tenantConnectionType, " +
                                                                "CAST('True' AS boolean) as isEnabled, '0' as tenantState, LOWER('Master Tenant') as tenantNameLower " +
                                                             " FROM Events as e ";

    protected static final String EVENT_COUNT_SQL = "SELECT count(e.id)  FROM Events as e ";

    /**
     * :ids is bound to a collection of row ids; dismissed is set from the string literal 'true'.
     */
    protected static final String SQL_MAIN_QUERY_UPDATE_TEMPLATE = " UPDATE TenantEvents SET dismissed = 'true' WHERE id in :ids ";

    /**
     * Selects only row ids; dismissTenantEventsWithCriteria adds the WHERE, built from the tenant
     * branch's te and t column names.
     */
    protected static final String SQL_SUB_QUERY_DELETE_TEMPLATE = " SELECT te.id FROM TenantEvents as te LEFT JOIN TENANTS as t ON te.tenantId = t.id ";

    /**
     * Builds the master branch only when eventFilter is non-null, and adds the tenant branch's
     * WHERE only when tenantEventFilter is non-null. Each branch has its own list SQL, count SQL
     * and parameter map. Counting can then run each branch alone, while listing runs the merged
     * union.
     */
    @Override
    @Transactional(readOnly = true)
    public ListResult getTenantEventsByCriteria(Filter tenantEventFilter, Filter eventFilter, Collection<String> connectedTenantUuidList, Set<Long> actualEnabledTenantIds) {
        StringBuilder eventQueryBuilder = new StringBuilder(EVENT_SELECT_SQL);
        StringBuilder eventCountQueryBuilder = new StringBuilder(EVENT_COUNT_SQL);

        StringBuilder tenantEventQueryBuilder = new StringBuilder(TENANT_EVENT_SELECT_SQL);
        StringBuilder tenantEventCountQueryBuilder = new StringBuilder(TENANT_EVENT_COUNT_SQL);

        StringBuilder unionQueryBuilder = new StringBuilder();
        Map<String, Object> unionQueryParams = new HashMap<>();

        Map<String, Object> eventQueryParams = new HashMap<>();
        // Kept apart from the tenant map because both branches can bind parameters with the same
        // names.
        if (eventFilter != null) {

            List<String> whereClauses = new ArrayList<>();
            for (FilterCriterion criterion : eventFilter.getCriteria()) {
                extractRequest(criterion, whereClauses, eventQueryParams, true);
            }
            // Dismissed events are always excluded, with or without criteria.
            String whereCondition = " WHERE (e.DISMISSED = false)" + (whereClauses.isEmpty() ? "" : " AND " + StringUtils.joinWith(" AND ", whereClauses.toArray()));
            eventQueryBuilder.append(whereCondition);
            eventCountQueryBuilder.append(whereCondition);

            // Only addSearchFilter puts text into the map, and for master rows it adds no clause.
            // The search condition is therefore appended here to both the list SQL and the count
            // SQL.
            if (!Objects.isNull(eventQueryParams.get("text"))) {
                String searchText = " AND (lower(e.description) like :text OR lower(e.title) like :text ) ";
                eventQueryBuilder.append(searchText);
                eventCountQueryBuilder.append(searchText);
            }
        }

        Map<String, Object> tenantEventQueryParams = new HashMap<>();
        if (tenantEventFilter != null) {

            List<String> whereClauses = new ArrayList<>();
            for (FilterCriterion criterion : tenantEventFilter.getCriteria()) {
                extractRequest(criterion, whereClauses, tenantEventQueryParams, false);
            }
            // These conditions are always appended. They keep enabled tenants listed in
            // actualEnabledTenantIds that are not inaccessible, and remote tenants only when
            // their uuid is in connectedTenantUuidList.
            String whereCondition = "WHERE te.tenantId is not null and te.dismissed = false and ((state.isEnabled = true and te.tenantId in (:actualEnabledTenantIds)) and (state.state != :isInaccessibleState) and (t.type != :remoteType or (t.type = :remoteType and t.uuid in (:tenantUuids)))) "
                    + (whereClauses.isEmpty() ? "" : "AND " + StringUtils.joinWith(" AND ", whereClauses.toArray()));
            tenantEventQueryBuilder.append(whereCondition);
            tenantEventCountQueryBuilder.append(whereCondition);
            // Bound on every tenant query because the fixed condition above always refers to these
            // four names; state and tenant type are compared as enum ordinals.
            tenantEventQueryParams.put("isInaccessibleState", Stateful.STATE.INACCESSIBLE.ordinal());
            tenantEventQueryParams.put("remoteType", Tenant.TYPE.REMOTE_TENANT.ordinal());
            tenantEventQueryParams.put("tenantUuids", connectedTenantUuidList);
            tenantEventQueryParams.put("actualEnabledTenantIds", actualEnabledTenantIds);

            // The tenant search also matches the tenant name. It sits beside the clause
            // addSearchFilter already added from the criterion.
            if (!Objects.isNull(tenantEventQueryParams.get("text"))) {
                String searchText = " AND (lower(te.description) like :text OR lower(te.title) like :text OR lower(t.name) like :text ) ";
                tenantEventQueryBuilder.append(searchText);
                tenantEventCountQueryBuilder.append(searchText);
            }
        }

        // Ordering inside the subquery decides which rows survive the LIMIT: the most recently
        // updated ones.
        tenantEventQueryBuilder.append(" ORDER BY updated DESC ");
        tenantEventQueryBuilder.append(" LIMIT " + MAX_TE_COLLECT);
        // Closes the parenthesis opened in TENANT_EVENT_SELECT_SQL.
        tenantEventQueryBuilder.append(" ) ");

        // When both filters are given, the parameters share one map; a tenant parameter whose name
        // the event branch also uses, such as text, start, end or TYPE, is renamed in the tenant SQL.
        if (eventFilter != null && tenantEventFilter != null) {
            unionQueryBuilder.append(putTenantEventParams(tenantEventQueryBuilder.toString(), tenantEventQueryParams,
                    eventQueryParams, unionQueryParams));
            unionQueryBuilder.append(" UNION ALL ");
            unionQueryBuilder.append(eventQueryBuilder);
            unionQueryParams.putAll(eventQueryParams);
        } else if (eventFilter != null) {
            unionQueryBuilder.append(eventQueryBuilder);
            unionQueryParams.putAll(eventQueryParams);
        } else {
            // Reached when only the tenant filter is given and also when neither filter is; with
            // neither, the tenant SQL has no WHERE at all.
            unionQueryBuilder.append(tenantEventQueryBuilder);
            unionQueryParams.putAll(tenantEventQueryParams);
        }

        int totalCount;
        if (eventFilter != null && tenantEventFilter != null) {
            // Each count runs with its own branch's parameter map, so the te_ renaming done for
            // the union does not apply here. Example: 3 matching master events and 25000 matching
            // tenant events give 3 + 10000 = 10003, since LEAST caps the tenant part.
            totalCount = getTotalCount(eventCountQueryBuilder.toString(), eventQueryParams) + getTotalCount(tenantEventCountQueryBuilder.toString(), tenantEventQueryParams);
        } else if (eventFilter != null) {
            totalCount = getTotalCount(eventCountQueryBuilder.toString(), eventQueryParams);
        } else {
            totalCount = getTotalCount(tenantEventCountQueryBuilder.toString(), tenantEventQueryParams);
        }
        // Skips the list query when nothing matches.
        if (totalCount == 0) {
            return new ListResult(0, Collections.emptyList());
        }

        // Sorting and paging come from the tenant filter when there is one, else from the event
        // filter. Only the first sort key and its direction are used, and asc stays false when
        // either list is empty.
        Filter filterFinal = tenantEventFilter != null ? tenantEventFilter : eventFilter;
        String requestedSort = null;
        boolean asc = false;

        if (filterFinal != null && CollectionUtils.isNotEmpty(filterFinal.getSorts()) && CollectionUtils.isNotEmpty(filterFinal.getSortsAsc())) {
            requestedSort = filterFinal.getSorts().get(0);
            asc = filterFinal.getSortsAsc().get(0);
        }

        // Only a column resolved through the sortable map goes into the SQL text, never the
        // requested name itself. A null result, which is also the default passed here, leads to
        // ordering by added DESC.
        String safeSortColumn = FilterUtils.validateAndResolveSortColumn(TenantEventsFilter.getSortableMap(), requestedSort, null);

        if (safeSortColumn == null) {
            unionQueryBuilder.append(" ORDER BY added DESC ");
        } else if (TenantEventsFilter.isTwoLevelSort(safeSortColumn)) {
            // Two-level sorts order by the requested column first, then by added.
            unionQueryBuilder.append(" ORDER BY ").append(safeSortColumn).append(asc ? " ASC" : " DESC").append(", added DESC");
        } else {
            unionQueryBuilder.append(" ORDER BY ").append(safeSortColumn).append(asc ? " ASC" : " DESC");
        }

        // start and count page the whole union through setFirstResult and setMaxResults in
        // runQuery.
        List<TenantEventDto> results = runQuery(unionQueryBuilder.toString(), unionQueryParams, filterFinal.getStart(), filterFinal.getCount());

        return new ListResult(totalCount, results);
    }

    /**
     * Turns one criterion into WHERE fragments. An AND or OR criterion adds a single parenthesised
     * group that joins its children with that operator. Its children are handled as single
     * criteria, so a group inside a group is not expanded again. hasFilterByMasterTenant picks
     * Events column names over TenantEvents ones.
     */
    protected void extractRequest(FilterCriterion criterion, List<String> whereClauses, Map<String, Object> params, boolean hasFilterByMasterTenant) {
        if (criterion.getType() == FilterCriterion.TYPE.AND || criterion.getType() == FilterCriterion.TYPE.OR) {
            List<String> internalWhereClauses = new ArrayList<>();
            for (FilterCriterion internalCriterion : criterion.getCriteria()) {
                if (hasFilterByMasterTenant) {
                    extractSingleRequestByEvent(internalCriterion, internalWhereClauses, params);
                } else {
                    extractSingleRequest(internalCriterion, internalWhereClauses, params);
                }
            }

            String subQuery = StringUtils.joinWith(criterion.getType() == FilterCriterion.TYPE.AND ? " AND " : " OR ",
                internalWhereClauses.toArray());
            whereClauses.add("(" + subQuery + ")");
        } else {
            if (hasFilterByMasterTenant) {
                extractSingleRequestByEvent(criterion, whereClauses, params);
            } else {
                extractSingleRequest(criterion, whereClauses, params);
            }
        }
    }

    /**
     * Handles a tenant-side criterion, chosen by its TenantEventsFilter. The fragment is built
     * over te and t columns, and the value is bound under the filter's enum name. Any filter not
     * listed throws FeatureNotSupportedException.
     */
    private void extractSingleRequest(FilterCriterion criterion, List<String> whereClauses, Map<String, Object> params) {
        String fieldName = criterion.getName();
        Object fieldValue = criterion.getValue();
        List<Object> fieldValues = criterion.getValues();
        TenantEventsFilter filterName = TenantEventsFilter.getByValue(fieldName);
        String action = FilterUtils.convertToHqlKeyword(criterion.getType());
        switch (filterName) {
            case TYPE:
                // MessageFormat puts the keyword for the criterion type in {0} and the parameter
                // name in {1}, giving " (te.type <keyword> :TYPE)".
                whereClauses.add(MessageFormat.format(" (te.type {0} :{1})", action, filterName.name()));
                params.put(filterName.name(), fieldValue);
                break;
            case SOURCE:
            case DISMISSIBLE:
            case DISMISSED:
            case SEVERITY:
                addGenericFilter(criterion, whereClauses, params);
                break;
            case TENANT:
                // TENANT matches tenant uuids and binds the whole value list, not the single
                // value.
                whereClauses.add(MessageFormat.format(" (t.uuid {0} :{1})", action, filterName.name()));
                params.put(filterName.name(), fieldValues);
                break;
            case UPDATED:
                addUpdateFilter(criterion, whereClauses, params, "te.updated");
                break;
            case DESCRIPTION:
                addSearchFilter(criterion, whereClauses, params, false);
                break;
            case USER:
                addUserEventFilter(criterion, whereClauses, params, "te.initiatedById");
                break;
            default:
                throw new FeatureNotSupportedException("unsupported filter: " + filterName);
        }
    }

    /**
     * Master-side counterpart over Events columns, chosen by EventFilter instead of
     * TenantEventsFilter.
     */
    protected void extractSingleRequestByEvent(FilterCriterion criterion, List<String> whereClauses, Map<String, Object> params) {
        String fieldName = criterion.getName();
        EventFilter filterName = EventFilter.getByValue(fieldName);

        String action = FilterUtils.convertToHqlKeyword(criterion.getType());
        List<Object> fieldValues = criterion.getValues();
        switch (filterName) {
            case TYPE:
                whereClauses.add(MessageFormat.format(" (e.type {0} :{1})", action, filterName.name()));
                // The criterion value must be a PlatformEventConstants.TYPE, or the cast throws
                // ClassCastException; its ordinal is bound.
                params.put(filterName.name(), ((PlatformEventConstants.TYPE) criterion.getValue()).ordinal());
                break;
            case SOURCE:
            case DISMISSIBLE:
            case DISMISSED:
                // addGenericFilter still takes the parameter name from TenantEventsFilter, and it
                // uses the criterion name as the column.
                addGenericFilter(criterion, whereClauses, params);
                break;
            case SEVERITY:
                List<Object> values = new ArrayList<>();
                for (Object v : fieldValues) {
                    // Each value's string form must equal a SEVERITY constant name, or
                    // Enum.valueOf throws IllegalArgumentException. Example: the names of the
                    // first and third constants bind [0, 2].
                    values.add(Enum.valueOf(PlatformEventConstants.SEVERITY.class, String.valueOf(v)).ordinal());
                }
                // Here the criterion name is written straight into the SQL as the column.
                whereClauses.add(MessageFormat.format("({0} {1} :{2})", fieldName, action, filterName.name()));
                params.put(filterName.name(), values);
                break;
            case USER:
                addUserEventFilter(criterion, whereClauses, params, "e.triggeredByUserId");
                break;
            case UPDATED:
                addUpdateFilter(criterion, whereClauses, params, "e.updated");
                break;
            case DESCRIPTION:
                addSearchFilter(criterion, whereClauses, params, true);
                break;
            default:
                throw new FeatureNotSupportedException("unsupported filter: " + filterName);
        }
    }

    /**
     * Adds a user filter on userIdFieldName, but only in multitenancy mode on the master tenant.
     * Otherwise it adds no clause and binds nothing, so the criterion has no effect. The value -1
     * in the list asks for events whose user is deleted or missing from Users.
     */
    private void addUserEventFilter(FilterCriterion criterion, List<String> whereClauses, Map<String, Object> params, String userIdFieldName) {
        String fieldName = criterion.getName();
        List<Object> rawFieldValues = criterion.getValues();

        // Strings are parsed and numbers are narrowed to long. Values of any other type are
        // dropped without a warning. Unparseable strings are warned about and dropped, so one bad
        // id does not fail the query.
        List<Long> fieldValues = rawFieldValues.stream()
                .map(v -> {
                    try {
                        if (v instanceof String) {
                            return Long.parseLong((String) v);
                        } else if (v instanceof Number) {
                            return ((Number) v).longValue();
                        }
                        return null;
                    } catch (Exception ex) {
                        alerter.warn("Invalid triggeredByUserId value ignored: " + v);
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        EventFilter.getByValue(fieldName);
        String action = FilterUtils.convertToHqlKeyword(criterion.getType());

        boolean hasDeletedUser = fieldValues.contains(-1L);
        boolean isMasterTenantEnabled = MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant();
        List<Long> validUserIds = fieldValues.stream()
                .filter(id -> id != -1L)
                .collect(Collectors.toList());

        if (isMasterTenantEnabled) {
            // Example: values ["5", "-1"] become [5, -1], so the listed-id clause is bound to [5]
            // and ORed with the deleted-or-missing-user clause.
            if (hasDeletedUser && fieldValues.size() > 1) {
                // {0} appears several times and MessageFormat puts the column in each place. The
                // DELETED ordinal is written into the SQL text rather than bound.
                String clauseInc =
                    MessageFormat.format("(({0} in (select us.id from Users as us where us.state = {1})) or ({0} not in (select us.id from Users as us) and {0} != 0)) and {0} != -1",
                        userIdFieldName,
                        User.STATE.DELETED.ordinal());
                whereClauses.add(MessageFormat.format("(({0} {1} :{2}) or {3})", userIdFieldName, action, fieldName, clauseInc));
                params.put(fieldName, validUserIds);
            } else if (hasDeletedUser && fieldValues.size() == 1) {
                whereClauses.add(MessageFormat.format(
                    "(({0} in (select us.id from Users as us where us.state = {1})) or ({0} not in (select us.id from Users as us) and {0} != 0)) and {0} != -1",
                    userIdFieldName,
                    User.STATE.DELETED.ordinal()));
            } else {
                // Without -1 the list is bound as parsed; an empty list still yields this clause.
                whereClauses.add(MessageFormat.format("({0} {1} :{2})", userIdFieldName, action, fieldName));
                params.put(fieldName, fieldValues);
            }
        }
    }

    /**
     * Binds the lower-cased value wrapped in % under text, e.g. "Disk" becomes "%disk%". For
     * master-tenant events no clause is added here, and getTenantEventsByCriteria appends the
     * condition itself.
     */
    private void addSearchFilter(FilterCriterion criterion, List<String> whereClauses, Map<String, Object> params, boolean isSearchingMasterTenantEvents) {
        Object fieldValue = criterion.getValue();
        String action = FilterUtils.convertToHqlKeyword(criterion.getType());
        if (!isSearchingMasterTenantEvents) {
            // The single :text parameter serves all three comparisons.
            whereClauses.add(MessageFormat.format("(lower(title) {0} :{1} or lower(description) {0} :{1} or lower(name) {0} :{1})", action, "text"));
        }
        params.put("text", "%" + String.valueOf(fieldValue).toLowerCase() + "%");
    }

    /**
     * With a value list, its first two DateTime entries give a range: the start of the first day
     * (00:00:00.000) and the end of the second day (23:59:59.999), each in its DateTime's zone.
     * Otherwise a single DateTime compares with updated, and with neither nothing is added. Epoch
     * milliseconds are bound as strings. The names start, end and updated are the same in both
     * branches, which is why putTenantEventParams renames them in the union.
     */
    private void addUpdateFilter(FilterCriterion criterion, List<String> whereClauses, Map<String, Object> params, String fieldName) {
        String action = FilterUtils.convertToHqlKeyword(criterion.getType());
        if (!CollectionUtils.isEmpty(criterion.getValues())) {
            DateTime start = ((DateTime) criterion.getValues().get(0)).millisOfDay().withMinimumValue();
            DateTime end = ((DateTime) criterion.getValues().get(1)).millisOfDay().withMaximumValue();
            whereClauses.add(MessageFormat.format("({0} {1} :{2} and :{3})", fieldName, action, "start", "end"));
            params.put("start", String.valueOf(start.getMillis()));
            params.put("end", String.valueOf(end.getMillis()));
        } else if (criterion.getValue() != null) {
            DateTime value = (DateTime)criterion.getValue();
            whereClauses.add(MessageFormat.format("({0} {1} :{2})", fieldName, action, "updated"));
            params.put("updated", String.valueOf(value.getMillis()));
        }
    }

    /**
     * Uses the criterion name as the column and the TenantEventsFilter name as the parameter. It
     * binds the single value when one is set, else the list of values.
     */
    private void addGenericFilter(FilterCriterion criterion, List<String> whereClauses, Map<String, Object> params) {
        String fieldName = criterion.getName();
        List<Object> fieldValues = criterion.getValues();
        Object fieldValue = criterion.getValue();
        TenantEventsFilter filterName = TenantEventsFilter.getByValue(fieldName);

        String action = FilterUtils.convertToHqlKeyword(criterion.getType());
        whereClauses.add(MessageFormat.format("({0} {1} :{2})", fieldName, action, filterName.name()));
        params.put(filterName.name(), fieldValue != null ? fieldValue : fieldValues);
    }

    /**
     * added is read as epoch milliseconds, since its text is parsed with Long.parseLong into a
     * DateTime. Returns null when no row comes back or the maximum is NULL, e.g. for a tenant with
     * no rows.
     */
    @Override
    @Transactional(readOnly = true)
    public DateTime getLatestDateTime(Long tenantId) {
        String sQuery = "Select Max(added) from TenantEvents where tenantId = :tenantId";
        NativeQuery nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(sQuery).setParameter("tenantId", tenantId);
        List result = nativeQuery.list();
        if (result.size() > 0 && result.get(0) != null) {
            return new DateTime(Long.parseLong(String.valueOf(result.get(0))));
        }
        return null;
    }

    /**
     * Returns (newest added, oldest added), but the oldest is NULL when the tenant has exactly
     * limit rows. Example: with limit 500, a tenant with 500 rows gives (max, null) and one with
     * 120 rows gives (max, min). A NULL column becomes a null element of the pair.
     */
    @Override
    @Transactional(readOnly = true)
    public Pair<DateTime, DateTime> getLatestAndOldestDateTime(Long tenantId, int limit) {
        String sQuery = "SELECT " +
            "    MAX(added), " +
            "    CASE WHEN (SELECT COUNT(*) FROM TenantEvents WHERE tenantId = :tenantId) = :limit " +
            "         THEN NULL " +
            "         ELSE MIN(added) " +
            "    END " +
            "FROM TenantEvents WHERE tenantId = :tenantId";
        NativeQuery nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(sQuery).setParameter("tenantId", tenantId).setParameter("limit", limit);
        List<Object[]> result = nativeQuery.list();
        if (!result.isEmpty() && result.get(0) != null) {
            Object[] row = result.get(0);
            DateTime maxDate = row[0] != null ? new DateTime(Long.parseLong(row[0].toString())) : null;
            DateTime minDate = row[1] != null ? new DateTime(Long.parseLong(row[1].toString())) : null;
            return new ImmutablePair<>(maxDate, minDate);
        }
        return null;
    }

    /**
     * Runs a count query that must return one numeric value, then narrows it to int. Every map
     * entry is bound by name, so the map must hold exactly the parameters the SQL names.
     */
    protected int getTotalCount(String querySql, Map<String, Object> params) {
        if (mtDataCollectService.isEnabledDebugMode()) {
            alerter.info(MessageFormat.format(
                "Execute query: {0}, params={1}",
                com.company.product.utils.StringUtils.toStringInline(querySql),
                com.company.product.utils.CollectionUtils.toString(params)));
        }
        Query query = sessionFactory.getCurrentSession().createSQLQuery(querySql);
        query.setCacheable(false);
        if (!params.isEmpty()) {
            params.forEach(query::setParameter);
        }
        return ((Number)(query.uniqueResult())).intValue();
    }

    /**
     * Binds all parameters, applies start as the first row and count as the page size, then maps
     * each row to a TenantEventDto through TenantEventResultTransformer.
     */
    protected List<TenantEventDto> runQuery(String sqlQuery, Map<String, Object> params, int start, int count) {
        if (mtDataCollectService.isEnabledDebugMode()) {
            alerter.info(MessageFormat.format(
                "Execute query: {0}, start={1}, count={2}, params={3}",
                com.company.product.utils.StringUtils.toStringInline(sqlQuery),
                start,
                count,
                com.company.product.utils.CollectionUtils.toString(params)));
        }
        Query query = sessionFactory.getCurrentSession().createSQLQuery(sqlQuery);
        query.setCacheable(false);
        if (!params.isEmpty()) {
            params.forEach(query::setParameter);
        }
        query.setFirstResult(start);
        query.setMaxResults(count);

        return query.setResultTransformer(
            new TenantEventResultTransformer(
                eventDtoHelperService,
                multitenancyService, multitenancyInfoService)).list();
    }

    /**
     * Used for id-only queries: each result row must be a single number, and it is returned as a
     * Long in query order.
     */
    private List<Long> runQueryReturnTenantEvents(String sqlQuery, Map<String, Object> params) {
        if (mtDataCollectService.isEnabledDebugMode()) {
            alerter.info(MessageFormat.format("Execute query: {0}, params={1}",
                com.company.product.utils.StringUtils.toStringInline(sqlQuery),
                com.company.product.utils.CollectionUtils.toString(params)));
        }
        Query query = sessionFactory.getCurrentSession().createSQLQuery(sqlQuery);
        query.setCacheable(false);
        if (!params.isEmpty()) {
            params.forEach(query::setParameter);
        }
        List dataList = query.list();

        List<Long> list = new ArrayList<>(dataList.size());
        for (Object obj : dataList) {
            list.add(((Number) obj).longValue());
        }
        return list;
    }

    /**
     * Selects the ids of dismissible tenant events that match the criteria, then marks them
     * dismissed in one UPDATE. Both steps share one transaction. rollbackFor = Throwable makes
     * checked exceptions roll back too, so ids are never left half-marked.
     */
    @Override
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void dismissTenantEventsWithCriteria(Filter filter) {
        StringBuilder queryBuilder = new StringBuilder(SQL_SUB_QUERY_DELETE_TEMPLATE);
        List<String> whereClauses = new ArrayList<>();
        Map<String, Object> params = new HashMap<>();

        // Criteria use tenant-side column names, so only filters that extractSingleRequest accepts
        // work here.
        for (FilterCriterion criterion : filter.getCriteria()) {
            extractRequest(criterion, whereClauses, params, false);
        }
        queryBuilder.append(" WHERE te.dismissible = true ");
        if (CollectionUtils.isNotEmpty(whereClauses)) {
            // Criteria are added only when at least one criterion produced a clause; with
            // none, every dismissible row's id is selected.
            queryBuilder.append(" AND ");
            queryBuilder.append(StringUtils.joinWith(" AND ", whereClauses.toArray()));
        }

        // step 1: run query to get TenantEvents
        List<Long> candidateTenantEventIds = runQueryReturnTenantEvents(queryBuilder.toString(), params);

        // Returning early avoids an UPDATE with an empty id list.
        if (CollectionUtils.isEmpty(candidateTenantEventIds)) {
            return;
        }

        // step 2: mark them as dismissed
        Query query = sessionFactory.getCurrentSession().createSQLQuery(SQL_MAIN_QUERY_UPDATE_TEMPLATE);
        query.setParameter("ids", candidateTenantEventIds);
        query.executeUpdate();
    }

    @Override
    @Transactional(readOnly = true)
    public List<Long> getEmptyTenantEventIdList(int batchSize) {
        // HQL over the mapped entity, not the table: it finds placeholder rows with no eventId and
        // no tenant, such as those from prepareEmptyData or from the remove methods. They come
        // oldest id first, at most batchSize of them.
        String hql = "select a.id from TenantEvents a  where a.eventId is null and a.tenant is null order by a.id asc, a.added asc ";
        Query query = sessionFactory.getCurrentSession().createQuery(hql).setMaxResults(batchSize);
        return query.list();
    }

    /**
     * Walks the tenant's rows in id order, BATCH_SIZE_UPDATE eventIds per page. Every row whose
     * eventId is not in eventIdInTenantList is cleared to a placeholder, and the total count of
     * cleared rows is returned. Example: page [1, 2, 3] with list {1, 3} clears the row with
     * eventId 2 and advances offset by 2. The next page starts after rows 1 and 3, since row 2 no
     * longer has this tenantId.
     */
    @Override
    @Transactional(readOnly = false)
    public int removeNotExistTenantEventInTenant(@NN Long tenantId , @NN List<Long> eventIdInTenantList ){
        Session session = sessionFactory.getCurrentSession();
        Set<Long> validEventIds = new HashSet<>(eventIdInTenantList);
        List<String> columnsToNullify = getAllColumnNameExceptId();
        // Build the SET clause: col1 = NULL, col2 = NULL, ...
        String setClause = columnsToNullify.stream()
                .map(column -> column + " = NULL")
                .collect(Collectors.joining(", "));

        int totalRowsUpdated = 0;
        int offset = 0;

        while (true) {
            // Fetch a batch of eventIds belonging to this tenant
            List<Long> tenantEventIds = fetchTenantEventIdsByTenant(session, tenantId, offset, BATCH_SIZE_UPDATE);
            // Flushes and clears the session once at the end, so entities loaded earlier in the
            // transaction are not reused with their values from before the native updates.
            if (tenantEventIds.isEmpty()) {
                session.flush();
                session.clear();
                break; // No more rows
            }

            // Identify eventIds in this batch that are NOT in eventIdInTenantList
            List<Long> invalidEventIds = tenantEventIds.stream()
                    .filter(id -> !validEventIds.contains(id))
                    .collect(Collectors.toList());

            if (!invalidEventIds.isEmpty()) {
                // Nullify unwanted columns for invalid event IDs
                String sql = "UPDATE TenantEvents SET " + setClause + " WHERE tenantId is not null AND tenantId = :tenantId AND eventId IN (:invalidEventIds)";
                int updated = session.createSQLQuery(sql)
                        .setParameter("tenantId", tenantId)
                        .setParameterList("invalidEventIds", invalidEventIds)
                        .executeUpdate();
                totalRowsUpdated += updated;
            }
            // Cleared rows leave the tenant's rows, so the offset advances only past the kept rows.
            offset += (int) tenantEventIds.stream().filter(id -> id == null || validEventIds.contains(id)).count();
        }
        return totalRowsUpdated;
    }

    @Override
    @Transactional(readOnly = false)
    public int removeAllTenantEventByTenant(@NN Long tenantId , int maxRowDel){
        // Clears up to maxRowDel of the tenant's rows in no defined order and returns how many
        // were cleared; the caller can repeat it until it returns 0.
        Session session = sessionFactory.getCurrentSession();
        List<String> columnsToNullify = getAllColumnNameExceptId();

        String setClause = columnsToNullify.stream()
                .map(col -> col + " = NULL")
                .collect(Collectors.joining(", "));

        String sql = "UPDATE TenantEvents SET " + setClause +
                " WHERE id IN (" +
                "   SELECT id FROM TenantEvents" +
                "   WHERE tenantId = :tenantId" +
                "   LIMIT :maxRowDel" +
                " )";
        org.hibernate.query.Query query = session.createSQLQuery(sql)
                .setParameter("tenantId", tenantId)
                .setParameter("maxRowDel", maxRowDel);
        int rowsUpdated = query.executeUpdate();
        // Flush and clear keep entities in the session from holding values from before the update.
        session.flush();
        session.clear();
        return rowsUpdated;
    }

    @Override
    @Transactional(readOnly = false)
    public int removeListOldestTenantEventByTenant(@NN Long tenantId , int rowDelCount){
        // Clears the tenant's rowDelCount oldest rows by added; ties on added are resolved by the
        // database.
        Session session = sessionFactory.getCurrentSession();
        List<String> columnsToNullify = getAllColumnNameExceptId();
        String setClause = columnsToNullify.stream()
                .map(col -> col + " = NULL")
                .collect(Collectors.joining(", "));
        String sql = "UPDATE TenantEvents SET " + setClause +
                " WHERE id IN (" +
                "  SELECT id FROM TenantEvents" +
                "  WHERE tenantId = :tenantId" +
                "  ORDER BY added ASC LIMIT :rowDelCount )" ;

        org.hibernate.query.Query query = session.createSQLQuery(sql)
                .setParameter("tenantId", tenantId)
                .setParameter("rowDelCount", rowDelCount);
        int rowsUpdated = query.executeUpdate();
        session.flush();
        session.clear();
        return rowsUpdated;
    }

    /**
     * Pre-create N number of new empty Tenant Event data
     *
     */
    @Override
    public void prepareEmptyData(Connection connection, int prepareCount) throws SQLException {
        String INSERT_SQL = "INSERT INTO TenantEvents (Id) VALUES (?)";
        // Uses the caller's connection and commits it directly, outside Spring transactions. By
        // JDBC rules, commit throws when the connection is in auto-commit mode.
        try (PreparedStatement preparedStatement = connection.prepareStatement(INSERT_SQL)) {
            DateTime start = DateTime.now();
            int count = 0;
            // Add multiple rows to the batch
            for (int i = 1; i <= prepareCount; i++) {
                // Each batched row binds only Id, as SQL NULL, and supplies nothing for any other
                // column.
                preparedStatement.setNull(1, Types.BIGINT);
                preparedStatement.addBatch();
                count++;
                // Execute the batch in chunks of 500 rows
                if (count % MultitenancyConstants.MAX_ROWS_BATCH_SIZE_PRE_CREATE == 0) {
                    // Committing each full chunk bounds how much is lost on failure. Example: with
                    // a chunk size of 500, prepareCount 1200 commits at rows 500 and 1000, and the
                    // final call writes 200.
                    int[] rowsAffected = preparedStatement.executeBatch();
                    connection.commit();
                    alerter.info(MessageFormat.format(
                        "Batch pre-create tenant event: {0} item(s) inserted. Spent time: {1}",
                        rowsAffected.length,
                        RenderingUtils.prettySeconds(start, DateTime.now())));
                    start = DateTime.now();
                    count = 0;
                }
            }
            // Execute remaining rows
            int[] rowsAffected = preparedStatement.executeBatch();
            connection.commit();
            if (count > 0) {
                alerter.info(MessageFormat.format(
                    "Batch pre-create tenant event: {0} item(s) inserted. Spent time: {1}",
                    rowsAffected.length,
                    RenderingUtils.prettySeconds(start, DateTime.now())));
            }
        } catch (SQLException e) {
            // Rolls back only the chunk not yet committed; earlier chunks stay inserted before the
            // exception is rethrown.
            connection.rollback();
            throw e;
        }
    }

    /**
     * Returns the eventId column, not row ids, with NULL eventIds as null elements. Ordering by
     * row id keeps pages in a stable order between calls.
     */
    private List<Long> fetchTenantEventIdsByTenant(Session session, Long tenantId, int offset, int batchSize) {
        String sql = "SELECT eventId FROM TenantEvents WHERE tenantId is not null and tenantId = :tenantId ORDER BY id LIMIT :limit OFFSET :offset";
        NativeQuery<Long> query = session.createNativeQuery(sql)
                .addScalar("eventId", LongType.INSTANCE)
                .setParameter("tenantId", tenantId)
                .setParameter("limit", batchSize)
                .setParameter("offset", offset);
        return query.getResultList();
    }

    /**
     * Returns the list of columns that hold **all data except `id`**.
     * These columns will be set to NULL for unwanted eventIds.
     */
    private List<String> getAllColumnNameExceptId() {
        // tenantid and eventid are both in the list, so a cleared row leaves every per-tenant
        // query and matches getEmptyTenantEventIdList.
        return Arrays.asList(
                "eventid",
                "eventname",
                "title",
                "description",
                "type",
                "severity",
                "source",
                "dismissed",
                "dismissible",
                "initiatedbyid",
                "added",
                "updated",
                "tenantid",
                "lparam",
                "rparam"
        );
    }

    /**
     * Puts the tenant half's parameters into the union's map and returns the tenant SQL. A tenant
     * parameter whose name the event half also binds is renamed to te_<name> in that SQL, so each
     * half keeps its own value.
     */
    protected static String putTenantEventParams(String tenantEventQuery, Map<String, Object> tenantEventQueryParams,
            Map<String, Object> eventQueryParams, Map<String, Object> unionQueryParams) {
        for (Map.Entry<String, Object> param : tenantEventQueryParams.entrySet()) {
            String name = param.getKey();
            if (eventQueryParams.containsKey(name)) {
                // Pattern.quote makes the name match literally, and \b keeps it from matching
                // inside a longer name. Example: renaming text turns every ":text" into ":te_text"
                // but leaves ":textAll" alone. Matcher.quoteReplacement keeps $ or \ in the new
                // name from being read as group references.
                tenantEventQuery = tenantEventQuery.replaceAll(":" + Pattern.quote(name) + "\\b", Matcher.quoteReplacement(":te_" + name));
                unionQueryParams.put("te_" + name, param.getValue());
            } else {
                unionQueryParams.put(name, param.getValue());
            }
        }
        return tenantEventQuery;
    }
}
