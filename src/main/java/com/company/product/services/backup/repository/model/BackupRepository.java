/*
 * Maps one backup repository row to a Hibernate entity and presents it through several storage,
 * hierarchy and tenancy interfaces. Most editable settings come in pairs: a current value and a
 * "Desired" twin. Edits land on the desired side. applyEditChanges copies them to the current
 * side, rollbackEditChanges copies the current side back, and areCriticalChanges reports whether
 * any pair in a chosen subset differs. Space and ratio figures come from the attached stats
 * entity, and state checks come from the stateInfo entity. The nested TYPE enum supplies static
 * predicates, which the object-lock checks combine with bucket, container and stats flags to
 * decide immutability support.
 */
package com.company.product.services.backup.repository.model;

import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiBucket;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.storage.BackupObjectStorage;
import com.company.product.services.hypervisor.interfaces.storage.StorageType;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.DatetimeUtils;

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
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Field access means Hibernate reads and writes the private fields directly, so the hand-written
 * getters below do not change what is stored. The class-level setters return this so calls chain,
 * which applyEditChanges, rollbackEditChanges, update and cloneInstance rely on.
 */
@Entity
@Table(name = "BackupRepositories")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Setter
@Accessors(chain = true)
public class BackupRepository implements Storage, Hierarchical, StorageType, BackupObjectStorage, CanAssignToTenant {
	/**
	 * Attribute names of this entity as plain strings. Each value matches a field name below, and
	 * TENANT_UUID_FIELD is a dotted path through the tenant association, so renaming a field means
	 * changing its constant too.
	 */
	public static final String TRANSPORTER_HOST_DESIRED_FIELD = "transporterHostDesired";
	public static final String TRANSPORTER_HOST_FIELD= "transporterHost";
    public static final String UUID_FIELD = "uuid";
    public static final String ID_FIELD = "id";
    public static final String DATA_STORAGE_TYPE_FIELD = "dataStorageType";
    public static final String TYPE_FIELD = "type";
    public static final String PATH_FIELD = "path";
    public static final String PATH_DESIRED_FIELD = "pathDesired";
    public static final String MASTER_TENANT_VID_FIELD = "masterTenantVid";
    public static final String TENANT_FIELD = "tenant";
    public static final String TENANT_UUID_FIELD = "tenant.uuid";
    public static final String USER_NAME = "username";
    public static final String FEDERATED_REPOSITORY_ID_FIELD = "federatedRepositoryId";
    /**
     * Assigned by the database through an identity column on insert, so it stays null until the
     * entity is first persisted.
     */
    @Getter
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    /**
     * Null or empty marks a repository not yet created, as isNew checks. update copies it from the
     * source, so a clone starts with the source's uuid.
     */
    @Getter
    @Basic
    @Column(name = "uuid", nullable = true)
    private String uuid;

    @Basic
    @Column(name = "Name", nullable = false)
    @Getter
    private String name;

    /**
     * The Desired twin of name. Every *Desired field holds an edited value that reaches its
     * current field only when applyEditChanges runs, and rollbackEditChanges overwrites it with
     * the current value.
     */
    @Basic
    @Column(name = "NameDesired", nullable = false)
    @Getter
    private String nameDesired;

    /**
     * Returned as text by getTypeName and tested by isIncrementalWithFullBackup and
     * isSaasRepository. It has no Desired twin, the edit methods never change it, and only update
     * copies it.
     */
    @Basic
    @Column(name = "dataStorageType", nullable = false)
    @Getter
    private DATA_STORAGE_TYPE dataStorageType;

    /**
     * Drives most branching here: which bucket or container field the object-lock checks and
     * getBucketName read, which sections toString prints, and whether hasCapacity is true.
     */
    @Basic
    @Column(name = "type", nullable = false)
    @Getter
    private TYPE type;

    @Basic
    @Column(name = "TypeDesired", nullable = false)
    @Getter
    private TYPE typeDesired;

    /**
     * Separate from type. isFederatedRepository tests type == FEDERATED and does not read this
     * field.
     */
    @Basic
    @Column(name = "RepositoryType", nullable = false)
    @Getter
    private REPOSITORY_TYPE repositoryType;

    @Basic
    @Column(name = "path", nullable = false)
    @Getter
    private String path;

    @Basic
    @Column(name = "pathDesired", nullable = false)
    @Getter
    private String pathDesired;

    @Basic
    @Column(name = "username", nullable = true)
    @Getter
    private String username;

    @Basic
    @Column(name = "UsernameDesired", nullable = true)
    @Getter
    private String usernameDesired;

    /**
     * Stored through a custom Hibernate type named for encryption. toString masks this field,
     * passwordDesired and encryptionPassword, printing only whether each is null, empty or set.
     */
    @Basic
    @Column(name = "Password", nullable = true)
    @Getter
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;

    @Basic
    @Column(name = "PasswordDesired", nullable = true)
    @Getter
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String passwordDesired;

    @Basic
    @Column(name = "AdvancedMountOptions", nullable = true)
    @Getter
    private String advancedMountOptions;

    @Basic
    @Column(name = "AdvancedMountOptionsDesired", nullable = true)
    @Getter
    private String advancedMountOptionsDesired;

