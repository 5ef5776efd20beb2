/*
 * Persists one VPC under its region and exposes it to the hierarchy code, so that both its
 * accessibility and its discovery item come from the region above it. The CIDR block and the
 * created-by-product flag are optional, while the ids, name, condition and region are required by
 * their columns. Setters return the entity for chaining, except setCondition, which keeps the
 * interface's void signature.
 */
package com.company.product.hypervisors.aws.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;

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
 * A virtual private cloud of a region. createdByProduct marks the VPCs the product made itself
 * (for a transporter it deployed), found by the product's tag on the VPC.
 */
@Entity
@Table(name = "aws_Vpcs")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class Vpc implements Identifiable, IdentifiableUuid, Hierarchical, DiscoveryItemAware<AwsDiscoveryItem> {

    /**
     * Null until the first insert; the single-instance refresh drops a new security group's link
     * to a VPC whose id is still null.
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
    @Column(name = "VpcId", nullable = false)
    private String vpcId;

    @Basic
    @Column(name = "CidrBlock", nullable = true)
    private String cidrBlock;

    /**
     * A Boolean wrapper, so null means the flag was never set, which is distinct from false.
     */
    @Basic
    @Column(name = "CreatedByProduct", nullable = true)
    private Boolean createdByProduct;

    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "RegionId", nullable = false)
    private Region region;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        // Written out because the overridden method is void; Lombok then skips this name, so this
        // setter does not chain.
        this.condition = condition;
    }

    @Override
    public Hierarchical getParent() {
        return region;
    }

    @Override
    public boolean isAccessible() {
        // False as soon as this VPC, or any ancestor up through the region, is not in a normal
        // condition; the condition is checked before the parent is loaded.
        return condition.isNormal() && getParent().isAccessible();
    }

    @Override
    public AwsDiscoveryItem getDiscoveryItem() {
        // Read through the region, which may load the lazy region proxy.
        return region.getDiscoveryItem();
    }

    @Override
    public String toString() {
        // Leaves out the region, so printing does not touch the lazy association.
        return "Vpc{" +
                "name='" + name + '\'' +
                ", vpcId='" + vpcId + '\'' +
                ", uuid='" + uuid + '\'' +
                '}';
    }
}
