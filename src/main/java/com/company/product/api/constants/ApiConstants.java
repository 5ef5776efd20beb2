package com.company.product.api.constants;

/**
 * The constants of the public API: the enums that the facades, the API DTOs and the web pages
 * share. Many mirror an enum of a model class, and DtoHelperService.convertTo maps one to the
 * other by constant name, so a constant that the model enum has is kept here under the same
 * name. Where a number is stored in the database and read back with values()[n], as for
 * HvType, STATE, EVENT_SOURCE, EVENT_SEVERITY, EVENT_TYPE, TENANT_CONNECT_TYPE and the
 * monitoring enums, the order of the constants is the order of the stored ordinals.
 */
public final class ApiConstants {

    private ApiConstants() {
    }

    public enum ACTIVITY_ENCODING {
        DEFAULT,
        UTF8
    }

    public enum ACTIVITY_INITIATOR {
        USER,
        SCHEDULE,
        AUTOMATIC
    }

    public enum ACTIVITY_RECOVERY_TYPE {
        DOWNLOAD,
        FORWARD,
        SOURCE_SQL,
        SOURCE_FILE,
        DISK_MOUNT,
        SOURCE_OFFICE365,
        SOURCE_MSAD,
        SOURCE_EXCHANGE,
        EXPORT_TO_SHARE,
        SOURCE_NAS,
        SOURCE_FILE_LEVEL,
        OFFICE365
    }

    public enum ACTIVITY_STATUS {
        RUNNING,
        COMPLETED,
        FAILED,
        STOPPED,
        PREPARATION,
        SKIPPED
    }

    public enum ACTIVITY_TYPE {
        RECOVERY,
        JOB_RUN,
        BACKUP_REPO_MAINTENANCE,
        EXPORT_BACKUP,
        BACKUP_OBJECT_VERIFICATION,
        BACKUP_SYSTEM,
        SOURCE_FILE,
        TAPE,
        BMR,
        BACKUP_REPO_MIGRATION,
        SETUP_RTR_SERVICE
    }

    public enum ANTIVIRUS_SCAN_TYPE {
        DEEP,
        QUICK
    }

    public enum APP_AWARE_AGENT_MODE {
        DISABLED,
        ENABLED
    }

    public enum APP_AWARE_MODE {
        NONE,
        VSS_IGNORE_ERRORS,
        VSS_FAIL_ON_ERRORS
    }

    public enum ARCHIVED_LOG_BACKUP_MODE {
        NEVER,
        ALWAYS
    }

    public enum ARCHIVED_LOG_TRUNCATION_MODE {
        NEVER,
        ALWAYS
    }

    public enum AWS_TYPE {
        AWS_DISCOVERY_ITEM,
        AWS_EC2INSTANCE,
        AWS_AMI
    }

    public enum AZURE_STORAGE_ACCOUNT_TYPE {
        STORAGE,
        BLOB_STORAGE,
        STORAGE_V2,
        BLOCK_BLOB_STORAGE
    }

    public enum BACKUP_ENCRYPTION {
        NONE,
        NORMAL,
        SOURCE_ENCRYPTION,
        TARGET_ENCRYPTION
    }

    public enum BACKUP_FROM_STORAGE_SNAPSHOT_MODE {
        NONE,
        IGNORE_ERRORS,
        FAIL_ON_ERRORS
    }

    public enum BACKUP_METHOD_MODE {
        NORMAL,
        STORAGE_SNAPSHOT
    }

    public enum BACKUP_OBJECT_SOURCE_TYPE {
        VM_BACKUP,
        SELF_BACKUP,
        OUTLOOK,
        ONE_DRIVE,
        SHARE_POINT,
        VCLOUD_VAPP,
        VCLOUD_VM,
        O365_GROUP,
        SHARE_POINT_GROUP,
        OUTLOOK_USER,
        OUTLOOK_OTHER,
        SHARE_POINT_PERSONAL,
        O365_TEAMS,
        FILE_LEVEL
    }

    public enum BACKUP_REPOSITORY_DISABLED_REASON {
        DETACH
    }

    public enum BACKUP_REPOSITORY_OPERATION {
        REMOVE,
        MAINTENANCE
    }

    public enum BACKUP_TYPE {
        INCREMENTAL,
        FULL,
        UNKNOWN
    }

    public enum CALENDAR_EVENT_LAST_RUN_STATUS {
        CREATED,
        RUNNING,
        STOPPED,
        FAILED,
        SUCCEEDED,
        SKIPPED
    }

    public enum CHECK_STATE {
        NEUTRAL,
        VERIFIED,
        CORRUPTED,
        NOT_FOUND,
        DUPLICATED,
        ORPHANED,
        MIGRATE_PENDING
    }

    public enum CLIENT_NAME {
        CLI
    }

    public enum CLOCK_FORMAT {
        CLOCK_12_HOUR,
        CLOCK_24_HOUR
    }

    public enum COMPRESSION {
        DISABLED,
        FAST,
        MEDIUM,
        BEST
    }

