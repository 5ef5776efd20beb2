/*
 * Collects a tenant's events for the tenant data collect framework and saves them; the bean is
 * prototype-scoped, so each lookup gets a new instance. Both collect methods first get the
 * per-request limit, then the latest and oldest event times for that limit, then the tenant's
 * event total, and turn any Throwable into a failed response instead of throwing. A local tenant
 * is collected directly through CollectTenantEventDataService, while a remote tenant is reached
 * through MspPreLoadService, which calls collectTenantEventData on TenantEventManagement and maps
 * the reply with converter. Saving is handed to SaveCollectedTenantEventDataService.
 */
package com.company.product.services.msptenantdata.tenantevent.core.operation;

import com.company.product.api.services.msptenantdata.tenantevent.TenantEventManagement;
import com.company.product.api.services.msptenantdata.tenantevent.call.CollectTenantEventDataResponse;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.services.msp.msp.core.MspPreLoadService;
import com.company.product.services.msptenantdata.core.integration.CollectTenantDataOperationIntegration;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectResponse;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveResponse;
import com.company.product.services.msptenantdata.tenantevent.core.TenantEventService;
import com.company.product.services.msptenantdata.tenantevent.core.call.TenantEventCollectedData;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;

import java.util.function.Function;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(value = CollectTenantEventDataOperation.BEAN_NAME)
@Scope(value = "prototype")
public class CollectTenantEventDataOperation implements CollectTenantDataOperationIntegration {

    public static final String BEAN_NAME = "CollectTenantEventDataOperation";

    @Autowired
    @Qualifier("AlerterMtDataCollect")
    protected Alerter alerter;

    @Autowired
    private MspPreLoadService mspPreLoadService;

    @Autowired
    private CollectTenantEventDataService tenantEventCollectOperationService;

    @Autowired
    private SaveCollectedTenantEventDataService saveCollectedTenantEventDataService;

    @Autowired
    private TenantEventService tenantEventService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Override
    public TenantDataCollectResponse collectLocalTenant(final TenantDataCollectRequest request) {
        try {
            // The limit is computed first because the latest and oldest time lookup depends on it.
            int limit = tenantEventCollectOperationService.getTenantDataCollectEventLimit(request);
            Pair<DateTime, DateTime> latestOldestDateTime = tenantEventCollectOperationService.getLatestAndOldestDateTime(request.getTenantId(), limit);
            // When no time pair is found, both bounds are passed as null; collect takes the count
            // first, then latest, oldest, limit and the tenant's event total.
            return tenantEventCollectOperationService.collect(
                    request.getCollectCount(),
                    latestOldestDateTime != null ? latestOldestDateTime.getOne() : null,
                    latestOldestDateTime != null ? latestOldestDateTime.getTwo() : null,
                    limit,
                    tenantEventService.getTotalTenantEventsByTenant(request.getTenantId())
            );
        } catch (Throwable t) {
            // Because Throwable is caught, even Errors become a failed response rather than
            // propagating.
            return TenantDataCollectResponse.failedWithException(t);
        }
    }

    @Override
    public TenantDataCollectResponse collectRemoteTenant(final TenantDataCollectRequest request) {
        try {
            int limit = tenantEventCollectOperationService.getTenantDataCollectEventLimit(request);
            Pair<DateTime, DateTime> latestOldestDateTime = tenantEventCollectOperationService.getLatestAndOldestDateTime(request.getTenantId(), limit);

            // wait time setting is in minutes
            TenantEventCollectedData tenantEventCollectedData = mspPreLoadService.getDataFrom(
                    TenantEventManagement.class.getSimpleName(),
                    "collectTenantEventData",
                    request.getTenantId(),
                    60000 * settingsService.getIntegerValue("services.mt.data.collect.remote.max.wait.time.config", CommonConstants.TENANT_DATA_COLLECT_REMOTE_MAX_WAIT_TIME),
                    converter,
                    new Object[]{
                            latestOldestDateTime != null ? latestOldestDateTime.getOne() : null,
                            latestOldestDateTime != null ? latestOldestDateTime.getTwo() : null,
                            request.getCollectCount(),
                            limit,
                            tenantEventService.getTotalTenantEventsByTenant(request.getTenantId())
                    }
            );
            // Wraps the converted remote data as a finished response.
            return TenantDataCollectResponse.finish(tenantEventCollectedData);
        } catch (Throwable t) {
            return TenantDataCollectResponse.failedWithException(t);
        }
    }

    @Override
    public TenantDataCollectedSaveResponse save(final TenantDataCollectedSaveRequest request) {
        return saveCollectedTenantEventDataService.save(request);
    }

    /**
     * Copies the six fields of the remote response into TenantEventCollectedData in constructor
     * order: event list, dismissed map by event id, limit, current batch limit, latest time and
     * oldest time.
     */
    private static Function<CollectTenantEventDataResponse, TenantEventCollectedData> converter = response -> new TenantEventCollectedData(
            response.getTenantEventDtoList(),
            response.getEventIdToDismissedMap(),
            response.getLimit(),
            response.getCurrentBatchLimit(),
            response.getLatestDateTime(),
            response.getOldestDateTime()
    );
}
