/*
 * Raises the error78 warning for a skipped scheduled repository action, naming the action and the
 * repository; unique is not set.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * Warning: a scheduled repository action was skipped.
 */
@EventObject(uuid = "79E93FCB96B891359B959C3E948EEDC8",
        id = "error78",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError78 extends AbstractRepositoryEvent {

    public EventError78(BackupRepository br, BackupService.REPO_ACTION action) {
        // getDescription turns the action into text once, and the same string fills the title and
        // the description so they agree.
        final String actionText = getDescription(action);
        setL7Title("notification.error78.title", actionText, br.getName());
        setL7Description("notification.error78.text", actionText, br.getName());
        // lParam ties the event to the repository id.
        lParam = br.getId();
    }
}
