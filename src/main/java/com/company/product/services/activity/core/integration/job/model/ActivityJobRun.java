/*
 * Links one generic Activity record to one job execution, stored in the ActivityJobRun table and
 * cached in Hibernate's second-level cache with read-write concurrency. The activity is loaded
 * eagerly and every entity operation cascades to it, so saving or removing a run also saves or
 * removes its Activity. Setters return this, so a new run can be built in one chain and have its
 * activity attached later.
 */
package com.company.product.services.activity.core.integration.job.model;

import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.core.model.ActivitySpecific;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Table(name = "ActivityJobRun")
public class ActivityJobRun implements ActivitySpecific {
    /**
     * Attribute name used to query runs by job execution id. It must stay equal to the
     * jobExecutionId field name.
     */
    public final static String COLUMN_JOB_EXECUTION_ID = "jobExecutionId";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "ActivityId", nullable = false)
    private Activity activity;

    /**
     * Id of the tracked job execution, kept as a plain number rather than an association, so the
     * execution is looked up separately by id.
     */
    @Basic
    @JoinColumn(name = "JobExecutionId", nullable = false)
    private Long jobExecutionId;

    /**
     * Number of items the job covered when the run was recorded. It may be null.
     */
    @Basic
    @Column(name = "ItemCount")
    private Integer itemCount;

    @Override
    public Long getId() {
        return id;
    }

    public ActivityJobRun setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        // Delegates to the activity, so this throws a NullPointerException until an activity has
        // been set.
        return activity.getName();
    }

    public Activity getActivity() {
        return activity;
    }

    public ActivityJobRun setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public Long getJobExecutionId() {
        return jobExecutionId;
    }

    public ActivityJobRun setJobExecutionId(Long jobExecutionId) {
        this.jobExecutionId = jobExecutionId;
        return this;
    }

    public Integer getItemCount() {
        return itemCount;
    }

    public ActivityJobRun setItemCount(Integer itemCount) {
        this.itemCount = itemCount;
        return this;
    }

}
