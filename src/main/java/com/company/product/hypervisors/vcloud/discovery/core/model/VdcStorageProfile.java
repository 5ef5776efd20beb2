/*
 * Persists a storage profile of a virtual datacenter and presents it as a generic storage. Sizes
 * are stored in MB and converted to bytes on read. Capacity, allocation, consumption and free
 * space are all derived from limitMb and usedMb. Features the entity does not track are reported
 * as fixed values: compression is disabled, deduplication is false, both ratios are 0, and the
 * type and location names are null. State is derived from the stored condition, and the required
 * usedInVdc link supplies the parent, the discovery item and part of accessibility.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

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
 * A storage policy of a virtual datacenter; recovered VMs are placed by it. Limit and usage are
 * in MB as vCloud reports them.
 */
@Entity
@Table(name = "vcloud_VirtualDatacentersStorageProfiles")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Accessors(chain = true)
public class VdcStorageProfile implements Identifiable, Hierarchical, Storage, DiscoveryItemAware<VcloudDiscoveryItem> {

    /**
     * Property name matching the usedInVdc field, used for queries.
     */
    public static final String COLUMN_VDC = "usedInVdc";

    /**
     * 1024 * 1024 = 1048576 bytes per MB. It is a long, so the products below are computed in long
     * arithmetic.
     */
    private static final long BYTES_IN_MB = 1024L * 1024L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    @Getter
    @Setter
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    @Getter
    @Setter
    private String name;

    /**
     * The vCloud id of the storage profile.
     */
    @Basic
    @Column(name = "Uuid", nullable = false)
    @Getter
    @Setter
    private String uuid;

    /**
     * Both limit and usage are nullable; a null limit or usage reads as 0 bytes.
     */
    @Basic
    @Column(name = "LimitMb", nullable = true)
    @Getter
    @Setter
    private Long limitMb;

    @Basic
    @Column(name = "UsedMb", nullable = true)
    @Getter
    @Setter
    private Long usedMb;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VdcId", nullable = false)
    @Getter
    @Setter
    private VirtualDatacenter usedInVdc;

    /**
     * No Lombok accessors; getCondition and setCondition are written out as overrides.
     */
    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    /**
     * Only a setter is generated; getUpdated below is the hand-written override.
     */
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Setter
    private DateTime updated;

    @Override
    public Hierarchical getParent() {
        return usedInVdc;
    }

    @Override
    public boolean isAccessible() {
        return getCondition() != null && getCondition().isNormal() && usedInVdc.isAccessible();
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
    public VcloudDiscoveryItem getDiscoveryItem() {
        return usedInVdc.getDiscoveryItem();
    }

    @Override
    public String getTypeName() {
        return null;
    }

    @Override
    public String getLocationName() {
        return null;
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
        // Online exactly when accessible, so it also depends on the datacenter.
        return isAccessible();
    }

    /**
     * The profile's limit in bytes; 0 for an unlimited profile.
     */
    @Override
    public long getCapacity() {
        // For example, limitMb 2 gives 2 * 1048576 = 2097152 bytes.
        return limitMb == null ? 0 : limitMb * BYTES_IN_MB;
    }

    @Override
    public long getFreeSpace() {
        // Clamped at 0. With no limit, capacity is 0, so usedMb 500 would give a negative
        // difference and is reported as 0 free bytes. With limitMb 10 and usedMb 4, the result is
        // 6291456.
        return Math.max(0, getCapacity() - getAllocated());
    }

    @Override
    public long getAllocated() {
        return usedMb == null ? 0 : usedMb * BYTES_IN_MB;
    }

    @Override
    public long getConsumed() {
        // Consumed and allocated are the same value here.
        return getAllocated();
    }

    @Override
    public Stateful.STATE getState() {
        // NORMAL maps to OK, and NOT_FOUND and INACCESSIBLE map to INACCESSIBLE; any other
        // condition throws FeatureNotSupportedException.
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
    public String toString() {
        // Prints scalar fields only and skips the lazy datacenter link.
        return "VdcStorageProfile{id=" + id + ", name='" + name + "', uuid='" + uuid + "', limitMb=" + limitMb
                + ", usedMb=" + usedMb + ", condition=" + condition + '}';
    }
}
