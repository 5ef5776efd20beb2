/*
 * Maps the schedule settings of one report, linked by the plain reportId column.
 * VmwareMonitoringReportScheduleOperation reads them to build the Schedule it hands to the task
 * executor, copying most fields unchanged.
 */
package com.company.product.hypervisors.vmware.monitoring.report.core.model;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.services.util.schedule.ScheduleConstants;

import java.sql.Time;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * When a monitoring report is collected and mailed.
 */
@Entity
@Table(name = VmwareConstants.TABLE_MONITORING_REPORT_SCHEDULE_PROPERTIES)
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringReportScheduleProperties {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "ReportId", nullable = false)
    private Long reportId;

    /**
     * Defaults to true. The schedule operation treats anything but TRUE, including null, as
     * disabled.
     */
    @Basic
    @Column(name = "Enabled", nullable = false)
    private Boolean enabled = true;

    @Basic
    @Column(name = "ScheduleType")
    private ScheduleConstants.ScheduleType type;

    /**
     * Null is read as 1 when the schedule is built, and for PERIODICALLY the unit is set to hours.
     */
    @Basic
    @Column(name = "Every")
    private Integer every;

    @Basic
    @Column(name = "StartTime")
    private Time startTime;

    @Basic
    @Column(name = "EndTime")
    private Time endTime;

    @Basic
    @Column(name = "TimezoneName")
    private String timezone;

    /**
     * The schedule operation never passes this to the Schedule; only the timezone name is used.
     */
    @Basic
    @Column(name = "TimezoneOffsetMs")
    private Integer timezoneOffsetMs;

    /**
     * The days of the week it runs on, as bits.
     */
    @Basic
    @Column(name = "OnDays")
    private Integer on;
}