    public enum CREDENTIAL_TYPE {
        PASSWORD,
        PRIVATE_KEY,
        MASTER_PASSWORD,
        PASSWORD_ENCRYPTION
    }

    public enum CUSTOM_KEEP_SAVEPOINT_TYPE {
        DAYS,
        WEEKS,
        MONTHS,
        YEARS
    }

    public enum DATABASE_TYPE {
        INTERNAL,
        POSTGRESQL
    }

    public enum DECIMAL_SYMBOL {
        DOT,
        COMMA
    }

    public enum DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR {
        NONE,
        IMMEDIATE,
        NEXT_RETRY,
        LAST_RETRY
    }

    public enum DIFFERENTIAL_TRACKING_FALLBACK_MODE {
        NONE,
        RESET_HYPERVISOR,
        PROPRIETARY
    }

    public enum DIFFERENTIAL_TRACKING_MODE {
        NONE,
        HYPERVISOR,
        DOUBLE_CHECK,
        PROPRIETARY
    }

    public enum DISCOVERY_ITEM_CHANGE_STATUS {
        NONE,
        CREATE_PENDING,
        CHANGE_PENDING
    }

    public enum DISCOVERY_ITEM_STATUS {
        NONE,
        UPDATING
    }

    public enum DISCOVERY_ITEM_TRANSPORTER_CONFIRM_REASON {
        NEW_VERSION,
        REUSE_TRANSPORTER,
        REUSE_PHYSICAL_AGENT,
        UPGRADE_PHYSICAL_AGENT_TO_TRANSPORTER,
        HAS_CLUSTER_DISK,
        OLD_VERSION,
        UNSUPPORTED
    }

    public enum EBS_VOLUME_MODE {
        AUTO,
        FORCE_MAGNETIC
    }

    public enum ENCRYPTION_MODE {
        NONE,
        NORMAL
    }

    public enum EVENT_SEVERITY {
        DEBUG,
        INFO,
        WARNING,
        ERROR
    }

    public enum EVENT_SOURCE {
        DEFAULT,
        AUTH,
        SETTINGS_SERVICE,
        DISCOVERY,
        JOB_EXECUTION,
        TRANSPORTER,
        JOB,
        SETTINGS,
        SUPPORT,
        SCHEDULING,
        LICENSING,
        PLUGIN,
        BACKUP,
        ICT,
        DEPRECATED_CLOUD,
        REPORTING,
        FLR,
        MT,
        STORAGE_FOLDER,
        LOCK_SERVICE,
        MAINTENANCE,
        VIRTUAL_MOUNT,
        EXPORT_BACKUP,
        RTS,
        SELF_BACKUP,
        BANDWIDTH_THROTTLING,
        VOLATILE_OBJECT,
        AUTO_UPDATE,
        TAPE,
        TAPE_CARTRIDGE_LIST,
        AD_DOMAIN,
        GROUP,
        MONITORING,
        EXTERNAL_DATABASE,
        MSP,
        BMR,
        BACKUP_REPO_MIGRATION,
        JOURNAL_SERVICE,
        SETUP_RTR_SERVICE
    }

    public enum EVENT_TYPE {
        EVENT,
        ALARM
    }

    public enum EveryType {
        SECOND,
        MINUTE,
        HOUR,
        DAY
    }

    public enum EXPORT_TYPE {
        PDF,
        HTML,
        CSV,
        ZIP
    }

    public enum FAILED_MACHINE_PROTECTION_REPORT_TIME_TYPE {
        HOURS,
        DAYS,
        WEEKS
    }

    public enum FAILOVER_TYPE {
        PLANNED_FAILOVER,
        EMERGENCY_FAILOVER
    }

    public enum FIRST_DAY_OF_WEEK {
        SUNDAY,
        MONDAY
    }

    public enum FREE_SPACE_TYPE {
        PERCENT,
        MB,
        GB
    }

    public enum FULL_BACKUP_MODE {
        SYNTHETIC,
        ACTIVE
    }

    public enum GLOBAL_SEARCH_CATEGORY {
        BACKUP,
        REPLICA,
        JOB_GROUP,
        PROTECTED_ITEM,
        UNPROTECTED_ITEM,
        BACKUP_REPOSITORY,
        TRANSPORTER,
        VM_AGENT,
        PHYSICAL_MACHINE_AGENT,
        TAPE_DEVICE,
        TAPE_CARTRIDGE,
        FILE_SYSTEM,
        SAVEPOINT
    }

    public enum HPE_NIMBLE_DEVICE_TYPE {
        HPE_NIMBLE,
        HPE_ALLETRA_5000_6000,
        UNKNOWN
    }

    public enum HvType {
        VMWARE,
        AWS,
        HYPERV,
        NONE,
        PHYSICAL,
        NUTANIX,
        OFFICE365,
        ORACLERMAN,
        HPE3PAR,
        VCLOUD,
        NAS,
        HPE_NIMBLE,
        AZURE,
        WASABI,
        BACKBLAZE,
        VMAGENT,
        S3_COMPATIBLE,
        NETAPP,
        PROXMOX
    }