    /**
     * Loaded eagerly with the repository. areCriticalChanges compares it with
     * transporterHostDesired, so moving a repository to another host counts as a critical change.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "RemoteNodeId", nullable = true)
    @Getter
    private TransporterHost transporterHost;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "RemoteNodeDesiredId", nullable = true)
    @Getter
    private TransporterHost transporterHostDesired;

    @Basic
    @Column(name = "Compression", nullable = false)
    @Getter
    private COMPRESSION compression;

    @Basic
    @Column(name = "Deduplication", nullable = false)
    @Getter
    private Boolean deduplication;


    @Basic
    @Column(name = "Encryption", nullable = false)
    @Getter
    private Boolean encryption;

    @Basic
    @Column(name = "EncryptionPassword", nullable = true)
    @Getter
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String encryptionPassword;

    @Basic
    @Column(name = "Description", nullable = false, columnDefinition = "VARCHAR(1024) NOT NULL DEFAULT ''")
    @Getter
    private String description;

    @Basic
    @Column(name = "DescriptionDesired", nullable = false, columnDefinition = "VARCHAR(1024) NOT NULL DEFAULT ''")
    @Getter
    private String descriptionDesired;

    @Basic
    @Column(name = "PreventModification", nullable = false)
    @Getter
    private Boolean preventModification;

    /**
     * Optional. Cascade ALL makes persisting or removing the repository do the same to its stats.
     * While this is null, every space and ratio getter returns 0 and the stats-based object-lock
     * checks return false.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "BackupRepositoryStatsId", nullable = true)
    @Getter
    private BackupRepositoryStats stats;

    /**
     * Required by the column definition. getState, isOnline, isSupportFederatedRepository and
     * resetFederatedRepositoryMemberState read it directly, while isAccessible and
     * isFederatedRepositoryMemberLocked test it for null first.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "StateInfoId", nullable = false)
    @Getter
    private StateInfo stateInfo;

	/**
	 * applyEditChanges and rollbackEditChanges forward to this entity, so its own pending settings
	 * move in the same step as the repository's.
	 */
	@OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	@JoinColumn(name = "BackupRepositoryMaintenanceInfoId", nullable = true)
	@Getter
	private BackupRepositoryMaintenanceInfo maintenanceInfo;

    /**
     * The sizing fields from here to volumeType appear in toString only when type or typeDesired
     * is AMAZON_EBS. autoSize, storageSize and minStorageSize are compared by areCriticalChanges.
     */
    @Basic
    @Column(name = "AutoSize", nullable = true)
    @Getter
    private Boolean autoSize;

    @Basic
    @Column(name = "AutoSizeDesired", nullable = true)
    @Getter
    private Boolean autoSizeDesired;

    @Basic
    @Column(name = "StorageSize", nullable = true)
    @Getter
    private Long storageSize;

    @Basic
    @Column(name = "StorageSizeDesired", nullable = true)
    @Getter
    private Long storageSizeDesired;

    @Basic
    @Column(name = "MinStorageSize", nullable = true)
    @Getter
    private Long minStorageSize;

    @Basic
    @Column(name = "MinStorageSizeDesired", nullable = true)
    @Getter
    private Long minStorageSizeDesired;

    @Basic
    @Column(name = "ChunkSize", nullable = true)
    @Getter
    private Long chunkSize;

    @Basic
    @Column(name = "VolumeType", nullable = true)
    @Getter
    private String volumeType;

    /**
     * For a given type only one of the bucket or container links is read. AMAZON_S3 uses bucket,
     * WASABI wasabiBucket, BACKBLAZE backblazeBucket, S3_COMPATIBLE s3CompatibleBucket and
     * AZURE_BLOB container. update does not copy any of these links.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "BucketId", nullable = true)
    @Getter
    private Bucket bucket;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "BucketIdDesired", nullable = true)
    @Getter
    private Bucket bucketDesired;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "WasabiBucketId", nullable = true)
    @Getter
    private WasabiBucket wasabiBucket;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "WasabiBucketIdDesired", nullable = true)
    @Getter
    private WasabiBucket wasabiBucketDesired;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "ContainerId", nullable = true)
    @Getter
    private AzureBlobContainer container;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "ContainerIdDesired", nullable = true)
    @Getter
    private AzureBlobContainer containerDesired;

    @Basic
    @Column(name = "MsTenantId", nullable = true)
    @Getter
    private String msTenantId;

    @Basic
    @Column(name = "MsTenantIdDesired", nullable = true)
    @Getter
    private String msTenantIdDesired;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "BackblazeBucketId", nullable = true)
    @Getter
    private BackblazeBucket backblazeBucket;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "BackblazeBucketIdDesired", nullable = true)
    @Getter
    private BackblazeBucket backblazeBucketDesired;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "S3CompatibleBucketId", nullable = true)
    @Getter
    private S3CompatibleBucket s3CompatibleBucket;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "S3CompatibleBucketIdDesired", nullable = true)
    @Getter
    private S3CompatibleBucket s3CompatibleBucketDesired;

    /**
     * These S3 transfer settings have no Desired twins, and neither the edit methods nor update
     * touch them.
     */
    @Basic
    @Column(name = "S3UploadChunkSizeInMb", nullable = true)
    @Getter
    private Integer s3UploadChunkSizeInMb;

    @Basic
    @Column(name = "S3DownloadChunkSizeInKb", nullable = true)
    @Getter
    private Integer s3DownloadChunkSizeInKb;

    @Basic
    @Column(name = "S3UseCaCertificate", nullable = true)
    @Getter
    private Boolean s3UseCaCertificate;

    @Basic
    @Column(name = "s3MinRetryDelayInSecond", nullable = true)
    @Getter
    private Integer s3MinRetryDelayInSecond;

    /**
     * Combined with type by TYPE.isDeduplicationAppliance and TYPE.isDellEmc. isDellEmcDevice
     * reads it without checking type.
     */
    @Basic
    @Column(name = "DeviceType", nullable = true)
    @Getter
    private DEVICE_TYPE deviceType;

	/**
	 * TYPE.supportsLocalObjectLock reads this flag for deduplication appliances, where it must be
	 * true. A difference from its Desired twin counts as a critical change.
	 */
	@Basic
	@Column(name = "backupImmutabilitySupport", nullable = true)
	@Getter
	private Boolean backupImmutabilitySupport;

	@Basic
	@Column(name = "backupImmutabilitySupportDesired", nullable = true)
	@Getter
	private Boolean backupImmutabilitySupportDesired;

