/*
 * Defines a persistent savepoint record mapped with JPA and Hibernate (second-level cached,
 * READ_WRITE). It holds descriptive, hardware, cloud-network, retention and check-state columns,
 * plus child disks, NICs, tape backups and encryption options that are cascaded from it. Setters
 * return the instance so calls can be chained. Derived queries combine the stored fields: check
 * state and removal state fold into accessibility and the hierarchy condition, and expiry and
 * protection compare stored dates against a time the caller passes in. The tape helpers decide
 * whether the tape backups form one whole copy, either as a single fully-part record or as a chain
 * of partial records rebuilt by following each cartridge's previous uuid back from the last
 * partial.
 */
package com.company.product.services.savepoint.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.interfaces.HasCreateDate;
import com.company.product.services.tape.backup.core.model.TapeBackup;
import com.company.product.utils.CommonUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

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
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Field access means Hibernate reads and writes the fields directly, not the getters, so getter
 * logic such as the null-to-true default in getUseJobRetention or the list conversion in
 * getSecurityGroupIds never affects what is stored.
 */
@Entity
@Table(name = "Savepoints", indexes = {
        @Index(name = "uuid", columnList = "Uuid"),
        @Index(name = "jobExecutionStepId", columnList = "jobExecutionStepId") })
@Access(AccessType.FIELD)
@org.hibernate.annotations.Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Savepoint implements Identifiable, IdentifiableUuid, Hierarchical, HasCreateDate, Comparable<Savepoint> {

    // Each constant equals the Java field name, not the column name (for example FIELD_EXPIRED is
    // "expirationDate" and FIELD_IMMUTABLE_EXPIRED_TIME is "immutableExpired"), so renaming a
    // field means updating its constant as well.
    public static final String FIELD_ID = "id";
    public static final String FIELD_UUID = "uuid";
    public static final String FIELD_AMI_ID = "amiId";
    public static final String FIELD_VMWARE_VM_ID = "vmwareVmSavepointId";
    public static final String FIELD_VCLOUD_VM_ID = "vcloudVmSavepointId";
    public static final String FIELD_VCLOUD_VAPP_ID = "vcloudVappSavepointId";
    public static final String FIELD_HYPERV_VM_ID = "hypervVmSavepointId";
    public static final String FIELD_NUTANIX_VM_ID = "nutanixVmSavepointId";
    public static final String FIELD_PROXMOX_VM_ID = "proxmoxVmSavepointId";
    public static final String FIELD_BACKUP_OBJECT_ID = "backupObjectSavepointId";
    public static final String FIELD_CREATED = "created";
    public static final String FIELD_EXPIRED = "expirationDate";
    public static final String FIELD_IMMUTABLE_EXPIRED_TIME = "immutableExpired";
    public static final String JOB_EXECUTION_STEP_ID_FIELD = "jobExecutionStepId";
    public static final String FIELD_COPY_DATE = "copyDate";
    public static final String FIELD_PROTECTED_POLICY = "protectedPolicy";
    public static final String FIELD_SCHEDULE_NAME = "scheduleName";
    public static final String FIELD_USE_JOB_RETENTION = "useJobRetention";
    public static final String FIELD_ACTUAL_FEDERATED_REPOSITORY_ID = "actualRepositoryId";
    public static final String FIELD_CHECK_STATE = "checkState";

    // No @Enumerated is declared, so under JPA's default the ordinal is stored; reordering or
    // inserting constants here, or in the other enums below, changes the meaning of rows already
    // written.
    public enum CHECK_STATE {
        NEUTRAL,
        VERIFIED,
        CORRUPTED,
        NOT_FOUND,
        DUPLICATED,
        ORPHANED,
        MIGRATE_PENDING;
        
        /**
         * The same three states returned by getFederatedRepositoryInvalidStates; isAccessible
         * treats any of them as inaccessible.
         */
        public boolean isFederatedRepositoryInvalidState() {
            return DUPLICATED.equals(this) || ORPHANED.equals(this) || MIGRATE_PENDING.equals(this);
        }
        
        public boolean isDuplicatedSavepoint() {
            return DUPLICATED.equals(this);
        }

        public boolean isMigratingPendingSavepoint() {
            return MIGRATE_PENDING.equals(this);
        }

        public boolean isOrphanSavepoint() {
            return ORPHANED.equals(this);
        }
        
        /**
         * Unlike isFederatedRepositoryInvalidState, MIGRATE_PENDING does not count here; only
         * DUPLICATED and ORPHANED do.
         */
        public boolean isFederatedRedundantSavepoint() {
            return isDuplicatedSavepoint() || isOrphanSavepoint();
        }

        /**
         * Must list the same states as isFederatedRepositoryInvalidState, though the order
         * differs; Arrays.asList returns a fixed-size list, so callers cannot add or remove
         * entries.
         */
        public static List<CHECK_STATE> getFederatedRepositoryInvalidStates() { return Arrays.asList(DUPLICATED, MIGRATE_PENDING, ORPHANED);
        }
    }

    // REMOVED makes isPendingRemoval true, which in turn makes isAccessible false when checkState
    // is set.
    public enum REMOVAL_STATE { NEUTRAL, REMOVED }

    // UNKNOWN makes isNonCrossTape and isFullySavepoint return false before any tape backup is
    // examined.
    public enum TYPE {
        INCREMENTAL,
        FULL,
        UNKNOWN
    }

    // Only KEEP_FOREVER is read in this class, where it makes isSavepointProtected true whatever
    // the expiration date.
    public enum PROTECTED_POLICY {
        USE_JOB_RETENTION,
        KEEP_FOREVER,
        PROTECT_UNTIL
    }

    // The database assigns the key on insert, so a new instance has a null id until it is
    // persisted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "HwUuid", nullable = true)
    private String hwUuid;

    // compareTo sorts savepoints by this value, so every savepoint put through a sort must have it
    // set.
    @Column(name = "created")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime created;

    // Declared non-nullable, as are uuid, checkState, removalState and name, so all of these must
    // be set before the row is written.
    @Column(name = "Type", nullable = false)
    private TYPE type;

    // A null value counts as accessible in isAccessible, but isMigrationState needs it to be
    // non-null.
    @Basic
    @Column(name = "CheckState", nullable = false)
    private CHECK_STATE checkState;

    @Basic
    @Column(name = "RemovalState", nullable = false)
    private REMOVAL_STATE removalState;

    @Basic
    @Column(name = "ProtectedPolicy")
    private PROTECTED_POLICY protectedPolicy;

    @Column(name = "checked")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime checked;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    // Printed by toString next to fullSize; the class reads neither value in any calculation.
    @Basic
    @Column(name = "Consumed", nullable = true)
    private Long consumed;

    @Basic
    @Column(name = "Metadata", nullable = true)
    private String metadata;

    @Column(name = "expirationDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime expirationDate;

    // Loaded lazily and cascaded fully, but without orphanRemoval: taking a TapeBackup out of this
    // list does not delete its row, unlike disks and NICs. The tape helpers below iterate this
    // list, so it must be loadable when they run.
    @OneToMany(mappedBy = "savepoint", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    private List<TapeBackup> tapeBackups;

    @Basic
    @Column(name = "PreviousUuid", nullable = true)
    private String previousUuid;

    @Basic
    @Column(name = "InternalSavepointIdentifier", nullable = true)
    private String internalSavepointIdentifier;

    @Basic
    @Column(name = "JobExecutionStepId", nullable = true)
    private Long jobExecutionStepId;

    @Column(name = "ImmutableExpired")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime immutableExpired;

    @Basic
    @Column(name = "HwVersion", nullable = true)
    private Long hwVersion;

    @Basic
    @Column(name = "CoreCount", nullable = true)
    private Integer coreCount;

    @Basic
    @Column(name = "CoreCountPerSocket", nullable = true)
    private Integer coreCountPerSocket;

    @Basic
    @Column(name = "MemorySize", nullable = true)
    private Long memorySize;

    @Basic
    @Column(name = "Description", nullable = true)
    private String description;

    // Hibernate orders the rows by name when it loads them; with orphanRemoval, removing a Disk
    // from this list deletes its row. hasRootDisk and isZeroDisk read this list directly.
    @OneToMany(mappedBy = "savepoint", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy(clause = "name")
    private List<Disk> virtualDisks;

    // Same loading and orphan-removal rules as virtualDisks, ordered by name.
    @OneToMany(mappedBy = "savepoint", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy(clause = "name")
    private List<Nic> virtualNics;

    @Basic
    @Column(name = "amiId", nullable = true)
    private Long amiId;

    @Basic
    @Column(name = "vmwareVmSavepointId", nullable = true)
    private Long vmwareVmSavepointId;

    @Basic
    @Column(name = "vcloudVappSavepointId", nullable = true)
    private Long vcloudVappSavepointId;

    @Basic
    @Column(name = "vcloudVmSavepointId", nullable = true)
    private Long vcloudVmSavepointId;

    @Basic
    @Column(name = "hypervVmSavepointId", nullable = true)
    private Long hypervVmSavepointId;

    @Basic
    @Column(name = "nutanixVmSavepointId", nullable = true)
    private Long nutanixVmSavepointId;

    @Basic
    @Column(name = "proxmoxVmSavepointId", nullable = true)
    private Long proxmoxVmSavepointId;

    // This side owns the join column; because of orphanRemoval, setting the reference to null or
    // replacing it deletes the old options row.
    @OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "SavepointEncryptionOptionsId", nullable = true)
    private SavepointEncryptionOptions savepointEncryptionOptions;

    @Basic
    @Column(name = "backupObjectSavepointId", nullable = true)
    private Long backupObjectSavepointId;

    @Basic
    @Column(name = "VirtualizationType", nullable = true)
    private String virtualizationType;

    @Basic
    @Column(name = "InstanceType", nullable = true)
    private String instanceType;

    @Basic
    @Column(name = "VpcId", nullable = true)
    private String vpcId;

    @Basic
    @Column(name = "VpcCidrBlock", nullable = true)
    private String vpcCidrBlock;

    @Basic
    @Column(name = "SubnetId", nullable = true)
    private String subnetId;

    @Basic
    @Column(name = "SubnetCidrBlock", nullable = true)
    private String subnetCidrBlock;

    @Basic
    @Column(name = "AvailabilityZoneId", nullable = true)
    private String availabilityZoneId;

    // Stored as one string; the accessors convert to and from a list through CommonUtils.
    @Basic
    @Column(name = "SecurityGroupIds", nullable = true)
    private String securityGroupIds;

    @Basic
    @Column(name = "Os", nullable = true)
    private String os;

    @Basic
    @Column(name = "VmGeneration", nullable = true)
    private String vmGeneration;

    @Basic
    @Column(name = "OriginalId", nullable = true)
    private String originalId;

    @Basic
    @Column(name = "statistics", nullable = true)
    private String statistics;

    @Basic
    @Column(name = "FullSize", nullable = true)
    private Long fullSize;

    @Column(name = "copyDate", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime copyDate;

    @Basic
    @Column(name = "scheduleName", nullable = true)
    private String scheduleName;

    // Nullable in the database; getUseJobRetention reads a null here as true.
    @Basic
    @Column(name = "useJobRetention", nullable = true)
    private Boolean useJobRetention;

    @Basic
    @Column(name = "BlockSize", nullable = true)
    private Integer blockSize;

    // Stored separately from actualRepositoryId; only actualRepositoryId decides
    // isFederatedRepositorySavepoint.
    @Basic
    @Column(name = "FederatedRepositoryId")
    private Long federatedRepositoryId;

    @Basic
    @Column(name = "ActualRepositoryId")
    private Long actualRepositoryId;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public DateTime getCreated() {
        return created;
    }

    public Savepoint setCreated(DateTime created) {
        this.created = created;
        return this;
    }

    public DateTime getExpirationDate() {
        return expirationDate;
    }

    public Savepoint setExpirationDate(DateTime expirationDate) {
        this.expirationDate = expirationDate;
        return this;
    }

    public void setId(Long id) { this.id = id; }

    @Override
    public String getUuid() {
        return uuid;
    }

    public Savepoint setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public TYPE getType() {
        return type;
    }

    public Savepoint setType(TYPE type) {
        this.type = type;
        return this;
    }

    public Integer getCoreCount() { return coreCount; }

    public Savepoint setCoreCount(Integer coreCount) {
        this.coreCount = coreCount;
        return this;
    }

    public Integer getCoreCountPerSocket() { return coreCountPerSocket; }

    public Savepoint setCoreCountPerSocket(Integer coreCountPerSocket) {
        this.coreCountPerSocket = coreCountPerSocket;
        return this;
    }

    public Long getMemorySize() { return memorySize; }

    public Savepoint setMemorySize(Long memorySize) {
        this.memorySize = memorySize;
        return this;
    }

    public List<Disk> getVirtualDisks() {
        return virtualDisks;
    }

    public Savepoint setVirtualDisks(List<Disk> virtualDisks) {
        this.virtualDisks = virtualDisks;
        return this;
    }

    public List<Nic> getVirtualNics() {
        return virtualNics;
    }

    public Savepoint setVirtualNics(List<Nic> virtualNics) {
        this.virtualNics = virtualNics;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public Savepoint setName(String name) {
        this.name = name;
        return this;
    }

    public Long getConsumed() {
        return consumed;
    }

    public Savepoint setConsumed(Long consumed) {
        this.consumed = consumed;
        return this;
    }

    public Long getFullSize() {
        return fullSize;
    }

    // Integer division truncates, so 1536 gives 1 and 1023 gives 0; a null size stays null.
    public Long getFullSizeInKb() {
        return fullSize == null ? null : fullSize / 1024L;
    }

    public Savepoint setFullSize(Long fullSize) {
        this.fullSize = fullSize;
        return this;
    }

    public Long getHwVersion() {
        return hwVersion;
    }

    public Savepoint setHwVersion(Long hwVersion) {
        this.hwVersion = hwVersion;
        return this;
    }

    public String getHwUuid() {
        return hwUuid;
    }

    public Savepoint setHwUuid(String hwUuid) {
        this.hwUuid = hwUuid;
        return this;
    }

    public CHECK_STATE getCheckState() {
        return checkState;
    }

    public Savepoint setCheckState(CHECK_STATE checkState) {
        this.checkState = checkState;
        return this;
    }

    public REMOVAL_STATE getRemovalState() {
        return removalState;
    }

    public Savepoint setRemovalState(REMOVAL_STATE removalState) {
        this.removalState = removalState;
        return this;
    }

    public PROTECTED_POLICY getProtectedPolicy() {
        return protectedPolicy;
    }

    public Savepoint setProtectedPolicy(PROTECTED_POLICY protectedPolicy) {
        this.protectedPolicy = protectedPolicy;
        return this;
    }

    public DateTime getChecked() {
        return checked;
    }

    public Savepoint setChecked(DateTime checked) {
        this.checked = checked;
        return this;
    }

    public Savepoint setBackupObjectSavepointId(Long backupObjectSavepointId) {
        this.backupObjectSavepointId = backupObjectSavepointId;
        return this;
    }

    public String getVirtualizationType() {
        return virtualizationType;
    }

    public Savepoint setVirtualizationType(String virtualizationType) {
        this.virtualizationType = virtualizationType;
        return this;
    }

    public String getInstanceType() { return instanceType; }

    public Savepoint setInstanceType(String instanceType) {
        this.instanceType = instanceType;
        return this;
    }

    public String getVpcId() { return vpcId; }

    public Savepoint setVpcId(String vpcId) {
        this.vpcId = vpcId;
        return this;
    }

    public String getVpcCidrBlock() {
        return vpcCidrBlock;
    }

    public Savepoint setVpcCidrBlock(String vpcCidrBlock) {
        this.vpcCidrBlock = vpcCidrBlock;
        return this;
    }

    public String getSubnetId() { return subnetId; }

    public Savepoint setSubnetId(String subnetId) {
        this.subnetId = subnetId;
        return this;
    }

    public String getSubnetCidrBlock() {
        return subnetCidrBlock;
    }

    public Savepoint setSubnetCidrBlock(String subnetCidrBlock) {
        this.subnetCidrBlock = subnetCidrBlock;
        return this;
    }

    public String getAvailabilityZoneId() {
        return availabilityZoneId;
    }

    public Savepoint setAvailabilityZoneId(String availabilityZoneId) {
        this.availabilityZoneId = availabilityZoneId;
        return this;
    }

    // The field is a String, so changes made to the returned list are never stored unless the list
    // is passed back through setSecurityGroupIds.
    public List<String> getSecurityGroupIds() {
        return CommonUtils.getItemList(securityGroupIds);
    }

    public Savepoint setSecurityGroupIds(List<String> securityGroupIds) {
        this.securityGroupIds = CommonUtils.getItemString(securityGroupIds);
        return this;
    }

    public String getOs() {
        return os;
    }

    public Savepoint setOs(String os) {
        this.os = os;
        return this;
    }

    public List<TapeBackup> getTapeBackups() {
        return tapeBackups;
    }

    public Savepoint setTapeBackups(List<TapeBackup> tapeBackups) {
        this.tapeBackups = tapeBackups;
        return this;
    }

    public String getPreviousUuid() {
        return previousUuid;
    }

    public Savepoint setPreviousUuid(String previousUuid) {
        this.previousUuid = previousUuid;
        return this;
    }

    public String getInternalSavepointIdentifier() {
        return internalSavepointIdentifier;
    }

    public Savepoint setInternalSavepointIdentifier(String internalSavepointIdentifier) {
        this.internalSavepointIdentifier = internalSavepointIdentifier;
        return this;
    }

    /**
     * Get description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Set description
     *
     * @param description
     */
    public Savepoint setDescription(String description) {
        this.description = description;
        return this;
    }

    /** Is savepoint expired */
    public boolean isExpiredSp(long datetime) {
        // Strictly earlier than the given epoch millis: an expiration at 1000 gives false for 1000
        // and true for 1001. A null expiration date never counts as expired.
        return getExpirationDate() != null && getExpirationDate().getMillis() < datetime;
    }

    public DateTime getImmutableExpired() {
        return immutableExpired;
    }

    public Savepoint setImmutableExpired(DateTime immutableExpired) {
        this.immutableExpired = immutableExpired;
        return this;
    }

    // Same strict comparison as isExpiredSp, applied to immutableExpired; a null value is never
    // expired.
    public boolean isImmutableExpired(long datetime) {
        return getImmutableExpired() != null && getImmutableExpired().getMillis() < datetime;
    }

    // True only when the type is known and there is exactly one tape backup, and that one reports
    // isFullyPart; two or more backups always give false.
    public boolean isNonCrossTape() {
        return TYPE.UNKNOWN != getType() && getTapeBackups() != null && getTapeBackups().size() == 1 && getTapeBackups().get(0).isFullyPart();
    }

    // Needs a known type and a non-empty tape list. A fully-part record alone is enough. Otherwise
    // the linked chain decides: an empty chain is false, a single link must itself be fully part,
    // and a longer chain must begin with a partial and end with the last partial.
    public boolean isFullySavepoint() {
        if( TYPE.UNKNOWN != getType() && getTapeBackups() != null && getTapeBackups().size() != 0) {
            TapeBackup tapeBackup = getFullyTapeBackup();
            if( tapeBackup != null ) {
                return true;
            } else {
                // The chain comes back ordered from first part to last partial, so getFirst and
                // getLast are its two ends.
                LinkedList<TapeBackup> linkedList = getLinkedTapeBackups();
                if( linkedList == null || linkedList.size() == 0 ) {
                    return false;
                } else if( linkedList.size() == 1 ) {
                    return linkedList.getFirst().isFullyPart();
                } else {
                    return linkedList.getFirst().isPartial() && linkedList.getLast().isLastPartial();
                }
            }
        } else {
            return false;
        }
    }

    // Rebuilds the tape chain in write order. Example: A on cartridge c1, B on c2 whose previous
    // uuid is c1, C the last partial on c3 whose previous uuid is c2. The map becomes {c1:A, c2:B}
    // and the list [C]; following c2 then c1 gives [C,B,A], reversed to [A,B,C]. With no last
    // partial the list stays empty. Parts that no link reaches are left out, and two parts on the
    // same cartridge keep only the later one.
    public LinkedList<TapeBackup> getLinkedTapeBackups() {
        Map<String, TapeBackup> mapTapeBackup = new HashMap();
        String prevCartridgeUuid;
        TapeBackup lastPart = null;
        TapeBackup prevPart = null;
        LinkedList<TapeBackup> linkedTapeBackups = new LinkedList();
        // A fully-part record is returned alone, so callers get a one-element list and no chain
        // walk happens.
        TapeBackup fullTapeBackup = this.getFullyTapeBackup();
        if(fullTapeBackup != null) {
            linkedTapeBackups.add(fullTapeBackup);
            return linkedTapeBackups;
        } else {
            // getFullyTapeBackup has already streamed this list, so it is non-null by this point.
            Iterator iterator = this.getTapeBackups().iterator();

            while(iterator.hasNext()) {
                TapeBackup tapeBackup = (TapeBackup)iterator.next();
                if(tapeBackup.isLastPartial()) {
                    lastPart = tapeBackup;
                    linkedTapeBackups.add(lastPart);
                } else {
                    mapTapeBackup.put(tapeBackup.getTapeCartridge().getUuid(), tapeBackup);
                }
            }

            if(lastPart != null) {
                // The walk starts from the cartridge that the last part's cartridge points back
                // to.
                prevCartridgeUuid = lastPart.getTapeCartridge().getPreviousUuid();

                // walk the cartridge chain backwards from the last part
                while(mapTapeBackup.size() > 0) {
                    // Cleared on each pass so that a pass finding no matching cartridge ends the
                    // outer loop at the null check below.
                    prevPart = null;
                    iterator = mapTapeBackup.keySet().iterator();

                    while(iterator.hasNext()) {
                        String uuid = (String)iterator.next();
                        if(uuid.equals(prevCartridgeUuid)) {
                            // Removing from the map while its key-set iterator is live would make
                            // the next call to next() fail, so the loop breaks straight after the
                            // removal and a fresh iterator is taken on the next pass.
                            prevPart = mapTapeBackup.remove(uuid);
                            prevCartridgeUuid = prevPart.getTapeCartridge().getPreviousUuid();
                            linkedTapeBackups.add(prevPart);
                            break;
                        }
                    }

                    if(prevPart == null) {
                        break;
                    }
                }

                // The walk collected parts from last to first; reversing puts the first part at
                // the head, as isFullySavepoint expects.
                Collections.reverse(linkedTapeBackups);
            }
            return linkedTapeBackups;
        }
    }

    // Returns the first fully-part record in list order, or null if there is none; the stream
    // needs a non-null tapeBackups list.
    public TapeBackup getFullyTapeBackup() {
        return getTapeBackups().stream().filter(TapeBackup::isFullyPart).findFirst().orElse(null);
    }

    /**
     * Whether any virtual disk is marked as root
     */
    public boolean hasRootDisk() {
        // A null disk list, or a null isRoot flag on a disk, counts as not root;
        // Boolean.TRUE.equals avoids unboxing a null.
        boolean hasRootDisk = false;
        if( virtualDisks != null ) {
            for (Disk disk : virtualDisks) {
                if(Boolean.TRUE.equals(disk.getIsRoot())) {
                    hasRootDisk = true;
                    break;
                }
            }
        }
        return hasRootDisk;
    }

    // A savepoint has no parent in the hierarchy, so it acts as a root.
    @Override
    public Hierarchical getParent() { return null; }

    @Override
    public boolean isAccessible() {
        // A null checkState is accessible. Otherwise only NEUTRAL or VERIFIED pass, and then only
        // while the removal state is not REMOVED.
        return checkState == null ||
                (checkState != CHECK_STATE.CORRUPTED
                        && checkState != CHECK_STATE.NOT_FOUND
                        && !checkState.isFederatedRepositoryInvalidState()
                        && !isPendingRemoval());
    }

    public boolean isCorrupted() {
        return CHECK_STATE.CORRUPTED.equals(checkState);
    }

    public boolean isNotFound() {
        return CHECK_STATE.NOT_FOUND.equals(checkState);
    }

    // Calls methods on checkState directly, so it needs a non-null value; true for ORPHANED or
    // MIGRATE_PENDING but not DUPLICATED.
    public boolean isMigrationState() {
        return checkState.isOrphanSavepoint() || checkState.isMigratingPendingSavepoint();
    }

    // The condition is computed from isAccessible rather than stored, which is why setCondition
    // always throws FeatureNotSupportedException.
    @Override
    public CONDITION getCondition() { return isAccessible() ? CONDITION.NORMAL : CONDITION.INACCESSIBLE; }

    @Override
    public void setCondition(CONDITION condition) { throw new FeatureNotSupportedException(); }

    public Long getAmiId() {
        return amiId;
    }

    public Long getVmwareVmSavepointId() {
        return vmwareVmSavepointId;
    }

    public Long getVcloudVappSavepointId() {
        return vcloudVappSavepointId;
    }

    public Long getVcloudVmSavepointId() {
        return vcloudVmSavepointId;
    }

    public Long getHypervVmSavepointId() {
        return hypervVmSavepointId;
    }

    public Long getNutanixVmSavepointId() {
        return nutanixVmSavepointId;
    }

    public Long getProxmoxVmSavepointId() {
        return proxmoxVmSavepointId;
    }

    public SavepointEncryptionOptions getSavepointEncryptionOptions() {
        return savepointEncryptionOptions;
    }

    public Savepoint setSavepointEncryptionOptions(SavepointEncryptionOptions savepointEncryptionOptions) {
        this.savepointEncryptionOptions = savepointEncryptionOptions;
        return this;
    }

    public Long getBackupObjectSavepointId() {
        return backupObjectSavepointId;
    }

    public String getMetadata() {
        return metadata;
    }

    // Encodes as UTF-8 into a new array on each call; null metadata gives null rather than an
    // empty array.
    public byte[] getByteArrayMetadata() {
        if( metadata != null ) {
            return metadata.getBytes(StandardCharsets.UTF_8);
        } else {
            return null;
        }
    }

    public Savepoint setMetadata(String metadata) {
        this.metadata = metadata;
        return this;
    }

    public String getVmGeneration() {
        return vmGeneration;
    }

    public Savepoint setVmGeneration(String vmGeneration) {
        this.vmGeneration = vmGeneration;
        return this;
    }

    public String getOriginalId() {
        return originalId;
    }

    public Savepoint setOriginalId(String originalId) {
        this.originalId = originalId;
        return this;
    }

    public Long getJobExecutionStepId() {
        return jobExecutionStepId;
    }

    public Savepoint setJobExecutionStepId(Long jobExecutionStepId) {
        this.jobExecutionStepId = jobExecutionStepId;
        return this;
    }

    public String getStatistics() {
        return statistics;
    }

    public Savepoint setStatistics(String statistics) {
        this.statistics = statistics;
        return this;
    }

    public DateTime getCopyDate() {
        return copyDate;
    }

    public Savepoint setCopyDate(DateTime copyDate) {
        this.copyDate = copyDate;
        return this;
    }

    public String getScheduleName() {
        return scheduleName;
    }

    public Savepoint setScheduleName(String scheduleName) {
        this.scheduleName = scheduleName;
        return this;
    }

    // A stored null reads as true; toString prints the raw field, so it shows null where this
    // getter returns true.
    public Boolean getUseJobRetention() {
        return useJobRetention == null ? true : useJobRetention;
    }

    public Savepoint setUseJobRetention(Boolean useJobRetention) {
        this.useJobRetention = useJobRetention;
        return this;
    }

    public Integer getBlockSize() {
        return blockSize;
    }

    public Savepoint setBlockSize(Integer blockSize) {
        this.blockSize = blockSize;
        return this;
    }

    /** Is savepoint Protected */
    public boolean isSavepointProtected(DateTime expirationDate) {
        // True for KEEP_FOREVER; otherwise the expiration must be strictly after the given date,
        // so an equal instant or a null stored date gives false. Under Joda-Time a null argument
        // means now.
        return PROTECTED_POLICY.KEEP_FOREVER == getProtectedPolicy() ||
                (getExpirationDate() != null && getExpirationDate().isAfter(expirationDate));
    }

    /** Is savepoint expired */
    public boolean isSavepointExpired(DateTime expirationDate) {
        // Strictly before the given date, so an expiration equal to it is not expired; a null
        // stored date gives false. This is the DateTime counterpart of isExpiredSp.
        return (getExpirationDate() != null && getExpirationDate().isBefore(expirationDate));
    }

    /** Savepoint has no virtual disks */
    public boolean isZeroDisk() {
        // A null list and an empty list both count as having no disks.
        return virtualDisks == null || virtualDisks.size() == 0;
    }

    /** Id of corresponding protected VM  */
    public Long getVirtualMachineId() {
        // The first non-null id wins in the order checked here, so a savepoint with both
        // getHypervVmSavepointId and getVcloudVmSavepointId set returns the former. If none is set
        // it falls back to amiId, which may also be null.
        if (getVmwareVmSavepointId() != null) {
            return getVmwareVmSavepointId();
        } else if (getHypervVmSavepointId() != null) {
            return getHypervVmSavepointId();
        } else if (getNutanixVmSavepointId() != null) {
            return getNutanixVmSavepointId();
        } else if (getVcloudVmSavepointId() != null) {
            return getVcloudVmSavepointId();
        } else if (getVcloudVappSavepointId() != null) {
            return getVcloudVappSavepointId();
        } else if (getProxmoxVmSavepointId() != null) {
            return getProxmoxVmSavepointId();
        } else {
            return getAmiId();
        }
    }

    public Long getFederatedRepositoryId() {
        return federatedRepositoryId;
    }

    public Savepoint setFederatedRepositoryId(Long federatedRepositoryId) {
        this.federatedRepositoryId = federatedRepositoryId;
        return this;
    }

    public Long getActualRepositoryId() {
        return actualRepositoryId;
    }

    // Null, zero and negative ids all give false; only a positive actual repository id counts.
    public boolean isFederatedRepositorySavepoint() {
        return getActualRepositoryId() != null && getActualRepositoryId() > 0L;
    }

    public Savepoint setActualRepositoryId(Long actualRepositoryId) {
        this.actualRepositoryId = actualRepositoryId;
        return this;
    }

    // Only REMOVED counts; NEUTRAL and a null removal state do not.
    public boolean isPendingRemoval() {
        return REMOVAL_STATE.REMOVED == getRemovalState();
    }

    // Orders by creation time, oldest first; both savepoints need a non-null created value. Two
    // savepoints with the same instant compare as 0, so a sorted set keeps only one of them.
    @Override
    public int compareTo(Savepoint otherSavepoint) {
        return getCreated().compareTo(otherSavepoint.getCreated());
    }

    // Reads only scalar fields, so printing never walks the lazily loaded disk, NIC or tape
    // collections.
    @Override
    public String toString() {
        return "Savepoint{" +
                "id=" + id +
                ", uuid='" + uuid + '\'' +
                ", created=" + created +
                ", type=" + type +
                ", consumed=" + consumed +
                ", fullSize=" + fullSize +
                ", expired=" + expirationDate +
                ", previousUuid=" + previousUuid +
                ", description='" + description + '\'' +
                ", internalSavepointIdentifier =" + internalSavepointIdentifier +
                ", userPrincipalName=" + originalId +
                ", immutableExpired=" + immutableExpired +
                ", statistics=" + statistics +
                ", scheduleName='" + scheduleName + '\'' +
                ", blockSize=" + blockSize +
                ", useJobRetention='" + useJobRetention + '\'' +
                ", protectedPolicy='" + protectedPolicy + '\'' +
                '}';
    }

    // A compact form that adds the name, which toString leaves out, and drops the size, retention
    // and statistics fields.
    public String toShortString() {
        return  "{id=" + id +
                ", name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                ", created=" + created +
                ", type=" + type +
                ", internalSavepointIdentifier=" + internalSavepointIdentifier +
                ", previousUuid=" + previousUuid +
                ", expired=" + expirationDate +
                '}';
    }

    // The smallest form: identity, type and the two expiry dates only.
    public String toString2() {
        return  "{id=" + id +
                ", uuid=" + uuid +
                ", type=" + type +
                ", expired=" + expirationDate +
                ", immutableExpired=" + immutableExpired +
                '}';
    }
}
