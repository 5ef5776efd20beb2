/*
 * Pairs one STATE value with an optional failure text; both stay null until set through the
 * chained setters.
 */
package com.company.product.api.services.maintenance.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * State of the system export.
 */
@Data
@Accessors(chain = true)
public class ExportStateDto {

    public enum STATE {
        ABSENT,
        RUNNING,
        FAILED,
        SUCCEEDED
    }

    private STATE state;

    private String failureReason;
}
