/*
 * JPA entity for one VM or datastore attached to an alert template by alertId. It can hang under
 * an AlertContainer through sourceParent. The parent is fetched eagerly, so loading an object also
 * loads its container row. The collector reads only rows of type VM whose isTemplate is false.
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
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A VM or datastore checked by an alert template, under one of its containers or chosen alone.
 */
@Entity
@Table(name = VmwareConstants.TABLE_ALERT_OBJECT)
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class AlertObject {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "AlertId", nullable = false)
    private Long alertId;

    @Basic
    @Column(name = "SourceId")
    private Long sourceId;

    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;

    @Basic
    @Column(name = "SourceType")
    private VmwareConstants.TYPE sourceType;

    @Basic
    @Column(name = "DiscoveryItemId")
    private Long discoveryItemId;

    @Basic
    @Column(name = "Position")
    private Integer position;

    /**
     * Null when the object was chosen alone, or when its parent vid is not among the template's
     * saved containers. The save operation resolves it again from the request on every save.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "SourceParentId")
    private AlertContainer sourceParent;

    /**
     * Queries filter on the field name isTemplate, while code uses getTemplate and setTemplate. It
     * is set when the object is first saved, from whether the VirtualMachine is a VM template, and
     * is not recomputed for kept objects.
     */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    @Basic
    @Column(name = "IsTemplate", nullable = false)
    private Boolean isTemplate = false;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    public Boolean getTemplate() {
        return isTemplate;
    }

    public AlertObject setTemplate(Boolean template) {
        this.isTemplate = template;
        return this;
    }
}
