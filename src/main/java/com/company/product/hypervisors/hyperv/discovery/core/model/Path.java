/*
 * Maps a folder on a Hyper-V host to a database row and presents it through the Storage interface.
 * The condition is stored on the row, and the state is derived from it. Accessibility also needs
 * the owning host to be accessible, and the discovery item is always taken from that host. Space
 * figures read a missing value as zero, and the used space is derived from capacity and free
 * space. Compression and deduplication always report as off.
 */
package com.company.product.hypervisors.hyperv.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.Storage;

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
 * A folder on a Hyper-V host that VMs are placed in, known by its normalized path. Capacity and
 * free space are those of the volume the folder is on, in bytes. Queries must use the entity name
 * HypervPath.
 */
@Entity(name = "HypervPath")
@Table(name = "hyperv_Paths")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Accessors(chain = true)
public class Path implements Identifiable, Hierarchical, Storage, DiscoveryItemAware<HypervDiscoveryItem> {

    /**
     * These strings equal the field names name and host, so they work as property paths in
     * queries. Renaming either field means changing its constant too.
     */
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_HOST = "host";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    @Getter
    @Setter
    private Long id;

    /**
     * Loaded lazily, so getParent, isAccessible and getDiscoveryItem all go through this
     * association. The column is not nullable, so a saved path always has a host.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "HostId", nullable = false)
    @Getter
    @Setter
    private HypervHost host;

    @Basic
    @Column(name = "Name", nullable = false, length = 4096)
    @Getter
    @Setter
    private String name;

    /**
     * Has no Lombok accessors; getCondition and setCondition below are the only way to read or
     * write it.
     */
    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    /**
     * Only a setter is generated, because getCapacity below returns a primitive and maps null to
     * 0.
     */
    @Basic
    @Column(name = "Capacity", nullable = false)
    @Setter
    private Long capacity;

    @Basic
    @Column(name = "FreeSpace", nullable = false)
    @Setter
    private Long freeSpace;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Getter
    @Setter
    private DateTime added;

    /**
     * Only a setter is generated; getUpdated below is the interface override that reads it.
     */
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Setter
    private DateTime updated;

    @Override
    public Hierarchical getParent() {
        return host;
    }

    /**
     * True only when this folder is NORMAL and the host is also accessible. A null condition
     * throws NullPointerException before the host is checked.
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

    @Override
    public HypervDiscoveryItem getDiscoveryItem() {
        return host.getDiscoveryItem();
    }

    @Override
    public String getTypeName() {
        return null;
    }

    @Override
    public String getLocationName() {
        return name;
    }

    /**
     * Compression, deduplication and both ratios are fixed values; no stored field backs them.
     */
    @Override
    public COMPRESSION getCompression() {
        return COMPRESSION.DISABLED;
    }

    @Override
    public Boolean getDeduplication() {
        return false;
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
    public DateTime getUpdated() {
        return updated;
    }

    @Override
    public boolean isOnline() {
        return isAccessible();
    }

    /**
     * A capacity never set reads as 0 instead of failing on unboxing.
     */
    @Override
    public long getCapacity() {
        return capacity == null ? 0 : capacity;
    }

    @Override
    public long getFreeSpace() {
        return freeSpace == null ? 0 : freeSpace;
    }

    /**
     * Example: capacity 1000 and free space 300 give 700. If both were never set, the result is 0.
     */
    @Override
    public long getAllocated() {
        return getCapacity() - getFreeSpace();
    }

    /**
     * Consumed and allocated are the same figure for a folder.
     */
    @Override
    public long getConsumed() {
        return getAllocated();
    }

    /**
     * NORMAL maps to OK, and NOT_FOUND and INACCESSIBLE both map to INACCESSIBLE. Any other
     * condition throws FeatureNotSupportedException, and a null condition throws
     * NullPointerException in the switch.
     */
    @Override
    public Stateful.STATE getState() {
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

    /**
     * Leaves out the lazy host and the timestamps, so printing a path never goes through the host
     * association.
     */
    @Override
    public String toString() {
        return "Path{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", capacity=" + capacity +
                ", freeSpace=" + freeSpace +
                ", condition=" + condition +
                '}';
    }
}
