/*
 * Lombok data holder of an export's progress, with setters that return the object for chaining. It
 * starts ABSENT, with no file and no reason.
 */
package com.company.product.services.util.maintenance.core.model;

import java.io.File;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Where the making of an export bundle is: the bundle file once made, and why it failed.
 */
@Data
@Accessors(chain = true)
public class ExportState {

    public enum STATE {
        ABSENT,
        RUNNING,
        SUCCEEDED,
        FAILED
    }

    /**
     * ABSENT until a setter changes it; the class enforces no order of states.
     */
    private STATE state = STATE.ABSENT;
    private String failureReason;
    private File exportBundle;
}
