package com.company.product.api.plugin.features.realtime.replication;

/**
 * Constants of real-time replication: the commands that need a security token, and the errors the
 * I/O filter daemon and the journal service report.
 */
public class Constants {

    /**
     * A command whose security token is made from the transporter's key and the command's value.
     */
    public enum COMMAND {
        PREPARE_TEST_FAILOVER("prepareTestFailover"),
        CLEANUP_TEST_FAILOVER("cleanupTestFailover"),
        STOP_DATA_CAPTURE("stopDataCapture");

        private final String value;

        COMMAND(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum ERROR {
        CONNECTION_ERROR,
        CONNECTION_REFUSED,
        CONNECTION_TIMEOUT,
        LOST_CONNECTION,
        NO_RESPONSE,
        AUTHENTICATION_FAILED,
        UNKNOWN_SESSION_ID,
        NO_MOR_ID_ON_HOST,
        NO_JOURNAL_DISKS,
        CANNOT_OPEN_JOURNAL_DISKS,
        CANNOT_MANIPULATE_JOURNAL_DISKS,
        DETACHED_IOFILTER_POLICY,
        JOURNAL_SIZE_LIMIT_REACHED,
        DATA_STORED_EXCEEDS_LIMIT,
        DATASTORE_REPLICA_VM_EXCEEDS_LIMIT,
        SOURCE_CACHE_EXCEEDS_LIMIT,
        NOT_WRITE_IO_DATA_TO_SOURCE_CACHE,
        TIME_SOURCE_BEHINDS_TARGET,
        OTHER
    }
}
