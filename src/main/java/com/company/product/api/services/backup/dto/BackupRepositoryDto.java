/*
 * Lombok data class with chained setters covering every kind of repository in one shape. Which
 * field groups matter depends on type: each cloud or appliance kind has its own account, region,
 * bucket or device fields, and nothing here clears the others. Status is split across three
 * fields: state from ApiConstants.STATE, the operation in status, and pending changes in
 * changeStatus. The maintenance tasks each combine a use flag, a ScheduleDto and an override-jobs
 * flag.
 */
package com.company.product.api.services.backup.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.schedule.dto.ScheduleDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A backup repository: its kind and place, its state and space, the transporter that serves it,
 * the account and bucket of a cloud repository, its maintenance schedules, locks and the
 * members of a federated repository.
 */
@Data
@Accessors(chain = true)
public class BackupRepositoryDto {

    private Long id;
    private String vid;
    /**
     * ADD or DELETE, or null when no action is set.
     */
    private ACTION action;
    /**
     * Three separate status fields: the shared ApiConstants.STATE, the running operation in STATUS
     * and the pending change in CHANGE_STATUS.
     */
    private ApiConstants.STATE state;
    private STATUS status;
    private CHANGE_STATUS changeStatus;
    private DATA_STORAGE_TYPE dataStorageType;
    /**
     * FEDERATED appears in both TYPE and REPOSITORY_TYPE, so a federated repository can be
     * recognized by either field.
     */
    private TYPE type;
    private REPOSITORY_TYPE repositoryType;
    private String name;
    private String description;
    /**
     * Primitive longs, so unset space values read 0; the class states no unit for them.
     */
    private long size;
    private long free;
    private long allocated;
    private long consumed;
    private long availableFree;
    /**
     * Boxed Booleans, so each of these flags may be null as well as true or false.
     */
    private Boolean attached;
    private Boolean isAccessible;
    private Boolean consistent;
    private Boolean licensed;
    /**
     * Primitive booleans for pending and edit state; they read false until set.
     */
    private boolean createIsPending;
    private boolean importIsPending;
    private boolean wasEdited;
    private boolean wasDiscoveredOnce;
    private long backupCount;
    private String path;
    private Long transporterId;
    private String transporterVid;
    private String transporterName;
    private ApiConstants.STATE transporterState;
    private Map<ApiConstants.TRANSPORTER_CAPABILITY_TYPE, Boolean> transporterCaps;
    /**
     * Credential strings, as is encryptionPassword; Lombok's toString prints them with every other
     * field.
     */
    private String username;
    private String password;
    private String advancedMountOptions;
    /**
     * Boxed, so null can mean not given, unlike the primitive ratio ints below.
     */
    private Long storageSize;
    private Long chunkSize;
    private String volumeType;
    private Boolean autoSize;
    private Boolean isStoreInSeparateFile;
    private ApiConstants.COMPRESSION compression;
    private int compressionRatio;
    private Boolean deduplication;
    private int deduplicationRatio;
    private Boolean encryption;
    private String encryptionPassword;
    private boolean enforceExplicitFileSystemSync;
    /**
     * Federated links: a member points to its federated repository by id and name, and a federated
     * repository lists its members by id.
     */
    private Long federatedRepositoryId;
    private String federatedRepositoryName;
    private FEDERATED_REPOSITORY_STATE federatedRepositoryState;
    private List<Long> federatedRepositoryMembers;
    private int totalAvailableMember;
    /**
     * Two separate lists of vids and names; nothing in this class ties their positions together.
     */
    private List<String> transporterVids;
    private List<String> transporterNames;
    /**
     * Each cloud kind has its own account, region and bucket fields rather than sharing one set,
     * so reading these fields means picking the group for the type.
     */
    private AZURE_BLOB_TYPE azureBlobType;
    private Long awsAccountId;
    private String awsAccountName;
    private Long regionId;
    private String regionName;
    private Long bucketId;
    private String bucketName;
    private Long wasabiAccountId;
    private String wasabiAccountName;
    private Long wasabiRegionId;
    private String wasabiRegionName;
    private Long wasabiBucketId;
    private String wasabiBucketName;
    private Long azureAccountId;
    private String azureAccountName;
    private Long azureBlobContainerId;
    private AZURE_ACCESS_TIER azureAccessTier;
    private Long backblazeAccountId;
    private String backblazeAccountName;
    private String backblazeRegionName;
    private Long backblazeBucketId;
    private String backblazeBucketName;
    private Long s3CompatibleAccountId;
    private String s3CompatibleAccountName;
    private String s3CompatibleRegionName;
    private Long s3CompatibleBucketId;
    private String s3CompatibleBucketName;
    /**
     * Appliance fields: device type, connection type, server name and store identifiers, used
     * alongside DEDUPLICATION_APPLIANCE.
     */
    private DEVICE_TYPE deviceType;
    private CONNECTION_TYPE connectionType;
    private String serverName;
    private String cofcIdentifier;
    private String catalystStoreName;
    private boolean backupImmutabilitySupport;
    /**
     * Each maintenance task pairs a use flag and a ScheduleDto with an override-jobs flag; the
     * detach task has separate detach and attach schedules and no override flag.
     */
    private boolean selfHeal;
    private boolean useSelfHealSchedule;
    private ScheduleDto selfHealSchedule;
    private boolean selfHealOverrideJobs;
    private boolean useVerificationSchedule;
    private ScheduleDto verificationSchedule;
    private boolean verificationOverrideJobs;
    private boolean useConsolidationSchedule;
    private ScheduleDto consolidationSchedule;
    private boolean consolidationOverrideJobs;
    private boolean useDetachSchedule;
    private ScheduleDto detachSchedule;
    private ScheduleDto attachSchedule;
    private boolean deleteAndRecreateOnAttach;
    private Integer progress;
    private Boolean preventModification;
    private Long alertErrorCode;
    private String alertTitle;
    private String alertDescription;
    /**
     * The operation start appears twice: as a Joda DateTime and as a primitive long that reads 0
     * when unset.
     */
    private DateTime operationStart;
    private long operationStartRelative;
    /**
     * Transporter lock flag and reasons, kept apart from the repository's own lockedShared,
     * lockedExclusive and lockReasons.
     */
    private boolean transporterLockedExclusive;
    private Collection<ApiConstants.LOCK_REASON> transporterLockedReasons;
    private boolean lockedShared;
    private boolean lockedExclusive;
    private Collection<ApiConstants.LOCK_REASON> lockReasons;
    /**
     * Tenant links by vid; the local tenant also carries its name.
     */
    private String localTenantVid;
    private String localTenantName;
    private String masterTenantVid;
    private boolean objectLockSupported;
    private boolean hasImmutableSavepoint;
    private boolean runUnderElevatedPrivileges;
    private Boolean maintenanceInterrupted;
    private boolean hasSelfBackup;
    private boolean hasJobUseImmutable;
    private boolean supportFederatedRepository;
    /**
     * Nested maps of backup counts, first by hypervisor type and then by source type; the second
     * map counts only the backups that have a root disk.
     */
    private Map<ApiConstants.HvType, Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Long>> hvTypeBackupCount;
    private Map<ApiConstants.HvType, Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Long>> hvTypeBackupHasRootDiskCount;
    /**
     * For this array field, Lombok's equals and hashCode compare element by element, while the
     * getter returns the stored array itself.
     */
    private InventoryNode[] blockingItems;

