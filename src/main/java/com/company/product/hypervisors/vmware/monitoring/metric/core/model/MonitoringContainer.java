/*
 * JPA entity, second-level cached with READ_WRITE, for an inventory container chosen for
 * monitoring. The collection operation finds monitored hosts by querying the field names
 * sourceType and isMonitored, so renaming either field breaks that lookup.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core.model;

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

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A container chosen for metric monitoring (vCenter, datacenter, cluster, folder, host, ...). A
 * monitored container is itself collected (hosts); the others only bring their children in.
 */
@Entity
@Table(name = VmwareConstants.TABLE_MONITORING_CONTAINER)
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringContainer {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "SourceId")
    private Long sourceId;

    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;

    /**
     * The VmwareConstants.TYPE value of the source.
     */
    @Basic
    @Column(name = "SourceType")
    private String sourceType;

    @Basic
    @Column(name = "Position")
    private Integer position;

    /**
     * Can be null. The collection operation then finds the discovery item through the EsxHost
     * whose id comes from sourceVid, and skips the host if none is found.
     */
    @Basic
    @Column(name = "DiscoveryItemId")
    private Long discoveryItemId;

    /**
     * Lombok would name the accessors of a boxed Boolean isMonitored getIsMonitored and
     * setIsMonitored. It is told to generate none, and the hand-written pair below is used
     * instead.
     */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    @Basic
    @Column(name = "IsMonitored", nullable = false)
    private Boolean isMonitored = false;

    /**
     * Whether children found later under the container are left out.
     */
    @Basic
    @Column(name = "ExcludeChildren", nullable = false)
    private Boolean excludeChildren = false;

    public Boolean getMonitored() {
        return isMonitored;
    }

    public MonitoringContainer setMonitored(Boolean monitored) {
        this.isMonitored = monitored;
        return this;
    }
}
