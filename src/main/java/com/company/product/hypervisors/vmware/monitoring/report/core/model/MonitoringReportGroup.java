/*
 * Maps one named report group. Unlike the other report tables it has no reportId column, and it is
 * Identifiable through the Lombok-generated getName.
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

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A named group monitoring reports are filed in.
 */
@Entity
@Table(name = VmwareConstants.TABLE_MONITORING_REPORT_GROUP)
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringReportGroup implements Identifiable {

    /**
     * Assigned by the database on insert; null until first saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Not null in the table, and it is the value Identifiable callers see through getName.
     */
    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Both timestamps are persisted through the named custom Hibernate type. This entity sets
     * neither of them, so the code that saves it must fill them.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;
}
