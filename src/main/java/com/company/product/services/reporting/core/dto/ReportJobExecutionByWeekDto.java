/*
 * Holds a column name, a list of day strings and a map from string keys to item lines;
 * ReportCalendarViewDto keeps a list of these.
 */
package com.company.product.services.reporting.core.dto;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@NoArgsConstructor
@Accessors(chain = true)
@Getter
@Setter
public class ReportJobExecutionByWeekDto {

    private String itemColumnName;
    private List<String> daysInWeek;
    private Map<String, ReportJobExecutionItemLineDto> sourceVidItemLineMap;

}
