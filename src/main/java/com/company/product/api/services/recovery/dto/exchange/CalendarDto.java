/*
 * Lists a calendar entry among recoverable items, adding the organizer, times, flags and place to
 * the base fields. Chained setters for these fields return CalendarDto.
 */
package com.company.product.api.services.recovery.dto.exchange;

import com.company.product.api.services.recovery.dto.RecoverableItemDto;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A meeting or appointment of Exchange; its name is the subject.
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class CalendarDto extends RecoverableItemDto {

    /**
     * A separate enum from the IMPORTANCE types of EmailDto and DefaultDto, so values must be
     * mapped by name, not assigned across.
     */
    public enum IMPORTANCE {
        LOW,
        NORMAL,
        HIGH
    }

    private String organizer;

    private DateTime timestamp;

    private boolean attachments;

    private IMPORTANCE importance;

    private boolean flagged;

    private boolean reminder;

    private DateTime start;

    private DateTime end;

    private String location;

    private String attendees;

    private String categories;

    /**
     * Sets only the calendar fields. Base fields such as uuid and name, which holds the subject,
     * must be set afterwards through the inherited setters.
     */
    public CalendarDto(String organizer, DateTime timestamp, boolean attachments, IMPORTANCE importance, boolean flagged,
                       boolean reminder, DateTime start, DateTime end, String location, String attendees, String categories) {
        this.organizer = organizer;
        this.timestamp = timestamp;
        this.attachments = attachments;
        this.importance = importance;
        this.flagged = flagged;
        this.reminder = reminder;
        this.start = start;
        this.end = end;
        this.location = location;
        this.attendees = attendees;
        this.categories = categories;
    }
}