    public enum HYPERV_DI_TYPE {
        HOST,
        CLUSTER
    }

    public enum HYPERV_TYPE {
        HYPERV_DISCOVERY_ITEM,
        HYPERV_CLUSTER,
        HYPERV_HOST,
        HYPERV_VM
    }

    public enum INVENTORY_ADDITIONAL_FILTER_NAME {
        JOB_STATUS,
        JOB_TYPE,
        JOB_TARGET_STORAGE_TYPE,
        JOB_OBJECT_TARGET_STORAGE
    }

    public enum INVENTORY_GROUPING {
        NONE,
        MEDIA_POOL,
        LOCATION,
        DEVICE
    }

    public enum INVENTORY_PATH_TYPE {
        UI,
        PHYSICAL
    }

    public enum INVENTORY_VIEW_TYPE {
        AD_GROUP_USER_TREE,
        AWS_ENVIRONMENT,
        AZURE_BLOB_ENVIRONMENT,
        BACKBLAZE_ENVIRONMENT,
        BACKUP_REPOSITORY_TREE,
        HYPERV_NETWORKS_TREE,
        HYPERV_VIRTUAL_ENVIRONMENT,
        HYPERV_VIRTUAL_ENVIRONMENT_LU,
        JOB_GROUP_LU_TREE,
        JOB_GROUP_TREE,
        MONITORING_ALERT_TEMPLATE_INVENTORY_TREE_VIEW,
        MONITORING_ALERT_TEMPLATE_INVENTORY_VM,
        MONITORING_ALERT_TEMPLATE_INVENTORY_VMWARE_DATASTORE,
        MONITORING_ALERT_TEMPLATE_INVENTORY_VMWARE_ESX,
        MONITORING_INVENTORY_TREE,
        MONITORING_INVENTORY_TREE_VIEW,
        MONITORING_REPORT_INVENTORY_INFRASTRUCTURE,
        MONITORING_REPORT_INVENTORY_PROTECTION,
        MONITORING_REPORT_INVENTORY_TREE_VIEW,
        MONITORING_REPORT_INVENTORY_VM,
        MONITORING_REPORT_INVENTORY_VMWARE_DATASTORE,
        MONITORING_REPORT_INVENTORY_VMWARE_ESX,
        MONITORING_VIRTUAL_ENVIRONMENT_LU,
        NUTANIX_VIRTUAL_ENVIRONMENT,
        OFFICE365_ENVIRONMENT_ACCOUNTS,
        OFFICE365_ENVIRONMENT_ACCOUNT_LU,
        OFFICE365_ENVIRONMENT_EXCHANGE_GROUP_MAILBOX,
        OFFICE365_ENVIRONMENT_EXCHANGE_MAILBOX,
        OFFICE365_ENVIRONMENT_ONE_DRIVE,
        OFFICE365_ENVIRONMENT_SHAREPOINT,
        OFFICE365_ENVIRONMENT_TEAM,
        PHYSICAL_ENVIRONMENT,
        PROXMOX_NETWORKS_TREE,
        PROXMOX_VIRTUAL_ENVIRONMENT,
        PROXMOX_VIRTUAL_ENVIRONMENT_LU,
        S3_COMPATIBLE_ENVIRONMENT,
        TAPE_TREE,
        TENANT_INVENTORY_TREE,
        VCLOUD_VIRTUAL_DATACENTER,
        VCLOUD_VIRTUAL_ENVIRONMENT,
        VCLOUD_VIRTUAL_ENVIRONMENT_LU,
        VIRTUAL_ENVIRONMENT,
        VIRTUAL_ENVIRONMENT_CLUSTERS,
        VIRTUAL_ENVIRONMENT_LU,
        VMWARE_NETWORKS_TREE,
        VMWARE_VMS_TEMPLATES,
        VMWARE_VMS_TEMPLATES_LU
    }

    public enum JOB_EDITOR_ACTION {
        CREATE,
        EDIT
    }

    public enum JOB_EDITOR_STEPS {
        SOURCE,
        DESTINATION,
        NETWORK_MAPPING,
        REIP,
        SCHEDULES,
        RETENTION_POLICY,
        OPTIONS
    }

    public enum JOB_EXECUTION_STATE {
        CREATED,
        RUNNING,
        STOPPED,
        FAILED,
        SUCCEEDED,
        SKIPPED
    }

    public enum JOB_EXECUTION_STEP_STATE {
        WAITING,
        RUNNING,
        STOPPED,
        FAILED,
        SUCCEEDED,
        SKIPPED
    }

    public enum JOB_OBJECT_FLASH_BOOT_STATE {
        WAITING,
        STARTING,
        RUNNING_VM,
        DISCARDING,
        DISCARDED,
        FAILED
    }

