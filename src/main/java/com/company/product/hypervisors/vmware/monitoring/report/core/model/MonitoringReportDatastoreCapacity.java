/*
 * Maps one datastore row of a datastore report, tied to the report by the plain reportId column.
 * The datastore is kept by name, not by vid, alongside its space figures and VM count.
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
 * The capacity of one datastore in a datastore report.
 */
@Entity
@Table(name = VmwareConstants.TABLE_MONITORING_REPORT_DATASTORE_CAPACITY)
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringReportDatastoreCapacity {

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
     * Required by the table; the datastore is identified only by this name.
     */
    @Basic
    @Column(name = "DatastoreName", nullable = false)
    private String datastoreName;

    /**
     * In bytes.
     */
    @Basic
    @Column(name = "Capacity")
    private Long capacity;

    /**
     * In bytes.
     */
    @Basic
    @Column(name = "FreeSpace")
    private Long freeSpace;

    /**
     * The used share of the capacity, in percent.
     */
    @Basic
    @Column(name = "UsedSpace")
    private Double usedSpace;

    /**
     * Nullable, so readers must handle null as well as zero.
     */
    @Basic
    @Column(name = "CountVms")
    private Integer countVms;

    /**
     * Persisted through the named custom Hibernate type instead of a native date column.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;
}
