/*
 * Maps a vCloud vApp row to a Hibernate entity that sits under a virtual datacenter, belongs to a
 * vCloud discovery item and owns its vApp networks, vApp storages and savepoints. Fluent setters
 * return the entity so discovery code can populate it in chained calls. The interface methods let
 * generic code treat it as a hierarchy node, a source item with savepoints, a VM summary and an
 * object linked to a vCenter. Accessibility and the vCenter are resolved by walking up to the
 * datacenter, and the newest savepoint is read from the end of an ordered list.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.HasSavepoints;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "vcloud_Vapps")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Vapp implements Identifiable, Hierarchical, SourceItem, HasSavepoints, VmSummaryProvider,
        VirtualCenterAware, DiscoveryItemAware<VcloudDiscoveryItem> {

    /**
     * Assigned by the database identity column on insert, so a new, unsaved vApp reports null.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Unlike most columns this one accepts null, so getUuid can return null for a vApp whose
     * identifier was never set.
     */
    @Basic
    @Column(name = "uuid", nullable = true)
    private String uuid;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Description", nullable = true)
    private String description;

    /**
     * The boolean flags are stored as wrappers but their getters return primitives, so reading a
     * flag that was never set throws a NullPointerException.
     */
    @Basic
    @Column(name = "IsEnabled", nullable = false)
    private Boolean isEnabled;

    @Basic
    @Column(name = "IsBusy", nullable = false)
    private Boolean isBusy;

    @Basic
    @Column(name = "IsAutoNature", nullable = false)
    private Boolean isAutoNature;

    @Basic
    @Column(name = "IsDeployed", nullable = false)
    private Boolean isDeployed;

    @Basic
    @Column(name = "IsExpired", nullable = false)
    private Boolean isExpired;

    @Basic
    @Column(name = "IsInMaintenanceMode", nullable = false)
    private Boolean isInMaintenanceMode;

    @Basic
    @Column(name = "IsVdcEnabled", nullable = false)
    private Boolean isVdcEnabled;

    @Basic
    @Column(name = "OwnerName", nullable = false)
    private String ownerName;

    /**
     * Lazily loaded parent datacenter; getParent and getVirtualCenter both go through it, so on
     * first touch they need an open session.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VdcId", nullable = false)
    private VirtualDatacenter vdc;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private VcloudDiscoveryItem discoveryItem;

    @Basic
    @Column(name = "Status", nullable = false)
    private String status;

    /**
     * Both hardware versions are plain non-null integers; nothing in this class compares them.
     */
    @Basic
    @Column(name = "LowestHardwareVersionInVApp", nullable = false)
    private Integer lowestHardwareVersionInVApp;

    @Basic
    @Column(name = "PvdcHighestSupportedHardwareVersion", nullable = false)
    private Integer pvdcHighestSupportedHardwareVersion;

    /**
     * Also read through a primitive getter, isHonorBootOrder, so the same null rule as the flags
     * above applies.
     */
    @Basic
    @Column(name = "HonorBootOrder", nullable = false)
    private Boolean honorBootOrder;

    /**
     * Lease lengths are counted in seconds, while the storage lease expiration is kept as free
     * text and may be null.
     */
    @Basic
    @Column(name = "DeploymentLeaseInSeconds", nullable = false)
    private Long deploymentLeaseInSeconds;

    @Basic
    @Column(name = "StorageLeaseInSeconds", nullable = false)
    private Long storageLeaseInSeconds;

    @Basic
    @Column(name = "StorageLeaseExpiration", nullable = true)
    private String storageLeaseExpiration;

    @Basic
    @Column(name = "MemoryAllocationMB", nullable = false)
    private Long memoryAllocationMB;

    /**
     * Initialized to an empty list, so a new vApp never holds a null collection here. The child's
     * usedInVapp field owns the foreign key. With cascade and orphan removal, removing an entry
     * deletes that child row on flush. Hibernate orders the loaded list by the name column.
     */
    @OneToMany(mappedBy = "usedInVapp", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy(clause = "name")
    private List<VappNetwork> vappNetworks = new ArrayList<>();

    @OneToMany(mappedBy = "usedInVapp", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy(clause = "name")
    private List<VappStorage> vappStorages = new ArrayList<>();

    /**
     * Unidirectional one-to-many, so the join column lives on the savepoint table. Loaded rows
     * come back oldest first by creation time, which the last-savepoint getters depend on. The
     * field has no initializer, so it stays null on a new instance until it is set or loaded.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "VcloudVappSavepointId", nullable = true)
    @OrderBy(clause = "created ASC")
    private List<Savepoint> savepoints;

    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    /**
     * Nullable, so a vApp whose power state was never recorded holds null here.
     */
    @Basic
    @Column(name = "PowerState", nullable = true)
    private POWER_STATE powerState;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public String getUuid() {
        return uuid;
    }

    /**
     * Every vApp reports the vCloud hypervisor type, whatever its fields hold.
     */
    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.VCLOUD;
    }

    @Override
    public List<Savepoint> getSavepoints() {
        return savepoints;
    }

    /**
     * The given list becomes the mapped collection itself, so later changes the caller makes to
     * that list change this vApp's savepoints.
     */
    public void setSavepoints(final List<Savepoint> savepoints) {
        this.savepoints = savepoints;
    }

    /**
     * Takes the newest savepoint's UUID from the end of the created-ascending list; a null or
     * empty list returns null. For example, with savepoints created at times 1 and 5 the list
     * holds two entries, so index 1, the one created at 5, is used.
     */
    @Override
    public String getLastSavepointUuid() {
        return savepoints != null && savepoints.size() != 0 ?
                savepoints.get(savepoints.size() - 1).getUuid() : null;
    }

    /**
     * Applies the same rule as getLastSavepointUuid but returns the whole savepoint, or null when
     * there is none.
     */
    @Override
    public Savepoint getLastSavepoint() {
        return savepoints != null && savepoints.size() != 0 ?
                savepoints.get(savepoints.size() - 1) : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    public Vapp setUuid(final String uuid) {
        this.uuid = uuid;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public Vapp setName(final String name) {
        this.name = name;
        return this;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public Vapp setIsEnabled(final boolean isEnabled) {
        this.isEnabled = isEnabled;
        return this;
    }

    public boolean isBusy() {
        return isBusy;
    }

    public Vapp setIsBusy(final boolean isBusy) {
        this.isBusy = isBusy;
        return this;
    }

    public boolean isAutoNature() {
        return isAutoNature;
    }

    public Vapp setIsAutoNature(final boolean isAutoNature) {
        this.isAutoNature = isAutoNature;
        return this;
    }

    public boolean isDeployed() {
        return isDeployed;
    }

    public Vapp setIsDeployed(final boolean isDeployed) {
        this.isDeployed = isDeployed;
        return this;
    }

    public boolean isExpired() {
        return isExpired;
    }

    public Vapp setIsExpired(final boolean isExpired) {
        this.isExpired = isExpired;
        return this;
    }

    public boolean isInMaintenanceMode() {
        return isInMaintenanceMode;
    }

    public Vapp setIsInMaintenanceMode(final boolean isInMaintenanceMode) {
        this.isInMaintenanceMode = isInMaintenanceMode;
        return this;
    }

    public boolean isVdcEnabled() {
        return isVdcEnabled;
    }

    public Vapp setIsVdcEnabled(final boolean isVdcEnabled) {
        this.isVdcEnabled = isVdcEnabled;
        return this;
    }

    public boolean isHonorBootOrder() {
        return honorBootOrder;
    }

    public Vapp setHonorBootOrder(final boolean honorBootOrder) {
        this.honorBootOrder = honorBootOrder;
        return this;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public Vapp setOwnerName(final String ownerName) {
        this.ownerName = ownerName;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public Vapp setStatus(final String status) {
        this.status = status;
        return this;
    }

    public Integer getLowestHardwareVersionInVApp() {
        return lowestHardwareVersionInVApp;
    }

    public Vapp setLowestHardwareVersionInVApp(final Integer lowestHardwareVersionInVApp) {
        this.lowestHardwareVersionInVApp = lowestHardwareVersionInVApp;
        return this;
    }

    public Integer getPvdcHighestSupportedHardwareVersion() {
        return pvdcHighestSupportedHardwareVersion;
    }

    public Vapp setPvdcHighestSupportedHardwareVersion(final Integer pvdcHighestSupportedHardwareVersion) {
        this.pvdcHighestSupportedHardwareVersion = pvdcHighestSupportedHardwareVersion;
        return this;
    }

    public Long getDeploymentLeaseInSeconds() {
        return deploymentLeaseInSeconds;
    }

    public Vapp setDeploymentLeaseInSeconds(final Long deploymentLeaseInSeconds) {
        this.deploymentLeaseInSeconds = deploymentLeaseInSeconds;
        return this;
    }

    public Long getStorageLeaseInSeconds() {
        return storageLeaseInSeconds;
    }

    public Vapp setStorageLeaseInSeconds(final Long storageLeaseInSeconds) {
        this.storageLeaseInSeconds = storageLeaseInSeconds;
        return this;
    }

    public String getStorageLeaseExpiration() {
        return storageLeaseExpiration;
    }

    public Vapp setStorageLeaseExpiration(final String storageLeaseExpiration) {
        this.storageLeaseExpiration = storageLeaseExpiration;
        return this;
    }

    public Long getMemoryAllocationMB() {
        return memoryAllocationMB;
    }

    public Vapp setMemoryAllocationMB(final Long memoryAllocationMB) {
        this.memoryAllocationMB = memoryAllocationMB;
        return this;
    }

    public VirtualDatacenter getVdc() {
        return vdc;
    }

    public Vapp setVdc(final VirtualDatacenter vdc) {
        this.vdc = vdc;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public Vapp setDescription(final String description) {
        this.description = description;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public Vapp setAdded(final DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    /**
     * Overrides an interface method but narrows the return type to Vapp, so the call can still be
     * chained.
     */
    @Override
    public Vapp setUpdated(final DateTime updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public VcloudDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public Vapp setDiscoveryItem(final VcloudDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    @Override
    public Hierarchical getParent() {
        return vdc;
    }

    /**
     * True only when this vApp's condition is normal and its datacenter reports itself accessible,
     * so an inaccessible datacenter makes the vApp inaccessible too. Throws if the condition is
     * null.
     */
    @Override
    public boolean isAccessible() {
        return getCondition().isNormal() && getParent().isAccessible();
    }

    @Override
    public CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    /**
     * Returns the live mapped lists rather than copies, so callers that add or remove entries
     * change what Hibernate persists.
     */
    public List<VappNetwork> getVappNetworks() {
        return vappNetworks;
    }

    public List<VappStorage> getVappStorages() {
        return vappStorages;
    }

    /**
     * Delegates to the datacenter, so vdc must be set and loadable; a null vdc throws.
     */
    @Override
    public VirtualCenter getVirtualCenter() {
        return getVdc().getVirtualCenter();
    }

    @Override
    public POWER_STATE getPowerState() {
        return powerState;
    }

    public Vapp setPowerState(final POWER_STATE powerState) {
        this.powerState = powerState;
        return this;
    }

    /**
     * Calling equals on the constant keeps this null-safe: a vApp with no recorded power state
     * reports false.
     */
    public boolean isPoweredOn() {
        return POWER_STATE.ON.equals(getPowerState());
    }

    /**
     * Returns empty, immutable lists for the summary view; they are not built from vappStorages or
     * vappNetworks.
     */
    @Override
    public Collection<String> getStorages() {
        return Collections.emptyList();
    }

    @Override
    public Collection<String> getNetworks() {
        return Collections.emptyList();
    }

    @Override
    public String getSubType() {
        return null;
    }

    @Override
    public Long getCapacityKb() {
        // TODO implement
        return 0l;
    }

    @Override
    public Long getAllocatedKb() {
        // TODO implement
        return 0l;
    }
}
