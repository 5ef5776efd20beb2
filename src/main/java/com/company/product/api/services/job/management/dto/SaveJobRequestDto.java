/*
 * Wraps the JobDto to save and a SAVE_ORIGIN naming the UI view or operation the save came from.
 * The origin is null when unset.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A job to save and where the save comes from.
 */
@Data
@Accessors(chain = true)
public class SaveJobRequestDto {

    private JobDto job;
    private SAVE_ORIGIN origin;

    public enum SAVE_ORIGIN {
        NONE,
        UI_MINI_EDITOR,
        UI_CALENDAR_VIEW,
        CHANGE_DESTINATION_BULK,
        CLONE,
        SAVE_SLOT
    }
}