    public enum JOB_OBJECT_POWER_STATE {
        ON,
        OFF,
        SUSPENDED,
        UNKNOWN
    }

    public enum JOB_OBJECT_STATE {
        SCHEDULED,
        DEMAND,
        WAITING,
        RUNNING,
        STOPPED,
        FAILED,
        SUCCEEDED,
        SKIPPED
    }

    public enum JOB_OBJECT_WAITING_REASON {
        WAITING_NEW_TAPE,
        WAITING_INSERTED_TAPE,
        TAPE_CARTRIDGE_BUSY,
        DRIVE_BUSY
    }

    public enum JOB_TARGET_STORAGE_TYPE {
        DISK,
        TAPE,
        NEW_VM
    }

    public enum JOB_TYPE {
        REPLICATION,
        BACKUP,
        RECOVERY_VMS,
        RECOVERY_FILES,
        RECOVERY_OBJECTS,
        BACKUP_COPY,
        FLASH_BOOT,
        REPLICA_FAILOVER,
        SITE_RECOVERY,
        REPLICA_FAILBACK,
        RECOVERY_VMS_FROM_TAPE,
        RECOVERY_ORACLE_DATABASE,
        REAL_TIME_REPLICATION,
        REAL_TIME_REPLICA_FAILOVER,
        RECOVERY_BACKUPS_FROM_TAPE,
        FILE_LEVEL
    }

    public enum JOURNAL_HISTORY_LIMIT_TYPE {
        HOUR,
        DAY
    }

    public enum JOURNAL_LIMIT_TYPE {
        HISTORY,
        SIZE
    }

    public enum JOURNAL_MODE {
        ROLL_FORWARD,
        ROLLBACK
    }

    public enum JOURNAL_SIZE_TYPE {
        GB,
        TB
    }

    public enum LIMIT_DATA_STORAGE_ON_SOURCE_HOST_PER_VM {
        GB,
        TB
    }

    public enum LOCK_REASON {
        CREATE,
        IMPORT,
        EDIT,
        DELETE,
        ENABLE,
        DISABLE,
        REFRESH,
        DISCOVER,
        ROLLBACK,
        SEND,
        RUN,
        BACKUP_JOB_RUN,
        REPLICATION_JOB_RUN,
        REAL_TIME_REPLICATION_JOB_RUN,
        BACKUP_COPY_JOB_RUN,
        RECOVERY_JOB_RUN,
        REPLICA_FAILOVER_JOB_RUN,
        REALTIME_REPLICA_FAILOVER_JOB_RUN,
        REPLICA_FAILBACK_JOB_RUN,
        FLASH_BOOT,
        SITE_RECOVERY_ACTION,
        GRANULAR_RECOVERY,
        APPLY_ICT,
        REMOVE_TRANSPORTER_INFO,
        MERGE_ESX,
        RECOVERY_VMS_FROM_TAPE,
        RECOVERY_BACKUPS_FROM_TAPE,
        EDIT_RUNNING_JOB,
        BARE_METAL_RECOVERY,
        MERGE_JOB,
        EDIT_BACKUP_REPOSITORY,
        DELETE_BACKUP_REPOSITORY,
        REFRESH_BACKUP_REPOSITORY,
        DISCOVER_BACKUP_REPOSITORY,
        ASSIGN_BACKUP_REPOSITORY,
        ATTACH,
        DETACH,
        SELF_HEALING,
        BACKUP_VERIFICATION,
        SPACE_RECLAIM,
        REPAIR,
        RESIZE,
        CREATE_BACKUP_OBJECT,
        REFRESH_BACKUP_OBJECT,
        DELETE_BACKUP_OBJECT,
        APPLY_RETENTION,
        BACKUP_OBJECT_VERIFICATION,
        REPAIR_BACKUP_OBJECT,
        CREATE_SAVEPOINT,
        DELETE_SAVEPOINT,
        LOCK_SAVEPOINT,
        EDIT_SAVEPOINT_METADATA,
        DEPLOY_TRANSPORTER,
        EDIT_TRANSPORTER,
        DELETE_TRANSPORTER,
        DISCOVER_TRANSPORTER,
        START_TRANSPORTER,
        STOP_TRANSPORTER,
        UPGRADE_TRANSPORTER,
        CHANGE_TRANSPORTER_PORT,
        CHECK_TRANSPORTER_AVAILABILITY,
        COLLECT_TRANSPORTER_LOGS,
        COLLECT_TRANSPORTER_REPOSITORY_METADATA,
        INJECT_KEY,
        EXPORT_BACKUP,
        AGENT_SESSION,
        BACKUP_SYSTEM,
        METHOD_INVOCATION_RATE_LIMIT,
        DISCOVER_TAPE_DEVICE,
        REFRESH_TAPE_DEVICE,
        EDIT_TAPE_DEVICE,
        DELETE_TAPE_DEVICE,
        ATTACH_TAPE_DEVICE,
        DETACH_TAPE_DEVICE,
        SCAN_TAPE_CARTRIDGE,
        CHANGE_SLOT_TAPE_CARTRIDGE,
        LOAD_TAPE_CARTRIDGE,
        UNLOAD_TAPE_CARTRIDGE,
        ERASE_TAPE_CARTRIDGE,
        MARK_AS_FREE_TAPE_CARTRIDGE,
        INIT_TAPE_CARTRIDGE,
        CLEAN_DRIVE,
        BMR_CHECK_CONNECTION,
        BMR_CHECK_PATH,
        BMR_CREATE_BOOTABLE_MEDIA,
        SETUP_RTR_SERVICE,
        GET_NOTIFICATION,
        GET_EVENT,
        SEARCH_FILE_INDEXING,
        LOCK_FEDERATED_REPOSITORY_MEMBER,
        MIGRATE_FEDERATED_REPOSITORY_MEMBER,
        MIGRATE_FEDERATED_REPOSITORY_BACKUP_OBJECT,
        DEPLOY_JOURNAL_SERVICE,
        TENANT_DATA_COLLECTION,
        ACCEPT_ACTIVE_TRANSPORTER_PENDING,
        PRODUCT_REGISTRATION
    }

