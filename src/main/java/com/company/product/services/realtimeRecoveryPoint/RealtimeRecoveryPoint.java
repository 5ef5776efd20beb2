/*
 * JPA entity for a row of the journal recovery points table. It is mapped through its fields
 * rather than its getters, and its Lombok setters return the entity, so they can be chained. Its
 * id is assigned by the database when the row is inserted.
 */
package com.company.product.services.realtimeRecoveryPoint;

import com.company.product.constants.CommonConstants;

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
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The point of the journal of a real-time replica chosen to fail over or recover to.
 */
@Entity
@Table(name = CommonConstants.TABLE_JOURNAL_RECOVERY_POINTS)
@Access(AccessType.FIELD)
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class RealtimeRecoveryPoint {

    /**
     * Identity column: null until the row is inserted, then filled in by the database.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The point in time (epoch milliseconds) to recover to; null for the latest.
     */
    @Basic
    @Column(name = "Time")
    private Long time;

    @Basic
    @Column(name = "Name")
    private String name;

    /**
     * The journal extent the point lies in.
     */
    @Basic
    @Column(name = "JournalExtentId")
    private Integer journalExtentId;

    /**
     * Whether the point is application-consistent.
     */
    @Basic
    @Column(name = "AppAware")
    private Boolean appAware;

    /**
     * Stored as given; the entity neither parses nor checks this text, or any of its other string
     * columns.
     */
    @Basic
    @Column(name = "SelectedTimeRange")
    private String selectedTimeRange;

    @Basic
    @Column(name = "DurationConfig")
    private String durationConfig;

    @Basic
    @Column(name = "Description")
    private String description;
}
