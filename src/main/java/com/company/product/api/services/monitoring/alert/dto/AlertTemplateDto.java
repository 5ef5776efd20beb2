/*
 * The full template as saveAlertTemplate takes it and getAlertTemplate returns it, with chained
 * setters and Joda DateTime timestamps.
 */
package com.company.product.api.services.monitoring.alert.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * An alert template with its rules and the containers and objects it watches.
 */
@Data
@Accessors(chain = true)
public class AlertTemplateDto {

    private String vid;

    private String name;

    private String description;

    private String emailAddress;

    /**
     * A primitive flag, so it reads false until set.
     */
    private boolean sentMail;

    private ApiConstants.MONITORING_ALERT_TYPE type;

    private ApiConstants.MONITORING_ALERT_SEVERITY severity;

    private ApiConstants.MONITORING_ALERT_STATE state;

    private ApiConstants.HvType hvType;

    private DateTime added;

    private DateTime updated;

    /**
     * Count of all, active and inactive rules, as a text.
     */
    private String ruleDescription;

    /**
     * Rules come as a List, while containers, objects and excluded vids are arrays; an unset one
     * is null, not empty.
     */
    private List<AlertRuleDto> rules;

    private AlertContainerDto[] containers;

    private AlertObjectDto[] objects;

    private String[] excludedVid;
}
