/*
 * Links one run-or-stop action to an ordered list of jobs through a join table, where each row's
 * Position is the job's index in the list. The relation has no cascade, so saving or deleting
 * these details writes or removes only join rows, never Job rows, and every listed job must
 * already be saved. Lombok supplies chained accessors.
 */
package com.company.product.services.job.management.core.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Details of a site recovery action that runs or stops jobs.
 */
@Entity
@Table(name = "SiteRecoveryRunStopJobActionDetails")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryRunStopJobActionDetails {

    /**
     * Null until the database assigns it on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The jobs to run or stop, in the order they run.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "SiteRecoveryRunStopJobActionDetailsJobs",
        joinColumns = @JoinColumn(name = "SiteRecoveryRunStopJobActionDetailsId"),
        inverseJoinColumns = @JoinColumn(name = "JobId"))
    @OrderColumn(name = "Position")
    private List<Job> jobs = new ArrayList<>();
}
