/*
 * Maps one row of the report-container table: an inventory container known only by its source vid
 * and tied to one report through the plain reportId column, not a JPA association. Report objects
 * point back at these rows through their eager sourceParent link, so a container row must be saved
 * before any object that refers to it.
 */
package com.company.product.hypervisors.vmware.monitoring.report.core.model;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.services.core.model.Identifiable;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A container a monitoring report covers. A monitored one (a host or a vCenter) is itself
 * reported on; the others only bring their children in.
 */
@Entity
@Table(name = VmwareConstants.TABLE_MONITORING_REPORT_CONTAINER)
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringReportContainer implements Identifiable {

    /**
     * Assigned by the database on insert, so it stays null until the first save.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "ReportId", nullable = false)
    private Long reportId;

    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;

    @Basic
    @Column(name = "SourceType")
    private VmwareConstants.TYPE sourceType;

    @Basic
    @Column(name = "DiscoveryItemId")
    private Long discoveryItemId;

    @Basic
    @Column(name = "Position")
    private Integer position;

    /**
     * Lombok accessors are off so that getMonitored and setMonitored below are the only ones. The
     * false default keeps a new row valid for the not-null column.
     */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    @Basic
    @Column(name = "IsMonitored", nullable = false)
    private Boolean isMonitored = false;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    /**
     * The vid of the source: the container has no name of its own.
     */
    @Override
    public String getName() {
        return sourceVid;
    }

    public Boolean getMonitored() {
        return isMonitored;
    }

    /**
     * Returns this so it chains like the Lombok setters, which use chain = true.
     */
    public MonitoringReportContainer setMonitored(Boolean monitored) {
        this.isMonitored = monitored;
        return this;
    }
}