    public enum LOG_TRUNCATION_MODE {
        NONE,
        ALWAYS,
        JOB_SUCCESS
    }

    public enum LONG_DATE_FORMAT {
        DATELONG1,
        DATELONG2,
        DATELONG3
    }

    public enum MAPPED_COMPONENT_TYPE {
        MAPPED_NETWORKS,
        MAPPED_STORAGES
    }

    public enum MONITORING_ALERT_RULE_CONDITION_TIME_UNIT {
        MINUTE,
        HOUR,
        DAY
    }

    public enum MONITORING_ALERT_RULE_CONDITION_TYPE {
        GREATER_THAN,
        GREATER_THAN_OR_EQUAL,
        LESS_THAN,
        LESS_THAN_OR_EQUAL,
        EQUAL,
        NOT_EQUAL
    }

    public enum MONITORING_ALERT_RULE_COUNTER_TYPE {
        HOST_AVERAGE_CPU_USAGE,
        HOST_AVERAGE_CPU_READY,
        HOST_AVERAGE_MEMORY_USAGE,
        HOST_AVERAGE_MEMORY_BALLOON,
        HOST_AVERAGE_MEMORY_SWAP_USED,
        HOST_DATASTORE_MAXIMUM_READ_LATENCY,
        HOST_DATASTORE_MAXIMUM_WRITE_LATENCY,
        HOST_DATASTORE_READ_RATE,
        HOST_DATASTORE_WRITE_RATE,
        HOST_DATASTORE_AVERAGE_HIGHEST_LATENCY,
        HOST_NETWORK_TRANSMIT_RATE,
        HOST_STATE,
        VM_AVERAGE_CPU_USAGE,
        VM_AVERAGE_CPU_READY,
        VM_AVERAGE_MEMORY_USAGE,
        VM_AVERAGE_MEMORY_BALLOON,
        VM_AVERAGE_MEMORY_SWAPPED,
        VM_DATASTORE_READ_RATE,
        VM_DATASTORE_WRITE_RATE,
        VM_NETWORK_TRANSMIT_RATE,
        VM_STATE,
        VM_GUEST_DISK_FREE_SPACE,
        VM_NUMBER_OF_SNAPSHOT,
        VM_LATEST_SNAPSHOT_AGE,
        VM_LATEST_SNAPSHOT_SIZE,
        VM_NUM_CPU,
        DS_CAPACITY,
        DS_INFO_FREESPACE
    }

    public enum MONITORING_ALERT_SEVERITY {
        WARNING,
        ERROR,
        CRITICAL
    }

    public enum MONITORING_ALERT_STATE {
        ENABLED,
        DISABLED
    }

    public enum MONITORING_ALERT_TYPE {
        VM,
        HOST,
        DATASTORE
    }

    public enum MONITORING_METRIC_UNIT {
        PERCENT,
        NOT_RESPONDING,
        INACCESSIBLE
    }

    public enum MONITORING_REPORT_DATE_TYPE {
        LAST_7_DAYS,
        LAST_30_DAYS,
        CUSTOM
    }

    public enum MONITORING_REPORT_TYPE {
        VM,
        HOST,
        INFRASTRUCTURE,
        PROTECTION,
        DATASTORE
    }

    public enum MonthlyEveryType {
        FIRST,
        SECOND,
        THIRD,
        FOURTH,
        LAST,
        DAY
    }

    public enum NAMING_TYPE {
        ASIS,
        APPEND_AFTER,
        USE_FROM_REPLICA_INFO
    }

    public enum NAS_TYPE {
        FILE_SHARE
    }

    public enum NETWORK_ACCELERATION_MODE {
        NONE,
        AUTO,
        FAST,
        MEDIUM,
        BEST
    }

    public enum NETWORK_MAPPING_MODE {
        NEVER,
        ALWAYS
    }

