/*
 * Maps one row of SiteRecoveryActionItemExecutions: a required link to the action record it
 * belongs to, and the item's vid, optional name and position. It also holds the item's state,
 * progress and times, with chained Lombok setters as the services use them.
 */
package com.company.product.services.job.siteRecoveryActionExecution.model;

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
 * One item (a VM, a job) that a run of a site recovery action worked on. Progress is in
 * hundredths of a percent (10000 is complete).
 */
@Entity(name = "SiteRecoveryActionItemExecution")
@Table(name = "SiteRecoveryActionItemExecutions")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryActionItemExecution {

    /**
     * Stored by ordinal: add new constants only at the end.
     */
    public enum STATE {
        /**
         * The names match SiteRecoveryActionExecution.STATE one for one. The stop-or-fail sweep
         * relies on this when it maps an item state to an action state by name.
         */
        WAITING,
        RUNNING,
        SUCCEEDED,
        FAILED,
        STOPPED,
        SKIPPED
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Lazy and left out of toString, so printing an item never loads its action record.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "siteRecoveryActionExecution", nullable = false)
    private SiteRecoveryActionExecution siteRecoveryActionExecution;

    @Basic
    @Column(name = "itemVid", nullable = false)
    private String itemVid;

    /**
     * The only nullable text column, so an item may be recorded without a name.
     */
    @Basic
    @Column(name = "ItemName", nullable = true)
    private String itemName;

    /**
     * Orders the items of one action record when they are listed.
     */
    @Basic
    @Column(name = "Position", nullable = false)
    private Integer position;

    @Basic
    @Column(name = "state", nullable = false)
    private STATE state;

    @Basic
    @Column(name = "Progress", nullable = false)
    private Integer progress = 0;

    @Column(name = "started")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime started;

    @Column(name = "finished")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime finished;

    @Override
    public String toString() {
        return "SiteRecoveryActionItemExecution{id=" + id + ", itemVid=" + itemVid + ", itemName=" + itemName + ", position=" + position
            + ", state=" + state + ", progress=" + progress + ", started=" + started + ", finished=" + finished + '}';
    }
}
