/*
 * Records a discovered vCenter server as a cached JPA entity, holding its name, instance UUID,
 * product version and API version under a discovery item that acts as its parent. It keeps no
 * condition of its own: accessibility and condition are both read from the discovery item, and
 * setting a condition is rejected. The version checks used for alarm tracking compare the stored
 * versions with the supported ones through VmwareUtils. updateItem and cloneInstance copy the
 * scalar fields through one private update.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.utils.DatetimeUtils;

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

@Entity(name = "VmwareVirtualCenter")
@Table(name = "vmware_VcHosts")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VirtualCenter
        implements Identifiable, Hierarchical, CanAssignToTenant, UnsupportedVersionTrackingAware,
        DiscoveryItemAware<VmwareDiscoveryItem> {

    public static final String FIELD_DISCOVERYITEM = "discoveryItem";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * The column allows null, but isAccessible and getCondition call through this field, so both
     * need it set.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = true)
    private VmwareDiscoveryItem discoveryItem;

    @Basic
    @Column(name = "InstanceUuid", nullable = false)
    private String instanceUuid;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Version and apiVersion may be null; isUnsupported and isCompatibilitySupported then return
     * false, and getTrackingKey returns null.
     */
    @Basic
    @Column(name = "Version", nullable = true)
    private String version;

    @Basic
    @Column(name = "ApiVersion", nullable = true)
    private String apiVersion;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @Override
    public Long getId() {
        return this.id;
    }

    public VirtualCenter setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public VirtualCenter setName(String name) {
        this.name = name;
        return this;
    }

    public String getInstanceUuid() {
        return this.instanceUuid;
    }

    public VirtualCenter setInstanceUuid(String instanceUuid) {
        this.instanceUuid = instanceUuid;
        return this;
    }

    public String getVersion() {
        return this.version;
    }

    public VirtualCenter setVersion(String version) {
        this.version = version;
        return this;
    }

    public String getApiVersion() {
        return this.apiVersion;
    }

    public VirtualCenter setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
        return this;
    }

    public DateTime getAdded() {
        return this.added;
    }

    public VirtualCenter setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return this.updated;
    }

    public VirtualCenter setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public String getMasterTenantVid() {
        return this.masterTenantVid;
    }

    public VirtualCenter setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    @Override
    public Hierarchical getParent() {
        return this.discoveryItem;
    }

    /**
     * Accessibility comes wholly from the discovery item; this entity adds no check of its own.
     */
    @Override
    public boolean isAccessible() {
        return discoveryItem.isAccessible();
    }

    @Override
    public CONDITION getCondition() {
        return this.discoveryItem.getCondition();
    }

    /**
     * Condition lives only on the discovery item, so every call throws
     * FeatureNotSupportedException instead of storing a value.
     */
    @Override
    public void setCondition(CONDITION condition) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public VmwareDiscoveryItem getDiscoveryItem() {
        return this.discoveryItem;
    }

    public VirtualCenter setDiscoveryItem(VmwareDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    /**
     * The copy gets the current time as added and the given tenant, then name, instance UUID and
     * both versions. It has no id and no discovery item, so getCondition and isAccessible on it
     * throw NullPointerException until one is set.
     */
    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        VirtualCenter vc = new VirtualCenter().setAdded(DatetimeUtils.getCurrentDatetime())
                .setMasterTenantVid(masterTenantVid);
        vc.update(this);
        return vc;
    }

    /**
     * Overwrites this record from a newly discovered one and returns this; any other type fails
     * the cast with ClassCastException.
     */
    @Override
    public Identifiable updateItem(Identifiable newItem) {
        update((VirtualCenter) newItem);
        return this;
    }

    /**
     * The discovery item link is not copied, and updated becomes now on every call.
     */
    private void update(VirtualCenter vc) {
        this.setName(vc.getName()).setInstanceUuid(vc.getInstanceUuid()).setVersion(vc.getVersion())
                .setApiVersion(vc.getApiVersion()).setUpdated(DatetimeUtils.getCurrentDatetime());
    }

    /**
     * Needs both strings: with either one missing, the server is not reported as unsupported.
     * Otherwise VmwareUtils decides from the product version and the API version together.
     */
    @Override
    public boolean isUnsupported() {
        if (this.getVersion() == null || this.getApiVersion() == null) {
            return false;
        }
        return VmwareUtils.isHigherSupportedVersion(this.getVersion(), this.getApiVersion());
    }

    /**
     * Compares the stored version against the same reference version that
     * getCompatibilitySupportedVersion returns, since both make the identical VmwareUtils call
     * with the same arguments. A missing version counts as not supported.
     */
    @Override
    public boolean isCompatibilitySupported() {
        if (this.getVersion() == null) {
            return false;
        }
        String compatibilityVersion = VmwareUtils.getCompatibilitySupportedVersion(true, false);
        return VmwareUtils.isCompatibilitySupportedVersion(this.getVersion(), compatibilityVersion);
    }

    @Override
    public String getCompatibilitySupportedVersion() {
        return VmwareUtils.getCompatibilitySupportedVersion(true, false);
    }

    /**
     * The product version serves as the tracking key, so the key is null when no version was read.
     */
    @Override
    public String getTrackingKey() {
        return this.getVersion();
    }

    /**
     * Always true for this type, whatever the stored state.
     */
    @Override
    public boolean hasChildItem() {
        return true;
    }

    @Override
    public String toString() {
        // Leaves out version, ids, timestamps and the lazy discovery item.
        return "VirtualCenter{" +
                "name='" + name + '\'' +
                ", instanceUuid='" + instanceUuid + '\'' +
                ", apiVersion='" + apiVersion + '\'' +
                ", masterTenantVid='" + masterTenantVid + '\'' +
                '}';
    }
}
