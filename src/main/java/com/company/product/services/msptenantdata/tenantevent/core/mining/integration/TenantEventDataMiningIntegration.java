package com.company.product.services.msptenantdata.tenantevent.core.mining.integration;

import com.company.product.dto.Pair;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.ListResult;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * Queries and maintains tenant events, with one implementation per database. In
 * getTenantEventsByCriteria either filter may be null. A null event filter leaves out
 * master-tenant events, and a null tenant event filter leaves out tenant events. prepareEmptyData
 * pre-inserts blank rows in batches and commits them on the given connection. Callers that supply
 * the connection therefore own its transaction state.
 */
public interface TenantEventDataMiningIntegration {

    /**
     * Find tenant events using filter
     *
     * @param tenantEventFilter
     * @param eventFilter
     * @param connectedRemoteTenantUuidList
     * @param actualEnabledTenantIds
     * @return
     */
    ListResult getTenantEventsByCriteria(final Filter tenantEventFilter, final Filter eventFilter,
                                         Collection<String> connectedRemoteTenantUuidList, Set<Long> actualEnabledTenantIds);

    /***
     * Get latest datetime of tenant event by tenant id
     * @param tenantId
     * @return
     */
    DateTime getLatestDateTime(Long tenantId);

    /**
     * Get latest and oldest datetime of tenant event by tenant id
     * @param tenantId id of tenant
     * @param tenantType type of tenant
     * @return
     */
    Pair<DateTime, DateTime> getLatestAndOldestDateTime(Long tenantId, int tenantType);

    /**
     * Dismiss all tenant events. Don't add to filter {@link com.company.product.services.msptenantdata.tenantevent.core.model.TenantEventsFilter.FILTER_TYPE}
     *
     * @param tenantEventFilter Filter
     */
    void dismissTenantEventsWithCriteria(Filter tenantEventFilter);

    /**
     * Get tenant event id for empty data
     *
     * @param count number of tenant event id
     * @return list of tenant event id
     */
    List<Long> getEmptyTenantEventIdList(int count);

    /**
     * Remove tenant event which is not exist in tenant
     * @param tenantId Id of tenant
     * @param listTenantEventId List tenant event id not exist yet
     * @return number of tenant event id removed
     */
    int removeNotExistTenantEventInTenant(
            @NN Long tenantId,
            @NN List<Long> listTenantEventId
    );

    /**
     * Remove all tenant event with filter type
     * @param tenantId Id of tenant
     * @return number of tenant event id removed
     */
    int removeAllTenantEventByTenant(@NN Long tenantId, int type);

    /**
     * Remove a list oldest tenant event with filter type
     * @param tenantId Id of tenant
     * @param max Max number of tenantEvent
     * @return number of tenant event id removed
     */
    int removeListOldestTenantEventByTenant(
            @NN Long tenantId,
            int max
    );

    /**
     * Pre-create data
     * @param connection connection
     * @param prepareCount number of data need pre-create
     * @throws SQLException SQLException
     */
    void prepareEmptyData(Connection connection, int prepareCount) throws SQLException;
}
