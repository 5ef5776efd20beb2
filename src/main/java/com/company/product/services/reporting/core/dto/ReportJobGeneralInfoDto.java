/*
 * Row data for one job in a group report, filled through chained setters.
 */
package com.company.product.services.reporting.core.dto;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A job's row of a group report: the job and its last run.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class ReportJobGeneralInfoDto {

    private Long id;
    private String uuid;
    private String name;
    private Integer iconPos;
    /**
     * Free-form extra values for the row, keyed by any object.
     */
    private Map<Object, Object> properties;
}
