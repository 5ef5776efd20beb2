/*
 * Lombok data class with chained setters; state gives the overall stage, updatingState the step
 * inside a product update, and the boxed counters may be null.
 */
package com.company.product.api.services.autoupdate.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Where the product update stands: its state and step, why it failed, its progress and how many
 * transporters are updated.
 */
@Data
@Accessors(chain = true)
public class AutoUpdateStateDto {

    private STATE state;
    private UPDATING_STATE updatingState;
    private String failureReason;
    private Integer progress;
    private Long executionId;
    private Integer transporterUpdatedCount;
    private Integer transporterTotal;

    /**
     * Constants are declared in the order of a full run, from ABSENT through download and product
     * update to remote transporters and COMPLETED, with a failure value for each stage; ordinal()
     * follows this declaration order.
     */
    public enum STATE {
        ABSENT,
        DOWNLOADING,
        DOWNLOAD_FAILED,
        DOWNLOAD_SUCCEEDED,
        UPDATE_SCHEDULED,
        UPDATING_PRODUCT,
        UPDATE_PRODUCT_FAILED,
        UPDATE_PRODUCT_SUCCEEDED,
        UPDATING_REMOTE_TRANSPORTERS,
        COMPLETED
    }

    /**
     * The steps of an update in their declared order; NONE is the first constant.
     */
    public enum UPDATING_STATE {
        NONE,
        STOP_RUNNING_ACTIVITIES,
        RUN_SELF_BACKUP,
        EXECUTE_UPDATER_SCRIPT,
        EXECUTE_UPDATER_SCRIPT_SUCCESS
    }
}
