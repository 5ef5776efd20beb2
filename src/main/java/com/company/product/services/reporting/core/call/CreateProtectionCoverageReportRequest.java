/*
 * Input for the protection coverage report, set through chained setters; both fields are null
 * until set.
 */
package com.company.product.services.reporting.core.call;

import com.company.product.services.reporting.core.ReportingConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.joda.time.DateTimeZone;

/**
 * Creates the protection coverage report of the output type, with times in the client's zone.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class CreateProtectionCoverageReportRequest {

    private DateTimeZone clientZone;
    private ReportingConstants.OUTPUT_TYPE outputType;
}
