/*
 * JPA entity, cached READ_WRITE, for a saved report definition; it implements Identifiable through
 * its id. Both enums are persisted by ordinal, and fromDate, toDate, added and updated are stored
 * as epoch millis through the custom Hibernate type. Name and type are required, while dateType
 * and the dates may be null.
 */
package com.company.product.hypervisors.vmware.monitoring.report.core.model;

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

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A monitoring report: what it covers (its containers and objects), the period it reports on and
 * whom it is mailed to.
 */
@Entity
@Table(name = VmwareConstants.TABLE_MONITORING_REPORT)
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringReport implements Identifiable {

    /**
     * Stored by ordinal, in the order of the API's MONITORING_REPORT_TYPE.
     */
    public enum REPORT_TYPE {
        /**
         * Because storage is by ordinal, reordering these constants changes the meaning of stored
         * rows and of the API mapping.
         */
        VM,
        HOST,
        INFRASTRUCTURE,
        PROTECTION,
        DATASTORE
    }

    /**
     * The period: the last 7 or 30 days up to the collection, or the report's own dates.
     */
    public enum REPORT_DATE_TYPE {
        /**
         * Also stored by ordinal, so new constants belong at the end.
         */
        LAST_7_DAYS,
        LAST_30_DAYS,
        CUSTOM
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
    private REPORT_TYPE type;

    /**
     * A single string column, read as whatever text was saved.
     */
    @Basic
    @Column(name = "EmailAddress")
    private String emailAddress;

    /**
     * For this boxed Boolean, Lombok generates getIsSentMail and setIsSentMail. It defaults to
     * false because the column is not nullable.
     */
    @Basic
    @Column(name = "IsSentMail", nullable = false)
    private Boolean isSentMail = false;

    @Basic
    @Column(name = "DateType")
    private REPORT_DATE_TYPE dateType;

    @Column(name = "FromDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime fromDate;

    @Column(name = "ToDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime toDate;

    @Basic
    @Column(name = "GroupId")
    private Long groupId;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;
}
