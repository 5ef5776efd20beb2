/*
 * Returns collected tenant events, the dismissed state of events by event id, the limits in force
 * and the time window covered; on failure it carries a reason and the failure.
 */
package com.company.product.api.services.msptenantdata.tenantevent.call;

import com.company.product.api.services.msptenantdata.tenantevent.dto.TenantEventDto;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * The events that a tenant collected for its MSP, the dismissed state of events collected before
 * and the time window that was covered.
 */
@Data
@Accessors(chain = true)
public class CollectTenantEventDataResponse {

    public enum RESULT {
        SUCCEED,
        FAILED
    }

    private RESULT result;

    private String failedReason;

    private Throwable throwable;

    private List<TenantEventDto> tenantEventDtoList;

    /**
     * Keyed by event id, so each event appears at most once.
     */
    private Map<Long, Boolean> eventIdToDismissedMap;

    private int limit;

    /**
     * Like limit, a primitive int that reads 0 when unset.
     */
    private int currentBatchLimit;

    private DateTime latestDateTime;

    private DateTime oldestDateTime;
}
