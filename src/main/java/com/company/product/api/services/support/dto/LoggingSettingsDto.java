/*
 * Holds the schedule, contact and contents for bundles sent without a request; the include options
 * are wrappers and stay null when not given.
 */
package com.company.product.api.services.support.dto;

import com.company.product.api.services.schedule.dto.ScheduleDto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * When support bundles are sent on their own, to which contact, and what they include.
 */
@Data
@Accessors(chain = true)
public class LoggingSettingsDto {

    private ScheduleDto schedule;

    private String contactEmail;

    private Boolean includeAllTenantLogs;

    private Boolean includeMainDatabase;

    /**
     * Named includeTenantDatabases here, not includeAllTenantDatabases as in
     * CreateSupportBundleCommand.
     */
    private Boolean includeTenantDatabases;
}
