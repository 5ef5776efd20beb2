/*
 * Builds the persistent event raised when an action on a backup repository is interrupted, filling
 * the localized title and text from the action's description and the repository's name and keeping
 * the repository id in lParam.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * Warning: a repository action was interrupted.
 */
@EventObject(uuid = "E09987827AE2EE9DFCE61CF7219EF38F",
        id = "error79",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError79 extends AbstractRepositoryEvent {

    public EventError79(BackupRepository br, BackupService.REPO_ACTION action) {
        // The action text is worked out once and passed as the first argument to both the title
        // and the text.
        final String actionText = getDescription(action);
        setL7Title("notification.error79.title", actionText, br.getName());
        setL7Description("notification.error79.text", actionText, br.getName());
        lParam = br.getId();
    }
}
