/*
 * JPA entity for one inventory node attached to an alert template. It refers to the template
 * through the plain alertId column rather than a relation. Field access is used, so Hibernate
 * reads the fields directly and the hand-written monitored accessors serve only Java callers.
 * AlertObject rows point at a container through their sourceParent link.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core.model;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;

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

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A container of an alert template. A monitored one (a host) is itself checked; the others only
 * bring their children in.
 */
@Entity
@Table(name = VmwareConstants.TABLE_ALERT_CONTAINER)
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class AlertContainer {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "AlertId", nullable = false)
    private Long alertId;

    /**
     * The numeric id taken from sourceVid. The collector loads the EsxHost with it.
     */
    @Basic
    @Column(name = "SourceId")
    private Long sourceId;

    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;

    @Basic
    @Column(name = "SourceType")
    private VmwareConstants.TYPE sourceType;

    /**
     * Null for datastore DC containers, or when no discovery item is found for the vid.
     */
    @Basic
    @Column(name = "DiscoveryItemId")
    private Long discoveryItemId;

    @Basic
    @Column(name = "Position")
    private Integer position;

    /**
     * Queries filter on the field name isMonitored, while code uses getMonitored and setMonitored,
     * so renaming the field breaks those queries. New rows start as false.
     */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    @Basic
    @Column(name = "IsMonitored", nullable = false)
    private Boolean isMonitored = false;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    public Boolean getMonitored() {
        return isMonitored;
    }

    public AlertContainer setMonitored(Boolean monitored) {
        this.isMonitored = monitored;
        return this;
    }
}
