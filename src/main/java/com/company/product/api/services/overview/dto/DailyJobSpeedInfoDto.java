/*
 * Carries one job's id, name and speed, all reference types that start as null.
 */
package com.company.product.api.services.overview.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Speed of one job on one day.
 */
@Data
@Accessors(chain = true)
public class DailyJobSpeedInfoDto {

    private Long jobId;

    private String jobName;

    private Long speed;
}
