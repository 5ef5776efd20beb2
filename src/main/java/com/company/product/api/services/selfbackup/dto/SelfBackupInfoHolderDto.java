/*
 * Bundles the self backup settings with its current state and last-run result for a single read;
 * Lombok generates the accessors and value equality, and the setters return the object so calls
 * can be chained.
 */
package com.company.product.api.services.selfbackup.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.schedule.dto.ScheduleDto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The self backup settings, its targets, its state and its last run. A stored password is shown as "$FAKE_PASSWORD$".
 */
@Data
@Accessors(chain = true)
public class SelfBackupInfoHolderDto {

    private boolean allRepositories;

    private Integer retention;

    private ScheduleDto schedule;

    private Long encryptionPasswordId;

    private String protectionPassword;

    private List<SelectedBackupRepositoryDto> repositories;

    private SelfBackupStateDto state;

    /**
     * Lombok names this primitive flag's getter isHasLastRun, and it reads false when never set.
     */
    private boolean hasLastRun;

    private ApiConstants.CALENDAR_EVENT_LAST_RUN_STATUS lastRunStatus;

    private boolean includeFileIndexingData;

    private long fileIndexingDataSize;
}
