/*
 * Returned by getAlertTemplateSummary; the total, enabled and disabled counts are independent ints
 * that start at 0.
 */
package com.company.product.api.services.monitoring.alert.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Counts of the alert templates by state.
 */
@Data
@Accessors(chain = true)
public class AlertTemplateSummaryDto {

    private int countAlertTemplate;

    private int countEnabledAlertTemplate;

    private int countDisabledAlertTemplate;
}
