/*
 * Immutable result pairing a generated report with the int countMapHvTypeFailedVm, both set once
 * through Lombok's all-fields constructor.
 */
package com.company.product.services.reporting.core.call;

import com.company.product.services.reporting.core.writer.dto.GeneratedReport;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class CreateFailedMachineProtectionReportResponse {
    private final GeneratedReport report;
    private final int countMapHvTypeFailedVm;
}
