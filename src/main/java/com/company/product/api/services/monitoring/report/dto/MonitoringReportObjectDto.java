/*
 * Carries one object picked for a report, linking the object's vid to its report and to the
 * container it came from.
 */
package com.company.product.api.services.monitoring.report.dto;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * An object that a report covers, with the container it was picked from.
 */
@Data
@Accessors(chain = true)
public class MonitoringReportObjectDto {

    private String vid;

    private String reportVid;

    private String sourceVid;

    /**
     * Boxed Integer, so the position may be null when unset.
     */
    private Integer position;

    private DateTime added;

    private String parentContainerSourceVid;
}
