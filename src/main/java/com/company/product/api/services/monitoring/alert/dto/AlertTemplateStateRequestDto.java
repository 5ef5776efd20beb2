/*
 * The argument of updateAlertTemplateState; vid and hvType are the same pair that getAlertTemplate
 * takes, and state carries the new value.
 */
package com.company.product.api.services.monitoring.alert.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Enables or disables an alert template.
 */
@Data
@Accessors(chain = true)
public class AlertTemplateStateRequestDto {

    private String vid;

    private ApiConstants.HvType hvType;

    private ApiConstants.MONITORING_ALERT_STATE state;
}
