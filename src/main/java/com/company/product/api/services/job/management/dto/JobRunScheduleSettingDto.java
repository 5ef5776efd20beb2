/*
 * Holds one schedule's retention for a run. customKeepSavepointCount and maxSavePointCount are
 * boxed Integer and may be null, while lastRun and copyOneLatestOnly are primitive flags that
 * default to false.
 */
package com.company.product.api.services.job.management.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A schedule of a job with the savepoint retention that a run by it applies.
 */
@Data
@Accessors(chain = true)
public class JobRunScheduleSettingDto {

    private Long scheduleId;
    private String scheduleName;
    private Integer customKeepSavepointCount;
    private ApiConstants.CUSTOM_KEEP_SAVEPOINT_TYPE customKeepSavepointType;
    private ApiConstants.ScheduleRetentionType scheduleRetentionRunType;
    private boolean lastRun;
    private boolean copyOneLatestOnly;
    private ApiConstants.SAVEPOINT_RETENTION_MODE savepointRetentionMode;
    private Integer maxSavePointCount;
}
