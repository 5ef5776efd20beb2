/*
 * Collects one turn of event records for a tenant during multi-tenant data collection, and answers
 * the lookups the caller needs before each turn: the stored latest and oldest event times and the
 * per-tenant event limit. collect first works out how many rows this turn may fetch, then mines
 * events between the two times up to that count. It fetches the dismissed-event map only on the
 * first turn and wraps the result in a response. The three lookup methods resolve the tenant by
 * uuid inside a RunAsClosure run as master system. Debug alerts depend on either the collect
 * service's debug flag or the request's own flag.
 */
package com.company.product.services.msptenantdata.tenantevent.core.operation;

import com.company.product.api.services.msptenantdata.tenantevent.dto.TenantEventDto;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.mining.EventDataMiningService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectResponse;
import com.company.product.services.msptenantdata.core.operation.MtDataCollectService;
import com.company.product.services.msptenantdata.tenantevent.core.TenantEventService;
import com.company.product.services.msptenantdata.tenantevent.core.call.TenantEventCollectedData;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.RenderingUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class CollectTenantEventDataService {

    // fields -------------------------------------------------------------------------------------

    @Autowired
    @Qualifier("AlerterMtDataCollect")
    protected Alerter alerter;

    @Autowired
    private EventDataMiningService eventDataMiningService;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private TenantEventService tenantEventService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private MtDataCollectService mtDataCollectService;

    // main methods -------------------------------------------------------------------------------

    public TenantDataCollectResponse collect(int collectCount, DateTime latestDateTime, DateTime oldestDateTime,
                                             Integer limit, int totalRecords) {

        try {
            // Java evaluates the arguments first, so the turn limit is computed before doCollect
            // runs; the overall limit goes through as totalCollectLimit and the computed count as
            // currentRunCollectLimit.
            return TenantDataCollectResponse.finish(doCollect(collectCount, latestDateTime, oldestDateTime, limit,
                    getLimitCollectCount(
                            limit,
                            totalRecords,
                            latestDateTime,
                            oldestDateTime,
                            collectCount)));
        } catch (Throwable t) {
            // Any Throwable, including one from reading settings, from mining, or from unboxing a
            // null limit, is returned as a failed response instead of being thrown to the caller.
            return TenantDataCollectResponse.failedWithException(t);
        }

    }

    // help methods -------------------------------------------------------------------------------

    private int getLimitCollectCount(Integer limit, int totalRecords, DateTime latestDateTime, DateTime oldestDateTime,
                                     int collectCount) {

        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append(Lang.get("services.mt.tenant.data.collect.event.limit.each.turn.start",
                collectCount,
                limit,
                totalRecords,
                latestDateTime,
                oldestDateTime));

        // First time collect then limit count = EVENT_FIRST_TIME_LIMIT
        if (latestDateTime == null) {

            // A tenant with no latest time has nothing collected yet, so it gets the configured
            // first-time limit; limit and totalRecords are ignored, and the every-turn cap below
            // is not applied.
            int firstLimit = settingsService.getIntegerValue("services.mt.data.collect.event.first_time.limit.config",
                    CommonConstants.TENANT_DATA_COLLECT_EVENT_FIRST_TIME_LIMIT);

            logBuilder.append(Lang.get("services.mt.tenant.data.collect.event.limit.each.turn.first.time", firstLimit));
            return firstLimit;

        }

        // freeSlots is how many more rows the tenant may store under its overall limit; limit is
        // unboxed here, so it must not be null.
        int freeSlots;
        // This is case when latestDateTime exist but oldestDateTime NULL mean full limit slot free
        if (oldestDateTime == null) {
            freeSlots = limit;
        }

        // This is case when latestDateTime exist and oldestDateTime exist mean some slot free
        else {
            // Clamped at zero so a tenant already over its limit fetches nothing: for example,
            // limit 500 with 480 stored gives 20, and limit 500 with 600 stored gives 0.
            freeSlots = Math.max(0, limit - totalRecords);
        }

        // Check limit count > EVENT_EVERY_TURN_LIMIT then limit count = EVENT_EVERY_TURN_LIMIT
        int defaultTurnLimit = settingsService.getIntegerValue("services.mt.data.collect.event.every.turn.limit.config",
                CommonConstants.TENANT_DATA_COLLECT_EVENT_EVERY_TURN_LIMIT);

        // The turn cap bounds each fetch: with a turn limit of 100, 20 free slots give 20, while
        // 500 free slots give 100.
        int result = (freeSlots > defaultTurnLimit) ? defaultTurnLimit : freeSlots;

        logBuilder.append(Lang.get(
                "services.mt.tenant.data.collect.event.limit.each.turn.end",
                freeSlots,
                defaultTurnLimit,
                result));

        // The log text is assembled on every call but emitted only when the collect service is in
        // debug mode.
        if (mtDataCollectService.isEnabledDebugMode()) {
            alerter.l7info(logBuilder.toString());
        }

        return result;

    }

    private TenantEventCollectedData doCollect(int collectCount, DateTime latestDateTime, DateTime oldestDateTime,
                                               Integer totalCollectLimit, int currentRunCollectLimit) throws EventServiceException {

        // startTime is used only to report the elapsed seconds in the debug alert.
        DateTime startTime = DateTime.now();

        // Collect event list by range date of tenant event data exist in tenant database.
        List<TenantEventDto> tenantEventList = eventDataMiningService.getTenantEventsByCriteria(
                latestDateTime,
                oldestDateTime,
                currentRunCollectLimit);

        // Collect all dismissed event only one time.
        Map<Long, Boolean> eventIdToDismissedMap = (collectCount == 1)
                ? eventDataMiningService.getEventIdToDismissedMap()
                : Collections.EMPTY_MAP;

        // The reported size is that of the mined list, which currentRunCollectLimit bounds.
        if (mtDataCollectService.isEnabledDebugMode()) {
            alerter.l7info(
                    "services.mt.tenant.data.collect.event.finished",
                    collectCount,
                    totalCollectLimit,
                    currentRunCollectLimit,
                    latestDateTime,
                    oldestDateTime,
                    tenantEventList.size(),
                    RenderingUtils.prettySeconds(startTime, DateTime.now()));
        }

        // Both limits and the time window travel with the events, so the save step can read them
        // back from the collected data.
        return new TenantEventCollectedData(tenantEventList,
                eventIdToDismissedMap,
                totalCollectLimit,
                currentRunCollectLimit,
                latestDateTime,
                oldestDateTime);

    }

    /**
     * Get tenantEvent latest date time
     */
    public DateTime getLatestDateTime(final String tid) {

        // The lookup runs as master system, so the tenant lookup by uuid and the event query both
        // run under that identity.
        return new RunAsClosure() {

            @Override
            public <T> T execute() throws Exception {

                Tenant localTenant = tenantService.getTenantByUuid(tid);
                // The result is returned through an unchecked cast to the closure's generic type.
                return (T) tenantEventService.getLatestDateTime(localTenant.getId());

            }

        }.runAsMasterSystemNoException();

    }

    /**
     * Retrieve tenantEvent latest and oldest date time
     */
    public Pair<DateTime, DateTime> getLatestAndOldestDateTime(final String tid, final int limit) {

        return new RunAsClosure() {

            @Override
            public <T> T execute() throws Exception {

                Tenant localTenant = tenantService.getTenantByUuid(tid);
                // limit is passed through unchanged, so the oldest time returned depends on the
                // limit the caller supplies.
                return (T) tenantEventService.getLatestAndOldestDateTime(localTenant.getId(), limit);

            }

        }.runAsMasterSystemNoException();

    }

    /**
     * Get tenantEvent collect limit
     */
    public Integer getTenantDataCollectEventLimit(final TenantDataCollectRequest request) {

        return new RunAsClosure() {

            @Override
            public <T> T execute() throws Exception {

                // Count total tenants can be collect data in cluster system
                int totalAvailableTenant = mtDataCollectService.countTenantDataCollectable();
                // The global event limit comes from settings, with a constant as the fallback.
                int limit = settingsService.getIntegerValue("services.mt.data.collect.event.limit.config",
                        CommonConstants.TENANT_DATA_COLLECT_EVENT_LIMIT);

                // The global limit is split evenly by integer division: 10000 across 3 collectable
                // tenants gives 3333 each; with no collectable tenants the result is 0, which
                // avoids dividing by zero.
                Integer count = (totalAvailableTenant > 0) ? limit / totalAvailableTenant : 0;

                // Here debug output depends on the request's collect info, not on the collect
                // service's flag used elsewhere.
                if (request.getTenantDataCollectInfo().isEnabledDebugMode()) {

                    alerter.l7info(
                            Options.prefixedBy(request.getTenantDataCollectInfo(), request.getTenantDataCollectInfo().getName()),
                            "services.mt.tenant.data.collect.event.limit.info",
                            request.toString(),
                            totalAvailableTenant,
                            limit,
                            count);

                }

                return (T) count;

            }

        }.runAsMasterSystemNoException();

    }

}
