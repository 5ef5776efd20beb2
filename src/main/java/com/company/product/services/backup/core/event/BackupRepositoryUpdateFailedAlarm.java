/*
 * Alarm raised when a repository refresh fails. The title names the repository, and the
 * description adds a reason built from the throwable.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.utils.Utils;

/**
 * The refresh of a repository failed.
 */
@EventObject(uuid = "7C59EFFB5790D9DCF8BF33EB32ECA7D1",
        id = "br.update.failed",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BackupRepositoryUpdateFailedAlarm extends AbstractRepositoryEvent {

    public BackupRepositoryUpdateFailedAlarm(BackupRepository br, Throwable t) {
        setL7Title("event.br.update.failed.title", br.getName());
        // A null throwable passes null to getReason; otherwise Utils.getDescription turns the
        // throwable into text first.
        setL7Description("event.br.update.failed.text", br.getName(), getReason(t == null ? null : Utils.getDescription(t)));
        lParam = br.getId();
    }
}
