/*
 * Mirrors ExportStateDto with an added file name; its STATE enum is a separate type and adds
 * PREPARED, which the export enum lacks.
 */
package com.company.product.api.services.maintenance.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * State of the system import, with the name of the attached export bundle.
 */
@Data
@Accessors(chain = true)
public class ImportStateDto {

    public enum STATE {
        ABSENT,
        PREPARED,
        RUNNING,
        FAILED,
        SUCCEEDED
    }

    private STATE state;

    private String failureReason;

    private String fileName;
}