    public enum NUTANIX_TYPE {
        NUTANIX_DISCOVERY_ITEM
    }

    public enum OFFICE365_AUTH_TYPE {
        CLIENT_SECRET,
        CERTIFICATE
    }

    public enum OFFICE365_DISCOVERY_SERVICE {
        EXCHANGE_ONLINE,
        EXCHANGE_ONLINE_GROUP,
        ONE_DRIVE,
        SHARE_POINT,
        TEAM
    }

    public enum PHYSICAL_DI_TYPE {
        LINUX,
        WINDOWS
    }

    public enum PHYSICAL_TYPE {
        PM
    }

    public enum PLATFORM {
        WINDOWS,
        LINUX
    }

    public enum PROTOCOL_TYPE {
        HTTP,
        HTTPS
    }

    public enum PROXMOX_DI_TYPE {
        HOST,
        CLUSTER
    }

    public enum PROXMOX_TYPE {
        PROXMOX_DISCOVERY_ITEM,
        PROXMOX_CLUSTER,
        PROXMOX_HOST,
        PROXMOX_VM
    }

    public enum RECOVERY_APP_TYPE {
        EXCHANGE,
        MS_AD,
        MS_SQL,
        NONE,
        ONE_DRIVE,
        SHARE_POINT,
        O365_GROUP,
        O365_TEAMS
    }

    public enum RECOVERY_LIST_FILTER {
        NORMAL,
        CONTAINERS_ONLY,
        NON_CONTAINERS_ONLY
    }

    public enum RECOVERY_LIST_MODE {
        NORMAL,
        FS_ROOT,
        APP_ROOT,
        APP_CONTENTS
    }

    public enum RECOVERY_LIST_RESULT {
        OK,
        GENERIC_ERROR,
        INCORRECT_VERSION,
        INCORRECT_FORMAT,
        PERMISSIONS,
        STOPPED_INSTANCE,
        MS_AD_OBJECT_NOT_FOUND,
        MS_AD_CANNOT_MOUNT
    }

    public enum RECOVERY_OPERATION_STATE {
        RUNNING,
        COMPLETED,
        FAILED,
        STOPPED
    }

    public enum RECOVERY_POINT_OBJECTIVE_TYPE {
        SECOND,
        MINUTE
    }

    public enum RECOVERY_SESSION_STATE {
        INITIAL,
        OPENING,
        ACTIVE,
        CLOSED
    }

    public enum RECOVERY_TIME_OBJECTIVE_TYPE {
        MINUTE,
        HOUR
    }

    public enum RECOVERY_TYPE {
        SYNTHETIC,
        PRODUCTION
    }

    public enum REPLACEMENT_TRANSPORTER_MODE {
        AUTO,
        NONE,
        CUSTOM
    }

    public enum REPOSITORY_CAPABILITY_TYPE {
        GENERIC,
        SAAS_REPOSITORY_SUPPORT,
        FEDERATED_REPOSITORY_SUPPORT
    }

    public enum REPOSITORY_DATA_STORAGE_TYPE {
        FOREVER_INCREMENTAL,
        INCREMENTAL_WITH_FULL_BACKUPS,
        SAAS_REPOSITORY
    }

    public enum RESET_EMAIL_SETTINGS_DISABLE_REASON {
        NOT_CONFIGURED,
        TWO_FA_ENABLED
    }

    public enum RE_IP_MODE {
        NEVER,
        ALWAYS
    }

    public enum ROLE_TYPE {
        NORMAL,
        REMOTE_TENANT
    }

    public enum RUN_SETTINGS_TYPE {
        ALWAYS,
        EVERY,
        EVERY2ND,
        FIRST,
        SECOND,
        THIRD,
        FOURTH,
        LAST,
        DAY,
        EVERY_JOB_RUNS
    }

    public enum SAVEPOINT_RETENTION_MODE {
        RULESET,
        EXACT,
        FOREVER
    }

    public enum SAVEPOINT_TYPE {
        INCREMENTAL,
        FULL,
        UNKNOWN
    }

    public enum SCAN_MALWARE_DETECTION {
        FAIL,
        CONTINUE
    }

    public enum ScheduleRetentionType {
        NONE,
        WEEKLY,
        MONTHLY,
        YEARLY,
        PERIODIC,
        RUN_AFTER_JOB
    }

    public enum ScheduleType {
        NONE,
        DAILY,
        WEEKLY,
        MONTHLY,
        YEARLY,
        MONTHLY_YEARLY,
        PERIODICALLY,
        TRIGGER
    }

    public enum SCRIPT_BEHAVIOR {
        NONE,
        WAIT,
        PROCEED
    }

    public enum SCRIPT_ERROR_MODE {
        NONE,
        FAIL,
        SKIP
    }

    public enum SCRIPT_EXECUTION_MODE {
        NEVER,
        ALWAYS
    }

    public enum SCRIPT_TIMEOUT_TYPE {
        MINUTE,
        HOUR
    }

