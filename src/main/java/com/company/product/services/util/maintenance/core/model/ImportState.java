/*
 * Lombok data holder of an import's progress, with chaining setters. It starts ABSENT, with no
 * file, no reason and no reset.
 */
package com.company.product.services.util.maintenance.core.model;

import java.io.File;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Where the import of an export bundle is: the bundle file, and why it failed.
 */
@Data
@Accessors(chain = true)
public class ImportState {

    public enum STATE {
        ABSENT,
        /**
         * Lies between ABSENT and RUNNING; ExportState has no such step.
         */
        PREPARED,
        RUNNING,
        SUCCEEDED,
        FAILED
    }

    private STATE state = STATE.ABSENT;
    private String failureReason;
    private File exportBundle;
    /**
     * Whether the custom states of the jobs are reset after the import.
     */
    private boolean resetCustomState;
}
