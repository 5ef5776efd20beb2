/*
 * Stores one turn of collected tenant events and reports how many events the tenant now has. save
 * takes the collected data from the request and, in order, removes stored events that no longer
 * exist in the tenant, blanks rows to make room when new events arrived, batch-inserts the events,
 * and counts the tenant's stored events. The tenant's uuid and id from the request's collect info
 * identify the rows at each step. If the request has no collected data, every step is skipped and
 * the response succeeds with 0. Any Throwable becomes a failed response. In debug mode each step
 * alerts its counts and elapsed time.
 */
package com.company.product.services.msptenantdata.tenantevent.core.operation;

import com.company.product.api.services.msptenantdata.tenantevent.dto.TenantEventDto;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveResponse;
import com.company.product.services.msptenantdata.core.operation.dto.TenantDataCollectInfo;
import com.company.product.services.msptenantdata.tenantevent.core.TenantEventService;
import com.company.product.services.msptenantdata.tenantevent.core.call.TenantEventCollectedData;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.RenderingUtils;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class SaveCollectedTenantEventDataService {

    // fields -------------------------------------------------------------------------------------

    @Autowired
    private TenantEventService tenantEventService;

    @Autowired
    private BatchInsertTenantEventService batchInsertTenantEventService;

    @Autowired
    private CollectTenantEventDataService tenantEventCollectOperationService;

    @Autowired
    @Qualifier("AlerterMtDataCollect")
    protected Alerter alerter;

    // main method --------------------------------------------------------------------------------

    public TenantDataCollectedSaveResponse save(TenantDataCollectedSaveRequest request) {

        try {

            // If the collected data is of another type, the cast throws ClassCastException, which
            // the catch below turns into a failed response.
            TenantEventCollectedData collectedData = (TenantEventCollectedData) request.getCollectedData();
            TenantDataCollectInfo tenantDataCollectDto = request.getTenantDataCollectDto();
            String tid = tenantDataCollectDto.getUuid();
            boolean isDebugMode = request.isDebugMode();
            // totalTenantEvents stays 0 unless collected data is present, so an empty request
            // still succeeds.
            int totalTenantEvents = 0;
            int count = request.getCount();

            if (collectedData != null) {

                DateTime startTime = DateTime.now();

                // xoa not exist tenant events on tenant database
                Map<Long, Boolean> eventIdToDismissedMap = collectedData.getEventIdToDismissedMap();
                // Removal runs before any insert and uses the dismissed-event map, which the
                // collect step fills only on the first turn. The two counts it returns are used
                // only in the debug alert.
                Pair<Integer, Integer> response = tenantEventService.removeNotExistTenantEventInTenant(
                        tenantDataCollectDto.getUuid(),
                        tenantDataCollectDto.getId(),
                        eventIdToDismissedMap,
                        collectedData.getLimit());

                if (isDebugMode) {
                    alerter.l7info(Options.prefixedBy(tenantDataCollectDto, tenantDataCollectDto.getName()),
                            "services.mt.tenant.data.collected.event.delete.finished",
                            CommonConstants.TENANT_DATA_COLLECT_TYPE.EVENT,
                            count,
                            response.getOne(),
                            response.getTwo(),
                            RenderingUtils.prettySeconds(startTime, DateTime.now()));
                }

                // xoa hoac update empty cac event data khong ton tai trong tenant_db
                startTime = DateTime.now();

                List<TenantEventDto> tenantEventDtos = collectedData.getTenantEventDtos();

                // Rows are blanked only when new events arrived, given the incoming count and the
                // collected limit as the maximum number of rows.
                if (CollectionUtils.isNullOrEmpty(tenantEventDtos) == false) {

                    int totalAdd = tenantEventDtos.size();
                    int maxRow = collectedData.getLimit();

                    int rowUpdateToEmpty = tenantEventService.runUpdateEmptyBeforeInsert(
                            tenantDataCollectDto.getId(),
                            totalAdd,
                            maxRow);

                    if (isDebugMode) {
                        alerter.l7info(Options.prefixedBy(tenantDataCollectDto, tenantDataCollectDto.getName()),
                                "services.mt.tenant.data.collected.event.update.finished",
                                CommonConstants.TENANT_DATA_COLLECT_TYPE.EVENT,
                                count,
                                totalAdd,
                                maxRow,
                                rowUpdateToEmpty,
                                RenderingUtils.prettySeconds(startTime, DateTime.now()));
                    }

                }

                // Insert hoac update event list data
                startTime = DateTime.now();
                // The batch insert is called even when the event list is null or empty, unlike the
                // blanking step above.
                batchInsertTenantEventService.insert(tenantDataCollectDto, tenantEventDtos, isDebugMode);
                // This per-tenant total, read after the insert, is the value the response carries.
                totalTenantEvents = tenantEventService.getTotalTenantEventsByTenant(tenantDataCollectDto.getUuid());

                if (isDebugMode) {

                    // The global count and the latest-time lookup are extra queries made only for
                    // the debug alert.
                    int totalGlobalEvents = tenantEventService.getTotalTenantEvents();
                    // The latest-time lookup goes through the collect service, so it runs as
                    // master system.
                    DateTime latestDateTime = tenantEventCollectOperationService.getLatestDateTime(tid);

                    alerter.l7info(Options.prefixedBy(tenantDataCollectDto, tenantDataCollectDto.getName()),
                            "services.mt.tenant.data.collected.event.save.finished",
                            CommonConstants.TENANT_DATA_COLLECT_TYPE.EVENT,
                            count,
                            totalGlobalEvents,
                            totalTenantEvents,
                            latestDateTime,
                            RenderingUtils.prettySeconds(startTime, DateTime.now()));

                }

            }

            return TenantDataCollectedSaveResponse.succeed(totalTenantEvents);

        } catch (Throwable t) {
            // Failures from any step, including the cast and the service calls, end up here as a
            // failed response.
            return TenantDataCollectedSaveResponse.failed(t);
        }

    }

}
