/*
 * Holds the inputs for a job run report: target, client time zone, output format, a job execution
 * id and a time window. Lombok adds getters, chained setters, toString and empty and all-fields
 * constructors.
 */
package com.company.product.services.reporting.core.call;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.reporting.core.ReportingConstants;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Getter
@Setter
@ToString
@Accessors(chain = true)
@AllArgsConstructor
@NoArgsConstructor
public class CreateJobRunReportRequest {
    private Identifiable target;
    private DateTimeZone clientZone;
    private ReportingConstants.OUTPUT_TYPE outputType;
    private Long jobExecutionId;
    private DateTime startDate;
    private DateTime finishDate;
    /**
     * Primitive, so it is false under the no-args constructor unless set.
     */
    private boolean disableHtmlInTitle;
}
