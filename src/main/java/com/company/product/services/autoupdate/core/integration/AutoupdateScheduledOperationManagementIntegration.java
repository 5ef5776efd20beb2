/*
 * Implementations report conflicts by calling the callback rather than returning them. TYPE names
 * the kinds of scheduled activity that can take part, and its constants' order carries no meaning
 * in the shown code.
 */
package com.company.product.services.autoupdate.core.integration;

import com.company.product.services.util.schedule.model.Schedule;

/**
 * A scheduled activity (jobs, discoveries, reports, self-backup...) that may fall within the
 * scheduled product update: told the update's schedule and length, it reports each conflict to
 * the callback.
 */
public interface AutoupdateScheduledOperationManagementIntegration {

    enum TYPE {
        EMAIL_REPORT,
        JOB,
        TRANSPORTER_DISCOVERY,
        HYPERVISOR_DISCOVERY,
        BACKUP_REPOSITORY_DISCOVERY,
        TAPE_DISCOVERY,
        REPOSITORIES,
        SELF_BACKUP,
        SUPPORT_BUNDLE
    }

    void handleAutoUpdateConflict(Schedule target, int minutesSpent, HandleScheduleConflictCallback callback);
}