    @Basic
    @Column(name = "DeviceTypeDesired", nullable = true)
    @Getter
    private DEVICE_TYPE deviceTypeDesired;

    @Basic
    @Column(name = "ConnectionType", nullable = true)
    @Getter
    private CONNECTION_TYPE connectionType;

    @Basic
    @Column(name = "ConnectionTypeDesired", nullable = true)
    @Getter
    private CONNECTION_TYPE connectionTypeDesired;

    @Basic
    @Column(name = "ServerName", nullable = true)
    @Getter
    private String serverName;

    @Basic
    @Column(name = "ServerNameDesired", nullable = true)
    @Getter
    private String serverNameDesired;

    @Basic
    @Column(name = "CofcIdentifier", nullable = true)
    @Getter
    private String cofcIdentifier;

    @Basic
    @Column(name = "CofcIdentifierDesired", nullable = true)
    @Getter
    private String cofcIdentifierDesired;

    @Basic
    @Column(name = "CatalystStoreName", nullable = true)
    @Getter
    private String catalystStoreName;

    @Basic
    @Column(name = "CatalystStoreNameDesired", nullable = true)
    @Getter
    private String catalystStoreNameDesired;

    /**
     * Part of a not-null pair that areCriticalChanges compares, so toggling it makes an edit
     * critical.
     */
    @Basic
    @Column(name = "RunUnderElevatedPrivileges", nullable = false)
    @Getter
    private Boolean runUnderElevatedPrivileges;

    @Basic
    @Column(name = "RunUnderElevatedPrivilegesDesired", nullable = false)
    @Getter
    private Boolean runUnderElevatedPrivilegesDesired;

    /**
     * cloneInstance stamps this with the current time and update never copies it, so a clone
     * records its own creation time rather than the source's.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Getter
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Getter
    private DateTime updated;

    @Column(name = "Viewed")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Getter
    private DateTime viewed;

    /**
     * Linked through the TenantRepositoryReferences join table rather than a column on this table,
     * and loaded lazily. Neither update nor cloneInstance sets it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinTable(
            name = "TenantRepositoryReferences",
            joinColumns = {@JoinColumn(name = "BackupRepositoryId", referencedColumnName = "Id")},
            inverseJoinColumns = {@JoinColumn(name = "TenantId", referencedColumnName = "Id")}
    )
    @Getter
    private Tenant tenant;

    /**
     * A non-null value marks an allocated repository, as isAllocatedRepository checks.
     * cloneInstance sets it from its argument, and update leaves it alone.
     */
    @Basic
    @Column(name = "MasterTenantVid")
    @Getter
    private String masterTenantVid;

    @Basic
    @Column(name = "EnforceExplicitFileSystemSync", nullable = false)
    @Getter
    private Boolean enforceExplicitFileSystemSync;

	@Basic
	@Column(name = "enforceExplicitFileSystemSyncDesired", nullable = false)
	@Getter
	private Boolean enforceExplicitFileSystemSyncDesired;

	/**
	 * A positive value marks membership in a federated repository. Null, zero or a negative value
	 * means not a member. resetFederatedRepositoryMemberState sets it back to null.
	 */
	@Basic
	@Column(name = "FederatedRepositoryId")
	@Getter
	private Long federatedRepositoryId;

    /**
     * isAzurePageBlobRepository treats null here the same as PAGE_BLOB.
     */
    @Basic
    @Column(name = "AzureBlobType")
    @Getter
    private AZURE_BLOB_TYPE azureBlobType;

    @Basic
    @Column(name = "AzureBlobTypeDesired")
    @Getter
    private AZURE_BLOB_TYPE azureBlobTypeDesired;

    /**
     * Example: a uuid of "" or null gives true, and any non-empty uuid gives false.
     */
    public boolean isNew() {
        return uuid == null || uuid.isEmpty();
    }

    /**
     * Returns the data storage type, not type. String.valueOf turns a null enum into "null"
     * instead of throwing. INCREMENTAL_WITH_FULL_BACKUPS gives "INCREMENTAL_WITH_FULL_BACKUPS".
     */
    @Override
    public String getTypeName() {
        return String.valueOf(dataStorageType);
    }

    /**
     * Returns the repository type's constant name, for example "AMAZON_S3", or "null" when type is
     * unset.
     */
    @Override
    public String getLocationName() {
        return String.valueOf(type);
    }

    @Override
    public COMPRESSION getCompression() {
        return compression;
    }

    @Override
    public Boolean getDeduplication() {
        return deduplication;
    }

    /**
     * The state lives in the separate stateInfo entity, so this delegates to it.
     */
    @Override
    public Stateful.STATE getState() {
        return stateInfo.getState();
    }

    @Override
    public DateTime getUpdated() {
        return updated;
    }

    /**
     * Returns 0 when no stats are attached, so a repository without stats reports no compression
     * rather than failing.
     */
    @Override
    public int getCompressionRatio() {
        return getStats() == null ? 0 : getStats().getCompressionRatio().intValue() * 100;
    }

    @Override
    public int getDeduplicationRatio() {
        return getStats() == null ? 0 : getStats().getDeduplicationRatio().intValue() * 100;
    }

    /**
     * Null places every repository at the top of a Hierarchical tree.
     */
    @Override
    public Hierarchical getParent() {
        return null;
    }

    /**
     * Needs three things: state info present, an ok state, and no pending change. Example: a
     * repository in an ok state with an edit still pending reports false, and getCondition then
     * gives INACCESSIBLE.
     */
    @Override
    public boolean isAccessible() {
        return stateInfo != null && stateInfo.getState().isOk() && !stateInfo.getChangeStatus().hasChanges();
    }

    @Override
    public CONDITION getCondition() {
        return isAccessible() ? Hierarchical.CONDITION.NORMAL : CONDITION.INACCESSIBLE;
    }

