/*
 * Holds the event enumerations: SOURCE names the area an event comes from, and ACTIVITY names the
 * kind of work it relates to. SOURCE_VALUES caches the SOURCE array.
 */
package com.company.product.services.event;

public final class EventConstants {

    private EventConstants() {
    }

    /**
     * Events origin areas
     */
    public enum SOURCE {
        /**
         * EventFilter.castValue turns a source name into its ordinal for filtering, so the
         * position of each constant matters. DEFAULT is 0 and AUTH is 1, and reordering constants
         * or inserting one in the middle shifts those numbers.
         */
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

    /**
     * Events activity types
     */
    public enum ACTIVITY {
        NONE,
        REPLICATION,
        BACKUP,
        FLASH_BOOT,
        VM_VERIFICATION,
        RECOVER_BACKUP,
        RECOVER_VM,
        BACKUP_COPY,
        EXCHANGE_LOG_TRUNCATION,
        SQL_LOG_TRUNCATION,
        SITE_RECOVERY,
        FAILOVER,
        FAILBACK,
        RECOVER_BACKUP_FROM_TAPE_TO_REPO,
        RECOVER_BACKUP_FROM_TAPE_TO_VM,
        REAL_TIME_REPLICATION,
        REAL_TIME_REPLICA_FAILOVER,
        BACKUP_REPO_MIGRATION,
        FILE_LEVEL
    }

    /**
     * Built once at class load, so callers can index by ordinal without the fresh array copy that
     * values() makes on each call.
     */
    public static SOURCE[] SOURCE_VALUES = SOURCE.values();
}
