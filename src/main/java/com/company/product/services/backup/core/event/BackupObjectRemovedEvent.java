/*
 * Event for a removed backup. It keeps the backup id and its savepoint ids in final fields with
 * getters, and builds its text from the backup name, the repository name and one of three
 * sentences about destruction.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.Lang;

import java.util.List;

import lombok.Getter;

/**
 * A backup was removed. The listeners read the backup's id.
 */
@Getter
@EventObject(uuid = "C49CD978CE937AACE3932F698C77B361",
        id = "bo.removed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BackupObjectRemovedEvent extends AbstractRepositoryEvent {

    private final Long boId;
    private final List<Long> savepointIds;

    // The description says whether the backup was destroyed in its repository too, when that was
    // asked for.
    public BackupObjectRemovedEvent(Long boId, String boName, List<Long> savepointIds, BackupRepository br, boolean destroyRequested,
            boolean wasDestroyed) {
        this.boId = boId;
        // The list is stored as passed, without a copy, so later changes to the caller's list show
        // through the getter.
        this.savepointIds = savepointIds;
        setL7Title("event.bo.removed.title", boName);
        // Three cases: destroy asked and done uses text.1, asked but not done uses text.3, and not
        // asked uses text.2. wasDestroyed counts only when destroyRequested is true.
        setL7Description("event.bo.removed.text", boName, br.getName(),
                destroyRequested ? Lang.get(wasDestroyed ? "event.bo.removed.text.1" : "event.bo.removed.text.3") : Lang.get("event.bo.removed.text.2"));
        lParam = br.getId();
    }
}
