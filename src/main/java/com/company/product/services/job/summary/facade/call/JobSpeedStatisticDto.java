/*
 * Holds one date together with the list of job speed records for that date; the chained setters
 * return the instance so they can be combined.
 */
package com.company.product.services.job.summary.facade.call;

import com.company.product.services.job.summary.facade.dto.JobSpeedInfoDto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Getter
@Setter
@AllArgsConstructor
@Accessors(chain = true)
public class JobSpeedStatisticDto {
    private DateTime date;
    private List<JobSpeedInfoDto> speedInfoDtoList;
}
