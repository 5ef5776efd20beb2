/*
 * Holds the plugin-side enums of the transporter feature, including its logging levels and the
 * reasons a transporter connection can fail.
 */
package com.company.product.api.plugin.features.transporter;

/**
 * Constants of the plugin transporter feature. The enums keep the names of their product
 * counterparts, which they are converted to by name.
 */
public class TransporterConstants {

    /**
     * Chooses between automatic logging and debug logging for a transporter.
     */
    public enum LOGGING_LEVEL {AUTO, DEBUG}

    /**
     * Why a transporter could not be reached or trusted.
     */
    public enum TRANSPORTER_CONNECTION_ERROR {
        /**
         * Since values are converted to product enums by name, renaming a constant breaks that
         * conversion, while reordering them does not.
         */
        OTHER,
        HOST_UNREACHABLE,
        CONNECTION_REFUSED,
        RESPONSE_ABSENT,
        CERTIFICATE_NOT_YET_VALID,
        CERTIFICATE_EXPIRED,
        CA_CERTIFICATE_ABSENT,
        CERTIFICATE_CHAIN_FORGED,
        CERTIFICATE_FORGED,
        CONNECTION_NOT_SECURE,
        TRANSPORTER_PROXY_TIMEOUT,
        TRANSPORTER_PROXY_DISCONNECT,
        TRANSPORTER_PROXY_NOT_SECURE,
        TRANSPORTER_PROXY_INACCESSIBLE,
        TRANSPORTER_PROXY_FAIL_AUTHENTICATION,
        CERTIFICATE_CHANGED,
        OUT_OF_DATE,
        NO_INSTALLED_VM_AGENT,
        NEWER_VERSION,
        ID_ALREADY_EXISTED
    }
}
