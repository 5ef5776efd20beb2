/*
 * Result holder pairing a repository with a maintenance event type and last-run data.
 * hasLastRunMaintenace is a primitive flag that defaults to false, while lastRunStatus is a
 * reference and may be null when not set.
 */
package com.company.product.api.services.backup.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.calendar.dto.CalendarEventDto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A repository with the outcome of its last maintenance of a kind.
 */
@Data
@Accessors(chain = true)
public class RepositoryMaintenanceInfoDto {

    private BackupRepositoryDto backupRepository;
    private CalendarEventDto.TYPE type;
    private boolean hasLastRunMaintenace;
    private ApiConstants.CALENDAR_EVENT_LAST_RUN_STATUS lastRunStatus;
}
