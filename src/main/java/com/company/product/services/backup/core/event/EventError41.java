/*
 * Raises the error41 alarm that a job could not write to a repository, with the failure described
 * through getReason.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.utils.Utils;

/**
 * Alarm: a job couldn't write to the repository.
 */
@EventObject(uuid = "9C9291BC51A65F71E9ED71F8F0C6A693",
        id = "error41",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError41 extends AbstractRepositoryEvent {

    public EventError41(BackupRepository br, Throwable exception) {
        setL7Title("notification.error41.title", br.getName());
        // A null exception is allowed, and getReason then receives null instead of a
        // Utils.getDescription text; br itself must be non-null.
        setL7Description("notification.error41.text", br.getName(), getReason(exception == null ? null : Utils.getDescription(exception)));
        // lParam holds the repository id.
        lParam = br.getId();
    }
}
