/*
 * Holds the details read for one calendar entry. Equality skips the superclass, which declares no
 * fields, and the all-arguments constructor takes all twelve fields in declaration order.
 */
package com.company.product.api.services.recovery.dto.exchange;

import com.company.product.api.services.recovery.dto.OlrExtendedInfoDto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.joda.time.DateTime;

/**
 * The details of a meeting or appointment: its time, place, attendees, body and attachments.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class CalendarExtendedInfoDto extends OlrExtendedInfoDto {

    /**
     * Format of the body.
     */
    public enum TYPE {
        PLAIN,
        RTF,
        HTML,
        OTHER
    }

    private DateTime start;

    private DateTime end;

    private String location;

    private String attendees;

    private EmailAttachmentDto[] attachments;

    /**
     * Distinct from the same-named TYPE enums of the mail and default details, so values convert
     * by name only.
     */
    private TYPE type;

    private String body;

    private String bodyAlternative;

    private RecipientInfoDto[] recipients;

    private String[] categories;

    private String remindMe;

    private String calendar;
}
