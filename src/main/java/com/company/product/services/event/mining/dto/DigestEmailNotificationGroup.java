/*
 * Names one group of digest items, kept in a list that starts empty, and orders groups by name so
 * they can be sorted.
 */
package com.company.product.services.event.mining.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The events of a digest email about one item, one job, or the system.
 */
@Data
@Accessors(chain = true)
public class DigestEmailNotificationGroup implements Comparable<DigestEmailNotificationGroup> {

    private String notificationGroupName;
    private List<DigestEmailNotificationItem> digestEmailNotificationItems = new ArrayList<>();

    /**
     * By name, ignoring case; a group without a name comes last.
     */
    @Override
    public int compareTo(DigestEmailNotificationGroup other) {
        // When either name is null, a null name sorts after any named group and two nulls tie;
        // e.g. comparing a null name with "Jobs" gives 1.
        if (notificationGroupName == null || other.notificationGroupName == null) {
            return notificationGroupName == null ? (other.notificationGroupName == null ? 0 : 1) : -1;
        }
        // Case is ignored, so "alpha" sorts before "Beta", and "JOB" and "job" compare as 0.
        return String.CASE_INSENSITIVE_ORDER.compare(notificationGroupName, other.notificationGroupName);
    }
}
