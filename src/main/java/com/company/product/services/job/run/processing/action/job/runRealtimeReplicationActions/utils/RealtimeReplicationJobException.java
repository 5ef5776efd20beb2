/*
 * Signals a failed real-time replication step and records whether the failure came from the
 * replication service. Service failures store the response's error value; failures found by the
 * job store null there. Callers can therefore tell the two kinds apart with getApiError.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils;

import com.company.product.api.plugin.features.realtime.replication.call.RealtimeReplicationResponse;
import com.company.product.api.plugin.features.realtime.replication.Constants;

/**
 * Raised when a real-time replication step fails; when the failure came back from the replication
 * service, the service's error is kept with it.
 */
public class RealtimeReplicationJobException extends Exception {

    /**
     * Set once in every constructor and null for every failure the job raises itself, so a
     * non-null value always means a service response was given and carried an error.
     */
    private final Constants.ERROR apiError;

    /**
     * A failure answered by the replication service.
     */
    public RealtimeReplicationJobException(RealtimeReplicationResponse response, String message) {
        super(message);
        // A null response is accepted: the error stays null, so this constructor then behaves like
        // a job-side failure.
        this.apiError = response == null ? null : response.getError();
    }

    /**
     * A failure answered by the replication service, told by the service's own message.
     */
    public RealtimeReplicationJobException(RealtimeReplicationResponse response) {
        // The message comes from the response itself; with a null response both the message and
        // the error end up null instead of throwing.
        this(response, response == null ? null : response.getErrorMessage());
    }

    /**
     * A failure found by the job itself; the reason is added to the message.
     */
    public RealtimeReplicationJobException(String message, String reason) {
        // With reason "timeout" and message "Start failed", the text becomes "Start failed:
        // timeout"; a null reason leaves the message as given. A null message with a reason gives
        // "null: timeout" through string concatenation.
        super(reason == null ? message : message + ": " + reason);
        this.apiError = null;
    }

    /**
     * A failure found by the job itself, caused by the given throwable.
     */
    public RealtimeReplicationJobException(String message, String reason, Throwable cause) {
        // Builds the text the same way as the two-string constructor and keeps the throwable as
        // the cause, so the original stack trace stays attached.
        super(reason == null ? message : message + ": " + reason, cause);
        this.apiError = null;
    }

    /**
     * The replication service's error, or null when the failure did not come from it.
     */
    public Constants.ERROR getApiError() {
        // Returns null for every job-side failure, so callers must check for null before reading a
        // service error from it.
        return apiError;
    }
}
