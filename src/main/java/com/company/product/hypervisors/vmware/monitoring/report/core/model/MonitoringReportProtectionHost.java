/*
 * Maps one VM-and-host row of a protection report, tied to the report by the plain reportId
 * column. Host and VM are each kept by both name and vid, and unlike most report rows it has no
 * Identifiable name and no added timestamp.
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

/**
 * One VM of a protection report and the host it runs on: whether the VM is protected, and the
 * host's sockets.
 */
@Entity
@Table(name = VmwareConstants.TABLE_MONITORING_REPORT_PROTECTION_HOST)
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringReportProtectionHost {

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

    @Basic
    @Column(name = "HostName")
    private String hostName;

    @Basic
    @Column(name = "HostVid")
    private String hostVid;

    /**
     * Nullable like the other name and vid fields; only reportId and licensed are required.
     */
    @Basic
    @Column(name = "VmVid")
    private String vmVid;

    @Basic
    @Column(name = "VmName")
    private String vmName;

    /**
     * Defaults to false so a row built without this flag still meets the not-null column.
     */
    @Basic
    @Column(name = "Licensed", nullable = false)
    private Boolean licensed = false;

    /**
     * Belongs to the host, so it repeats on every row for a VM of that host.
     */
    @Basic
    @Column(name = "SocketCount")
    private Integer socketCount;
}
