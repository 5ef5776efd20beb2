/*
 * Holds the inputs for creating a monitoring report in a mutable bean whose Lombok setters return
 * this, so calls can be chained; no field is validated or defaulted, so any field left unset stays
 * null.
 */
package com.company.product.services.monitoring.report.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.services.reporting.core.ReportingConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Getter
@Setter
@Accessors(fluent = false, chain = true)
public class CreateMonitoringReportRequest {

    private String reportVid;
    private DateTimeZone clientZone;
    private ReportingConstants.OUTPUT_TYPE outputType;
    private CommonConstants.HvType hvType;

    /**
     * Three parallel groups follow, each a date filter with its own from/to range, and nothing in
     * this class ties one group to another.
     */
    private VmwareMntConstants.MONITORING_DATE_FILTER filter1;
    private DateTime fromDate1;
    private DateTime toDate1;

    private VmwareMntConstants.MONITORING_DATE_FILTER filter2;
    private DateTime fromDate2;
    private DateTime toDate2;

    private VmwareMntConstants.MONITORING_DATE_FILTER filter3;
    private DateTime fromDate3;
    private DateTime toDate3;

}
