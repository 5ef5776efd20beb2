/*
 * Holds a digest email's alarm and notification counts, an optional system group, and job and item
 * group lists that start as empty lists. isEmptyNotificationAndAlarm looks only at the two counts,
 * so an info whose groups were filled while both counts are still zero reads as empty.
 */
package com.company.product.services.event.mining.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The content of a digest email: its events grouped by item, by job and for the system.
 */
@Data
@Accessors(chain = true)
public class DigestEmailInfo {

    private int numberOfAlarms;
    private int numberOfNotifications;
    /**
     * How many more events there were than the email holds.
     */
    private Integer olderMessagesOmitted;
    private DigestEmailNotificationGroup systemDigestEmailNotificationGroup;
    private List<DigestEmailNotificationGroup> jobDigestEmailNotificationGroups = new ArrayList<>();
    private List<DigestEmailNotificationGroup> itemDigestEmailNotificationGroups = new ArrayList<>();

    /**
     * True when there is neither an alarm nor a notification.
     */
    public boolean isEmptyNotificationAndAlarm() {
        return numberOfAlarms == 0 && numberOfNotifications == 0;
    }
}
