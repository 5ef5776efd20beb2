/*
 * Holds the mail settings as boxed values, so any flag may be null. Through hasRecipients, isValid
 * checks that every kind of mail switched on has a recipient list. A null flag counts as off,
 * because each flag is compared with Boolean.TRUE.equals.
 */
package com.company.product.api.services.reporting.dto;

import com.company.product.api.services.schedule.dto.ScheduleDto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * What the product mails, to whom and when: alarms and notifications, job reports and the
 * scheduled reports.
 */
@Data
@Accessors(chain = true)
public class ReportingSettingsDto {

    private Boolean sendErrors;

    private Boolean sendWarnings;

    private String alarmsAndNotificationsRecipientList;

    private Boolean limitEmailNotification;

    private Integer emailNotificationFrequency;

    private Integer notificationsPerHour;

    private Boolean attachPdf;

    private Boolean attachCsv;

    private Boolean sendJobReports;

    private String jobRecipientList;

    private Boolean sendScheduledOverviewReports;

    private String scheduledOverviewRecipientList;

    private Boolean sendScheduledProtectionCoverageReports;

    private String scheduledProtectionCoverageRecipientList;

    private Boolean sendScheduledFailedItemProtectionReports;

    private String scheduledFailedItemProtectionRecipientList;

    private Integer failedItemProtectionPriorTime;

    private String failedItemProtectionTypeTime;

    /**
     * When the scheduled reports are sent.
     */
    private ScheduleDto schedule;

    /**
     * True when every kind of mail that is switched on has recipients.
     */
    public boolean isValid() {
        // Errors and warnings share one list, so that list is needed when either is on. For
        // example, sendWarnings TRUE, sendErrors null and a list of two spaces gives
        // hasRecipients(true, "  "); the trimmed list is empty, so the result is false and the &&
        // chain stops there. The schedule, counts and frequencies are not checked here.
        return hasRecipients(Boolean.TRUE.equals(sendErrors) || Boolean.TRUE.equals(sendWarnings), alarmsAndNotificationsRecipientList)
                && hasRecipients(Boolean.TRUE.equals(sendJobReports), jobRecipientList)
                && hasRecipients(Boolean.TRUE.equals(sendScheduledOverviewReports), scheduledOverviewRecipientList)
                && hasRecipients(Boolean.TRUE.equals(sendScheduledProtectionCoverageReports), scheduledProtectionCoverageRecipientList)
                && hasRecipients(Boolean.TRUE.equals(sendScheduledFailedItemProtectionReports), scheduledFailedItemProtectionRecipientList);
    }

    /**
     * Passes whenever enabled is false, whatever the list holds. When enabled, a null, empty or
     * whitespace-only list fails. Only emptiness is tested, not the addresses in the list.
     */
    private static boolean hasRecipients(boolean enabled, String recipientList) {
        return !enabled || (recipientList != null && !recipientList.trim().isEmpty());
    }
}
