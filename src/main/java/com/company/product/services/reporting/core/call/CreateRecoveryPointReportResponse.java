/*
 * Wraps a generated report, set only through the constructor; with no setter, an instance never
 * changes which report it holds.
 */
package com.company.product.services.reporting.core.call;

import com.company.product.services.reporting.core.writer.dto.GeneratedReport;

public class CreateRecoveryPointReportResponse {

    private GeneratedReport report;

    public CreateRecoveryPointReportResponse(GeneratedReport report) {
        this.report = report;
    }

    public GeneratedReport getReport() {
        return report;
    }
}