    /**
     * The condition is always derived from isAccessible, so setting it directly is refused with
     * FeatureNotSupportedException.
     */
    @Override
    public void setCondition(CONDITION condition) {
        throw new FeatureNotSupportedException();
    }

    /**
     * Reflects the attached flag of the state info, independent of the ok-state and pending-change
     * checks in isAccessible.
     */
    @Override
    public boolean isOnline() {
        return getStateInfo().getAttached();
    }

    /**
     * This and the space getters below read the stats entity and fall back to 0 when it is absent.
     * getConsumedSpace and getConsumed return the same value.
     */
    @Override
    public long getFreeSpace() {
        return stats != null ? stats.getFreeSpace().longValue() : 0L;
    }

    public long getConsumedSpace() {
        return stats != null ? stats.getConsumed().longValue() : 0L;
    }

    @Override
    public long getAllocated() {
        return stats != null ? stats.getAllocated().longValue() : 0L;
    }

    @Override
    public long getConsumed() {
        return stats != null ? stats.getConsumed().longValue() : 0L;
    }

    @Override
    public long getCapacity() {
        return stats != null ? stats.getCapacity().longValue() : 0L;
    }

    /**
     * False for the cloud types AMAZON_S3, WASABI, BACKBLAZE, S3_COMPATIBLE and AZURE_BLOB. True
     * for every other type, including AMAZON_EBS and FEDERATED.
     */
    @Override
    public boolean hasCapacity() {
        return !TYPE.isCloudRepository(this.getType());
    }

    public boolean isIncrementalWithFullBackup() {
        return DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS == getDataStorageType();
    }

    /**
     * Tests dataStorageType. The static TYPE.isSaasRepository tests type instead, so the two can
     * disagree.
     */
    public boolean isSaasRepository() {
        return DATA_STORAGE_TYPE.SAAS_REPOSITORY == getDataStorageType();
    }

	public boolean isFederatedRepository() {
        return TYPE.FEDERATED == getType();
    }

	/**
	 * Example: id 12 gives true, while 0 or null gives false.
	 */
	public boolean isFederatedRepositoryMember() {
        return getFederatedRepositoryId() != null && getFederatedRepositoryId() > 0;
    }

	public boolean isNotFederatedRepositoryMember() {
		return !isFederatedRepositoryMember();
	}

	/**
	 * Only the LOCAL, SHARE and NFS_SHARE types qualify to join a federated repository.
	 */
	private boolean isSupportFederatedRepositoryType() {
		TYPE repositoryType = getType();
		return repositoryType == TYPE.LOCAL || repositoryType == TYPE.SHARE || repositoryType == TYPE.NFS_SHARE;
    }

	/**
	 * All four conditions must hold. Example: a LOCAL repository using incremental-with-full
	 * backups whose create is still pending returns false until the create finishes.
	 */
	public boolean isSupportFederatedRepository() {
		return isSupportFederatedRepositoryType() && isIncrementalWithFullBackup() && !getStateInfo().getChangeStatus().createIsPending()
				&& !getStateInfo().getChangeStatus().importIsPending();
	}

    /**
     * Copies each Desired value into its current field, then has maintenanceInfo do the same. It
     * covers the same 26 pairs that rollbackEditChanges reverses, so a new pair belongs in both.
     * The previous current values are overwritten, so nothing here can restore them afterwards.
     */
    public BackupRepository applyEditChanges() {
        setName(getNameDesired())
                .setType(getTypeDesired())
                .setTransporterHost(getTransporterHostDesired())
                .setUsername(getUsernameDesired())
                .setPassword(getPasswordDesired())
                .setAdvancedMountOptions(getAdvancedMountOptionsDesired())
                .setDescription(getDescriptionDesired())
                .setPath(getPathDesired())
                .setDeviceType(getDeviceTypeDesired())
                .setConnectionType(getConnectionTypeDesired())
                .setServerName(getServerNameDesired())
                .setCofcIdentifier(getCofcIdentifierDesired())
                .setCatalystStoreName(getCatalystStoreNameDesired())
                .setAutoSize(getAutoSizeDesired())
                .setStorageSize(getStorageSizeDesired())
                .setMinStorageSize(getMinStorageSizeDesired())
                .setBucket(getBucketDesired())
                .setWasabiBucket(getWasabiBucketDesired())
                .setBackblazeBucket(getBackblazeBucketDesired())
                .setS3CompatibleBucket(getS3CompatibleBucketDesired())
				.setEnforceExplicitFileSystemSync(getEnforceExplicitFileSystemSyncDesired())
				.setRunUnderElevatedPrivileges(getRunUnderElevatedPrivilegesDesired())
				.setBackupImmutabilitySupport(getBackupImmutabilitySupportDesired())
				.setContainer(getContainerDesired())
				.setMsTenantId(getMsTenantIdDesired())
				.setAzureBlobType(getAzureBlobTypeDesired());

		maintenanceInfo.applyEditChanges();
		return this;
    }

    /**
     * True when any of 12 pairs differ. ObjectUtils.notEqual treats two nulls as equal and null
     * against a value as different. Example: path "/backups" with pathDesired "/backups2" gives
     * true. An edit changing only the name, description, buckets, container, device, connection,
     * server or Azure settings gives false.
     */
    public boolean areCriticalChanges() {
        return ObjectUtils.notEqual(getType(), getTypeDesired())
                || ObjectUtils.notEqual(getPath(), getPathDesired())
                || ObjectUtils.notEqual(getUsername(), getUsernameDesired())
                || ObjectUtils.notEqual(getPassword(), getPasswordDesired())
                || ObjectUtils.notEqual(getAdvancedMountOptions(), getAdvancedMountOptionsDesired())
                || ObjectUtils.notEqual(getTransporterHost(), getTransporterHostDesired())
                || ObjectUtils.notEqual(getAutoSize(), getAutoSizeDesired())
                || ObjectUtils.notEqual(getStorageSize(), getStorageSizeDesired())
                || ObjectUtils.notEqual(getMinStorageSize(), getMinStorageSizeDesired())
                || ObjectUtils.notEqual(getEnforceExplicitFileSystemSync(), getEnforceExplicitFileSystemSyncDesired())
				|| ObjectUtils.notEqual(getRunUnderElevatedPrivileges(), getRunUnderElevatedPrivilegesDesired())
				|| ObjectUtils.notEqual(getBackupImmutabilitySupport(), getBackupImmutabilitySupportDesired());
    }

