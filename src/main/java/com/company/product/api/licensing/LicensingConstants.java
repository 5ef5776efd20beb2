/*
 * Holds the licensing API's shared enums: how units are counted, maintenance and license kinds,
 * and the full set of license property names, each with an optional default as license text. The
 * class has a private constructor and only nested enums, so it is never instantiated.
 */
package com.company.product.api.licensing;

/**
 * Constants of the licensing API. A license carries its properties as text, keyed by the name of
 * a PROPERTY constant; LicensingUtils.resolveValue reads them and the licensing state keeps them
 * typed.
 */
public final class LicensingConstants {

    /**
     * Private, so the class serves only as a namespace for its enums.
     */
    private LicensingConstants() {
    }

    /**
     * How the protected units of a license are counted: by virtual machine (workload) or by CPU
     * socket of the protected hosts.
     */
    public enum LIMIT_MODE {
        VM,
        SOCKET
    }

    /**
     * NONE: the license has no maintenance end. PER_VERSION: maintenance covers the product
     * versions up to the one the license was issued for.
     */
    public enum MAINTENANCE_MODE {
        /**
         * PROPERTY.MAINTENANCE_MODE defaults to the text "NONE", which is this constant's name.
         * Renaming NONE would leave that default pointing at no constant, and valueOf would then
         * reject it.
         */
        NONE,
        PER_VERSION
    }

    public enum TYPE {
        /**
         * Constants compare by declaration order through compareTo, and EnumSet and EnumMap
         * iterate in that order. Inserting a constant in the middle shifts the ordinal of every
         * later one.
         */
        TRIAL,
        PROMO,
        BASIC,
        BACKUP_AS_A_SERVICE
    }

    /**
     * NFR: not for resale.
     */
    public enum PURPOSE {
        NFR
    }

    public enum VENDOR {
    }

    /**
     * A property that each hypervisor maps to its own PROPERTY (see
     * LicensingIntegration.getSpecificProperty).
     */
    public enum PROPERTY_CLASS {
        /**
         * Neither name is a PROPERTY constant, so neither is used as a key in a license. A lookup
         * first needs the hypervisor's own PROPERTY.
         */
        JOB_CAN_CREATE_FOR_HYPERVISOR,
        INVENTORY_CAN_CREATE_FOR_HYPERVISOR
    }

