/*
 * Inherits the password fields from EncryptionPasswordRequest, and its equals, hashCode and
 * toString include them. allRepositories and repositoryIds both name targets: the primitive flag
 * reads false and the array reads null until set.
 */
package com.company.product.api.services.selfbackup.dto;

import com.company.product.api.services.schedule.dto.ScheduleDto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The self backup settings: its schedule, targets, retention and what it includes.
 */
@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class ApplySelfBackupSettingsRequest extends EncryptionPasswordRequest {

    private ScheduleDto schedule;

    /**
     * Count of the self backups that are kept, 1 to 30.
     */
    private Integer retention;

    private boolean allRepositories;

    private long[] repositoryIds;

    private boolean includeFileIndexingData;
}
