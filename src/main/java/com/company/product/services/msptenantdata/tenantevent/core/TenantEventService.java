/*
 * Stores, queries and trims tenant event rows, and pre-creates rows for later use. Operations that
 * depend on the database engine go to a TenantEventDataMiningIntegration, looked up again on each
 * call by the type in the current external database settings. Plain counts, loads and deletes go
 * straight through the GenericResolver. Most methods wrap any failure in
 * TenantEventManagementException. runUpdateEmptyBeforeInsert frees room for a tenant before a
 * given number of additions, and prepareEmptyData creates rows through the integration whose ids
 * getEmptyTenantEventIdList later returns.
 */
package com.company.product.services.msptenantdata.tenantevent.core;

import com.company.product.api.services.msptenantdata.tenantevent.dto.TenantEventManagementException;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.externaldatabase.core.ExternalDatabaseService;
import com.company.product.services.externaldatabase.core.dto.DatabaseSettings;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.msptenantdata.tenantevent.core.mining.integration.TenantEventDataMiningIntegration;
import com.company.product.services.msptenantdata.tenantevent.core.model.TenantEvents;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.hibernate.HibernateUtils;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class TenantEventService {

    @Autowired
    @Qualifier("AlerterMtDataCollect")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private ExternalDatabaseService externalDatabaseService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Settings are read on every call, and the integration is picked from the located map by
     * settings.getType(). Only a failure while reading the settings is wrapped here.
     */
    public TenantEventDataMiningIntegration getDatabaseIntegration() throws TenantEventManagementException {
        DatabaseSettings settings = null;
        try {
            settings = externalDatabaseService.getCurrentDatabaseSettings();
        } catch (Throwable t) {
            throw new TenantEventManagementException(t);
        }
        return integrationLocatorService
                .getIntegrations(TenantEventDataMiningIntegration.class)
                .get(settings.getType());
    }

    public ListResult getTenantEventsByCriteria(Filter filter, Filter filterEvent, Collection<String> connectedTenantUuidList, Set<Long> actualEnabledTenantIds)
            throws TenantEventManagementException {
        try {
            return getDatabaseIntegration().getTenantEventsByCriteria(filter, filterEvent, connectedTenantUuidList, actualEnabledTenantIds);
        } catch (Throwable t) {
            throw new TenantEventManagementException(t);
        }
    }

    /**
     * Unlike most methods here, this has no wrapping block, so anything thrown by the integration
     * call passes through unchanged; the same holds for getLatestAndOldestDateTime.
     */
    public DateTime getLatestDateTime(Long tenantId) throws TenantEventManagementException {
        return getDatabaseIntegration().getLatestDateTime(tenantId);
    }

    public Pair<DateTime, DateTime> getLatestAndOldestDateTime(Long tenantId, int limit) throws TenantEventManagementException {
        return getDatabaseIntegration().getLatestAndOldestDateTime(tenantId, limit);
    }

    /**
     * Returns a pair of (rows removed, rows left for the tenant). The map pairs each event id with
     * its dismissed flag, and only ids flagged false are passed to the integration. Afterwards the
     * tenant is trimmed to limit by removing its oldest rows: for example, 120 rows with a limit
     * of 100 removes the 20 oldest, and the total is counted again.
     */
    public Pair<Integer, Integer> removeNotExistTenantEventInTenant(String tid, Long tenantId, Map<Long, Boolean> eventIdToDismissedMap, int limit) throws TenantEventManagementException {
        try {
            int rowsRemoved = 0;
            // An empty map skips the first removal and goes straight to the limit check.
            if (!eventIdToDismissedMap.isEmpty()) {
                List<Long> eventIdInTenantList = eventIdToDismissedMap.entrySet().stream()
                        .filter(e -> Boolean.FALSE.equals(e.getValue()))
                        .map(Map.Entry::getKey)
                        .collect(Collectors.toList());
                // If every id in a non-empty map is flagged dismissed, the method returns at once
                // with zero removed and the current count, and the limit trim below does not run.
                if (eventIdInTenantList.isEmpty()) {
                    return new ImmutablePair(0, getTotalTenantEventsByTenant(tid));
                }
                rowsRemoved = getDatabaseIntegration().removeNotExistTenantEventInTenant(tenantId, eventIdInTenantList);
            }

            int total = getTotalTenantEventsByTenant(tid);
            if (total > limit) {
                int removed = getDatabaseIntegration().removeListOldestTenantEventByTenant(tenantId, total - limit);
                rowsRemoved += removed;
                // The total is counted again rather than computed as limit, so the result shows
                // what the delete really left.
                total = getTotalTenantEventsByTenant(tid);
            }

            return new ImmutablePair(rowsRemoved, total);
        } catch (Throwable t) {
            throw new TenantEventManagementException(t);
        }
    }

    public int removeTenantEventsByTenant(Long tenantId) throws TenantEventManagementException {
        try {
            return getDatabaseIntegration().removeAllTenantEventByTenant(tenantId, MultitenancyConstants.MAX_DELETE_ROWS_PER_RUN);
        } catch (Throwable t) {
            throw new TenantEventManagementException(t);
        }
    }

    /**
     * Deletes a tenant's rows in batches of at most MAX_DELETE_ROWS_PER_RUN until a batch deletes
     * nothing or the round counter passes MAX_DELETE_ROUNDS. The counter is checked before it is
     * incremented, and only the batches that pass the check add to the returned total.
     */
    public int runRemoveTenantEventListUntilDoneByTenant(Long tenantId) throws TenantEventManagementException {

        int total = 0;
        int rounds = 0;
        try {
            while (true) {
                int deletedInThisRun = removeTenantEventsByTenant(tenantId);
                if (deletedInThisRun <= 0 || rounds > MultitenancyConstants.MAX_DELETE_ROUNDS) {
                    break;
                }
                rounds++;
                total += deletedInThisRun;
            }
            return total;
        } catch (Throwable t) {
            throw new TenantEventManagementException(t);
        }
    }

    public void dismissTenantEventsWithCriteria(Filter filter) throws TenantEventManagementException {
        try {
            getDatabaseIntegration().dismissTenantEventsWithCriteria(filter);
        } catch (Throwable t) {
            throw new TenantEventManagementException(t);
        }
    }

    /**
     * An id with no matching row is ignored. Resolver exceptions are not wrapped in this method.
     */
    public void dismissTenantEvent(Long tenantEventId) throws TenantEventManagementException {
        TenantEvents tenantEvents = gr.get(TenantEvents.class, tenantEventId);
        if (tenantEvents != null) {
            tenantEvents.setDismissed(true);
            gr.save(tenantEvents);
        }
    }

    private List<TenantEvents> getTenantEventList(String tid, int maxResult) throws TenantEventManagementException {
        try {
            return gr.getMultipleByAttribute(TenantEvents.class,
                    Restriction.withAlias("tenant").max(maxResult),
                    "tenant.uuid", tid);
        } catch (Throwable t) {
            throw new TenantEventManagementException(t);
        }
    }

    private List<TenantEvents> getOldTenantEventsForRemovalByTenant(String tid, int maxResult) throws TenantEventManagementException {
        try {
            return gr.getMultipleByAttribute(TenantEvents.class,
                    Restriction.asc("added").max(maxResult).setAlias("tenant"),
                    "dismissed", false, "tenant.uuid", tid);
        } catch (Throwable t) {
            throw new TenantEventManagementException(t);
        }
    }

    private List<TenantEvents> getOldTenantEventsForRemoval(int maxResult) throws TenantEventManagementException {
        try {
            return gr.getMultipleByAttribute(TenantEvents.class, Restriction.asc("added").max(maxResult));
        } catch (Throwable t) {
            throw new TenantEventManagementException(t);
        }
    }

    /**
     * Returns the newest Event by its added time across all events, with no filter by tenant.
     */
    public Event getLatestEvent() {
        return gr.getSingleByAttribute(Event.class, Restriction.desc("added").max(1));
    }

    /**
     * Trims the whole table to the configured event limit by deleting the oldest rows by added
     * time. For example, 5000 rows with a limit of 3000 loads the 2000 oldest and returns 2000.
     * The count covers every row, including rows with no tenant.
     */
    public int runRemoveOldestTenantEventList() throws TenantEventManagementException {
        try {
            int totalCount = gr.getInstanceCount(TenantEvents.class);
            int totalRemove = 0;
            int limit = (int) settingsService.getIntegerValue(
                    "services.mt.data.collect.event.limit.config",
                    CommonConstants.TENANT_DATA_COLLECT_EVENT_LIMIT);
            if (totalCount > 0 && totalCount > limit) {
                totalRemove = totalCount - limit;
                List<TenantEvents> tenantEvents = this.getOldTenantEventsForRemoval(totalRemove);
                // Up to 1000 rows are removed in one call; larger sets go in slices of 1000.
                if (totalRemove <= 1000) {
                    gr.remove(tenantEvents);
                } else {
                    int batchSize = 1000;
                    while (!tenantEvents.isEmpty()) {
                        int endIndex = Math.min(batchSize, tenantEvents.size());
                        List<TenantEvents> tenantEventsDel = tenantEvents.subList(0, endIndex);
                        gr.remove(tenantEventsDel);
                        // Clearing the slice just removed makes the next pass start at the rows
                        // that follow, and the loop ends when the list is empty.
                        tenantEvents.subList(0, endIndex).clear();
                    }
                }
            }
            return totalRemove;
        } catch (Throwable t) {
            throw new TenantEventManagementException(t);
        }
    }

    /**
     * Frees room for totalAdd new rows so the tenant stays within maxRow, and returns the
     * integration's count of affected rows. For example, with maxRow 100: 100 rows and 10 to add
     * removes 100 - 100 + 10 = 10 rows, while 95 rows and 10 to add leaves 5 free and removes 10 -
     * 5 = 5. A tenant with no rows returns 0 at once.
     */
    public int runUpdateEmptyBeforeInsert(Long tenantId, int totalAdd, int maxRow) throws TenantEventManagementException {

        try {
            int totalCount = gr.getInstanceCount(TenantEvents.class, Restriction.withAlias("tenant"), "tenant.id", tenantId);

            if (totalCount == 0) {
                return 0;
            }
            int totalUpdate = 0;
            if (totalCount >= maxRow) {
                totalUpdate = getDatabaseIntegration().removeListOldestTenantEventByTenant(tenantId, totalCount - maxRow + totalAdd);
            } else {
                // Free slots are covered first; only the part of totalAdd that does not fit needs
                // old rows cleared.
                int emptyCount = maxRow - totalCount;
                if (emptyCount < totalAdd) {
                    totalUpdate = getDatabaseIntegration().removeListOldestTenantEventByTenant(tenantId, totalAdd - emptyCount);
                }
            }
            return totalUpdate;
        } catch (Throwable t) {
            throw new TenantEventManagementException(t);
        }
    }

    /**
     * Gives how many rows are still needed to reach MAX_ROWS_PRE_CREATE across the whole table. If
     * the constant were 500, 0 existing rows gives 500, 200 gives 300, and 500 or more gives 0.
     */
    private int countRowPreCreate() {
        int totalExist = gr.getInstanceCount(TenantEvents.class);
        return totalExist == 0
                ? MultitenancyConstants.MAX_ROWS_PRE_CREATE
                : (totalExist > 0 && totalExist < MultitenancyConstants.MAX_ROWS_PRE_CREATE
                ? MultitenancyConstants.MAX_ROWS_PRE_CREATE - totalExist
                : 0);
    }

    public void prepareEmptyData() throws TenantEventManagementException {
        try {
            int prepareCount = countRowPreCreate();
            if (prepareCount > 0) {
                // The insert runs inside the resolver's write block on the connection behind the
                // current Hibernate session, so the integration shares that session's connection.
                gr.write(() -> {
                    Session session = sessionFactory.getCurrentSession();
                    Connection connection = HibernateUtils.getConnection(session);
                    // Autocommit is turned off so the integration's statements are not committed
                    // one by one on this connection.
                    connection.setAutoCommit(false);
                    getDatabaseIntegration().prepareEmptyData(connection, prepareCount);
                });
            }
        } catch (Throwable t) {
            throw new TenantEventManagementException(t);
        }
    }

    public List<Long> getEmptyTenantEventIdList(int batchSize) throws TenantEventManagementException {
        try {
            return getDatabaseIntegration().getEmptyTenantEventIdList(batchSize);
        } catch (Throwable t) {
            throw new TenantEventManagementException(t);
        }
    }

    /**
     * Counts only rows that have a tenant set, unlike the unfiltered counts used by
     * runRemoveOldestTenantEventList and countRowPreCreate.
     */
    public int getTotalTenantEvents() throws TenantEventManagementException {
        try {
            List<FilterCriterion> cris = new ArrayList<>();
            cris.add(FilterCriterion.create("tenant", FilterCriterion.TYPE.NOT_NULL));

            return gr.getInstanceCount(TenantEvents.class, Filter.create().setCriteria(cris));
        } catch (Throwable t) {
            throw new TenantEventManagementException(t);
        }
    }

    /**
     * Matches the tenant by uuid, while runUpdateEmptyBeforeInsert counts a tenant's rows by
     * numeric id.
     */
    public int getTotalTenantEventsByTenant(String tid) throws TenantEventManagementException {
        try {
            return gr.getInstanceCount(TenantEvents.class, Restriction.withAlias("tenant"),
                    "tenant.uuid", tid);
        } catch (Throwable t) {
            throw new TenantEventManagementException(t);
        }
    }

}