    /**
     * The properties a license may set. A property that a license leaves out takes its default
     * value, which is null (not set) for all but MAINTENANCE_MODE.
     */
    public enum PROPERTY {
        /**
         * Licenses key their properties by these constant names, so renaming or removing a
         * constant breaks the match for every license that sets it. Adding a constant leaves
         * existing licenses working, because a property a license leaves out takes its default.
         */
        JOB_CAN_CREATE,
        GROUP_CAN_CREATE,
        JOB_CAN_EDIT,
        JOB_CAN_RUN_ADHOC,
        JOB_CAN_RUN_SCHEDULED,
        JOB_CAN_ENABLE,
        JOB_CAN_DELETE,
        JOB_CAN_CREATE_BACKUP,
        JOB_CAN_CREATE_RECOVERY,
        JOB_CAN_CREATE_REPLICA_FAILOVER,
        JOB_CAN_CREATE_REAL_TIME_REPLICA_FAILOVER,
        JOB_CAN_CREATE_FLASH_VM_BOOT,
        JOB_CAN_CREATE_BACKUP_COPY,
        JOB_CAN_CREATE_SITE_RECOVERY,
        JOB_CAN_CREATE_TAPE,
        JOB_CAN_CREATE_TAPE_RECOVERY_VM,
        JOB_CAN_CREATE_AWS,
        JOB_CAN_CREATE_VMWARE,
        JOB_CAN_CREATE_HYPER_V,
        JOB_CAN_CREATE_PHYSICAL,
        JOB_CAN_CREATE_NUTANIX,
        JOB_CAN_CREATE_OFFICE365,
        JOB_CAN_CREATE_ORACLE_DATABASE,
        JOB_CAN_CREATE_VCLOUD,
        JOB_CAN_CREATE_NAS,
        JOB_CAN_CREATE_PROXMOX,
        JOB_USE_SCHEDULE,
        JOB_USE_TRIGGER_SCHEDULE,
        JOB_USE_CBT,
        JOB_USE_COMPRESSION,
        JOB_USE_ENCRYPTION,
        JOB_USE_MALWARE_DETECTION,
        JOB_USE_THIN_DISKS,
        JOB_USE_APP_AWARE,
        JOB_USE_TRANSPORT_MODE,
        JOB_USE_LAST_N_RP,
        JOB_USE_LAST_DAYS_RP,
        JOB_USE_RUN_IMMEDIATELY,
        JOB_USE_POWER_ON_RECOVERED_VM,
        JOB_USE_GENERATE_MAC_ADDRESS,
        JOB_USE_REPORTING,
        JOB_USE_DIFFERENTIAL_DATA_TRANSFER,
        JOB_USE_BACKUP_SEEDING,
        JOB_USE_VM_SEEDING,
        JOB_USE_LU_SOURCES,
        JOB_USE_PRE_POST_ACTIONS,
        JOB_USE_LOG_TRUNCATION,
        JOB_USE_FLASH_VM_BOOT_VERIFICATION,
        JOB_USE_CALENDAR_VIEW,
        JOB_USE_POLICY,
        JOB_USE_BACKUP_FROM_STORAGE_SNAPSHOT,
        MONITORING_CAN_CREATE,
        JOB_USE_INSTALLED_VM_AGENT,
        JOB_USE_FILE_INDEXING,
        JOB_USE_BACKUP_ENCRYPTION,
        REPORT_CAN_CREATE,
        REPORT_HISTORIC_CAN_CREATE,
        REPORT_APTARE_CAN_CREATE,
        SYS_CAN_USE_CLI,
        SYS_CAN_USE_MT,
        SYS_CAN_USE_BRANDING,
        SYS_CAN_USE_VMWARE_FREE_ESX,
        SYS_CAN_VERIFY_BACKUP,
        SYS_CAN_AUTOSEND_BUNDLES,
        SYS_CAN_USE_HTTP_API,
        SYS_SUBSCRIPTION_MODE,
        SYS_CAN_SKIP_SWAP,
        SYS_CAN_SKIP_UNUSED_BLOCKS,
        SYS_CAN_SKIP_UNALLOCATED_SPACE,
        SYS_CAN_LIVE_CHAT,
        SYS_CAN_USE_AUTO_UPDATE,
        DASH_CAN_USE_GLOBAL_SEARCH,
        DASH_CAN_MASS_RUN,
        DASH_CAN_MASS_STOP,
        DASH_CAN_USE_CALENDARS,
        TENANT_CAN_CREATE,
        TENANT_CAN_CLONE,
        TENANT_CAN_EDIT,
        TENANT_CAN_DELETE,
        TENANT_CAN_ENABLE,
        RECOVERY_CAN_FLR,
        RECOVERY_CAN_OLR,
        RECOVERY_CAN_VIRTUAL_MOUNT,
        RECOVERY_CAN_EXPORT_BACKUP,
        OFFICE365_RECOVERY_CAN_OLR,
        INVENTORY_CAN_CREATE_AWS,
        INVENTORY_CAN_CREATE_WASABI,
        INVENTORY_CAN_CREATE_VMWARE,
        INVENTORY_CAN_CREATE_HYPER_V,
        INVENTORY_CAN_CREATE_PHYSICAL,
        INVENTORY_CAN_CREATE_NUTANIX,
        INVENTORY_CAN_CREATE_OFFICE365,
        INVENTORY_CAN_CREATE_ORACLE_DATABASE,
        INVENTORY_CAN_CREATE_HPE3PAR,
        INVENTORY_CAN_CREATE_HPE_NIMBLE,
        INVENTORY_CAN_CREATE_HPE_ALLETRA_9000,
        INVENTORY_CAN_CREATE_HPE_ALLETRA_5000_6000,
        INVENTORY_CAN_CREATE_HPE_PRIMERA,
        INVENTORY_CAN_CREATE_HPE_ALLETRA_MP_B10000,
        INVENTORY_CAN_CREATE_NETAPP,
        INVENTORY_CAN_CREATE_VCLOUD,
        INVENTORY_CAN_CREATE_AZURE,
        INVENTORY_CAN_CREATE_NAS,
        INVENTORY_CAN_CREATE_BACKBLAZE,
        INVENTORY_CAN_CREATE_S3_COMPATIBLE,
        INVENTORY_CAN_CREATE_PROXMOX,
        CONFIGURATION_CAN_CREATE_TAPE,
        AUTH_GUEST_CAN_CREATE,
        AUTH_ALLOW_AD_INTEGRATION,
        AUTH_ALLOW_USERS_ROLES,
        AUTH_ALLOW_ADVANCED_USERS_ROLES,
        SELF_BACKUP_CAN_START,
        TWO_FACTOR_CAN_ENABLE,
        EXTERNAL_DATABASE_CAN_USE,
        SELF_BACKUP_CAN_STOP,
        DIRECT_CONNECT_CAN_USE,
        ALLOW_CALL_TO_MOTHERSHIP,
        ALLOW_REMOTE_TENANT,
        ALLOW_ADD_MSP,
        JOB_CAN_MERGE,
        JOB_USE_PRIORITY,
        ALLOW_NEW_MSP_CONSOLE,
        SYS_CAN_AUTOSEND_PRODUCT_USAGE_DATA,
        BACKUP_REPOSITORY_ALLOW_CIFS,
        BACKUP_REPOSITORY_ALLOW_NFS,
        BACKUP_REPOSITORY_ALLOW_LOCAL,
        BACKUP_REPOSITORY_ALLOW_AWS_EBS,
        BACKUP_REPOSITORY_ALLOW_AWS_S3,
        BACKUP_REPOSITORY_ALLOW_WASABI,
        BACKUP_REPOSITORY_ALLOW_BACKBLAZE,
        BACKUP_REPOSITORY_ALLOW_DEDUPLICATION_APPLIANCE,
        BACKUP_REPOSITORY_ALLOW_START_MAINTENANCE,
        BACKUP_REPOSITORY_ALLOW_AZURE_BLOB,
        BACKUP_REPOSITORY_ALLOW_S3_COMPATIBLE,
        BACKUP_REPOSITORY_ALLOW_FEDERATED,
        JOB_USE_RANSOMWARE_PROOF_LOCAL_REPOSITORY,
        JOB_CAN_CREATE_REPLICATION,
        JOB_CAN_CREATE_REAL_TIME_REPLICATION,
        JOB_USE_BANDWIDTH_THROTTLING,
        JOB_MAX_SOURCE_COUNT,
        JOB_MAX_RP_COUNT,
        SYS_MAX_TRANSPORTER_COUNT,
        SYS_MAX_REPO_COUNT,
        SYS_MAX_TENANT_COUNT,
        VM_COUNT,
        SOCKET_COUNT,
        PROTECTED_VM_COUNT,
        EC2_INSTANCE_COUNT,
        PHYSICAL_SERVER_COUNT,
        PHYSICAL_WORKSTATION_COUNT,
        ORACLE_DATABASE_COUNT,
        EXPIRATION_DAYS,
        CHILD_TENANT_EXPIRATION_DAYS,
        MAINTENANCE_DAYS,
        SELF_BACKUP_RESTORE_LIMIT,
        OFFICE365_USER_COUNT,
        GRACE_PERIOD_DAYS,
        /**
         * These six each have their own key, distinct from VM_COUNT and SOCKET_COUNT above, so a
         * license must set them separately. Any of them left out defaults to null, like the rest.
         */
        VM_COUNT_FOR_RTR,
        SOCKET_COUNT_FOR_RTR,
        PROTECTED_VM_COUNT_FOR_RTR,
        VM_COUNT_FOR_MONITORING,
        SOCKET_COUNT_FOR_MONITORING,
        TOTAL_NAS_SIZE,
        /**
         * Like EXPIRATION_DATE and CHILD_TENANT_EXPIRATION_DATE below, it has a null default, so a
         * license that leaves it out has no such date. Among these constants, only
         * MAINTENANCE_MODE gets a value by default.
         */
        MAINTENANCE_END_DATE,
        /**
         * The only constant built with the one-argument constructor. For a license without this
         * property, getDefaultValue returns "NONE", the name of MAINTENANCE_MODE.NONE, which means
         * no maintenance end.
         */
        MAINTENANCE_MODE("NONE"),
        EXPIRATION_DATE,
        CHILD_TENANT_EXPIRATION_DATE,
        TARGET_LIMIT_MODE,
        ACTIVITY_CAN_START,
        ACTIVITY_CAN_STOP,
        ACTIVITY_CAN_REMOVE;

        /**
         * Final and set once by the constructor, so each constant's default stays fixed for the
         * life of the program.
         */
        private final String defaultValue;

        /**
         * Delegates to the one-argument constructor with null, which gives every constant but
         * MAINTENANCE_MODE a null default.
         */
        PROPERTY() {
            this(null);
        }

        /**
         * Enum constructors are implicitly private, so a default can only be given in the constant
         * list above.
         */
        PROPERTY(String defaultValue) {
            this.defaultValue = defaultValue;
        }

        /**
         * The value, as license text, that applies when a license leaves this property out; null
         * when there is none.
         */
        public String getDefaultValue() {
            return defaultValue;
        }
    }
}
