/*
 * Describes one user session, whose type is one of five kinds. durationSeconds is a plain int that
 * defaults to 0. The all-arguments constructor follows field order: uuid, type, savepointUuid,
 * durationSeconds, targetInfo.
 */
package com.company.product.api.services.recovery.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A recovery session of the user: its kind, savepoint, age in seconds and, for an agent session,
 * the machine it runs on.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SessionInfoDto {

    public enum TYPE {
        FLR,
        AGENT,
        DISK_MOUNT,
        VIRTUAL_MOUNT,
        OFFICE_365
    }

    private String uuid;

    private TYPE type;

    private String savepointUuid;

    private int durationSeconds;

    private TargetInfoDto targetInfo;
}
