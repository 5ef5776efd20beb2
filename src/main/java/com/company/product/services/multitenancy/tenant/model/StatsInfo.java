/*
 * Holds one tenant's alarm counters as a single cached row: errors and warnings seen inside the
 * tenant, those raised from outside about it, an alarm state, and the time of the last update.
 * Every column but Updated is non-null, and all start at OK or zero, so a new row reads as clean
 * until a setter changes it.
 */
package com.company.product.services.multitenancy.tenant.model;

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
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * The alarm counts of a tenant: the errors and warnings raised inside the tenant and those that
 * the master raised about it, with the worst of them as the tenant's alarm state.
 */
@Entity(name = "TenantStatsInfo")
@Table(name = "TenantStatsInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class StatsInfo {

    /**
     * Stored by ordinal; new values may only be appended.
     */
    public enum ALARM_STATE {
        /**
         * Declaration order fixes the stored ordinal, since the field uses JPA's default enum
         * mapping: OK is 0, WARNING 1, ERROR 2.
         */
        OK,
        WARNING,
        ERROR
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "AlarmState", nullable = false)
    private ALARM_STATE alarmState = ALARM_STATE.OK;

    @Basic
    @Column(name = "InsideErrors", nullable = false)
    private Long insideErrors = 0L;

    @Basic
    @Column(name = "InsideWarnings", nullable = false)
    private Long insideWarnings = 0L;

    @Basic
    @Column(name = "OutsideErrors", nullable = false)
    private Long outsideErrors = 0L;

    @Basic
    @Column(name = "OutsideWarnings", nullable = false)
    private Long outsideWarnings = 0L;

    /**
     * Stored through the custom Hibernate type named here rather than as a plain date column; it
     * stays null until first set.
     */
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;
}