    /**
     * Discards pending edits by copying each current value back into its Desired twin, then rolls
     * back maintenanceInfo. Current fields are left unchanged.
     */
    public BackupRepository rollbackEditChanges() {
        setNameDesired(getName())
                .setDescriptionDesired(getDescription())
                .setTypeDesired(getType())
                .setPathDesired(getPath())
                .setDeviceTypeDesired(getDeviceType())
                .setAzureBlobTypeDesired(getAzureBlobType())
                .setConnectionTypeDesired(getConnectionType())
                .setServerNameDesired(getServerName())
                .setCofcIdentifierDesired(getCofcIdentifier())
                .setCatalystStoreNameDesired(getCatalystStoreName())
                .setUsernameDesired(getUsername())
                .setPasswordDesired(getPassword())
                .setAdvancedMountOptionsDesired(getAdvancedMountOptions())
                .setTransporterHostDesired(getTransporterHost())
                .setAutoSizeDesired(getAutoSize())
                .setStorageSizeDesired(getStorageSize())
                .setMinStorageSizeDesired(getMinStorageSize())
                .setBucketDesired(getBucket())
                .setWasabiBucketDesired(getWasabiBucket())
                .setBackblazeBucketDesired(getBackblazeBucket())
                .setS3CompatibleBucketDesired(getS3CompatibleBucket())
                .setContainerDesired(getContainer())
                .setMsTenantIdDesired(getMsTenantId())
                .setEnforceExplicitFileSystemSyncDesired(getEnforceExplicitFileSystemSync())
				.setRunUnderElevatedPrivilegesDesired(getRunUnderElevatedPrivileges())
				.setBackupImmutabilitySupportDesired(getBackupImmutabilitySupport());

        maintenanceInfo.rollbackEditChanges();
        return this;
    }

    /**
     * True when deviceType is DELL_EMC or advancedMountOptions contains "ddboost" in any case.
     * Example: options "mount,DDBoost" with a null deviceType give true. Unlike TYPE.isDellEmc,
     * type is not checked.
     */
    public boolean isDellEmcDevice() {
        boolean hasSetDdboostInOptions = advancedMountOptions != null && advancedMountOptions.toLowerCase().contains("ddboost");
        boolean isDellEmcDeviceType = deviceType != null && deviceType == DEVICE_TYPE.DELL_EMC;
        return isDellEmcDeviceType || hasSetDdboostInOptions;
    }

	/**
	 * Combines type-level support from TYPE.supportsLocalObjectLock with incremental-with-full
	 * storage. It does not consult stats, unlike isLocalImmutableObjectLockSupported.
	 */
	public boolean canSupportLocalImmutableObjectLock() {
		return TYPE.supportsLocalObjectLock(this) && (DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS == getDataStorageType());
	}

	/**
	 * Any one of five paths is enough. S3-style types need their bucket flag, and AZURE_BLOB needs
	 * the container flag. LOCAL or AMAZON_EBS with incremental-with-full storage, and FEDERATED,
	 * need the stats flag. A deduplication appliance needs only a NEC_HYDRASTOR or DELL_EMC device
	 * type.
	 */
	public boolean isImmutableObjectLockSupported() {
		return isS3CompatibleImmutableObjectLockSupported() || isLocalImmutableObjectLockSupported() || isAzureBlobImmutableObjectLockSupported() ||
				isDeduplicatedApplianceImmutableObjectLockSupported() || isFederatedImmutableObjectLockSupported();
	}

	/**
	 * Decided from type and device type alone. No bucket or stats flag is read.
	 */
	private boolean isDeduplicatedApplianceImmutableObjectLockSupported() {
		return TYPE.isDeduplicationAppliance(getType(), getDeviceType());
	}

	public boolean isS3CompatibleImmutableObjectLockSupported() {
		return TYPE.isS3Compatible(getType()) && isObjectLockSupportedByS3CompatibleBucket();
	}

	public boolean isAzureBlobImmutableObjectLockSupported() {
		return TYPE.supportAzureBlobObjectLock(getType()) && isObjectLockSupportedByAzureBlob();
	}

	/**
	 * A missing container gives false.
	 */
	private boolean isObjectLockSupportedByAzureBlob() {
		return getContainer() != null && getContainer().getSupportObjectLock();
	}

	/**
	 * Example: a LOCAL repository using FOREVER_INCREMENTAL storage returns false even when stats
	 * report object lock as supported.
	 */
	public boolean isLocalImmutableObjectLockSupported() {
		return (isLocalIncrementalWithFullBackupRepository() || isAmazonEbsIncrementalWithFullBackupRepository()) && isObjectLockSupportedByRepository();
	}

	public boolean isFederatedImmutableObjectLockSupported() {
		return getType() == TYPE.FEDERATED && isObjectLockSupportedByRepository();
	}

	/**
	 * Absent stats count as unsupported.
	 */
	private boolean isObjectLockSupportedByRepository() {
		return getStats() != null && getStats().getObjectLockSupported();
	}

