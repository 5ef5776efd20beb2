/*
 * Builds the persistent, unique warning event raised when a repository action can't start because
 * the repository is busy, formatting both title and text from the action's description followed by
 * the repository name.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * Warning: a repository action can't start because the repository is busy.
 */
@EventObject(uuid = "B73A6CCB38DE4BDF97C899FA182E156A",
        id = "error96",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError96 extends AbstractRepositoryEvent {

    public EventError96(BackupRepository br, BackupService.REPO_ACTION action) {
        final String actionText = getDescription(action);
        setL7Title("notification.error96.title", actionText, br.getName());
        setL7Description("notification.error96.text", actionText, br.getName());
        // lParam carries the repository id, the same key every repository event in this package
        // sets.
        lParam = br.getId();
    }
}
