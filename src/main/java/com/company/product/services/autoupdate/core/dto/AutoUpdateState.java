/*
 * Describes the auto-update's progress as a mutable bean whose Lombok setters return the object
 * for chaining. A new instance starts at ABSENT and NONE with every other field null. The copy
 * constructor lets callers hand out a snapshot that later setter calls on the original do not
 * change.
 */
package com.company.product.services.autoupdate.core.dto;

import com.company.product.services.core.progress.ProgressListener;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Where the automatic update stands: its state, the step of a running product update, why it
 * failed, its progress, and the run and transporter counts it reports.
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class AutoUpdateState {

    public enum STATE {
        ABSENT,
        DOWNLOADING,
        DOWNLOAD_FAILED,
        DOWNLOAD_SUCCEEDED,
        UPDATE_SCHEDULED,
        UPDATING_PRODUCT,
        UPDATE_PRODUCT_FAILED,
        UPDATE_PRODUCT_SUCCEEDED,
        UPDATING_REMOTE_TRANSPORTERS,
        COMPLETED;

        /** Whether an operation of the update is under way. */
        public boolean isRunning() {
            // ABSENT, DOWNLOAD_SUCCEEDED, UPDATE_SCHEDULED and UPDATE_PRODUCT_SUCCEEDED are
            // neither running nor terminal.
            return this == DOWNLOADING || this == UPDATING_PRODUCT || this == UPDATING_REMOTE_TRANSPORTERS;
        }

        /** Whether the update ended and its outcome may be dismissed. */
        public boolean isTerminal() {
            // Disjoint from isRunning. UPDATE_PRODUCT_SUCCEEDED is not terminal, so its outcome
            // cannot be dismissed through this check.
            return this == DOWNLOAD_FAILED || this == UPDATE_PRODUCT_FAILED || this == COMPLETED;
        }
    }

    /**
     * Refines the product-update step; a new state starts at NONE.
     */
    public enum UPDATING_STATE {
        NONE,
        STOP_RUNNING_ACTIVITIES,
        RUN_SELF_BACKUP,
        EXECUTE_UPDATER_SCRIPT,
        EXECUTE_UPDATER_SCRIPT_SUCCESS
    }

    private STATE state = STATE.ABSENT;
    private UPDATING_STATE updatingState = UPDATING_STATE.NONE;
    private String failureReason;
    private ProgressListener progressListener;
    /**
     * The execution id and both transporter counts stay null until set, so readers must allow for
     * null; showing 3 of 5 needs both counts set.
     */
    private Long executionId;
    private Integer transporterUpdatedCount;
    private Integer transporterTotal;

    /**
     * A copy of the other state; the progress listener is shared.
     */
    public AutoUpdateState(AutoUpdateState other) {
        this.state = other.state;
        this.updatingState = other.updatingState;
        this.failureReason = other.failureReason;
        this.progressListener = other.progressListener;
        this.executionId = other.executionId;
        this.transporterUpdatedCount = other.transporterUpdatedCount;
        this.transporterTotal = other.transporterTotal;
    }
}
