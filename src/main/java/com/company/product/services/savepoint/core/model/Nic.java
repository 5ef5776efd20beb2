/*
 * JPA entity stored in the SavepointNics table that records one network interface captured in a
 * savepoint, exposed through the VmVirtualNic interface. Each row belongs to one Savepoint via the
 * non-null SavepointId column, and accessibility and condition are taken from that savepoint
 * through getParent. The single identifier doubles as the NIC identifier and the MAC. The network
 * itself is kept only as a reference string, so the interface network getter yields nothing.
 * Security group ids are held as one string and split into a list on demand.
 */
package com.company.product.services.savepoint.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.utils.CommonUtils;

import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "SavepointNics")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Nic implements VmVirtualNic {

    /**
     * Assigned by the database identity column on insert; null before the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Non-null; returned by getIdentifier, getNicIdentifier and getMac, so changing it changes all
     * three.
     */
    @Basic
    @Column(name = "Identifier", nullable = false)
    private String identifier;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Only a reference string to the network is stored; no Net object is kept.
     */
    @Basic
    @Column(name = "NetworkVid", nullable = true)
    private String networkVid;

    /**
     * Owning savepoint; required by the join column and read by getParent, isAccessible and
     * getCondition.
     */
    @ManyToOne
    @JoinColumn(name = "SavepointId", nullable = false)
    private Savepoint savepoint;

    @Basic
    @Column(name = "NetworkInterfaceId", nullable = true) // only for AWS
    private String networkInterfaceId;

    @Basic
    @Column(name = "AvailabilityZoneId", nullable = true) // only for AWS
    private String availabilityZoneId;

    @Basic
    @Column(name = "SubnetId", nullable = true) // only for AWS
    private String subnetId;

    @Basic
    @Column(name = "VpcId", nullable = true) // only for AWS
    private String vpcId;

    /**
     * Kept as a single column string; getSecurityGroupIdList turns it into a list.
     */
    @Basic
    @Column(name = "SecurityGroupIds", nullable = true) // only for AWS
    private String securityGroupIds;

    @Basic
    @Column(name = "PrimaryIp", nullable = true) // only for AWS
    private String primaryIp;

    public String getIdentifier() {
        return identifier;
    }

    public Nic setIdentifier(String identifier) {
        this.identifier = identifier;
        return this;
    }

    @Override
    public Long getId() {
        return id;
    }

    /**
     * Returns void, unlike the chaining setters, so it cannot appear in a setter chain.
     */
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public Nic setName(String name) {
        this.name = name;
        return this;
    }

    public String getNetworkVid() {
        return networkVid;
    }

    public Nic setNetworkVid(String networkVid) {
        this.networkVid = networkVid;
        return this;
    }

    public Savepoint getSavepoint() {
        return savepoint;
    }

    public Nic setSavepoint(Savepoint savepoint) {
        this.savepoint = savepoint;
        return this;
    }

    public String getNetworkInterfaceId() {
        return networkInterfaceId;
    }

    public Nic setNetworkInterfaceId(String networkInterfaceId) {
        this.networkInterfaceId = networkInterfaceId;
        return this;
    }

    public String getAvailabilityZoneId() {
        return availabilityZoneId;
    }

    public Nic setAvailabilityZoneId(String availabilityZoneId) {
        this.availabilityZoneId = availabilityZoneId;
        return this;
    }

    public String getSubnetId() {
        return subnetId;
    }

    public Nic setSubnetId(String subnetId) {
        this.subnetId = subnetId;
        return this;
    }

    public String getVpcId() {
        return vpcId;
    }

    public Nic setVpcId(String vpcId) {
        this.vpcId = vpcId;
        return this;
    }

    public String getSecurityGroupIds() {
        return securityGroupIds;
    }

    public Nic setSecurityGroupIds(String securityGroupIds) {
        this.securityGroupIds = securityGroupIds;
        return this;
    }

    /**
     * Built on each call from the stored string by CommonUtils.getItemList; the field is a String,
     * so editing the returned list leaves it unchanged, and groups must be changed through
     * setSecurityGroupIds.
     */
    public List<String> getSecurityGroupIdList() {
        return CommonUtils.getItemList(securityGroupIds);
    }

    public String getPrimaryIp() {
        return primaryIp;
    }

    public Nic setPrimaryIp(String primaryIp) {
        this.primaryIp = primaryIp;
        return this;
    }

    @Override
    public String getNicIdentifier() {
        // Same value as getIdentifier and getMac.
        return identifier;
    }

    @Override
    public Net getNetwork() {
        // Always null because only networkVid is persisted; callers must handle the null or
        // resolve the network from networkVid.
        return null;
    }

    @Override
    public String getMac() {
        // The MAC is not stored separately; the identifier is returned in its place.
        return identifier;
    }

    @Override
    public Hierarchical getParent() {
        return savepoint;
    }

    @Override
    public boolean isAccessible() {
        // Goes through getParent, so a NIC without a savepoint throws NullPointerException here.
        return getParent().isAccessible();
    }

    @Override
    public CONDITION getCondition() {
        return getParent().getCondition();
    }

    @Override
    public void setCondition(CONDITION condition) {
        // Always throws; condition is read from the parent savepoint and cannot be set on the NIC.
        throw new FeatureNotSupportedException();
    }

}
