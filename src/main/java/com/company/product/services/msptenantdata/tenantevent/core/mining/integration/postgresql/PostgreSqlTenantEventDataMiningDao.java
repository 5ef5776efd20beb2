/*
 * Builds and runs native PostgreSQL queries for tenant events. Master events come from Events, and
 * tenant events come from TenantEvents joined to tenants and their state. Each filter contributes
 * WHERE clauses and named parameters to its own half. When both filters are given, the halves are
 * joined with UNION ALL and each half is counted separately. Sorting and paging are then applied
 * to the combined query. Empty tenant event rows are pre-created in committed batches.
 */
package com.company.product.services.msptenantdata.tenantevent.core.mining.integration.postgresql;

import com.company.product.api.services.msptenantdata.tenantevent.dto.TenantEventDto;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.msptenantdata.tenantevent.core.mining.TenantEventDataMiningDao;
import com.company.product.services.msptenantdata.tenantevent.core.model.TenantEventsFilter;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.utils.RenderingUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class PostgreSqlTenantEventDataMiningDao extends TenantEventDataMiningDao {

    @Transactional(readOnly = true)
    @Override
    public ListResult getTenantEventsByCriteria(final Filter tenantEventFilter, final Filter eventFilter,
                                                Collection<String> connectedRemoteTenantUuidList, Set<Long> actualEnabledTenantIds) {
        // The master half pads its columns with constants (null id and tenantId, 'Master Tenant',
        // '0' uuid, state and connection type, isEnabled true) so that its 20 columns line up by
        // position with the tenant half for UNION ALL.
        final StringBuilder eventQueryBuilder = new StringBuilder(
                "SELECT CAST(null as bigint) as id, e.id as eventId, e.name as eventName, e.type, e.severity, e.source" +
                        ", e.dismissible, e.added, e.updated, CAST(null as bigint) as tenantId, 'Master Tenant' as tenantName, e.triggeredbyuserid as initiatedById" +
                        ", e.title, e.description, '0' as " + "uuid" + ", e.dismissed, '0' as tenantConnectionType, CAST('True' AS boolean) as isEnabled, '0' as tenantState, LOWER('Master Tenant') as tenantNameLower" +
                        " ")
                .append(" FROM Events as e ");

        // Receives the same WHERE and search text as the master select, so the count matches the
        // rows that select returns.
        final StringBuilder eventCountQueryBuilder = new StringBuilder(
                "SELECT count(e.id) " +
                        " FROM Events as e ");

        final StringBuilder tenantEventQueryBuilder = new StringBuilder();
        // The opening parenthesis is closed when the inner query is wrapped as a subquery below.
        final StringBuilder innerTenantEventQueryBuilder = new StringBuilder(
                "( SELECT te.id, te.eventId, te.eventName, te.type, te.severity, te.source, te.dismissible" +
                        ", te.added, te.updated, te.tenantId, t.name as tenantName, te.initiatedById, te.title" +
                        ", te.description, t.uuid, te.dismissed, t.type as tenantConnectionType, state.isEnabled as isEnabled" +
                        ", state.state as tenantState, LOWER(t.name) as tenantNameLower " +
                        " FROM TenantEvents as te" +
                        " LEFT JOIN TENANTS as t ON te.tenantId = t.id" +
                        " LEFT JOIN TENANTSTATEINFO as state ON t.id = state.id ");

        // The WHERE text appended below refers to the aliases te, t and state, so this base query
        // has to define them too.
        final StringBuilder tenantEventCountQueryBuilder = new StringBuilder(TENANT_EVENT_COUNT_SQL);

        final StringBuilder unionQueryBuilder = new StringBuilder();
        // Each half binds parameters in its own map, and the maps are merged only once the final
        // shape of the query is known.
        final Map<String, Object> unionQueryParams = new HashMap<>();
        final Map<String, Object> eventQueryParams = new HashMap<>();

        // Without an event filter, master events are left out of both the rows and the count.
        if (eventFilter != null) {
            final List<String> whereClausesMaster = new ArrayList();

            for (final FilterCriterion criterion : eventFilter.getCriteria()) {
                extractRequest(criterion, whereClausesMaster, eventQueryParams, true);
            }

            // Dismissed events are always excluded, with or without criteria.
            final String whereCondition = " WHERE (e.DISMISSED = false)" +
                    (CollectionUtils.isEmpty(whereClausesMaster) ? "" : " AND " +
                    StringUtils.joinWith(" AND ", whereClausesMaster.toArray()));
            eventQueryBuilder.append(whereCondition);
            eventCountQueryBuilder.append(whereCondition);

            // The search clause is added only when one of the criteria put a text parameter into
            // the map.
            if (!Objects.isNull(eventQueryParams.get("text"))) {
                final String searchText = " AND (lower(e.description) like :text OR lower(e.title) like :text ) ";
                eventQueryBuilder.append(searchText);
                eventCountQueryBuilder.append(searchText);
            }
        }

        final Map<String, Object> tenantEventQueryParams = new HashMap<>();

        if (tenantEventFilter != null) {
            final List<String> whereClauses = new ArrayList();

            for (final FilterCriterion criterion : tenantEventFilter.getCriteria()) {
                extractRequest(criterion, whereClauses, tenantEventQueryParams, false);
            }

            // A tenant event is kept only if its tenant is enabled, is in the caller's enabled
            // id set and is not inaccessible. A remote tenant is also kept only if its uuid is
            // among the connected ones. An empty IN list is not valid SQL, so an empty id set
            // matches no tenant and an empty uuid list no remote tenant.
            final boolean noEnabledIds = CollectionUtils.isEmpty(actualEnabledTenantIds);
            final boolean noConnectedUuids = CollectionUtils.isEmpty(connectedRemoteTenantUuidList);
            final String whereCondition = "WHERE te.tenantId is not null and te.dismissed = false and " +
                    "((state.isEnabled = true and " + (noEnabledIds ? "false" : "te.tenantId in (:actualEnabledTenantIds)") + ") and (state.state != :isInaccessibleState) and " +
                    (noConnectedUuids ? "(t.type != :remoteType)) " : "(t.type != :remoteType or (t.type = :remoteType and t.uuid in (:tenantUuids)))) ") +
                    (CollectionUtils.isEmpty(whereClauses) ? "" : "AND " +
                    StringUtils.joinWith(" AND ", whereClauses.toArray()));
            innerTenantEventQueryBuilder.append(whereCondition);
            tenantEventCountQueryBuilder.append(whereCondition);

            // Tenant state and type are stored as ordinals, so the enum ordinals are bound as
            // integers.
            tenantEventQueryParams.put("isInaccessibleState", Stateful.STATE.INACCESSIBLE.ordinal());
            tenantEventQueryParams.put("remoteType", Tenant.TYPE.REMOTE_TENANT.ordinal());
            if (!noConnectedUuids) {
                tenantEventQueryParams.put("tenantUuids", connectedRemoteTenantUuidList);
            }
            if (!noEnabledIds) {
                tenantEventQueryParams.put("actualEnabledTenantIds", actualEnabledTenantIds);
            }

            if (!Objects.isNull(tenantEventQueryParams.get("text"))) {
                final String searchText = " AND (lower(te.description) like :text OR lower(te.title) like :text OR lower(t.name) like :text ) ";
                innerTenantEventQueryBuilder.append(searchText);
                tenantEventCountQueryBuilder.append(searchText);
            }
        }
        // This cap and ordering apply inside the subquery, before the union and paging, even when
        // there is no tenant filter.
        innerTenantEventQueryBuilder.append(" ORDER BY updated DESC LIMIT ").append(MAX_TE_COLLECT);

        // Wrapping the inner query as a derived table keeps its ORDER BY and LIMIT local, so they
        // are valid before UNION ALL.
        tenantEventQueryBuilder.append("SELECT * FROM ").append(innerTenantEventQueryBuilder).append(") AS tenant_event_subquery");
        if (eventFilter != null && tenantEventFilter != null) {
            // A tenant parameter whose name the event half also binds, such as text or TYPE, is
            // renamed in the tenant SQL, so each half keeps its own value.
            unionQueryBuilder.append(putTenantEventParams(tenantEventQueryBuilder.toString(), tenantEventQueryParams,
                    eventQueryParams, unionQueryParams));
            unionQueryBuilder.append(" UNION ALL ");
            unionQueryBuilder.append(eventQueryBuilder);
            unionQueryParams.putAll(eventQueryParams);
        } else if (eventFilter != null) {
            unionQueryBuilder.append(eventQueryBuilder);
            unionQueryParams.putAll(eventQueryParams);
        } else {
            unionQueryBuilder.append(tenantEventQueryBuilder);
            unionQueryParams.putAll(tenantEventQueryParams);
        }

        final int totalCount;
        // With both halves, the total is the sum of the two counts; UNION ALL keeps duplicates, so
        // no overlap is subtracted.
        if (eventFilter != null && tenantEventFilter != null) {
            totalCount = getTotalCount(eventCountQueryBuilder.toString(), eventQueryParams) +
                    getTotalCount(tenantEventCountQueryBuilder.toString(), tenantEventQueryParams);
        } else if (eventFilter != null) {
            totalCount = getTotalCount(eventCountQueryBuilder.toString(), eventQueryParams);
        } else {
            totalCount = getTotalCount(tenantEventCountQueryBuilder.toString(), tenantEventQueryParams);
        }

        // With no matching rows, the main query is never run.
        if (totalCount == 0) {
            return new ListResult(0, Collections.emptyList());
        }

        // Sort and paging come from the tenant filter when present, otherwise from the event
        // filter.
        final Filter filterFinal = tenantEventFilter != null ? tenantEventFilter : eventFilter;

        String requestedSort = null;
        boolean asc = false;
        // Only the first sort key is used, and only when both the sort and direction lists are
        // non-empty.
        if (filterFinal != null && CollectionUtils.isNotEmpty(filterFinal.getSorts())
                && CollectionUtils.isNotEmpty(filterFinal.getSortsAsc())) {
            requestedSort = filterFinal.getSorts().get(0);
            asc = filterFinal.getSortsAsc().get(0);
        }

        // Only the resolved column returned here is appended to the SQL, never requestedSort
        // itself; a name outside the sortable map gives null and falls back to ordering by added
        // descending.
        final String safeSortColumn = FilterUtils.validateAndResolveSortColumn(TenantEventsFilter.getSortableMap(), requestedSort, null);
        if (safeSortColumn == null) {
            unionQueryBuilder.append(" ORDER BY added DESC ");
        } else if (TenantEventsFilter.isTwoLevelSort(safeSortColumn)) {
            unionQueryBuilder.append(" ORDER BY ")
                    .append(safeSortColumn)
                    .append(asc ? " ASC" : " DESC")
                    .append(", added DESC");
        } else {
            unionQueryBuilder.append(" ORDER BY ")
                    .append(safeSortColumn)
                    .append(asc ? " ASC" : " DESC");
        }

        final List<TenantEventDto> results = runQuery(unionQueryBuilder.toString(), unionQueryParams,
                filterFinal.getStart(), filterFinal.getCount());
        return new ListResult(totalCount, results);
    }

    @Override
    public void prepareEmptyData(Connection connection, int prepareCount) throws SQLException {
        // Every column takes its default, so the rows are placeholders to be claimed later.
        String INSERT_SQL = "INSERT INTO TenantEvents DEFAULT VALUES";
        try (final PreparedStatement preparedStatement = connection.prepareStatement(INSERT_SQL)) {
            DateTime start = DateTime.now();
            int count = 0;
            // Each full batch is executed and committed on its own. If the constant were 1000 and
            // prepareCount 2500, two batches of 1000 would be committed here and the remaining 500
            // after the loop.
            for (int i = 1; i <= prepareCount; i++) {
                preparedStatement.addBatch();
                count++;

                if (count % MultitenancyConstants.MAX_ROWS_BATCH_SIZE_PRE_CREATE == 0) {
                    int[] rowsAffected = preparedStatement.executeBatch();
                    // Committing per batch expects the caller's connection to have auto-commit
                    // off; JDBC commit throws SQLException in auto-commit mode.
                    connection.commit();
                    alerter.info(MessageFormat.format("Batch pre-create tenant event: {0} item(s) inserted. Spent time: {1}", rowsAffected.length, RenderingUtils.prettySeconds(start, DateTime.now())));
                    start = DateTime.now();
                    count = 0;
                }
            }

            // Flushes the remainder. When prepareCount is a multiple of the batch size, this
            // executes an empty batch and commits, and the log below is skipped because count is
            // 0.
            int[] rowsAffected = preparedStatement.executeBatch();
            connection.commit();
            if (count > 0) {
                alerter.info(MessageFormat.format("Batch pre-create tenant event: {0} item(s) inserted. Spent time: {1}", rowsAffected.length, RenderingUtils.prettySeconds(start, DateTime.now())));
            }
        } catch (SQLException ex) {
            // Only the batch still pending is rolled back; batches already committed stay inserted
            // before the exception is rethrown.
            connection.rollback();
            throw ex;
        }
    }
}