    /**
     * Reads the object-lock flag from the bucket link chosen by type. A missing bucket, or any
     * type outside the four S3-style ones, gives false.
     */
    private boolean isObjectLockSupportedByS3CompatibleBucket() {
        TYPE type = getType();
        if (type == TYPE.AMAZON_S3) {
            return getBucket() != null && getBucket().getSupportObjectLock();
        } else if (type == TYPE.WASABI) {
            return getWasabiBucketDesired() != null && getWasabiBucketDesired().getSupportObjectLock();
        } else if (type == TYPE.BACKBLAZE) {
            return getBackblazeBucket() != null && getBackblazeBucket().getSupportObjectLock();
        } else if (type == TYPE.S3_COMPATIBLE) {
            return getS3CompatibleBucket() != null && getS3CompatibleBucket().getSupportObjectLock();
        }
        return false;
    }

	private boolean isLocalIncrementalWithFullBackupRepository() {
		return getType() == TYPE.LOCAL && isIncrementalWithFullBackup();
	}

	private boolean isAmazonEbsIncrementalWithFullBackupRepository() {
		return getType() == TYPE.AMAZON_EBS && isIncrementalWithFullBackup();
	}

	/**
	 * Builds a new unsaved repository stamped with the given masterTenantVid and the current time,
	 * then copies settings from this one through update. Because update skips id, added,
	 * masterTenantVid, buckets, container, stats, stateInfo, maintenanceInfo and tenant, the
	 * stamped values survive and those links stay unset on the copy.
	 */
	@Override
	public Identifiable cloneInstance(String masterTenantVid) {
		BackupRepository br = new BackupRepository().setMasterTenantVid(masterTenantVid).setAdded(DatetimeUtils.getCurrentDatetime());
		br.update(this);
		return br;
	}

	/**
	 * Casts its argument, so any Identifiable that is not a BackupRepository fails with
	 * ClassCastException. Returns this after copying.
	 */
	@Override
	public Identifiable updateItem(Identifiable newItem) {
		update((BackupRepository) newItem);
		return this;
	}

	/**
	 * Copies most scalar settings with both sides of their Desired pairs, plus the transporter
	 * hosts, uuid, updated, viewed and federatedRepositoryId. It leaves id, added,
	 * masterTenantVid, all bucket and container links, the msTenantId and azureBlobType pairs, the
	 * S3 transfer settings, stats, stateInfo, maintenanceInfo and tenant as they are.
	 */
	private void update(BackupRepository br) {
        setAdvancedMountOptions(br.getAdvancedMountOptions())
                .setAdvancedMountOptionsDesired(br.getAdvancedMountOptionsDesired())
                .setAutoSize(br.getAutoSize())
                .setAutoSizeDesired(br.getAutoSizeDesired())
                .setEnforceExplicitFileSystemSync(br.getEnforceExplicitFileSystemSync())
                .setEnforceExplicitFileSystemSyncDesired(br.getEnforceExplicitFileSystemSyncDesired())
                .setCatalystStoreName(br.getCatalystStoreName())
                .setCatalystStoreNameDesired(br.getCatalystStoreNameDesired())
                .setChunkSize(br.getChunkSize())
                .setCofcIdentifier(br.getCofcIdentifier())
                .setCofcIdentifierDesired(br.getCofcIdentifierDesired())
                .setCompression(br.getCompression())
                .setConnectionType(br.getConnectionType())
                .setConnectionTypeDesired(br.getConnectionTypeDesired())
                .setDataStorageType(br.getDataStorageType())
                .setDeduplication(br.getDeduplication())
                .setDeviceType(br.getDeviceType())
                .setDeviceTypeDesired(br.getDeviceTypeDesired())
                .setDescription(br.getDescription())
                .setDescriptionDesired(br.getDescriptionDesired())
                .setEncryption(br.getEncryption())
                .setEncryptionPassword(br.getEncryptionPassword())
                .setMinStorageSize(br.getMinStorageSize())
                .setMinStorageSizeDesired(br.getMinStorageSizeDesired())
                .setName(br.getName())
                .setNameDesired(br.getNameDesired())
                .setPath(br.getPath())
                .setPathDesired(br.getPathDesired())
                .setPassword(br.getPassword())
                .setPasswordDesired(br.getPasswordDesired())
                .setPreventModification(br.getPreventModification())
                .setServerName(br.getServerName())
                .setServerNameDesired(br.getServerNameDesired())
                .setStorageSize(br.getStorageSize())
                .setStorageSizeDesired(br.getStorageSizeDesired())
                .setType(br.getType())
                .setTypeDesired(br.getTypeDesired())
                .setUsername(br.getUsername())
                .setUsernameDesired(br.getUsernameDesired())
                .setUuid(br.getUuid())
                .setUpdated(br.getUpdated())
                .setVolumeType(br.getVolumeType())
                .setViewed(br.getViewed())
                .setRunUnderElevatedPrivileges(br.getRunUnderElevatedPrivileges())
				.setRunUnderElevatedPrivilegesDesired(br.getRunUnderElevatedPrivilegesDesired())
				.setBackupImmutabilitySupport(br.getBackupImmutabilitySupport())
				.setBackupImmutabilitySupportDesired(br.getBackupImmutabilitySupportDesired())
				.setRepositoryType(br.getRepositoryType())
                .setTransporterHost(br.getTransporterHost())
                .setTransporterHostDesired(br.getTransporterHostDesired())
                .setFederatedRepositoryId(br.getFederatedRepositoryId());
    }

