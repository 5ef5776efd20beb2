/*
 * Raises the error193 alarm for a repository action that cannot start, naming the action, the
 * repository and a reason.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * Alarm: a repository action can't start.
 */
@EventObject(uuid = "6F6E1C53131EFC1F92CFEC2B5AEAD341",
        id = "error193",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError193 extends AbstractRepositoryEvent {

    public EventError193(BackupRepository br, BackupService.REPO_ACTION action, String alertText) {
        // getDescription turns the action into display text once, and that text fills both title
        // and description so the two always match.
        final String actionText = getDescription(action);
        setL7Title("notification.error193.title", actionText, br.getName());
        setL7Description("notification.error193.text", actionText, br.getName(), getReason(alertText));
        // lParam ties the event to the repository id.
        lParam = br.getId();
    }
}
