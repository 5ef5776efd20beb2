/*
 * Maps one vCenter row of an infrastructure report, tied to the report by the plain reportId
 * column. It holds its inventory counts and resource totals, and its Identifiable name is the
 * vCenter name.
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
 * The figures of one vCenter in an infrastructure report.
 */
@Entity
@Table(name = VmwareConstants.TABLE_MONITORING_REPORT_INFRASTRUCTURE_VCENTER)
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringReportInfrastructureVCenter implements Identifiable {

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
     * Nullable, so getName can return null for a row stored without it.
     */
    @Basic
    @Column(name = "VcName")
    private String vcName;

    /**
     * All counts are nullable Integers, so readers must handle null as well as zero.
     */
    @Basic
    @Column(name = "CountDataCenters")
    private Integer countDataCenters;

    @Basic
    @Column(name = "CountClusters")
    private Integer countClusters;

    @Basic
    @Column(name = "CountVms")
    private Integer countVms;

    @Basic
    @Column(name = "CountHosts")
    private Integer countHosts;

    /**
     * Nullable Double, stored as given; no conversion happens in this entity.
     */
    @Basic
    @Column(name = "CpuGHz")
    private Double cpuGHz;

    /**
     * The memory of the hosts, in bytes.
     */
    @Basic
    @Column(name = "MemoryGB")
    private Long memoryGB;

    /**
     * The capacity of the datastores, in bytes.
     */
    @Basic
    @Column(name = "CapacityTB")
    private Long capacityTB;

    @Override
    public String getName() {
        // The report's vCenter rows have no other name.
        return vcName;
    }
}
