/*
 * Warning event about missing or corrupted recovery points in one repository, with their count in
 * its text and the repository id in lParam.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * Warning: recovery points of the repository were found missing or corrupted.
 */
@EventObject(uuid = "6E7FC0A3FF34C100E8E69C6171D12E2E",
        id = "error103",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError103 extends AbstractRepositoryEvent {

    // corrupted tells the two kinds apart: corrupted recovery points or missing ones.
    public EventError103(int count, BackupRepository br, boolean corrupted) {
        // The corrupted flag picks both keys: true uses the corrupted title and text, false the
        // plain error103 ones. Titles take the repository name, and descriptions take the count
        // first and then the name. Example: count 4 with corrupted false gives
        // notification.error103.text with 4 and the repository name.
        setL7Title(corrupted ? "notification.error103.corrupted.title" : "notification.error103.title", br.getName());
        setL7Description(corrupted ? "notification.error103.corrupted.text" : "notification.error103.text", count, br.getName());
        lParam = br.getId();
    }
}
