/*
 * Persistent JPA entity for one Oracle database found on a discovery item, linked one-to-one to
 * that item and many-to-one to its platform group. It feeds the shared inventory through its
 * interfaces: accessibility comes from its own condition combined with the item's, capacity from
 * the stored size, licensing from the uuid, and unsupported-version alarms from the version
 * string. Its savepoints are owned children, so saving or removing the database cascades to them.
 * Lombok supplies chained getters and setters, except where a method below is written by hand.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.util.OracleRmanUtils;
import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.HasSize;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.utils.CollectionUtils;

import java.util.List;
import java.util.Set;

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
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * The Oracle database of a discovery item. The size is in KB; the savepoints are the RMAN backups
 * of the database that this product made, oldest first.
 */
@Entity(name = "OracleRmanDatabase")
@Table(name = "oraclerman_Databases")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class OracleRmanDatabase implements SourceItem, DiscoveryItemAware<OracleRmanDiscoveryItem>, HasSize, UnsupportedVersionTrackingAware {

    public enum STATE {
        UNKNOWN,
        CLOSED,
        STARTED,
        MOUNTED,
        OPENED
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Lazy, so the item is loaded only when first touched, for example by isAccessible() or
     * getParent().
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private OracleRmanDiscoveryItem discoveryItem;

    @ManyToOne
    @JoinColumn(name = "OracleRmanDatabaseGroupId", nullable = false)
    private OracleRmanDatabaseGroup oracleRmanDatabaseGroup;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * The name the database reports itself.
     */
    @Basic
    @Column(name = "DatabaseName", nullable = true)
    private String databaseName;

    /**
     * Host and SID, see OracleRmanUtils.createDatabaseUuid.
     */
    @Basic
    @Column(name = "Uuid", nullable = true)
    private String uuid;

    @Basic
    @Column(name = "Version", nullable = true)
    private String version;

    /**
     * The database time zone as an offset such as +0100, which the backup times are read in.
     */
    @Basic
    @Column(name = "Timezone", nullable = true)
    private String timezone;

    /**
     * Declared non-null in the table, yet getCapacityKb() still maps a null in memory to 0.
     */
    @Basic
    @Column(name = "Size", nullable = false)
    private Long size;

    @Basic
    @Column(name = "State", nullable = false)
    private STATE state;

    /**
     * Also stored as an ordinal; a null value makes isAccessible() false.
     */
    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition;

    /**
     * The savepoint side owns the foreign key, and with orphan removal, taking a savepoint out of
     * this list deletes its row when the session flushes.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY, mappedBy = "database")
    @OrderBy(clause = "id ASC")
    private List<OracleRmanDatabaseSavepoint> savepoints;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Written by hand with a void return, so unlike the Lombok setters this one does not chain.
     */
    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public Hierarchical getParent() {
        return discoveryItem;
    }

    /**
     * Accessible when the database itself is normal and its discovery item is accessible.
     */
    @Override
    public boolean isAccessible() {
        // The item is consulted only when the own condition is normal, so the lazy item is not
        // loaded otherwise.
        return condition != null && condition.isNormal() && discoveryItem.isAccessible();
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.ORACLERMAN;
    }

    @Override
    public Long getCapacityKb() {
        return size == null ? 0L : size;
    }

    @Override
    public Long getAllocatedKb() {
        // Allocation is not tracked for databases, so the common no-data marker is returned.
        return (long) CommonConstants.NO_DATA;
    }

    public boolean hasSavepoint() {
        return savepoints != null && !savepoints.isEmpty();
    }

    public boolean hasFullSavepoint() {
        // Returns on the first full savepoint found; a null or empty list gives false.
        if (savepoints != null) {
            for (OracleRmanDatabaseSavepoint savepoint : savepoints) {
                if (savepoint.isFullSavepoint()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A database takes one license unit, identified by its uuid.
     */
    public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers() {
        // String.valueOf turns a null uuid into the text null, so the identifier is built even
        // before a uuid is set.
        return CollectionUtils.set(new LicensedUnitIdentifier(
                CommonConstants.HvType.ORACLERMAN,
                OracleRmanConstants.TYPE.ORACLE_RMAN_DATABASE.name(),
                String.valueOf(uuid),
                getName(),
                InventoryTypeService.toVid(this)));
    }

    /**
     * Unsupported when the database version is newer than the newest supported one.
     */
    @Override
    public boolean isUnsupported() {
        return OracleRmanUtils.isAboveMaximumSupportedDatabaseVersion(version);
    }

    @Override
    public String getTrackingKey() {
        // Alarms are keyed by the version string, so a change of version gives a new key.
        return version;
    }

    @Override
    public boolean hasChildItem() {
        // Databases are leaves of the inventory tree.
        return false;
    }

    @Override
    public String toString() {
        // Relations and savepoints are left out, so printing does not load lazy data.
        return "OracleRmanDatabase{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", databaseName='" + databaseName + '\'' +
                ", uuid='" + uuid + '\'' +
                ", version='" + version + '\'' +
                ", size=" + size +
                ", state=" + state +
                '}';
    }
}
