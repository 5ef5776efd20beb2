/*
 * Describes one support bundle as listed to the client: its lifecycle state, whether it was
 * dismissed, its target, whether it was sent, and the errors met as SupportBundleErrorDto entries.
 */
package com.company.product.api.services.support.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A support bundle: its state, where it went and the errors met.
 */
@Data
@Accessors(chain = true)
public class SupportBundleDto {

    public enum STATE {
        RUNNING,
        SUCCEEDED,
        FAILED
    }

    public enum DISMISS_STATE {
        NOT_DISMISSED,
        DISMISSED
    }

    /**
     * Has CALL_HOME_SCHEDULED and no FILE, unlike CreateSupportBundleCommand.TARGET.
     */
    public enum TARGET {
        NONE,
        EMAIL,
        AUTO,
        CALL_HOME_SCHEDULED
    }

    private Long id;

    private STATE state;

    private DISMISS_STATE dismissState;

    private TARGET target;

    private DateTime added;

    /**
     * Time since the bundle was added, as a text.
     */
    private Long addedRelative;

    private String description;

    private Boolean sent;

    private String name;

    private Long size;

    private List<SupportBundleErrorDto> errors;
}
