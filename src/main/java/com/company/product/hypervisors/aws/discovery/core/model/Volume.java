/*
 * Maps one disk attached to an EC2 instance to a persisted, second-level-cached row and exposes it
 * to the generic hypervisor code as a virtual disk identified by its device name. Size is stored
 * in whole gigabytes and converted to KB or bytes on demand, with a missing size read as zero. It
 * sits under its instance in the condition hierarchy: it is accessible only while its own
 * condition and every ancestor's are normal, and it reaches its discovery item through that same
 * instance.
 */
package com.company.product.hypervisors.aws.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;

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

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * An EBS volume attached to an EC2 instance. The device it is attached as ("/dev/sda1", ...)
 * identifies it within the instance, as it does the disks of the instance's savepoints.
 */
@Entity
@Table(name = "aws_Volumes")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class Volume implements Identifiable, IdentifiableUuid, VmVirtualDisk, DiscoveryItemAware<AwsDiscoveryItem> {

    /**
     * Assigned by the database on insert (IDENTITY), so it stays null on a volume that has not
     * been saved yet.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "VolumeId", nullable = false)
    private String volumeId;

    /**
     * Whole gigabytes; both derived sizes come from this value. The Java field can still be null
     * even though the column is not nullable.
     */
    @Basic
    @Column(name = "SizeInGb", nullable = false)
    private Long sizeInGb;

    /**
     * May be null or empty; either makes the volume invalid and leaves it without a usable disk
     * identifier.
     */
    @Basic
    @Column(name = "Device", nullable = true)
    private String device;

    @Basic
    @Column(name = "IsRoot", nullable = true)
    private Boolean isRoot;

    @Basic
    @Column(name = "MarketplaceId", nullable = true)
    private String marketplaceId;

    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition;

    /**
     * Lazy association, so reading the parent or the discovery item may load the instance.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "Ec2InstanceId", nullable = false)
    private Ec2Instance ec2Instance;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * The size in KB: 8 GB give 8 * 1024 * 1024 = 8388608.
     */
    public Long getCapacityInKb() {
        // The L suffixes keep the product in long arithmetic, and a null size yields 0 instead of
        // failing.
        return sizeInGb == null ? 0L : sizeInGb * 1024L * 1024L;
    }

    /**
     * The size in bytes: 8 GB give 8 * 1024 * 1024 * 1024 = 8589934592.
     */
    public Long getSizeInByte() {
        // Same null rule as the KB size, so a volume without a size reports 0 bytes.
        return sizeInGb == null ? 0L : sizeInGb * CommonConstants.SIZE_GB;
    }

    /**
     * Only a null id counts as no marketplace id, as for the instance.
     */
    public boolean hasMarketplaceId() {
        return marketplaceId != null;
    }

    @Override
    public String getDiskIdentifier() {
        // May be null; callers can check isValid before relying on this identifier.
        return device;
    }

    /**
     * A volume is valid while it is attached under a device name.
     */
    @Override
    public boolean isValid() {
        // An empty device name counts the same as no device.
        return device != null && !device.isEmpty();
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        // Written out because the overridden method returns void; Lombok generates no setter of
        // the same name, so, unlike the other setters, this one cannot be chained.
        this.condition = condition;
    }

    @Override
    public Hierarchical getParent() {
        return ec2Instance;
    }

    @Override
    public boolean isAccessible() {
        // Checks this volume's condition first, then recurses up through the instance; the first
        // non-normal condition makes the result false and skips the rest of the climb.
        return condition.isNormal() && getParent().isAccessible();
    }

    @Override
    public AwsDiscoveryItem getDiscoveryItem() {
        // Delegates to the instance rather than keeping its own link, so a volume always reports
        // the same discovery item as its instance.
        return ec2Instance.getDiscoveryItem();
    }

    @Override
    public String toString() {
        // Leaves out the instance, so printing a volume does not touch the lazy association.
        return "Volume{" +
                "name='" + name + '\'' +
                ", volumeId='" + volumeId + '\'' +
                ", device='" + device + '\'' +
                ", uuid='" + uuid + '\'' +
                '}';
    }
}