    public enum SHORT_DATE_FORMAT {
        DATESHORT1,
        DATESHORT2,
        DATESHORT3,
        DATESHORT4,
        DATESHORT5,
        DATESHORT6,
        DATESHORT7,
        DATESHORT8,
        DATESHORT9
    }

    public enum SITE_RECOVERY_RUN_TYPE {
        TEST,
        RUN
    }

    public enum SKIP_SWAP_FILES_PARTITIONS {
        DISABLED,
        ENABLED
    }

    public enum SKIP_UNUSED_BLOCKS {
        DISABLED,
        ENABLED
    }

    public enum SMTP_CONNECTION_ENCRYPTION {
        NONE,
        TLS_REQUIRED,
        SSL_REQUIRED
    }

    public enum STATE {
        OK,
        WARNING,
        ERROR,
        INACCESSIBLE
    }

    public enum TAPE_APPENDING {
        APPEND_PRE_TAPE,
        START_FULL_BACKUP_WITH_NEW_TAPE,
        ALWAYS_START_WITH_NEW_TAPE
    }

    public enum TAPE_CARTRIDGE_CONTENTS {
        EMPTY,
        ALIEN,
        SUPPORTED,
        UNKNOWN
    }

    public enum TAPE_CARTRIDGE_STATE {
        NEW,
        UNKNOWN,
        ALIEN_DATA,
        AVAILABLE,
        BACKUP_OLD,
        BACKUP_EMPTY,
        BACKUP,
        BACKUP_FULL,
        MARKED_AS_FREE
    }

    public enum TAPE_CARTRIDGE_STATE_INFO {
        OK,
        WARNING,
        INACCESSIBLE,
        ERROR
    }

    public enum TAPE_CARTRIDGE_STATUS {
        OFFLINE,
        ONLINE,
        SCANNING,
        ERASING,
        READING,
        WRITING,
        MOVING,
        CLEANING,
        ERROR
    }

    public enum TAPE_CARTRIDGE_TYPE {
        RW,
        WORM,
        READ_ONLY,
        CLEANING
    }

    public enum TAPE_DEVICE_TYPE {
        TAPE_STANDALONE_DRIVE,
        TAPE_LIBRARY
    }

    public enum TAPE_ERASE_TYPE {
        QUICK
    }

    public enum TAPE_LIBRARY_CONTAINER_TYPE {
        DRIVE,
        NORMAL_SLOT,
        MAIL_SLOT
    }

    public enum TAPE_SLOT_TYPE {
        NORMAL_SLOT,
        MAIL_SLOT
    }

    public enum TARGET_LOCATION_TYPE {
        ORIGINAL_LOCATION,
        NEW_LOCATION
    }

    public enum TARGET_STORAGE_TYPE {
        DISK,
        TAPE,
        NEW_VM
    }

    public enum TEMPORARY_VOLUME_TYPE {
        MAGNETIC,
        GENERAL_PURPOSE2_SSD,
        GENERAL_PURPOSE3_SSD
    }

    public enum TENANT_ALARM_STATE {
        OK,
        WARNING,
        ERROR
    }

    public enum TENANT_CHANGE_STATUS {
        NONE,
        CREATE_PENDING,
        CHANGE_PENDING
    }

    public enum TENANT_CONNECT_TYPE {
        LOCAL_TENANT,
        REMOTE_TENANT
    }

    public enum TENANT_STATISTIC_STATUS {
        OK,
        WARNING,
        ERROR,
        INACCESSIBLE,
        DISCONNECT,
        DISABLE,
        ADDING,
        ENABLING,
        DISABLING
    }

    public enum TENANT_STATUS {
        NONE,
        UPDATING,
        ENABLING,
        DISABLING
    }

    public enum TENANT_TYPE {
        NORMAL,
        MASTER,
        ALL
    }

    public enum THIN_DISK_MODE {
        AUTO,
        FORCE_THIN
    }

    public enum TRANSPORTER_CAPABILITY_TYPE {
        AWS_EC2_SUPPORT,
        AWS_S3_SUPPORT,
        AZURE_BLOB_SUPPORT,
        CIFS_SHARE_SUPPORT,
        DIRECT_CONNECT_SUPPORT,
        FLASH_VM_BOOT_SUPPORT,
        HPE_STOREONCE_CATALYST_SUPPORT,
        LINUX_GUESTS_RECOVERY_SUPPORT,
        MS_HYPERV_SUPPORT,
        NFS_SHARE_SUPPORT,
        NUTANIX_SUPPORT,
        OLR_SUPPORT,
        REPOSITORY_ENCRYPTION_SUPPORT,
        REPOSITORY_MANAGEMENT_SUPPORT,
        SAAS_REPOSITORY_SUPPORT,
        VMWARE_JOURNAL_SERVICE_SUPPORT,
        VMWARE_VSPHERE_PRE55_SUPPORT,
        VMWARE_VSPHERE_SUPPORT,
        WINDOWS_GUESTS_RECOVERY_SUPPORT
    }

