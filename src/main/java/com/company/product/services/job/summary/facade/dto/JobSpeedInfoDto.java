/*
 * Mutable holder of one job's speed at a date; its chained setters return the instance, so all
 * values can be set in one expression.
 */
package com.company.product.services.job.summary.facade.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class JobSpeedInfoDto {
    private DateTime date;
    private Long jobId;
    private String jobName;

    private Long speed;
}