    public enum ACTION {
        ADD,
        DELETE
    }

    /**
     * SELF_HEALING, SPACE_RECLAIM and VERIFY_BACKUPS each have a STOPPING_ counterpart, while
     * UPDATING, REPAIRING and MIGRATING have none.
     */
    public enum STATUS {
        NONE,
        UPDATING,
        SELF_HEALING,
        SPACE_RECLAIM,
        VERIFY_BACKUPS,
        STOPPING_SELF_HEALING,
        STOPPING_SPACE_RECLAIM,
        STOPPING_VERIFY_BACKUPS,
        REPAIRING,
        MIGRATING
    }

    /**
     * NONE, then the pending kinds of change: create, change, import and recreate.
     */
    public enum CHANGE_STATUS {
        NONE,
        CREATE_PENDING,
        CHANGE_PENDING,
        IMPORT_PENDING,
        RECREATE_PENDING
    }

    public enum DATA_STORAGE_TYPE {
        FOREVER_INCREMENTAL,
        INCREMENTAL_WITH_FULL_BACKUPS,
        SAAS_REPOSITORY
    }

    /**
     * Each cloud constant has its own group of account fields above; FEDERATED also appears in
     * REPOSITORY_TYPE.
     */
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
        FEDERATED
    }

    public enum REPOSITORY_TYPE {
        NORMAL,
        FEDERATED
    }

    public enum AZURE_BLOB_TYPE {
        BLOCK_BLOB,
        PAGE_BLOB
    }

    public enum AZURE_ACCESS_TIER {
        HOT,
        COOL,
        PREMIUM,
        COLD
    }

    public enum DEVICE_TYPE {
        DELL_EMC,
        HPE,
        NEC_HYDRASTOR
    }

    public enum CONNECTION_TYPE {
        FIBRE_CHANNEL,
        IP
    }

    /**
     * Only NONE or LOCKED.
     */
    public enum FEDERATED_REPOSITORY_STATE {
        NONE,
        LOCKED
    }
}
