/*
 * Immutable wrapper around a GeneratedReport, set once through the all-arguments constructor.
 */
package com.company.product.services.reporting.core.call;

import com.company.product.services.reporting.core.writer.dto.GeneratedReport;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The report of a user's two-factor backup codes.
 */
@Getter
@AllArgsConstructor
public class CreateUserAuthenticationBackupCodeReportResponse {

    private final GeneratedReport report;
}
