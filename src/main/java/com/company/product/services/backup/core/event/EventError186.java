/*
 * Raises the error186 warning that counts missing backups in a repository, keyed to the repository
 * id.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * Warning: backups of the repository were found missing.
 */
@EventObject(uuid = "2DC328EF26487C2BAB74608BAE246859",
        id = "error186",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError186 extends AbstractRepositoryEvent {

    public EventError186(int count, BackupRepository br) {
        setL7Title("notification.error186.title", br.getName());
        // count comes first, then the repository name; for example, 3 missing backups in
        // repository "R" fill the description as (3, "R").
        setL7Description("notification.error186.text", count, br.getName());
        // lParam links the event to the repository.
        lParam = br.getId();
    }
}
