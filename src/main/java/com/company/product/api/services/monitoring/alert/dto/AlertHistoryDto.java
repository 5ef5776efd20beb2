/*
 * One triggered alert as a chained-setter record. Besides its own vid, it holds the vids of the
 * alert and of the source, each with a readable name, and a Joda DateTime of when it fired.
 */
package com.company.product.api.services.monitoring.alert.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * An alert that was triggered on a source object.
 */
@Data
@Accessors(chain = true)
public class AlertHistoryDto {

    private String vid;

    private String alertVid;

    private String name;

    private String sourceVid;

    private String sourceName;

    private ApiConstants.MONITORING_ALERT_SEVERITY severity;

    private String description;

    private DateTime triggered;
}
