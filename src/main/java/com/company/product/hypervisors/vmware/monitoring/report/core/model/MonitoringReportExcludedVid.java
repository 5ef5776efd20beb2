/*
 * Maps one exclusion of a report: a vid, tied to the report by the plain reportId, whose item and
 * everything beneath it the report leaves out.
 */
package com.company.product.hypervisors.vmware.monitoring.report.core.model;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;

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

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * An inventory item a monitoring report leaves out, with everything below it.
 */
@Entity
@Table(name = VmwareConstants.TABLE_MONITORING_REPORT_EXCLUDED_VID)
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringReportExcludedVid {

    /**
     * Assigned by the database on insert; null until first saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "ReportId", nullable = false)
    private Long reportId;

    /**
     * Required by the table; nothing here checks that the vid still exists in the inventory.
     */
    @Basic
    @Column(name = "ExcludedVid", nullable = false)
    private String excludedVid;

    /**
     * Persisted through the named custom Hibernate type instead of a native date column.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;
}
