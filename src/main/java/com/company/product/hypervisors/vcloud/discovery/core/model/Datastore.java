/*
 * Maps a vCenter datastore to the vcloud_Datastores table and presents it through the platform's
 * Storage interface. Its parent, discovery item and accessibility all come from the owning virtual
 * center, so those calls follow the lazily loaded association. Storage figures not kept here are
 * fixed: no compression or deduplication, zero ratios, no location name. Capacity and free space
 * are boxed, and their getters read null as zero.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.utils.StringUtils;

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
 * A datastore of a vCenter attached to a vCloud Director; capacity and free space are in bytes.
 * Queries must use the entity name VcloudDatastore.
 */
@Entity(name = "VcloudDatastore")
@Table(name = "vcloud_Datastores")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Accessors(chain = true)
public class Datastore implements Identifiable, Hierarchical, Storage, DiscoveryItemAware<VcloudDiscoveryItem>, VirtualCenterAware {

    /**
     * Field names for use in queries and criteria; they must stay equal to the morId and
     * virtualCenter fields below.
     */
    public static final String COLUMN_MOR_ID = "morId";
    public static final String COLUMN_VIRTUAL_CENTER = "virtualCenter";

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

    @Basic
    @Column(name = "MorId", nullable = false)
    @Getter
    @Setter
    private String morId;

    /**
     * The vCloud id of the datastore; null for a datastore recorded from vCenter alone.
     */
    @Basic
    @Column(name = "Uuid", nullable = true)
    @Getter
    @Setter
    private String uuid;

    /**
     * Loaded lazily, so the first call to getParent, getDiscoveryItem or isAccessible loads the
     * virtual center.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VirtualCenterId", nullable = false)
    @Getter
    @Setter
    private VirtualCenter virtualCenter;

    /**
     * Has no Lombok getter because getCapacity below returns a primitive and maps null to 0; the
     * same holds for freeSpace.
     */
    @Basic
    @Column(name = "Capacity", nullable = false)
    @Setter
    private Long capacity;

    @Basic
    @Column(name = "FreeSpace", nullable = false)
    @Setter
    private Long freeSpace;

    @Basic
    @Column(name = "Type", nullable = true)
    @Getter
    @Setter
    private String type;

    /**
     * Its accessors are written by hand since they implement interface methods; getState and
     * isAccessible both read it.
     */
    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    /**
     * Persisted as epoch milliseconds in a long column through the custom Hibernate type named
     * here; updated is stored the same way.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Getter
    @Setter
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Setter
    private DateTime updated;

    /**
     * The datastore name of a path such as "[ds1] vm/vm.vmx"; null when the path names none.
     */
    public static String extractName(String vmPathName) {
        // Splitting "[ds1] vm/vm.vmx" on either bracket gives "", "ds1" and " vm/vm.vmx", so
        // chunks[1] is the name; a path with no brackets gives one chunk and so null. A null path
        // throws NullPointerException from trim.
        String[] chunks = vmPathName.trim().split("[\\[\\]]");
        return chunks.length == 1 ? null : StringUtils.unescapeVmwareUrlChars(chunks[1]);
    }

    @Override
    public Hierarchical getParent() {
        return virtualCenter;
    }

    @Override
    public boolean isAccessible() {
        // A null condition makes the datastore inaccessible here; a NORMAL datastore still counts
        // as inaccessible, and so offline, when its virtual center is not accessible.
        return getCondition() != null && getCondition().isNormal() && virtualCenter.isAccessible();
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
        return virtualCenter.getDiscoveryItem();
    }

    @Override
    public String getTypeName() {
        return type;
    }

    @Override
    public String getLocationName() {
        // Always null, since no location is recorded for these datastores.
        return null;
    }

    @Override
    public COMPRESSION getCompression() {
        // Fixed values, as compression and deduplication are not tracked here; the ratios below
        // are 0 for the same reason.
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

    @Override
    public long getCapacity() {
        // A null capacity, as on an entity not yet filled, reads as 0; free space is handled the
        // same way.
        return capacity == null ? 0 : capacity;
    }

    @Override
    public long getFreeSpace() {
        return freeSpace == null ? 0 : freeSpace;
    }

    @Override
    public long getAllocated() {
        // Example: capacity 500 and free space 200 give 300; a null free space gives the full
        // capacity.
        return getCapacity() - getFreeSpace();
    }

    @Override
    public long getConsumed() {
        // Reports the same capacity minus free space figure as getAllocated.
        return getAllocated();
    }

    @Override
    public Stateful.STATE getState() {
        // NORMAL maps to OK and NOT_FOUND or INACCESSIBLE to INACCESSIBLE; any other condition
        // throws FeatureNotSupportedException, and a null condition throws NullPointerException
        // from the switch.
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
        // Leaves out the virtual center, so printing a datastore never loads the lazy association;
        // uuid, type and the timestamps are left out too.
        return "Datastore{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", morId='" + morId + '\'' +
                ", capacity=" + capacity +
                ", freeSpace=" + freeSpace +
                ", condition=" + condition +
                '}';
    }
}
