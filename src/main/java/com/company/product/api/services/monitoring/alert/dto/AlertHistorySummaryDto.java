/*
 * Returned by getAlertHistorySummary; the total and the three per-severity counts are separate
 * ints, all 0 until set.
 */
package com.company.product.api.services.monitoring.alert.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Counts of the undismissed alerts by severity.
 */
@Data
@Accessors(chain = true)
public class AlertHistorySummaryDto {

    private int countAlertHistory;

    private int countCriticalAlertHistory;

    private int countErrorAlertHistory;

    private int countCautionAlertHistory;
}
