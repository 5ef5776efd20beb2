/*
 * Request holder pairing a repository id with a calendar event type, reusing CalendarEventDto.TYPE
 * to name the maintenance kind, such as BR_SELF_HEAL.
 */
package com.company.product.api.services.backup.dto;

import com.company.product.api.services.calendar.dto.CalendarEventDto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Asks for the last maintenance of a kind on a repository.
 */
@Data
@Accessors(chain = true)
public class CollectRepoMaintenanceInfoRequestDto {

    private Long repositoryId;
    private CalendarEventDto.TYPE calendarEventType;
}
