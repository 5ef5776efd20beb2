/*
 * A JPA entity for a storage found during discovery, stored in proxmox_Storages and kept in
 * Hibernate's read-write second-level cache. A storage may link to a cluster and, through the
 * proxmox_StoragesHosts join table, to the hosts that see it. Its parent in the Hierarchical tree
 * and its discovery item are both derived from those links rather than stored. Allocated and
 * consumed space are computed from the persisted capacity and free space, the condition is mapped
 * onto the shared Stateful state, and the type string decides which snapshot features are
 * reported.
 */
package com.company.product.hypervisors.proxmox.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.utils.ObjectUtils;

import java.util.List;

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
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "proxmox_Storages")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Accessors(chain = true)
public class ProxmoxStorage implements Identifiable, Hierarchical, Storage, DiscoveryItemAware<ProxmoxDiscoveryItem> {
    /**
     * Attribute names for queries; COLUMN_HOST_ID is a path into the hosts collection rather than
     * a single field.
     */
    public static final String COLUMN_UUID = "uuid";
    public static final String COLUMN_HOST = "host";
    public static final String COLUMN_CLUSTER = "cluster";
    public static final String COLUMN_HOST_ID = "hosts.id";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Getter
    @Setter
    @Column(name = "Id")
    private Long id;

    @Setter
    @Getter
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ClusterId", nullable = true)
    private ProxmoxCluster cluster;

    /**
     * Both join columns reference the Id columns of the two tables. The list is lazy, so reading
     * an uninitialised list outside a Hibernate session throws a lazy initialisation error.
     */
    @Getter
    @Setter
    @OneToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "proxmox_StoragesHosts", joinColumns = @JoinColumn(name = "StorageId", referencedColumnName = "Id"), inverseJoinColumns = @JoinColumn(name = "HostId", referencedColumnName = "Id"))
    private List<ProxmoxHost> hosts;

    @Getter
    @Setter
    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Getter
    @Setter
    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Getter
    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    /**
     * Only a setter is generated. getCapacity below returns a primitive long, so capacity must be
     * set before it is read, or unboxing throws a NullPointerException.
     */
    @Setter
    @Basic
    @Column(name = "Capacity", nullable = false)
    private Long capacity;

    @Setter
    @Getter
    @Basic
    @Column(name = "FreeSpace", nullable = false)
    private Long freeSpace;

    @Getter
    @Setter
    @Basic
    @Column(name = "Content")
    private String content;

    @Getter
    @Setter
    @Basic
    @Column(name = "Type")
    private String type;

    @Getter
    @Setter
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Getter
    @Setter
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public boolean isAccessible() {
        return getCondition().isNormal() && getParent().isAccessible();
    }

    /**
     * These methods give fixed answers: the storage always reports itself online, with ratios of
     * 0, compression disabled, no deduplication, and no location or type name.
     */
    @Override
    public boolean isOnline() {
        return true;
    }

    @Override
	public int getCompressionRatio() {
		return 0;
	}

	@Override
	public int getDeduplicationRatio() {
		return 0;
	}

    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public long getCapacity() {
        return capacity;
    }

	@Override
    public String getLocationName() {
        return null;
    }

    @Override
    public long getAllocated() {
        // Both Longs are unboxed, so both must be set. For example, a capacity of 500 and a free
        // space of 120 give 380 allocated, in whatever unit discovery stored.
        return capacity - freeSpace;
    }

    @Override
    public COMPRESSION getCompression() {
        return COMPRESSION.DISABLED;
    }

    @Override
    public Boolean getDeduplication() {
        return false;
    }

    @Override
    public long getFreeSpace() {
        return freeSpace;
    }

    @Override
    public long getConsumed() {
        // Consumed space is the same figure as allocated space.
        return this.getAllocated();
    }

    @Override
    public DateTime getUpdated() {
        return updated;
    }

    @Override
    public Stateful.STATE getState() {
        // A null condition makes this switch throw a NullPointerException. Any condition other
        // than the three listed throws FeatureNotSupportedException instead of mapping to a state.
        switch (getCondition()) {
            case NORMAL:
                return Stateful.STATE.OK;
            case NOT_FOUND:
            case INACCESSIBLE:
                return Stateful.STATE.INACCESSIBLE;
            default:
                throw new FeatureNotSupportedException();
        }
    }

    @Override
    public Hierarchical getParent() {
        // a storage seen by exactly one host belongs to that host, otherwise to its cluster
        ProxmoxHost host = hosts != null && hosts.size() == 1 ? hosts.get(0) : null;
        // With a null list, no hosts or several hosts, the host is null and the cluster is used.
        // The cluster may itself be null, because ClusterId is nullable.
        return ObjectUtils.firstNonNull(host, cluster);
    }

    @Override
    public ProxmoxDiscoveryItem getDiscoveryItem() {
        // Without a cluster, the first host's discovery item is used, so such a storage needs at
        // least one host or get(0) throws.
        return getCluster() != null ? getCluster().getDiscoveryItem() : getHosts().get(0).getDiscoveryItem();
    }

    public boolean isSameDiscoveryItem(DiscoveryItem di) {
        if (di == null) {
            return false;
        }
        // Items match by id using equals, so a storage whose item has id 7 matches any
        // DiscoveryItem reporting id 7, even a different instance.
        return getDiscoveryItem().getId().equals(di.getId());
    }

    @Override
    public String getTypeName() {
        return null;
    }

    public boolean isSnapshotSupported() {
        // The type is matched case-insensitively against the enum names. A type of lvmthin or
        // LVMTHIN returns true, lvm returns false, and a null type never matches.
        for (ProxmoxStorage.SNAPSHOT_SUPPORTED ss : ProxmoxStorage.SNAPSHOT_SUPPORTED.values()) {
            if (ss.name().equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    public boolean isSnapshotSupportedForTpmDisk() {
        // Same lookup against the narrower set below; for example, dir passes isSnapshotSupported
        // but returns false here.
        for (ProxmoxStorage.TPM_DISK_SNAPSHOT_SUPPORTED ss : ProxmoxStorage.TPM_DISK_SNAPSHOT_SUPPORTED.values()) {
            if (ss.name().equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "ProxmoxStorage{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                ", capacity=" + capacity +
                ", freeSpace=" + freeSpace +
                ", content=" + content +
                ", type=" + type +
                ", condition=" + condition +
                '}';
    }

    /**
     * Storage types, by enum name, for which isSnapshotSupported returns true.
     */
    private enum SNAPSHOT_SUPPORTED {
        ZFSPOOL, DIR, BTRFS, NFS, CIFS, GLUSTERFS, CEPHFS, LVMTHIN, RBD, ZFS
    }

    /**
     * A subset of the types above, used only by isSnapshotSupportedForTpmDisk.
     */
    private enum TPM_DISK_SNAPSHOT_SUPPORTED {
        ZFSPOOL, LVMTHIN, RBD, ZFS
    }
}
