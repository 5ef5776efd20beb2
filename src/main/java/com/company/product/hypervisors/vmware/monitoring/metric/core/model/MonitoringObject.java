/*
 * JPA entity, cached READ_WRITE, for one monitored VM or datastore. It can hang under a
 * MonitoringContainer through ParentContainerId and can belong to a PolicyRuleGroup; both links
 * are lazy many-to-one. Three fields are hidden from Lombok and exposed through hand-written
 * chained accessors: sourceParent as parentContainer, isMonitored as monitored and isTemplate as
 * template.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core.model;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.services.job.management.core.model.PolicyRuleGroup;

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

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A VM or datastore chosen for metric monitoring, either under a container or by a monitoring
 * policy rule group.
 */
@Entity
@Table(name = VmwareConstants.TABLE_MONITORING_OBJECT)
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringObject {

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

    @Basic
    @Column(name = "DiscoveryItemId")
    private Long discoveryItemId;

    /**
     * Queries go by the field name sourceParent, while Java code uses getParentContainer. Renaming
     * one does not rename the other.
     */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ParentContainerId")
    private MonitoringContainer sourceParent;

    /**
     * Lazy, so the group is loaded on first access, which needs the Hibernate session still open.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PolicyRuleGroupId")
    private PolicyRuleGroup policyRuleGroup;

    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    @Basic
    @Column(name = "IsMonitored", nullable = false)
    private Boolean isMonitored = false;

    /**
     * Defaults to false and the column is not nullable, so an object that is never marked stores
     * false rather than null.
     */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    @Basic
    @Column(name = "IsTemplate", nullable = false)
    private Boolean isTemplate = false;

    /**
     * Returns the lazy reference as held, which may still be an uninitialized proxy.
     */
    public MonitoringContainer getParentContainer() {
        return sourceParent;
    }

    public MonitoringObject setParentContainer(MonitoringContainer parentContainer) {
        this.sourceParent = parentContainer;
        return this;
    }

    public Boolean getMonitored() {
        return isMonitored;
    }

    public MonitoringObject setMonitored(Boolean monitored) {
        this.isMonitored = monitored;
        return this;
    }

    public Boolean getTemplate() {
        return isTemplate;
    }

    public MonitoringObject setTemplate(Boolean template) {
        this.isTemplate = template;
        return this;
    }
}
