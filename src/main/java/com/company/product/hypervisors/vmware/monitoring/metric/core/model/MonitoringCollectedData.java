/*
 * JPA entity for one stored metric point, plus the two enums it persists by ordinal. The
 * aggregated flag records whether a point has been folded into the type that
 * DATA_POINT_TYPE.next() names. Dates are stored as epoch milliseconds through a custom Hibernate
 * type.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core.model;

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
 * One value of a counter of a monitored item (host, VM or datastore, by its vid) at a point in
 * time. The points of a finer data point type are aggregated into the next coarser one.
 */
@Entity
@Table(name = VmwareConstants.TABLE_MONITORING_COLLECTED_DATA)
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringCollectedData {

    /**
     * The counters data is collected for. The order is the one the data is stored with (ordinal)
     * and must stay the one of the monitoring services' CollectValidDatesRequest.COUNTER_TYPE.
     */
    public enum COUNTER_TYPE {
        CPU_USAGE_AVERAGE,
        CPU_USAGEMHZ_AVERAGE,
        MEMORY_USAGE_AVERAGE,
        MEMORY_CONSUMED_AVERAGE,
        DISK_USAGE_AVERAGE
    }

    /**
     * The granularity of a point: ONE_HOUR holds the points of every minute, ONE_DAY of ten
     * minutes, ONE_WEEK of an hour, ONE_MONTH of four hours and ONE_YEAR of two days.
     */
    public enum DATA_POINT_TYPE {
        /**
         * Each coarser interval divides evenly by the finer one: 10/1 = 10 points per ONE_DAY
         * point, 60/10 = 6, 240/60 = 4 and 2880/240 = 12.
         */
        ONE_HOUR(1),
        ONE_DAY(10),
        ONE_WEEK(60),
        ONE_MONTH(240),
        ONE_YEAR(2880);

        private final int intervalMinutes;

        DATA_POINT_TYPE(int intervalMinutes) {
            this.intervalMinutes = intervalMinutes;
        }

        /**
         * The minutes one point of this type covers.
         */
        public int getIntervalMinutes() {
            return intervalMinutes;
        }

        /**
         * The next coarser type, null for the coarsest.
         */
        public DATA_POINT_TYPE next() {
            // Follows declaration order. ONE_WEEK (ordinal 2) gives values()[3] = ONE_MONTH, while
            // ONE_YEAR (ordinal 4) fails 5 < 5 and gives null. values() builds a new array on
            // every call.
            return ordinal() + 1 < values().length ? values()[ordinal() + 1] : null;
        }
    }

    /**
     * IDENTITY means the database assigns the id on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;

    @Column(name = "CollectedDate", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime collectedDate;

    /**
     * Stored by ordinal like COUNTER_TYPE, so the same rule on reordering applies to
     * DATA_POINT_TYPE.
     */
    @Basic
    @Column(name = "DataPointType", nullable = false)
    private DATA_POINT_TYPE dataPointType;

    @Basic
    @Column(name = "CounterType", nullable = false)
    private COUNTER_TYPE counterType;

    @Column(name = "Created")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime created;

    @Basic
    @Column(name = "AggregateCounter")
    private Integer aggregateCounter;

    /**
     * Whether the point has been taken into a point of the next coarser type.
     */
    @Basic
    @Column(name = "Aggregated", nullable = false)
    private Boolean aggregated = false;

    @Basic
    @Column(name = "Value")
    private Double value;

    @Basic
    @Column(name = "Value1")
    private Long value1;

    @Basic
    @Column(name = "Value2")
    private Long value2;
}
