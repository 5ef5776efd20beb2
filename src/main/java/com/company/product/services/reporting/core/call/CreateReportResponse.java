/*
 * Generic result wrapping one generated report, filled by Lombok's all-fields constructor and read
 * through its getter.
 */
package com.company.product.services.reporting.core.call;

import com.company.product.services.reporting.core.writer.dto.GeneratedReport;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class CreateReportResponse {
    private GeneratedReport report;
}