    /**
     * Always prints the common fields and federatedRepositoryId. It appends EBS sizing when either
     * type is AMAZON_EBS, and Azure fields only when the current type is AZURE_BLOB. Bucket lines
     * are added when either type is S3-style, and appliance fields when either type is
     * DEDUPLICATION_APPLIANCE.
     */
    @Override
    public String toString() {
        // For each side the first non-null bucket link wins. When all are null the line ends with
        // "bucket=" and no value.
        boolean hasBucket = TYPE.isS3Compatible(type) || TYPE.isS3Compatible(typeDesired);
        String strBucket = ",\n bucket=";
        String strBucketDesired = ",\n bucketDesired=";
        if (bucket != null) {
            strBucket += bucket;
        } else if (wasabiBucket != null) {
            strBucket += wasabiBucket;
        } else if (backblazeBucket != null) {
            strBucket += backblazeBucket;
        } else if (s3CompatibleBucket != null) {
            strBucket += s3CompatibleBucket;
        }
        if (bucketDesired != null) {
            strBucketDesired += bucketDesired;
        } else if (wasabiBucketDesired != null) {
            strBucketDesired += wasabiBucketDesired;
        } else if (backblazeBucketDesired != null) {
            strBucketDesired += backblazeBucketDesired;
        } else if (s3CompatibleBucketDesired != null) {
            strBucketDesired += s3CompatibleBucketDesired;
        }
        return "BackupRepository{" +
                "\n id='" + id + '\'' +
                ",\n uuid='" + uuid + '\'' +
                ",\n name=" + name +
                ",\n dataStorageType=" + dataStorageType +
                ",\n type=" + type +
                ",\n typeDesired=" + typeDesired +
                ",\n path='" + path + '\'' +
                ",\n pathDesired='" + pathDesired + '\'' +
                ",\n username='" + username + '\'' +
                ",\n usernameDesired='" + usernameDesired + '\'' +
                ",\n password=[" + (password == null ? "<null string>" : (password.isEmpty() ? "<empty string>" : "*****")) + ']' +
                ",\n passwordDesired=[" + (passwordDesired == null ? "<null string>" : (passwordDesired.isEmpty() ? "<empty string>" : "*****")) + ']' +
                ",\n advancedMountOptions='" + advancedMountOptions + '\'' +
                ",\n advancedMountOptionsDesired='" + advancedMountOptionsDesired + '\'' +
                ",\n compression=" + compression +
                ",\n deduplication=" + deduplication +
                ",\n encryption=" + encryption +
                ",\n encryptionPassword=[" + (encryptionPassword == null ? "<null string>" : (encryptionPassword.isEmpty() ? "<empty string>" : "*****")) + ']' +
                ",\n transporter=" + transporterHost +
                ",\n transporterDesired=" + transporterHostDesired +
                ",\n enforceExplicitFileSystemSync=" + enforceExplicitFileSystemSync +
				",\n enforceExplicitFileSystemSyncDesired=" + enforceExplicitFileSystemSyncDesired +
				",\n runUnderElevatedPrivileges=" + runUnderElevatedPrivileges +
				",\n runUnderElevatedPrivilegesDesired=" + runUnderElevatedPrivilegesDesired +
				",\n backupImmutabilitySupport=" + backupImmutabilitySupport +
				",\n backupImmutabilitySupportDesired=" + backupImmutabilitySupportDesired +
				((type == TYPE.AMAZON_EBS || typeDesired == TYPE.AMAZON_EBS) ?
                        (
                                ",\n autoSize=" + autoSize +
                                        ",\n autoSizeDesired=" + autoSizeDesired +
                                        ",\n storageSize=" + storageSize +
                                        ",\n storageSizeDesired=" + storageSizeDesired +
                                        ",\n minStorageSize=" + minStorageSize +
                                        ",\n minStorageSizeDesired=" + minStorageSizeDesired +
                                        ",\n chunkSize=" + chunkSize +
                                        ",\n volumeType=" + volumeType
                        ) : "") +
                (type == TYPE.AZURE_BLOB ?
                        (
                                ",\n msTenantId=" + msTenantId +
                                        ",\n msTenantIdDesired=" + msTenantIdDesired +
                                        ",\n azureBlobContainer=" + container +
                                        ",\n azureBlobContainerDesired=" + containerDesired
                        ) : "") +
                (hasBucket ? (strBucket + strBucketDesired) : "") +
                ((type == TYPE.DEDUPLICATION_APPLIANCE || typeDesired == TYPE.DEDUPLICATION_APPLIANCE) ?
                        (
                                ",\n deviceType=" + deviceType +
                                        ",\n deviceTypeDesired=" + deviceTypeDesired +
                                        ",\n connectionType=" + connectionType +
                                        ",\n connectionTypeDesired=" + connectionTypeDesired +
                                        ",\n serverName=" + serverName +
                                        ",\n serverNameDesired=" + serverNameDesired +
                                        ",\n cofcIdentifier=" + cofcIdentifier +
                                        ",\n cofcIdentifierDesired=" + cofcIdentifierDesired +
                                        ",\n catalystStoreName=" + catalystStoreName +
                                        ",\n catalystStoreNameDesired=" + catalystStoreNameDesired
                        ) : "") +
				",\n federatedRepositoryId=" + federatedRepositoryId +
				'}';
    }

    /**
     * Returns the name of the bucket link matching type, and null for every other type, including
     * AZURE_BLOB. It reads the link directly, so the matching bucket must be set.
     */
    public String getBucketName() {
        TYPE type = getType();
        if (type == TYPE.AMAZON_S3) {
            return getBucket().getName();
        } else if (type == TYPE.WASABI) {
            return getWasabiBucket().getName();
        } else if (type == TYPE.BACKBLAZE) {
            return getBackblazeBucket().getName();
        } else if (type == TYPE.S3_COMPATIBLE) {
            return getS3CompatibleBucket().getName();
        }
        return null;
    }

    /**
     * Only BACKBLAZE and S3_COMPATIBLE buckets carry a pinned key here, read through their
     * discovery item. Every other type, including AMAZON_S3 and WASABI, gives null.
     */
    public String getPinnedKey() {
        TYPE type = getType();
        if (type == TYPE.BACKBLAZE) {
            return getBackblazeBucket().getDiscoveryItem().getPinnedKey();
        } else if (type == TYPE.S3_COMPATIBLE) {
            return getS3CompatibleBucket().getDiscoveryItem().getPinnedKey();
        }
        return null;
    }

