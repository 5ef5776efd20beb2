/*
 * Carries, for each item id of one type, that item's open-alarm counts by severity, each held in
 * its own CountHolder.
 */
package com.company.product.services.event.mining.call;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Numbers of open alarms by severity, for each item (by id) of a type.
 */
@Getter
@AllArgsConstructor
public class CountByAlarmSeverityByTypeResponse {

    private final Map<Long, CountHolder> stats;
}
