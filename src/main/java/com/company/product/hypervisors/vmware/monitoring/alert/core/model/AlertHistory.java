/*
 * JPA entity for one triggered alert, tied to its template by alertId and to the checked item by
 * sourceVid. When a template stops checking a vid, the save operation deletes the matching rows.
 * MonitoringAlertHistoryService reads the rows whose hasSentMail is false and saves them back.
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

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * An alert raised when an item passed every rule of an alert template. It stays listed until it
 * is dismissed and is mailed once to the template's addresses.
 */
@Entity
@Table(name = VmwareConstants.TABLE_TRIGGERED_ALERT)
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class AlertHistory implements Identifiable {

    /**
     * Stored by ordinal, in the order of the API's MONITORING_ALERT_SEVERITY and of the
     * template's severity it is copied from.
     */
    public enum SEVERITY_TYPE {
        /**
         * The column holds the ordinal, so reordering or inserting constants changes the meaning
         * of rows already stored.
         */
        WARNING,
        ERROR,
        CRITICAL
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The id of the alert template.
     */
    @Basic
    @Column(name = "AlertId", nullable = false)
    private Long alertId;

    /**
     * The name of the alert template.
     */
    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * When a template is saved, rows are deleted by this value for vids that are no longer
     * checked.
     */
    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;

    @Basic
    @Column(name = "SourceName", nullable = false)
    private String sourceName;

    @Basic
    @Column(name = "Severity", nullable = false)
    private SEVERITY_TYPE severity;

    @Basic
    @Column(name = "Description", nullable = false)
    private String description;

    @Column(name = "Triggered", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime triggered;

    /**
     * New rows start undismissed.
     */
    @Basic
    @Column(name = "Dismissed", nullable = false)
    private Boolean dismissed = false;

    /**
     * The addresses to mail, separated by commas; empty when nothing is mailed.
     */
    @Basic
    @Column(name = "EmailAddress", nullable = false)
    private String emailAddress = "";

    /**
     * Starts false, so a new row is returned by getHistoryToSendMail until a caller sets this flag
     * and saves the row.
     */
    @Basic
    @Column(name = "HasSentMail", nullable = false)
    private Boolean hasSentMail = false;
}
