/*
 * Maps one host row of an infrastructure report, tied to the report by the plain reportId column.
 * The host's vCenter is kept by name only, and the host name serves as its Identifiable name.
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

/**
 * The CPU allocation of one host in an infrastructure report.
 */
@Entity
@Table(name = VmwareConstants.TABLE_MONITORING_REPORT_INFRASTRUCTURE_HOST)
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringReportInfrastructureHost implements Identifiable {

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
     * Nullable, and kept as text, not as a link to the vCenter row of the same report.
     */
    @Basic
    @Column(name = "VcName")
    private String vcName;

    /**
     * Not null in the table, so a row loaded from it always has a name for getName.
     */
    @Basic
    @Column(name = "HostName", nullable = false)
    private String hostname;

    @Basic
    @Column(name = "CpuCores")
    private Integer cpuCores;

    @Basic
    @Column(name = "CountVms")
    private Integer countVms;

    @Basic
    @Column(name = "CountCpus")
    private Integer countCpus;

    /**
     * Both ratios are stored as given. This entity neither computes them from cpuCores, countCpus
     * and countVms nor checks them against those counts.
     */
    @Basic
    @Column(name = "CpuPerCores")
    private Double cpuPerCores;

    @Basic
    @Column(name = "CpuPerVms")
    private Double cpuPerVMs;

    @Override
    public String getName() {
        // The column name differs from the field name; getName exposes the field under the
        // Identifiable contract.
        return hostname;
    }
}
