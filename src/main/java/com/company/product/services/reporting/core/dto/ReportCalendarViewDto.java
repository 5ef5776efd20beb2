/*
 * Groups a title with a list of ReportJobExecutionByWeekDto entries; both fields start null under
 * the no-argument constructor.
 */
package com.company.product.services.reporting.core.dto;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@NoArgsConstructor
@Accessors(chain = true)
@Getter
@Setter
public class ReportCalendarViewDto {
    private String title;
    private List<ReportJobExecutionByWeekDto> jobExecutionByWeeks;
}
