/*
 * Maps one Proxmox virtual machine to a JPA entity, with its host as parent and lazily loaded
 * disks, NICs, savepoints and IP addresses. Several values are not stored but derived by walking
 * relations: accessibility, discovery item and version checks go through the host, while capacity,
 * storage names and network names are gathered from the disk and NIC children. Lombok generates
 * chained accessors, and the hand-written setters also return this to keep chaining. On a new
 * instance every field starts null, so the collection lists must be set before the summing and
 * gathering methods run.
 */
package com.company.product.hypervisors.proxmox.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.services.alarmTracking.model.UnsupportedChildVersionTrackingAware;
import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.ProxyTransporterAware;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.hypervisor.interfaces.Volume;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity(name = "ProxmoxVirtualMachine")
@Table(name = "proxmox_VirtualMachines")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
@FieldDefaults(level = AccessLevel.PRIVATE)
@NoArgsConstructor
public class VirtualMachine
    implements com.company.product.services.hypervisor.interfaces.VirtualMachine, DiscoveryItemAware<ProxmoxDiscoveryItem>,
               UnsupportedChildVersionTrackingAware, ProxyTransporterAware {

    /**
     * These are entity property names for queries, not SQL column names.
     */
    public static final String COLUMN_BIOS_SERIAL_NUMBER = "biosSerialNumber";
    public static final String COLUMN_BIOS_GUID = "biosGuid";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_UUID = "uuid";
    public static final String COLUMN_VM_ID = "vmId";
    public static final String COLUMN_HOST = "host";
    /**
     * A dotted path through the host association, giving "host.discoveryItem", so queries can
     * filter VMs by discovery item without a separate join constant.
     */
    public static final String COLUMN_DI = COLUMN_HOST + ".discoveryItem";
    public static final String COLUMN_VIRTUAL_NICS = "virtualNics";
    public static final String COLUMN_LOCATION = "configLocation";
    public static final String COLUMN_CLUSTER = COLUMN_HOST + ".cluster";
    public static final String IS_TEMPLATE_COLUMN = "isTemplate";

    public static enum VM_TYPE_FILTER {
        ALL,
        VM,
        VM_TEMPLATE
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    Long id;

    /**
     * Required and lazily loaded. getParent, getDiscoveryItem, isAccessible and the version checks
     * all dereference it, so a VM without a host throws NullPointerException there.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "HostId", nullable = false)
    ProxmoxHost host;

    @Basic
    @Column(name = "Name", nullable = false)
    String name;

    @Basic
    @Column(name = "Supported", nullable = false)
    Boolean supported;

    @Basic
    @Column(name = "Uuid", nullable = false)
    String uuid;

    @Basic
    @Column(name = "VmId", nullable = false)
    Long vmId;

    @Basic
    @Column(name = "Condition", nullable = false)
    Hierarchical.CONDITION condition;

    @Basic
    @Column(name = "PowerState", nullable = true)
    VmSummaryProvider.POWER_STATE powerState;

    @Basic
    @Column(name = "Size", nullable = false)
    Long size;

    @Basic
    @Column(name = "CoreCount", nullable = false)
    Integer coreCount;

    @Basic
    @Column(name = "MemorySize", nullable = false)
    Long memorySize;

    /**
     * Owned by VirtualDisk.installedInVm. Cascade ALL with orphanRemoval means that removing a
     * disk from this list deletes its row on flush. Disks are loaded in name order.
     */
    @OneToMany(mappedBy = "installedInVm",
            cascade = CascadeType.ALL,
            fetch = FetchType.LAZY,
            orphanRemoval = true)
    @SuppressWarnings("JpaQlInspection")
    @org.hibernate.annotations.OrderBy(clause = "name")
    List<VirtualDisk> virtualDisks;

    /**
     * Mapped by VirtualNic.VM_COLUMN ("installedInVm"), so renaming that field in VirtualNic
     * breaks this mapping. Removed NICs are deleted as orphans.
     */
    @OneToMany(mappedBy = VirtualNic.VM_COLUMN,
            cascade = CascadeType.ALL,
            fetch = FetchType.LAZY,
            orphanRemoval = true)
    @SuppressWarnings("JpaQlInspection")
    @org.hibernate.annotations.OrderBy(clause = "name")
    List<VirtualNic> virtualNics;

    /**
     * One-directional: the ProxmoxVmSavepointId column lives on the savepoint table. The ascending
     * order on created makes the last element the newest, and getLastSavepoint and
     * getLastSavepointUuid depend on that.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "ProxmoxVmSavepointId", nullable = true)
    @org.hibernate.annotations.OrderBy(clause = "created ASC")
    List<Savepoint> savepoints;

    /**
     * Plain strings kept in the proxmox_IpAddress table, keyed by ProxmoxVirtualMachineId.
     */
    @ElementCollection
    @JoinTable(name = "proxmox_IpAddress",
            joinColumns = @JoinColumn(name = "ProxmoxVirtualMachineId"))
    @Column(name = "IpAddress")
    List<String> ipAddress;

    @Basic
    @Column(name = "OsType", nullable = true)
    String osType;

    @Basic
    @Column(name = "Clustered", nullable = false)
    Boolean clustered;

    @Basic
    @Column(name = "IsReplica", nullable = false)
    Boolean isReplica;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    DateTime updated;

    /**
     * Read null-safely by getSubType, where null means a normal VM. isVmTemplate unboxes it,
     * though, so it must be set before that call.
     */
    @Basic
    @Column(name = IS_TEMPLATE_COLUMN, nullable = false)
    private Boolean isTemplate;

    @Override
    public boolean isAccessible() {
        // Requires both this VM's condition to be normal and the host to be accessible. A null
        // condition throws here.
        return getCondition().isNormal() && getParent().isAccessible();
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.PROXMOX;
    }

    @Override
    public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers() {
        // The unit key joins the name's hash code and the uuid: a name hashing to 12345 with uuid
        // "u1" gives "12345_u1". Renaming the VM therefore changes its licensed key, and a null
        // name throws.
        return CollectionUtils.set(new LicensedUnitIdentifier[]{new LicensedUnitIdentifier(CommonConstants.HvType.PROXMOX,
                ProxmoxConstants.TYPE.PROXMOX_VM.name(),
                name.hashCode() + "_" + getUuid(),
                getName(),
                InventoryTypeService.toVid(this))});
    }

    @Override
    public String getPluginIdentifier() {
        return getUuid();
    }

    @Override
    public ProxmoxHost getHost() {
        return host;
    }

    @Override
    public Hierarchical getParent() {
        return host;
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Long getCapacityKb() {
        // Adds up disk capacities in a long. With no disks it returns 0, and a null disk list
        // throws.
        long size = 0;
        for (VirtualDisk item : getVirtualDisks()) {
            size = size + item.getCapacityInKb();
        }
        return size;
    }

    @Override
    public Long getAllocatedKb() {
        // Allocated space is not tracked for Proxmox, so the shared NO_DATA marker is returned as
        // a long.
        return (long) CommonConstants.NO_DATA;
    }

    @Override
    public VmSummaryProvider.POWER_STATE getPowerState() {
        return powerState;
    }

    @Override
    public Collection<String> getStorages() {
        // The set removes duplicates: three disks on two storages give two names. Insertion order
        // is not kept.
        Set<String> storages = new HashSet<>(getVirtualDisks().size());
        for (VirtualDisk item : getVirtualDisks()) {
            storages.add(item.getStorage().getName());
        }
        return storages;
    }

    @Override
    public Collection<String> getNetworks() {
        Set<String> networks = new HashSet<>(getVirtualNics().size());
        for (VirtualNic item : getVirtualNics()) {
            // NICs with no network attached are skipped rather than adding a null name.
            if (item.getNetwork() != null) {
                networks.add(item.getNetwork().getName());
            }
        }
        return networks;
    }

    @Override
    public String getSubType() {
        // Boolean.TRUE.equals maps both false and null to the VM subtype.
        return Boolean.TRUE.equals(isTemplate) ? ProxmoxConstants.VM_TYPE.TEMPLATE.toString() :
                ProxmoxConstants.VM_TYPE.VM.toString();
    }

    @Override
    public boolean isVmTemplate() {
        return getVmTemplate();
    }

    @Override
    public DateTime getAdded() {
        return added;
    }

    @Override
    public DateTime getUpdated() {
        return updated;
    }

    @Override
    public VirtualMachine setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public List<VirtualDisk> getVirtualDisks() {
        return virtualDisks;
    }

    @Override
    public List<? extends Volume> getVirtualVolumes() {
        // Returns null, not an empty list, so callers must check before iterating.
        return null;
    }

    public VirtualMachine setVirtualDisks(List<VirtualDisk> virtualDisks) {
        this.virtualDisks = virtualDisks;
        return this;
    }

    @Override
    public List<VirtualNic> getVirtualNics() {
        return virtualNics;
    }

    @Override
    public ProxmoxDiscoveryItem getDiscoveryItem() {
        // Not stored on the VM. It is read through the host each time.
        return host.getDiscoveryItem();
    }

    @Override
    public List<String> getIpAddresses() {
        // A null collection becomes an immutable empty list. Otherwise the mapped list itself is
        // returned, so changes made to it are persisted.
        return ipAddress == null ? Collections.emptyList() : ipAddress;
    }

    /**
     * Named to match the interface's plural form. Lombok still generates setIpAddress for the
     * field as well.
     */
    public void setIpAddresses(List<String> ipAddresses) {
        this.ipAddress = ipAddresses;
    }

    @Override
    public OS_TYPE getOsType() {
        // A null type gives UNKNOWN. Any non-null type that ProxmoxUtils does not classify as
        // Windows is reported as LINUX, so an unrecognised string counts as Linux.
        if (osType == null) {
            return OS_TYPE.UNKNOWN;
        } else {
            return ProxmoxUtils.isWindowsPlatform(osType) ? OS_TYPE.WINDOWS : OS_TYPE.LINUX;
        }
    }

    @Override
    public boolean isWindowsPlatform() {
        return getOsType().equals(OS_TYPE.WINDOWS);
    }

    @Override
    public REPLICATION_STATE getReplicationState() {
        // Replication state is not tracked: the getter is fixed at UNKNOWN and the setter below
        // discards its argument.
        return REPLICATION_STATE.UNKNOWN;
    }

    @Override
    public void setReplicationState(REPLICATION_STATE replicationState) {
        //nothing
    }

    @Override
    public boolean isReplica() {
        // Unboxes the field, so isReplica must be set before this is called.
        return isReplica;
    }

    @Override
    public Boolean getCbtEnabled() {
        // Mirrors supportsCbt, so CBT is reported as enabled for every Proxmox VM.
        return supportsCbt();
    }

    @Override
    public boolean supportsCbt() {
        return true;
    }

    @Override
    public boolean isPoweredOn() {
        // Comparing from the constant side makes a null power state return false instead of
        // throwing.
        return VmSummaryProvider.POWER_STATE.ON.equals(getPowerState());
    }

    public VirtualMachine setIsReplica(Boolean isReplica) {
        this.isReplica = isReplica;
        return this;
    }

    @Override
    public String toString() {
        return "VirtualMachine{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                ", vmId='" + vmId + '\'' +
                '}';
    }

    @Override
    public UnsupportedVersionTrackingAware getFirstItemCheck() {
        // Version tracking checks the host's cluster first and the host second.
        return getHost().getCluster();
    }

    @Override
    public UnsupportedVersionTrackingAware getSecondItemCheck() {
        return getHost();
    }

    @Override
    public List<Savepoint> getSavepoints() {
        return savepoints;
    }

    public void setSavepoints(List<Savepoint> savepoints) {
        this.savepoints = savepoints;
    }

    @Override
    public String getLastSavepointUuid() {
        // With the created ASC ordering, the last element is the newest savepoint. A null or empty
        // list yields null.
        return savepoints == null || savepoints.size() == 0 ?
                null :
                savepoints.get(savepoints.size() - 1).getUuid();
    }

    @Override
    public Savepoint getLastSavepoint() {
        return savepoints == null || savepoints.size() == 0 ?
                null : savepoints.get(savepoints.size() - 1);
    }

    /**
     * An explicit accessor pair for isTemplate, alongside the getIsTemplate and setIsTemplate that
     * Lombok generates for the same field.
     */
    public Boolean getVmTemplate() {
        return isTemplate;
    }

    public VirtualMachine setVmTemplate(Boolean template) {
        isTemplate = template;
        return this;
    }

    @Override
    public TransporterHost getProxyTransporterFromVm(GenericResolver gr) throws Exception {
        // Delegates to ProxmoxUtils, passing this VM together with the resolver.
        return ProxmoxUtils.getProxyTransporterFromVm(gr, this);
    }
}
