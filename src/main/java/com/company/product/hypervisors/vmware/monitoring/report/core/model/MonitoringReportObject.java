/*
 * Maps one object row of a report: a VM or datastore picked by source vid and tied to the report
 * by the plain reportId column. It optionally sits under a container row, and because that link is
 * eager, loading an object always loads its container in the same fetch.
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
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A VM or datastore a monitoring report covers, under one of its containers or chosen alone.
 */
@Entity
@Table(name = VmwareConstants.TABLE_MONITORING_REPORT_OBJECT)
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringReportObject implements Identifiable {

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
     * Required, and it is also what getName returns.
     */
    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;

    /**
     * Nullable, unlike sourceVid.
     */
    @Basic
    @Column(name = "DiscoveryItemId")
    private Long discoveryItemId;

    /**
     * The join column is nullable, and null marks an object chosen on its own. A non-null parent
     * must already be a saved container row, since no cascade is declared.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "SourceParentId")
    private MonitoringReportContainer sourceParent;

    @Basic
    @Column(name = "Position")
    private Integer position;

    /**
     * Lombok accessors are off here, as for isMonitored in the container, and getTemplate and
     * setTemplate below replace them. The false default lets new rows meet the not-null column.
     */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    @Basic
    @Column(name = "IsTemplate", nullable = false)
    private Boolean isTemplate = false;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    /**
     * The vid of the source: the object has no name of its own.
     */
    @Override
    public String getName() {
        return sourceVid;
    }

    public Boolean getTemplate() {
        return isTemplate;
    }

    /**
     * Null is not rejected here; the not-null column only fails when the row is flushed.
     */
    public MonitoringReportObject setTemplate(Boolean template) {
        this.isTemplate = template;
        return this;
    }
}
