/*
 * Holds one digest line (its date, title and description) and orders lines by date.
 */
package com.company.product.services.event.mining.dto;

import org.joda.time.DateTime;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * One event of a digest email. Items sort newest first (those without a date last), so the note
 * on omitted older messages follows them.
 */
@Data
@Accessors(chain = true)
public class DigestEmailNotificationItem implements Comparable<DigestEmailNotificationItem> {

    private DateTime notificationDate;
    private String title;
    private String description;

    /**
     * A null date sorts after any dated item, and two nulls tie.
     */
    @Override
    public int compareTo(DigestEmailNotificationItem other) {
        if (notificationDate == null || other.notificationDate == null) {
            return notificationDate == null ? (other.notificationDate == null ? 0 : 1) : -1;
        }
        // The arguments are swapped to get descending order: this at 10:00 against other at 11:00
        // gives a positive result, so the 11:00 item comes first.
        return other.notificationDate.compareTo(notificationDate);
    }
}
