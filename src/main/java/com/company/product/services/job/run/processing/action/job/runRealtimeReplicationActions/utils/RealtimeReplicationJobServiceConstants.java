/*
 * Holds string, file name, count and version constants for the real-time replication job code in
 * this package.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils;

/**
 * Package-private, so only classes in the same package can reach these values.
 */
class RealtimeReplicationJobServiceConstants {

    public static final String INTERNAL_ERROR = "Internal error";
    public static final String REFERENCE_POINT_PREFIX = "Reference point";
    public static final String RECOVERY_POINT_PREFIX = "Recovery point";

    public static final String JOURNAL_VMDK = "journal.vmdk";
    public static final String BLOCK_VMDK = "block.vmdk";
    public static final String FRAME_VMDK = "frame.vmdk";
    public static final String INDEX_VMDK = "index.vmdk";
    public static final String CONFIG_FILES_VM_PATH_NAME = "config.files.vmPathName";

    public static final int MAX_SNAPSHOT = 32;
    public static final int MAX_SCSI_CONTROLLERS = 4;
    public static final int REQUIRED_SCSI_DEVICE_COUNT_FOR_REPLICA = 4;

    public static final String IOFILTER_VERSION_SUPPORT_SSL = "11.1.0";

}
