/*
 * Result holder of getJobLastRunRetentionSettingsInfo. Its two primitive flags default to false,
 * and the all-args constructor takes them in declaration order, the missing-information flag
 * first.
 */
package com.company.product.api.services.job.management.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Whether the job lacks the retention settings of its last run, and whether they changed since.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class JobLastRunRetentionSettingsInfo {

    private boolean notHaveLastRunRetentionSettingInformation;
    private boolean hasChangedSavepointRetentionSettingSinceLastRun;
}
