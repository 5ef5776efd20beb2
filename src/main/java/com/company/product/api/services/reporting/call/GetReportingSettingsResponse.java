/*
 * Returned by getReportingSettings. Lombok builds an empty constructor and an all-field one that
 * takes settings, the validity flag and the recipients, in declared order.
 */
package com.company.product.api.services.reporting.call;

import com.company.product.api.services.reporting.dto.ReportingSettingsDto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The reporting settings, whether the mail configuration is valid, and its recipients as the
 * default ones.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GetReportingSettingsResponse {

    private ReportingSettingsDto settings;

    private boolean emailConfigurationValid;

    private String defaultRecipientList;
}
