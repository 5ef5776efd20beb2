/*
 * Groups the two enums used by real-time replication. COMMAND gives each command a fixed string
 * that getValue returns. ERROR gives each failure a stable number from 1 to 23, with OTHER last.
 */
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

        /**
         * Changing this text changes the security token built from it.
         */
        private final String value;

        COMMAND(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * An error that an endpoint or the client reports; the code is the number shown to the user
     * with the generic error.
     */
    public enum ERROR {
        /**
         * The codes run from 1 to 23 in declaration order but are stored explicitly, so reordering
         * the constants keeps each code. A new error needs a new, unused number.
         */
        CONNECTION_ERROR(1),
        CONNECTION_REFUSED(2),
        CONNECTION_TIMEOUT(3),
        LOST_CONNECTION(4),
        NO_RESPONSE(5),
        AUTHENTICATION_FAILED(6),
        CERTIFICATE_CHANGED(7),
        CERTIFICATE_EXPIRED(8),
        UNKNOWN_SESSION_ID(9),
        NO_MOR_ID_ON_HOST(10),
        NO_JOURNAL_DISKS(11),
        CANNOT_OPEN_JOURNAL_DISKS(12),
        CANNOT_MANIPULATE_JOURNAL_DISKS(13),
        DETACHED_IOFILTER_POLICY(14),
        JOURNAL_SIZE_LIMIT_REACHED(15),
        DATA_STORED_EXCEEDS_LIMIT(16),
        DATASTORE_REPLICA_VM_EXCEEDS_LIMIT(17),
        SOURCE_CACHE_EXCEEDS_LIMIT(18),
        NOT_WRITE_IO_DATA_TO_SOURCE_CACHE(19),
        TIME_SOURCE_BEHINDS_TARGET(20),
        API_ERRCODE_SCSI_CONTROLLER_LIMIT_REACHED(21),
        WAITING_FOR_RETRY(22),
        OTHER(23);

        /**
         * There is no lookup from a code back to its constant, so a caller has to scan values().
         */
        private final int code;

        ERROR(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
