/*
 * The outcome of a plugin call, as implemented by ExtendedCallResultImpl. RESULT says whether the
 * call was OK, FAILED or STOPPED. REASON refines a failure, and the event carries what the plugin
 * raised.
 */
package com.company.product.api.plugin.misc.call;

import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;

/**
 * Outcome of a plugin call: the result, whether the call may be retried, why it failed and the
 * event the plugin raised about it.
 */
public interface ExtendedCallResult {

    enum RESULT {
        OK,
        FAILED,
        STOPPED
    }

    /**
     * NONE is the reason that succeeded() and stopped() in ExtendedCallResultImpl always use.
     */
    enum REASON {
        NONE,
        GENERIC_TRANSPORTER_ERROR,
        HYPERVISOR_DIFFERENTIAL_ERROR,
        SOURCE_DISK_MISSING,
        INCOMPLETE_BACKUP,
        INCOMPLETE_BACKUP_WITH_FULL,
        INCOMPLETE_BACKUP_WITH_WRITE_PROTECTED,
        INCOMPLETE_BACKUP_WITH_DEVICE_BUSY
    }

    RESULT getResult();

    boolean canRetry();

    ReasonInfo getReasonInfo();

    PluginEventHolder getEvent();

    /**
     * The reason of a failure and the exception behind it, either of which may be null.
     */
    class ReasonInfo {

        /**
         * Both fields are final, so a ReasonInfo never changes once built.
         */
        private final REASON reason;
        private final Throwable exception;

        public ReasonInfo(REASON reason, Throwable exception) {
            this.reason = reason;
            this.exception = exception;
        }

        public REASON getReason() {
            return reason;
        }

        public Throwable getException() {
            return exception;
        }
    }
}
