/*
 * Persists one network of a vCenter datacenter, with its name, managed object id, switch name,
 * network type and condition, and links it into the Hierarchical tree with the datacenter as its
 * only parent. The discovery item, accessibility and the same-discovery-item check all pass
 * through that datacenter link, which the table requires. cloneInstance builds a tenant-bound copy
 * and updateItem refreshes a stored row, both through the private update. sameInfo compares
 * exactly the five fields that update copies.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ObjectUtils;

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

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * This class represents VMware Vcenter-Datacenter Network structure
 */
@Entity
@Table(name = "vmware_Networks")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Network implements Hierarchical, DatacenterAware, DiscoveryItemAware<VmwareDiscoveryItem>, Net,
        CanAssignToTenant {
    /**
     * These equal the names of fields below, so they can serve as property names in queries.
     */
    public static final String DATACENTER_COLUMN = "datacenter";
    public static final String NAME_COLUMN = "name";
    public static final String SWITCH_NAME_COLUMN = "switchName";
    public static final String COLUMN_MASTER_TENANT_VID = "masterTenantVid";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "MorId", nullable = false)
    private String morId;

    @Basic
    @Column(name = "SwitchName", nullable = true)
    private String switchName;

    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    /**
     * Required and lazily loaded; getParent, getDiscoveryItem and isAccessible all dereference it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DatacenterId", nullable = false)
    private Datacenter datacenter;

    @Basic
    @Column(name = "NetworkType", nullable = false)
    private NETWORK_TYPE networkType;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    /**
     * Stored by JPA's default ordinal mapping, so constant order matters for existing rows.
     */
    public enum NETWORK_TYPE { UNKNOWN, NORMAL, PORTGROUP, OPAQUE, PORTGROUP_UPLINK }

    @Override
    public Long getId() {
        return id;
    }

    public Network setId(Long id) {
        this.id = id;
        return this;
    }

    public String getMorId() {
        return morId;
    }

    public Network setMorId(String morId) {
        this.morId = morId;
        return this;
    }

    @Override
    public Datacenter getDatacenter() {
        return datacenter;
    }

    public Network setDatacenter(Datacenter datacenter) {
        this.datacenter = datacenter;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public Network setName(String name) {
        this.name = name;
        return this;
    }

    public Network setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public Network setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public Network setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public NETWORK_TYPE getNetworkType() {
        return networkType;
    }

    public Network setNetworkType(NETWORK_TYPE networkType) {
        this.networkType = networkType;
        return this;
    }

    @Override
    public CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    public String getSwitchName() {
        return switchName;
    }

    public Network setSwitchName(String switchName) {
        this.switchName = switchName;
        return this;
    }

    @Override
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public Network setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    @Override
    public Hierarchical getParent() {
        // Unlike Folder there is no fallback: the datacenter is always the parent.
        return datacenter;
    }

    public boolean isSameDiscoveryItem(DiscoveryItem di) {
        // A null argument gives false instead of an exception.
        if (di == null) {
            return false;
        } else {
            // Compares ids rather than instances, so two separately loaded objects for the same
            // discovery item match; reaching this line initializes the lazy datacenter.
            return getDiscoveryItem().getId().equals(di.getId());
        }
    }

    @Override
    public VmwareDiscoveryItem getDiscoveryItem() {
        return datacenter.getDiscoveryItem();
    }

    @Override
    public boolean isAccessible() {
        // Recurses into the datacenter's own check, and skips it when this network's condition is
        // not normal.
        return getCondition().isNormal() && getParent().isAccessible();
    }

    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        // uuid is set here directly because update does not copy it, so refreshes through
        // updateItem never change a network's uuid.
        Network network = new Network()
                .setUuid(this.uuid)
                .setAdded(DatetimeUtils.getCurrentDatetime())
                .setMasterTenantVid(masterTenantVid);
        // The copy still lacks an id and a datacenter; the datacenter column is not nullable, so
        // the caller has to set it before persisting.
        network.update(this);
        return network;
    }

    @Override
    public Identifiable updateItem(Identifiable newItem) {
        // The cast throws ClassCastException for any item that is not a Network.
        update((Network) newItem);
        return this;
    }

    private void update(Network network) {
        // Refreshes the updated stamp on every call, whether or not any copied value differs.
        setName(network.getName())
                .setMorId(network.getMorId())
                .setSwitchName(network.getSwitchName())
                .setNetworkType(network.getNetworkType())
                .setUpdated(DatetimeUtils.getCurrentDatetime());
        // Set outside the chain because setCondition returns void.
        setCondition(network.getCondition());
    }

    public boolean sameInfo(Network network) {
        // Ignores id, uuid, datacenter, tenant and timestamps; e.g. two networks that differ only
        // in their updated time compare as equal.
        return ObjectUtils.safeEquals(getName(), network.getName()) &&
                ObjectUtils.safeEquals(getMorId(), network.getMorId()) &&
                ObjectUtils.safeEquals(getSwitchName(), network.getSwitchName()) &&
                ObjectUtils.safeEquals(getNetworkType(), network.getNetworkType()) &&
                ObjectUtils.safeEquals(getCondition(), network.getCondition());
    }

    @Override
    public String toString() {
        return "Network{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", masterTenantVid='" + masterTenantVid + '\'' +
                ", uuid='" + uuid + '\'' +
                ", morId='" + morId + '\'' +
                ", switchName='" + switchName + '\'' +
                ", networkType='" + networkType + '\'' +
                ", condition=" + condition +
                ", masterTenantVid='" + masterTenantVid + '\'' +
                '}';
    }
}
