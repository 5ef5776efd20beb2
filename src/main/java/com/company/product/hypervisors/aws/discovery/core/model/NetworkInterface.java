/*
 * Persists one network interface discovered on an EC2 instance, with its MAC, private addresses
 * and the EC2 ids of its VPC, zone, subnet and security groups. Those ids are plain text, not
 * links to the matching entities; getSubnet bridges one of them by comparing the interface's
 * subnet id with the subnet linked to its owning instance. The instance is the interface's parent,
 * so accessibility and the discovery item are taken from it. Private addresses live in a separate
 * collection table loaded eagerly with the interface.
 */
package com.company.product.hypervisors.aws.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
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
 * A network interface attached to an EC2 instance. The VPC, subnet, zone and security groups are
 * kept as the EC2 ids the interface reports; securityGroupIds is a comma separated list.
 */
@Entity
@Table(name = "aws_NetworkInterfaces")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class NetworkInterface implements Identifiable, IdentifiableUuid, Hierarchical, DiscoveryItemAware<AwsDiscoveryItem> {

    /**
     * Identity-generated database key, distinct from networkInterfaceId, the id EC2 reports.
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
    @Column(name = "NetworkInterfaceId", nullable = false)
    private String networkInterfaceId;

    @Basic
    @Column(name = "MacAddress", nullable = true)
    private String macAddress;

    /**
     * A new interface starts with an empty list rather than null; rows live in their own table
     * keyed by this entity's id and load together with it.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "aws_NetworkInterfacesPrivateIps", joinColumns = @JoinColumn(name = "NetworkInterfaceId"))
    @Column(name = "PrivateIpAddress")
    private List<String> privateIpAddresses = new ArrayList<>();

    @Basic
    @Column(name = "VpcId", nullable = true)
    private String vpcId;

    @Basic
    @Column(name = "AvailabilityZoneId", nullable = true)
    private String availabilityZoneId;

    @Basic
    @Column(name = "SubnetId", nullable = true)
    private String subnetId;

    /**
     * Comma separated ids in one text column capped at 2048 characters.
     */
    @Basic
    @Column(name = "SecurityGroupIds", nullable = true, length = 2048)
    private String securityGroupIds;

    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition;

    /**
     * Required parent instance, loaded lazily; getSubnet, getParent and getDiscoveryItem all read
     * it.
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
     * The discovered subnet the interface is in: the instance's subnet when its id is the one the
     * interface reports, else null.
     */
    public Subnet getSubnet() {
        Subnet subnet = ec2Instance == null ? null : ec2Instance.getSubnet();
        // Example: subnetId "X" with an instance subnet whose subnetId is "X" returns that subnet;
        // "Y", a null subnetId or an instance with no subnet gives null.
        return subnet != null && subnetId != null && subnetId.equals(subnet.getSubnetId()) ? subnet : null;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public Hierarchical getParent() {
        return ec2Instance;
    }

    @Override
    public boolean isAccessible() {
        // Accessible only when the interface's condition is normal and the owning instance is
        // accessible too.
        return condition.isNormal() && getParent().isAccessible();
    }

    @Override
    public AwsDiscoveryItem getDiscoveryItem() {
        // Taken from the owning instance, not stored on the interface.
        return ec2Instance.getDiscoveryItem();
    }

    @Override
    public String toString() {
        return "NetworkInterface{" +
                "name='" + name + '\'' +
                ", networkInterfaceId='" + networkInterfaceId + '\'' +
                ", uuid='" + uuid + '\'' +
                '}';
    }
}
