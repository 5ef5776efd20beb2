/*
 * Pairs the kind of run, backup or restore, with its progress state and a free-text failure
 * reason; all three are null until set.
 */
package com.company.product.api.services.selfbackup.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * State of the running or last self backup or restore.
 */
@Data
@Accessors(chain = true)
public class SelfBackupStateDto {

    public enum MODE {
        BACKUP,
        RESTORE
    }

    public enum STATE {
        ABSENT,
        RUNNING,
        STOPPED,
        FAILED,
        SUCCEEDED
    }

    private MODE mode;

    private STATE state;

    private String failureReason;
}