    public enum TRANSPORTER_HOST_TYPE {
        GENERIC,
        AWS,
        UNIVERSAL,
        VMWARE,
        PHYSICAL,
        NUTANIX,
        VMAGENT,
        VMWARE_IO_FILTER_DAEMON
    }

    public enum TRANSPORTER_MODE {
        AUTO,
        SAN,
        LAN,
        HOT_ADD
    }

    public enum TRANSPORTER_TYPE {
        AUTO,
        ALL,
        CUSTOM
    }

    public enum TriggerEvent {
        RUN_SUCCESS,
        RUN_FAILURE,
        RUN_STOP
    }

    public enum TriggerRunType {
        IMMEDIATELY,
        DELAYED
    }

    public enum TWO_FA_EMAIL_STATUS {
        UN_VERIFIED,
        VERIFIED
    }

    public enum TWO_FA_METHOD_TYPE {
        GOOGLE_AUTHENTICATION
    }

    public enum TYPE {
        UNKNOWN,
        BACKUP_REPOSITORY,
        BACKUP_REPOSITORY_PHY,
        REPO_MAINTENANCE_EXECUTION,
        BACKUP_OBJECT,
        BACKUP_OBJECT_PHY,
        JOB,
        JOB_EXECUTION,
        JOB_EXECUTION_STEP,
        JOB_OBJECT,
        CHILD_JOB_OBJECT,
        JOB_SUMMARY_OBSERVATION,
        SITE_RECOVERY_ACTION,
        SITE_RECOVERY_FAILOVER_ACTION_OBJECT,
        SITE_RECOVERY_FAILBACK_ACTION_OBJECT,
        VIRTUAL_CONTAINER,
        LICENSE,
        EVENT,
        GROUP,
        USER,
        SAVEPOINT,
        SAVEPOINT_DISK,
        SAVEPOINT_NIC,
        VHOST,
        VDISK,
        VNIC,
        TRANSPORTER,
        TRANSPORTER_POOL,
        TENANT,
        SUPPORT_BUNDLE,
        CERTIFICATE,
        CREDENTIAL,
        RE_IP_RULE,
        NETWORK_MAPPING,
        SCAN_SERVER,
        AGENT,
        MOUNTED_TARGETS,
        PHYSICAL_MACHINE,
        AUTO_UPDATE_EXECUTION,
        ROLE,
        AD_GROUP,
        AD_DOMAIN,
        TAPE_DEVICE,
        TAPE_STANDALONE_DRIVE,
        TAPE_LIBRARY,
        TAPE_LIBRARY_CHANGER,
        TAPE_LIBRARY_DRIVE,
        TAPE_LIBRARY_SLOT,
        TAPE_LIBRARY_NORMAL_SLOT,
        TAPE_LIBRARY_MAIL_SLOT,
        TAPE_CARTRIDGE,
        TAPE_LOCATION,
        TAPE_MEDIA_POOL,
        SELF_BACKUP_EXECUTION,
        TWO_FA,
        AUTOMATION_WORKFLOW,
        RUN_SHELL_SCRIPT_ACTION,
        ALERT_TEMPLATE,
        ALERT_HISTORY,
        MONITORING_REPORT,
        MONITORING_REPORT_GROUP,
        MONITORING_REPORT_OBJECT,
        MONITORING_REPORT_CONTAINER,
        PENDING_TRANSPORTER_REQUEST,
        UNCOMMITTED_BACKUP_OBJECT,
        UNCOMMITTED_SAVEPOINT,
        AWS_KMS,
        ACTIVITY,
        SELF_BACKUP_OPTIONS,
        UNRELEASE_SAVEPOINT,
        MONITORING
    }

    public enum USER_TYPE {
        SYSTEM,
        ADMIN,
        GUEST,
        ACTIVE_DIRECTORY,
        NORMAL
    }

    public enum USE_INSTALLED_VM_AGENTS {
        DISABLED,
        ENABLED
    }

    public enum VCLOUD_TYPE {
        VCLOUD_VAPP,
        VCLOUD_VM
    }

    public enum VIRTUAL_NODE {
        VMWARE_INFRASTRUCTURE,
        HYPERV_INFRASTRUCTURE,
        PHYSICAL_INFRASTRUCTURE
    }

    public enum VMWARE_TYPE {
        VMWARE_DISCOVERY_ITEM,
        VMWARE_VC,
        VMWARE_DATACENTER,
        VMWARE_CLUSTER,
        VMWARE_ESX,
        VMWARE_FOLDER,
        VMWARE_RESOURCE_POOL,
        VMWARE_DATASTORE_DC_CONTAINER,
        VM
    }

    public enum VM_VERIFICATION_STATE {
        WAITING,
        RUNNING,
        STOPPED,
        FAILED,
        SUCCEEDED,
        SKIPPED
    }

    public enum VM_VERIFICATION_TYPE {
        NONE,
        SCREENSHOT_VERIFICATION,
        BOOT_VERIFICATION
    }
}
