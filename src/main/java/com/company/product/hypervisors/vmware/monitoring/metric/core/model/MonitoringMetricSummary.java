/*
 * JPA entity for one row of chart figures. The meaning of value, value1 and value2 depends on
 * type, as the enum's comment gives, and added records when the figures were stored, as epoch
 * millis. Its table name is written inline rather than taken from VmwareConstants.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core.model;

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
 * The latest infrastructure figures of one discovery item, per kind: the values of the donut and
 * bar charts of the monitoring overview.
 */
@Entity
@Table(name = "vmware_MonitoringMetricSummaries")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringMetricSummary {

    /**
     * HOST_USAGE: value inaccessible hosts, value1 available hosts, value2 all hosts.
     * PHYSICAL_MEMORY: value consumed, value1 free, value2 total bytes. PHYSICAL_CPU: value used,
     * value1 unused, value2 total MHz. The ordinal is the item type of the chart requests.
     */
    public enum REPORT_TYPE {
        HOST_USAGE,
        PHYSICAL_MEMORY,
        PHYSICAL_CPU
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Type", nullable = false)
    private REPORT_TYPE type;

    /**
     * Keyed by a vid string, not by a numeric discovery item id as MonitoringContainer is.
     */
    @Basic
    @Column(name = "DiscoveryItemVid", nullable = false)
    private String discoveryItemVid;

    @Basic
    @Column(name = "Value")
    private Long value;

    @Basic
    @Column(name = "Value1")
    private Long value1;

    @Basic
    @Column(name = "Value2")
    private Long value2;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;
}
