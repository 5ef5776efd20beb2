/*
 * Immutable protection coverage result: the generated report with a total item count and a
 * protected item count, both plain ints set once.
 */
package com.company.product.services.reporting.core.call;

import com.company.product.services.reporting.core.writer.dto.GeneratedReport;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class CreateProtectionCoverageReportResponse {
    private final GeneratedReport report;
    private final int totalItemAmount;
    private final int protectedItemAmount;
}