    /**
     * Checks bucket accessibility only for BACKBLAZE and S3_COMPATIBLE. Every other type reports
     * true.
     */
    public boolean isAccessibleBucket() {
        TYPE type = getType();
        if (type == TYPE.BACKBLAZE) {
            return getBackblazeBucket().isAccessible();
        } else if (type == TYPE.S3_COMPATIBLE) {
            return getS3CompatibleBucket().isAccessible();
        }
        return true;
    }

    /**
     * True only when state info exists, the repository is a member (positive
     * federatedRepositoryId), and its federated state is LOCKED.
     */
    public boolean isFederatedRepositoryMemberLocked() {
		return stateInfo != null && isFederatedRepositoryMember() && StateInfo.FEDERATED_REPOSITORY_STATE.LOCKED.equals(stateInfo.getFederatedRepositoryState());
    }

	/**
	 * Detaches the repository from its federation. Clearing the id makes
	 * isFederatedRepositoryMember false, and NONE is recorded with reason USER on the state info.
	 * The entity must still be saved for this to persist.
	 */
	public void resetFederatedRepositoryMemberState() {
		setFederatedRepositoryId(null);
		getStateInfo().setFederatedRepositoryState(StateInfo.FEDERATED_REPOSITORY_STATE.NONE).setFederatedRepositoryStateReason(StateInfo.FEDERATED_REPOSITORY_STATE_REASON.USER);
	}

	/**
	 * Example: an AZURE_BLOB repository with a null azureBlobType counts as a page blob, while
	 * BLOCK_BLOB gives false.
	 */
	public boolean isAzurePageBlobRepository() {
		return getType() == BackupRepository.TYPE.AZURE_BLOB &&
				(getAzureBlobType() == null || getAzureBlobType().equals(BackupRepository.AZURE_BLOB_TYPE.PAGE_BLOB));
	}

	/**
	 * Allocation is marked only by a non-null masterTenantVid, as set by cloneInstance.
	 */
	public boolean isAllocatedRepository() {
		return getMasterTenantVid() != null;
	}

	public enum AZURE_BLOB_TYPE {
        BLOCK_BLOB,
        PAGE_BLOB
    }

    public enum REPOSITORY_TYPE {
        NORMAL,
        FEDERATED
    }

    public enum CONNECTION_TYPE {
        FIBRE_CHANNEL,
        IP
    }

    public enum DEVICE_TYPE {
        DELL_EMC,
        HPE,
        NEC_HYDRASTOR
    }

    public enum DATA_STORAGE_TYPE {
        FOREVER_INCREMENTAL,
        INCREMENTAL_WITH_FULL_BACKUPS,
        SAAS_REPOSITORY
    }

    public enum TYPE {
        SHARE,
        LOCAL,
        NFS_SHARE,
        AMAZON_EBS,
        AMAZON_S3,
        SAAS,
        DEDUPLICATION_APPLIANCE,
        WASABI,
        AZURE_BLOB,
        BACKBLAZE,
        S3_COMPATIBLE,
        FEDERATED;

        /**
         * Lists the same four members that isS3Compatible tests, so the two must be changed
         * together.
         */
        private static final TYPE[] S3_COMPATIBLE_TYPE;

        static {
            S3_COMPATIBLE_TYPE = new TYPE[]{AMAZON_S3, WASABI, TYPE.BACKBLAZE, TYPE.S3_COMPATIBLE};
        }

        public static TYPE[] getS3Compatible() {
            return S3_COMPATIBLE_TYPE;
        }

        public static boolean isS3Compatible(TYPE type) {
            return type == AMAZON_S3 || type == WASABI || type == TYPE.BACKBLAZE || type == TYPE.S3_COMPATIBLE;
        }

        /**
         * Example: DEDUPLICATION_APPLIANCE with HPE or a null device type gives false, and with
         * NEC_HYDRASTOR gives true.
         */
        public static boolean isDeduplicationAppliance(TYPE type, DEVICE_TYPE deviceType) {
            return type == DEDUPLICATION_APPLIANCE && (deviceType == DEVICE_TYPE.NEC_HYDRASTOR || deviceType == DEVICE_TYPE.DELL_EMC);
        }

        /**
         * Narrower than isDeduplicationAppliance: only the DELL_EMC device qualifies.
         */
        public static boolean isDellEmc(TYPE type, DEVICE_TYPE deviceType) {
            return type == DEDUPLICATION_APPLIANCE && deviceType == DEVICE_TYPE.DELL_EMC;
        }

        /**
         * Cloud means the four S3-style types plus AZURE_BLOB. hasCapacity is the negation of
         * this.
         */
        public static boolean isCloudRepository(TYPE type) {
            return TYPE.isS3Compatible(type) || type == AZURE_BLOB;
        }

        public static boolean supportsS3ObjectLock(TYPE type) {
            return type == TYPE.AMAZON_S3;
        }

        /**
         * LOCAL and AMAZON_EBS always qualify. An appliance also needs a supported device type and
         * backupImmutabilitySupport true. The && means that flag is read only for appliance types.
         */
        public static boolean supportsLocalObjectLock(BackupRepository br) {
            TYPE type = br.getType();
            return type == TYPE.LOCAL  || type == TYPE.AMAZON_EBS ||
                    (TYPE.isDeduplicationAppliance(type, br.getDeviceType()) && br.getBackupImmutabilitySupport());
        }

        public static boolean supportAzureBlobObjectLock(TYPE type) {
            return type == TYPE.AZURE_BLOB;
        }

        /**
         * Tests type == SAAS, unlike the instance isSaasRepository, which tests dataStorageType.
         */
        public static boolean isSaasRepository(TYPE type) {
            return type == SAAS;
        }
    }
}
