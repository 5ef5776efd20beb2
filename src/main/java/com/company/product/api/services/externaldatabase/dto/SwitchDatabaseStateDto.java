/*
 * Reports a database switch or migration: type tells which one it is, and state gives its stage.
 * progress is boxed and may be null, and failureReason carries text for a failure.
 */
package com.company.product.api.services.externaldatabase.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Where a switch or migration of the database stands.
 */
@Data
@Accessors(chain = true)
public class SwitchDatabaseStateDto {

    private TYPE type;
    private STATE state;
    private String failureReason;
    private Integer progress;

    public enum STATE {
        ABSENT,
        RUNNING,
        FAILED,
        SUCCEEDED
    }

    public enum TYPE {
        SWITCH,
        MIGRATE
    }
}
