/*
 * Carries a limit, the held record count and the last-updated and last-started times that bound an
 * agenda collection.
 */
package com.company.product.api.services.msptenantdata.tenantagenda.call;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Asks a tenant for its agenda: what changed since the times the MSP already holds, up to a limit.
 * A null time means nothing of that kind is held yet.
 */
@Data
@Accessors(chain = true)
public class TenantAgendaCollectRequest {

    /**
     * Boxed, so it can be null, unlike totalRecords, which defaults to 0.
     */
    private Integer limit;

    /**
     * Count of the agenda entries that the MSP already holds for the tenant.
     */
    private int totalRecords;

    /**
     * Each time below is kept on its own, so one can be null while others are set.
     */
    private DateTime jobLastUpdated;

    private DateTime selfBackupLastUpdated;

    private DateTime lastUpdatedScheduledSelfHeal;

    private DateTime lastUpdatedVerificationSchedule;

    private DateTime lastUpdatedScheduledConsolidation;

    private DateTime selfBackupLastStartedExecution;

    private DateTime schRepoLastStartedExecution;

    private DateTime jobLastStartedExecution;
}
