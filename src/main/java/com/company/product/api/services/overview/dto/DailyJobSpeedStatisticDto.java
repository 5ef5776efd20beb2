/*
 * Groups the DailyJobSpeedInfoDto entries of all jobs under one date; JobSpeedStatisticResponse
 * holds a list of these.
 */
package com.company.product.api.services.overview.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Speeds of the jobs on one day.
 */
@Data
@Accessors(chain = true)
public class DailyJobSpeedStatisticDto {

    private DateTime date;

    private List<DailyJobSpeedInfoDto> dailyJobSpeedInfoDtos;
}
