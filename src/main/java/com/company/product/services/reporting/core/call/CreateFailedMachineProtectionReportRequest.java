/*
 * Holds the inputs for a failed machine protection report: a target, client time zone, output
 * format and a start and finish time, with Lombok getters, chained setters and toString.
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
public class CreateFailedMachineProtectionReportRequest {
    private Identifiable target;
    private DateTimeZone clientZone;
    private ReportingConstants.OUTPUT_TYPE outputType;
    private DateTime startDate;
    private DateTime finishDate;
}
