/*
 * A read-only row for one open session, with Lombok getters, an all-field constructor and
 * toString.
 */
package com.company.product.services.rts.util;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * One open recovery session as listed for its user: how long it has run and, for agent sessions,
 * the machine it works on.
 */
@Getter
@AllArgsConstructor
@ToString
public class SessionInfo {

    /**
     * The kinds of session a listing can hold.
     */
    public enum TYPE {
        FLR,
        AGENT,
        DISK_MOUNT,
        VIRTUAL_MOUNT,
        OFFICE_365
    }

    private final String uuid;

    private final TYPE type;

    private final String savepointUuid;

    private final int durationSeconds;

    private final TargetInfo targetInfo;
}
