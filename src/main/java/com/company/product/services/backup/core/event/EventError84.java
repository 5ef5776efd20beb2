/*
 * Builds the persistent, unique alarm event for an inconsistent repository: the title names the
 * repository, the text key depends on the self-heal flag, and the repository id is kept in lParam.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * Alarm: the repository is inconsistent.
 */
@EventObject(uuid = "2FE8B5FD476B98B71D9446C621263C4D",
        id = "error84",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError84 extends AbstractRepositoryEvent {

    // The description says whether self-healing is set to run for the repository.
    public EventError84(BackupRepository br, Boolean selfHealDesired) {
        setL7Title("notification.error84.title", br.getName());
        // Boolean.TRUE.equals treats a null flag as false, so only an explicit true selects the
        // self-heal text key; both keys get the same single argument, the repository name.
        setL7Description(Boolean.TRUE.equals(selfHealDesired) ? "notification.error84.text.selfheal" : "notification.error84.text", br.getName());
        lParam = br.getId();
    }
}
