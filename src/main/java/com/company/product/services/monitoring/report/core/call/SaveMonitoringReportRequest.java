/*
 * Collects what is needed to save a monitoring report: identity, type, object and container
 * arrays, excluded vids, mail settings, schedule, group and date range. It extends
 * AsyncSupportedRequest, and Lombok generates accessors only for the fields declared here, with
 * setters returning this.
 */
package com.company.product.services.monitoring.report.core.call;

import com.company.product.api.services.monitoring.report.dto.MonitoringReportContainerDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportObjectDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportScheduleDto;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReport;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(fluent = false, chain = true)
public class SaveMonitoringReportRequest extends AsyncSupportedRequest {
    private String vid;
    private String name;
    private String description;
    private CommonConstants.HvType hvType;
    private MonitoringReport.REPORT_TYPE type;
    /**
     * The three arrays are stored by reference, so later changes to a caller's array show through
     * the getters.
     */
    private MonitoringReportObjectDto[] objects;
    private MonitoringReportContainerDto[] containers;
    private String[] excludedVid;
    private String emailAddress;
    /**
     * As a Boolean wrapper it may be null, and Lombok names its accessors getIsSentMail and
     * setIsSentMail.
     */
    private Boolean isSentMail;
    private MonitoringReportScheduleDto schedule;
    /**
     * A Long, so it can be null when no group is set.
     */
    private Long groupId;
    private MonitoringReport.REPORT_DATE_TYPE dateType;
    private DateTime fromDate;
    private DateTime toDate;

}
