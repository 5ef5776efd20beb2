/*
 * JPA entity for one rule of an AlertTemplate. Unlike the other alert entities, which hold the
 * template id as a plain column, it uses a real many-to-one on AlertId. Each save of a template
 * deletes and recreates all its rules. The collector reads the active ones to choose which
 * counters to fetch.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core.model;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A rule of an alert template: a counter compared with a value. An item passes the template when
 * it matches every active rule.
 */
@Entity
@Table(name = VmwareConstants.TABLE_ALERT_RULE)
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
@ToString(exclude = "alert")
public class AlertRule {

    /**
     * How the measured value is compared with the rule's value.
     */
    public enum CONDITION_TYPE {
        /**
         * Stored by ordinal, which is the JPA default for enums, so the order of these constants
         * must stay fixed.
         */
        GREATER_THAN,
        GREATER_THAN_OR_EQUAL,
        LESS_THAN,
        LESS_THAN_OR_EQUAL,
        EQUAL,
        NOT_EQUAL
    }

    /**
     * The unit of the rule's value, or the state it expects.
     */
    public enum METRIC_UNIT {
        PERCENT,
        NOT_RESPONDING,
        INACCESSIBLE
    }

    /**
     * The unit of the time the condition must last.
     */
    public enum CONDITION_TIME_UNIT {
        MINUTE,
        HOUR,
        DAY
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The link is lazy and left out of toString, so printing a rule does not load its template.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "AlertId", nullable = false)
    private AlertTemplate alert;

    /**
     * The collector skips rules with a null counter. Several rules naming the same counter lead to
     * one fetch.
     */
    @Basic
    @Column(name = "CounterType", nullable = false)
    private VmwareMntConstants.METRIC counterType;

    @Basic
    @Column(name = "ConditionType", nullable = false)
    private CONDITION_TYPE condition;

    @Basic
    @Column(name = "MetricUnit")
    private METRIC_UNIT metricUnit;

    /**
     * The save stores true when the request leaves this null. Only active rules add counters to
     * the collection.
     */
    @Basic
    @Column(name = "Active", nullable = false)
    private Boolean active;

    /**
     * Kept as text and copied unchanged from the request.
     */
    @Basic
    @Column(name = "ConditionVal")
    private String conditionVal;

    @Basic
    @Column(name = "ConditionTime")
    private Integer conditionTime;

    @Basic
    @Column(name = "ConditionTimeUnit")
    private CONDITION_TIME_UNIT conditionTimeUnit;
}
