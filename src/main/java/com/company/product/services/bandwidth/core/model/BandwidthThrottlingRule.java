/*
 * JPA entity with field access and Lombok chained accessors. The schedule is persisted only as
 * text and converted through ScheduleUtils on every get and set. Targets live in a separate,
 * eagerly loaded table keyed by rule id. A limit is stored as a number plus a unit, and megabits
 * per second is the only unit.
 */
package com.company.product.services.bandwidth.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.util.ScheduleUtils;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A bandwidth limit: for the jobs it targets (PERJOB) or for all (GLOBAL), always on, off, or on
 * a schedule. The schedule is stored as its text.
 */
@Entity
@Table(name = CommonConstants.TABLE_BANDWIDTH_THROTTLING_RULES)
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class BandwidthThrottlingRule {

    /**
     * All the enums are stored by constant name (EnumType.STRING), so renaming a constant breaks
     * existing rows.
     */
    public enum TYPE {
        PERJOB,
        GLOBAL
    }

    public enum LIMIT_UNIT {
        MBITPS
    }

    public enum STATE {
        ACTIVE,
        DISABLED,
        WAITING_ON_SCHEDULE
    }

    /**
     * IDENTITY generation: the id is null until the rule is saved and is assigned by the database
     * on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Long id;

    @Column(name = "Name", nullable = false)
    private String name;

    @Enumerated(EnumType.STRING)
    @Column(name = "Type", nullable = false)
    private TYPE type;

    @Column(name = "LimitNumber", nullable = false)
    private Long limitNumber;

    @Enumerated(EnumType.STRING)
    @Column(name = "LimitUnit", nullable = false)
    private LIMIT_UNIT limitUnit;

    @Enumerated(EnumType.STRING)
    @Column(name = "State", nullable = false)
    private STATE state;

    /**
     * Null means no schedule; enabling a rule checks this text to choose between ACTIVE and
     * WAITING_ON_SCHEDULE.
     */
    @Column(name = "Schedule", columnDefinition = "VARCHAR(4096)")
    private String scheduleText;

    /**
     * Loaded eagerly, so targets can be read after the session ends; starts as an empty set, so a
     * new rule never has null targets.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = CommonConstants.TABLE_BANDWIDTH_THROTTLING_TARGETS, joinColumns = @JoinColumn(name = "RuleID"))
    @Column(name = "TargetVid")
    private Set<String> targetVids = new HashSet<>();

    @Transient
    public Schedule getSchedule() {
        // Parsed again on every call and never written back, so changing the returned Schedule
        // leaves the rule unchanged until setSchedule is called.
        return ScheduleUtils.fromScheduleString(scheduleText);
    }

    public BandwidthThrottlingRule setSchedule(Schedule schedule) {
        this.scheduleText = ScheduleUtils.toScheduleString(schedule);
        return this;
    }

    /** The limit in bits per second. */
    @Transient
    public long getLimitBitsPerSecond() {
        // Multiplies by 1,000,000 whatever limitUnit holds: a limit of 100 gives 100,000,000, and
        // a null limit gives 0.
        return limitNumber == null ? 0 : limitNumber * 1_000_000L;
    }
}
