/*
 * Gathers the fixed values of backup export: two transporter-load timings and the enums for
 * format, location, export type and operation status. The private constructor keeps the class
 * static-only.
 */
package com.company.product.services.exportbackup;

/**
 * Constants of backup export.
 */
public final class ExportBackupConstants {

    /** Seconds an export waits for its transporter to take the load. */
    public static final int TRANSPORTER_LOAD_SECONDS_TIME_OUT = 60 * 60;
    /** Milliseconds between checks for a free running-load slot. */
    public static final long TRANSPORTER_LOAD_WAIT_AVAILABLE = 5000;

    /** The disk format an export writes. */
    public enum FORMAT {
        VMDK
    }

    /** Where an export writes. */
    public enum LOCATION {
        LOCAL,
        CIFS,
        NFS
    }

    /** Whether whole backups or files of backups are exported. */
    public enum EXPORT_TYPE {
        BACKUP_EXPORT,
        FILE_EXPORT
    }

    /** How an export operation ended. */
    public enum OPERATION_STATUS {
        /**
         * The finished events build message keys from name().toLowerCase(), so renaming a constant
         * changes its key, e.g. FAILED leads to a key ending in failed.text.
         */
        COMPLETED,
        FAILED,
        STOPPED
    }

    private ExportBackupConstants() {
    }
}
