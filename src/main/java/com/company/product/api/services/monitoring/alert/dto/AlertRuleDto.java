/*
 * Describes a rule through chained setters, and every field is a nullable wrapper or enum.
 */
package com.company.product.api.services.monitoring.alert.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A rule of an alert template: the counter, the condition on it and how long it must hold.
 */
@Data
@Accessors(chain = true)
public class AlertRuleDto {

    private Long id;

    private ApiConstants.MONITORING_ALERT_RULE_COUNTER_TYPE counterType;

    private ApiConstants.MONITORING_ALERT_RULE_CONDITION_TYPE condition;

    private ApiConstants.MONITORING_METRIC_UNIT metricUnit;

    private Boolean active;

    /**
     * The threshold value is kept as text, not as a number.
     */
    private String conditionVal;

    /**
     * The duration is split into this number and the separate conditionTimeUnit enum, and both are
     * needed to read it.
     */
    private Integer conditionTime;

    private ApiConstants.MONITORING_ALERT_RULE_CONDITION_TIME_UNIT conditionTimeUnit;
}
