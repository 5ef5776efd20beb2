/*
 * Event holder with chained setters: an int id, a title, start and end dates, a colour state, a
 * target vid and sub-vid, and a TYPE that names the job or maintenance kind.
 */
package com.company.product.api.services.calendar.dto;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * An event of the calendar: a past, running or scheduled run of a job or of another planned task.
 * Its id is the event's 1-based position in the answer.
 */
@Data
@Accessors(chain = true)
public class CalendarEventDto {

    private int id;
    private String title;
    private DateTime startDate;
    private DateTime endDate;
    /**
     * Boxed flag telling whether endDate is an actual end; it may be null when unset, and then
     * reading it as a boolean throws.
     */
    private Boolean hasActualEndDate;
    private COLOR_ID colorId;
    private String targetVid;
    private String targetSubVid;
    private TYPE type;

    public enum COLOR_ID {
        ENABLED,
        DISABLED,
        SUCCEEDED,
        FAILED,
        STOPPED,
        RUNNING,
        SKIPPED
    }

    public enum TYPE {
        JOB,
        AUTO_UPDATE,
        SELF_BACKUP,
        BR_SELF_HEAL,
        BR_SPACE_RECLAIM,
        BR_BACKUP_VERIFICATION
    }
}
