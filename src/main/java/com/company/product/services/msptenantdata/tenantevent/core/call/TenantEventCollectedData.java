/*
 * Holds the result of one tenant event collection pass: the new event DTOs, a map of event id to
 * dismissed flag, the total and current-batch limits, and the latest and oldest date-times. It
 * exposes these through the TenantDataCollectedMultiple interface. Every field is set once in the
 * constructor, and the class has no setters.
 */
package com.company.product.services.msptenantdata.tenantevent.core.call;

import com.company.product.api.services.msptenantdata.tenantevent.dto.TenantEventDto;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedMultiple;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.joda.time.DateTime;

public class TenantEventCollectedData implements TenantDataCollectedMultiple {

    @Getter
    private List<TenantEventDto> tenantEventDtos = new ArrayList<>(0);
    @Getter
    private Map<Long, Boolean> eventIdToDismissedMap;
    @Getter
    private int limit;
    /**
     * Has no Lombok getter; the value is read through getCurrentBatchLimit.
     */
    private int currentBatchLimit;
    @Getter
    private DateTime latestDateTime;
    @Getter
    private DateTime oldestDateTime;

    public TenantEventCollectedData(List<TenantEventDto> tenantEventDtos, Map<Long, Boolean> eventIdToDismissedMap, int limit, int currentBatchLimit, DateTime latestDateTime, DateTime oldestDateTime) {
        this.tenantEventDtos = tenantEventDtos;
        this.eventIdToDismissedMap = eventIdToDismissedMap;
        this.limit = limit;
        this.currentBatchLimit = currentBatchLimit;
        this.latestDateTime = latestDateTime;
        this.oldestDateTime = oldestDateTime;
    }

    /**
     * A null DTO list counts as zero new records.
     */
    @Override
    public int getNewRecordSize() {
        return tenantEventDtos != null ? tenantEventDtos.size() : 0;
    }

    /**
     * Reports the same limit value that the Lombok getter getLimit returns.
     */
    @Override
    public int getTotalLimitCollect() {
        return limit;
    }

    @Override
    public int getCurrentBatchLimit() {
        return currentBatchLimit;
    }

    /**
     * Shows only the sizes, limits and date-times, and leaves the map and DTO contents to
     * dumpData.
     */
    @Override
    public String toString() {
        return "TenantEventCollectedData{" +
                "newRecordSize=" + this.getNewRecordSize() +
                ", limit=" + limit +
                ", currentBatchLimit=" + currentBatchLimit +
                ", latestDateTime=" + latestDateTime +
                ", oldestDateTime=" + oldestDateTime +
                '}';
    }

    @Override
    public String dumpData() {
        return "{\n" + eventIdToDismissedMap + ", \n"
                + (CollectionUtils.toPrettyString(tenantEventDtos))
                + "}";
    }
}
