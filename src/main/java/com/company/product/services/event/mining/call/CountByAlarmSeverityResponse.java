/*
 * Carries a single CountHolder of open-alarm counts by severity, with no breakdown by item.
 */
package com.company.product.services.event.mining.call;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Numbers of open alarms by severity.
 */
@Getter
@AllArgsConstructor
public class CountByAlarmSeverityResponse {

    private final CountHolder stats;
}
