/*
 * Immutable job report result: the generated report, a last run status and a job count, each set
 * once.
 */
package com.company.product.services.reporting.core.call;

import com.company.product.services.reporting.core.writer.dto.GeneratedReport;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class CreateJobReportResponse {
    private final GeneratedReport report;
    private final String lastRunStatus;
    private final int jobCount;
}
