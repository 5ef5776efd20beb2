/*
 * Builds the persistent alarm event for a job that was stopped so a repository action could run;
 * the title names only the job, and the text combines the job name, the action's description and
 * the repository name.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.job.management.core.model.Job;

/**
 * Alarm: a job was stopped so that a repository action could run.
 */
@EventObject(uuid = "0ED9BE1C2E694C69710ED6B0EBA42515",
        id = "error95",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError95 extends AbstractRepositoryEvent {

    public EventError95(BackupRepository br, Job job, BackupService.REPO_ACTION action) {
        final String actionText = getDescription(action);
        setL7Title("notification.error95.title", job.getName());
        // Arguments go in the order job name, action text, repository name, and the placeholders
        // of the text key are filled in that order.
        setL7Description("notification.error95.text", job.getName(), actionText, br.getName());
        lParam = br.getId();
    }
}
