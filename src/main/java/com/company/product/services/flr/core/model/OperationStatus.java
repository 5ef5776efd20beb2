/*
 * Builds a read-only snapshot of an operation for status queries. It copies each field once at
 * construction and maps the four internal states onto the API's status values. It never changes
 * after that.
 */
package com.company.product.services.flr.core.model;

import com.company.product.services.flr.FlrConstants;

/**
 * A copy of an operation's state for the API, taken under the session's lock: running until it
 * succeeds (completed) or fails (failed, or stopped when it was asked to stop).
 */
public class OperationStatus {

    private final String operationId;
    private final FlrConstants.OPERATION_STATUS state;
    private final String reason;
    private final String reasonHint;
    private final Integer progress;
    private final Integer found;

    /**
     * Each getter is read separately, so the copy is consistent only when the caller holds the
     * session's lock, as the class comment requires.
     */
    public OperationStatus(ItemRecoveryOperation operation) {
        this.operationId = operation.getId();
        this.state = toStatus(operation);
        this.reason = operation.getReason();
        this.reasonHint = operation.getReasonHint();
        this.progress = operation.getProgress();
        this.found = operation.getFound();
    }

    /**
     * Maps NEW and STARTED to RUNNING, SUCCEEDED to COMPLETED, and FAILED to STOPPED or FAILED.
     */
    private static FlrConstants.OPERATION_STATUS toStatus(ItemRecoveryOperation operation) {
        switch (operation.getState()) {
            case SUCCEEDED:
                return FlrConstants.OPERATION_STATUS.COMPLETED;
            case FAILED:
                // Example: a FAILED operation whose request has isStop set reports STOPPED; one
                // with no request, or with a request that is not a stop, reports FAILED.
                return operation.getRequest() != null && operation.getRequest().isStop()
                        ? FlrConstants.OPERATION_STATUS.STOPPED : FlrConstants.OPERATION_STATUS.FAILED;
            default:
                return FlrConstants.OPERATION_STATUS.RUNNING;
        }
    }

    public String getOperationId() {
        return operationId;
    }

    public FlrConstants.OPERATION_STATUS getState() {
        return state;
    }

    public String getReason() {
        return reason;
    }

    public String getReasonHint() {
        return reasonHint;
    }

    public Integer getProgress() {
        return progress;
    }

    public Integer getFound() {
        return found;
    }
}
