/*
 * Row of alarm counts for one item, built either through the all-args constructor or through the
 * shorter one, which leaves the job type and name unset.
 */
package com.company.product.api.services.event.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * The alarm counts of one job or item, with the date of its latest alarm.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class AlarmJobSummaryDto {

    private DateTime date;
    private ApiConstants.JOB_TYPE jobType;
    private String name;
    private Long id;
    private int warnings;
    private int errors;
    private int dismissables;

    /**
     * Delegates to the all-args constructor in field order (date, jobType, name, id, warnings,
     * errors, dismissables) with null for jobType and name; for example, (d, 5L, 2, 1, 0) gives id
     * 5, 2 warnings, 1 error and 0 dismissables.
     */
    public AlarmJobSummaryDto(DateTime date, Long id, int warnings, int errors, int dismissables) {
        this(date, null, null, id, warnings, errors, dismissables);
    }
}
