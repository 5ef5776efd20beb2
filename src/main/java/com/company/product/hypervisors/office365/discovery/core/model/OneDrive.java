/*
 * Maps one row of office365_OneDrives: a discovered drive that belongs to a discovery item and may
 * sit in a type group, with owner, storage state and size figures. Its own stored condition
 * combines with its type group, or its discovery item when it has no group, to decide whether it
 * is accessible. getCapacityKb reports size from usedSize. getLicensedUnitIdentifiers turns the
 * owner into at most one licensing unit, and gives none when the owner is a group or counting is
 * switched off. Setters return this for chaining.
 */
package com.company.product.hypervisors.office365.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.HasSize;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;
import java.util.Set;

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

@Entity
@Table(name = "office365_OneDrives")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class OneDrive implements O365Item, SourceItem, DiscoveryItemAware<Office365DiscoveryItem>, HasSize {

    /**
     * These are entity field names used as property paths, not the physical column names.
     */
    public static final String COLUMN_DI = "discoveryItem";
    public static final String COLUMN_GUID = "guid";
    public static final String COLUMN_SIZE = "usedSize";
    public static final String COLUMN_TYPE_GROUP = "office365TypeGroup";

    public enum DriveTypeEnum {
        BUSINESS("business"),
        PERSONAL("personal"),
        DOCUMENT_LIBRARY("documentLibrary");


        private String value;

        private DriveTypeEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }

        /**
         * The match is exact and case-sensitive: "personal" gives PERSONAL, but "Personal", an
         * unknown text or null gives null. Callers must handle a null result.
         */
        public static DriveTypeEnum fromValue(String text) {
            for (DriveTypeEnum b : DriveTypeEnum.values()) {
                if (String.valueOf(b.value).equals(text)) {
                    return b;
                }
            }
            return null;
        }
    }

    /**
     * Same pattern as DriveTypeEnum: lowercase text for toString and fromValue, with ordinal
     * storage in the storageState column.
     */
    public enum StorageStateEnum {
        NORMAL("normal"),
        NEARING("nearing"),
        CRITICAL("critical"),
        EXCEEDED("exceeded");

        private String value;

        private StorageStateEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }

        public static StorageStateEnum fromValue(String text) {
            for (StorageStateEnum b : StorageStateEnum.values()) {
                if (String.valueOf(b.value).equals(text)) {
                    return b;
                }
            }
            return null;
        }
    }

    /**
     * The type group column is nullable, so this can return null. Callers of getParent, unlike
     * isAccessible, must check for that.
     */
    @Override
    public Hierarchical getParent() {
        return office365TypeGroup;
    }

    /**
     * A drive is accessible only when its own condition is normal and its parent chain is
     * accessible. A drive with no type group answers with its discovery item, as a mailbox does.
     */
    @Override
    public boolean isAccessible() {
        // The && stops early, so when the condition is not normal the lazy parent is never loaded.
        // Example: condition normal and no type group gives the discovery item's answer; with a
        // group, the answer comes from the group's own chain.
        return getCondition().isNormal() && (getParent() != null ? getParent() : getDiscoveryItem()).isAccessible();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    //relation to discoveryItem
    @Override
    public Office365DiscoveryItem getDiscoveryItem() {
        return discoveryItem;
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
    public String getUuid() {
        return guid;
    }

    @Override
    public Long getCapacityKb() {
        // Integer division truncates: a usedSize of 1,500,000 gives 1464, and null gives 0.
        return usedSize == null ? 0L : usedSize / 1024;
    }

    @Override
    public Long getAllocatedKb() {
        // Allocated size is not tracked for drives, so this always reports the shared NO_DATA
        // value cast to long.
        return (long) CommonConstants.NO_DATA;
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.OFFICE365;
    }

    //attributes

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Lazy and required. isAccessible falls back to it, and so does licensing through the vid
     * built from this entity.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private Office365DiscoveryItem discoveryItem;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Guid", nullable = false)
    private String guid;

    /**
     * Non-null column that isAccessible reads first. A drive in any condition other than normal is
     * reported inaccessible whatever its parents say.
     */
    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition;

    // entity properties
    @Basic
    @Column(name = "WebUrl", nullable = true)
    private String webUrl;

    @Basic
    @Column(name = "OwnerId", nullable = true)
    private String ownerId;

    @Basic
    @Column(name = "OwnerName", nullable = true)
    private String ownerName;

    @Basic
    @Column(name = "DriveType", nullable = false)
    private DriveTypeEnum driveType;

    @Basic
    @Column(name = "StorageState", nullable = true)
    private StorageStateEnum storageState;

    @Basic
    @Column(name = "TotalSize", nullable = false)
    private Long totalSize;

    @Basic
    @Column(name = "DeletedSize", nullable = false)
    private Long deletedSize;

    @Basic
    @Column(name = "UsedSize", nullable = false)
    private Long usedSize;

    @Basic
    @Column(name = "RemainingSize", nullable = false)
    private Long remainingSize;

    /**
     * Optional and lazy. When null, getParent returns null and isAccessible falls back to the
     * discovery item.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "Office365TypeGroupId", nullable = true)
    private Office365TypeGroup office365TypeGroup;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "OwnerType", nullable = true)
    private Office365Constants.OWNER_TYPE ownerType;

    /**
     * Primitive, so a new instance starts as false and counts toward licensing until it is set.
     */
    @Basic
    @Column(name = "IgnoreLicenseCounting", nullable = false)
    private boolean ignoreLicenseCounting;

    @Override
    public String getGuid() {
        return guid;
    }

    public OneDrive setGuid(String guid) {
        this.guid = guid;
        return this;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public OneDrive setWebUrl(String webUrl) {
        this.webUrl = webUrl;
        return this;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public OneDrive setOwnerId(String ownerId) {
        this.ownerId = ownerId;
        return this;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public OneDrive setOwnerName(String ownerName) {
        this.ownerName = ownerName;
        return this;
    }

    public DriveTypeEnum getDriveType() {
        return driveType;
    }

    public OneDrive setDriveType(DriveTypeEnum driveType) {
        this.driveType = driveType;
        return this;
    }

    public StorageStateEnum getStorageState() {
        return storageState;
    }

    public OneDrive setStorageState(StorageStateEnum StorageState) {
        this.storageState = StorageState;
        return this;
    }

    public Long getTotalSize() {
        return totalSize;
    }

    public OneDrive setTotalSize(Long totalSize) {
        this.totalSize = totalSize;
        return this;
    }

    public Long getDeletedSize() {
        return deletedSize;
    }

    public OneDrive setDeletedSize(Long deletedSize) {
        this.deletedSize = deletedSize;
        return this;
    }

    public Long getUsedSize() {
        return usedSize;
    }

    public OneDrive setUsedSize(Long usedSize) {
        // Clamps the value: -5 is stored as 0, while 2048 is kept, so getCapacityKb cannot go
        // below zero through this setter. The argument is unboxed for the comparison, so it must
        // not be null.
        this.usedSize = usedSize > 0 ? usedSize: 0L; // prevent negative values
        return this;
    }

    public Long getRemainingSize() {
        return remainingSize;
    }

    public OneDrive setRemainingSize(Long remainingSize) {
        this.remainingSize = remainingSize;
        return this;
    }


    public DateTime getAdded() {
        return added;
    }

    public OneDrive setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    @Override
    public OneDrive setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public Office365TypeGroup getOffice365TypeGroup() {
        return office365TypeGroup;
    }

    public OneDrive setOffice365TypeGroup(Office365TypeGroup office365TypeGroup) {
        this.office365TypeGroup = office365TypeGroup;
        return this;
    }

    public OneDrive setId(Long id) {
        this.id = id;
        return this;
    }

    public OneDrive setDiscoveryItem(Office365DiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    public OneDrive setName(String name) {
        this.name = name;
        return this;
    }

    public Office365Constants.OWNER_TYPE getOwnerType() {
        return ownerType;
    }

    public OneDrive setOwnerType(Office365Constants.OWNER_TYPE ownerType) {
        this.ownerType = ownerType;
        return this;
    }

    public boolean isIgnoreLicenseCounting() {
        return ignoreLicenseCounting;
    }

    public OneDrive setIgnoreLicenseCounting(boolean ignoreLicenseCounting) {
        this.ignoreLicenseCounting = ignoreLicenseCounting;
        return this;
    }

    @Override
    public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers() {
        // A group-owned drive, or one flagged to be ignored, yields an empty immutable set and
        // adds no licensing unit.
        if (Office365Constants.OWNER_TYPE.GROUP.equals(ownerType) || isIgnoreLicenseCounting()) {
            return Collections.emptySet();
        }
        // Builds a single user-type identifier keyed by the owner id. A null ownerId becomes the
        // text "null" through String.valueOf. The set is built through CollectionUtils.set.
        return CollectionUtils.set(new LicensedUnitIdentifier(CommonConstants.HvType.OFFICE365, Office365Constants.TYPE.OFFICE365_USER.name(), String.valueOf(ownerId), ownerName, InventoryTypeService.toVid(this)));
    }

    @Override
    public String toString() {
        // Leaves out the discovery item, the type group and the timestamps, so printing does not
        // touch the lazy associations.
        return "OneDrive{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", guid='" + guid + '\'' +
                ", condition=" + condition +
                ", webUrl='" + webUrl + '\'' +
                ", ownerId='" + ownerId + '\'' +
                ", ownerName='" + ownerName + '\'' +
                ", driveType=" + driveType +
                ", storageState='" + storageState + '\'' +
                ", totalSize=" + totalSize +
                ", deletedSize=" + deletedSize +
                ", usedSize=" + usedSize +
                ", remainingSize=" + remainingSize +
                ", ignoreLicenseCounting=" + ignoreLicenseCounting +
                '}';
    }
}
