/*
 * JPA entity at the root of an alert configuration. Rules link to it by relation, while
 * containers, objects, excluded vids and history rows hold its id as a value. It is held in
 * Hibernate's second-level cache with read-write concurrency. The collector loads the enabled
 * templates on each run, and the save operation overwrites every field from the request.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core.model;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.services.core.model.Identifiable;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * An alert template: the rules that hosts, VMs or datastores are checked against, and who is
 * mailed when one of them passes every rule.
 */
@Entity
@Table(name = VmwareConstants.TABLE_ALERT_TEMPLATE)
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class AlertTemplate implements Identifiable {

    /**
     * What the template checks. Stored by ordinal, in the order of the API's MONITORING_ALERT_TYPE.
     */
    public enum ALERT_TYPE {
        /**
         * Stored by ordinal, so the order must stay fixed. The collector maps HOST and VM to
         * request types and collects nothing for DATASTORE.
         */
        VM,
        HOST,
        DATASTORE
    }

    /**
     * Stored by ordinal, in the order of the API's MONITORING_ALERT_SEVERITY.
     */
    public enum SEVERITY_TYPE {
        /**
         * Mirrors AlertHistory.SEVERITY_TYPE constant by constant. Both are stored by ordinal, so
         * the two must change together.
         */
        WARNING,
        ERROR,
        CRITICAL
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Description")
    private String description;

    @Basic
    @Column(name = "Type", nullable = false)
    private ALERT_TYPE type;

    @Basic
    @Column(name = "Severity", nullable = false)
    private SEVERITY_TYPE severity;

    /**
     * The addresses mailed, separated by commas.
     */
    @Basic
    @Column(name = "EmailAddress")
    private String emailAddress;

    /**
     * A primitive field with hand-written accessors. The setter takes a Boolean and stores null as
     * false, so a request without the flag turns mail off.
     */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    @Basic
    @Column(name = "SentMail", nullable = false)
    private boolean sentMail;

    /**
     * Same pattern as sentMail, with null stored as false. The save operation passes true for a
     * null request value, so a template is enabled unless the request says otherwise. The
     * collector queries this field by the name enabled.
     */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    @Basic
    @Column(name = "Enabled", nullable = false)
    private boolean enabled;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    /**
     * Set to the save time on every save. Added is set only when the template is first created.
     */
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    public boolean isSentMail() {
        return sentMail;
    }

    public AlertTemplate setSentMail(Boolean sentMail) {
        this.sentMail = Boolean.TRUE.equals(sentMail);
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public AlertTemplate setEnabled(Boolean enabled) {
        this.enabled = Boolean.TRUE.equals(enabled);
        return this;
    }
}
