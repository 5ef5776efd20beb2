/*
 * Mutable snapshot of the self backup or restore: its state, its mode, any failure reason and the
 * listener that follows its progress. Lombok adds getters and chaining setters.
 */
package com.company.product.services.selfbackup.core.dto;

import com.company.product.services.core.progress.ProgressListener;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What the self backup or restore is doing now: ABSENT until one runs, then RUNNING and finally
 * one of the terminal states, with the reason of a failure.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SelfBackupState {

    public enum STATE {
        ABSENT,
        RUNNING,
        STOPPED,
        FAILED,
        SUCCEEDED;

        /**
         * A finished run: stopped, failed or succeeded.
         */
        public boolean isTerminal() {
            return this == STOPPED || this == FAILED || this == SUCCEEDED;
        }
    }

    public enum MODE {
        BACKUP,
        RESTORE
    }

    /**
     * Starts at ABSENT so a fresh holder reads as nothing having run. The mode stays null until it
     * is set.
     */
    private STATE state = STATE.ABSENT;
    private MODE mode;
    private String failureReason;
    private ProgressListener progressListener;

    public SelfBackupState() {
    }

    /**
     * Copies field by field. The progress listener reference is shared, so the copy and the
     * original report to the same listener.
     */
    public SelfBackupState(SelfBackupState other) {
        this.state = other.state;
        this.mode = other.mode;
        this.failureReason = other.failureReason;
        this.progressListener = other.progressListener;
    }
}
