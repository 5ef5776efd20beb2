/*
 * JPA entity for one sample of a run's data copy, linked many-to-one to the observation it belongs
 * to. The byte totals and the speed are non-null columns that start at 0, and the time is stored
 * as a millisecond count through a custom Hibernate type.
 */
package com.company.product.services.job.jobStatistics.model;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * One point of a finished run's data copy, kept with the run's observation: the bytes copied so
 * far and the average speed at that time.
 */
@Entity
@Table(name = "JobDataCopyReport")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class JobDataCopyReport {

    /**
     * Assigned by the database on insert, so null before the first save.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Column(name = "ReportTime")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime reportTime;

    @Basic
    @Column(name = "TotalTransferredData", nullable = false)
    private Long totalTransferredData = 0L;

    @Basic
    @Column(name = "TotalTransferredDataUncompressed", nullable = false)
    private Long totalTransferredDataUncompressed = 0L;

    @Basic
    @Column(name = "AverageSpeed", nullable = false)
    private Long averageSpeed = 0L;

    /**
     * Required: the join column is non-null, so the observation must be set before the report is
     * persisted; it loads lazily, only when first read.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "JobSummaryObservationId", nullable = false)
    private JobSummaryObservation jobSummaryObservation;
}
