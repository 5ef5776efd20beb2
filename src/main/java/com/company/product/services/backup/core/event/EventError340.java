/*
 * Raises the error340 alarm that a repository's changes could not be reverted, naming the
 * repository and the branded product, keyed to the repository id.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * Alarm: the repository's changes couldn't be reverted.
 */
@EventObject(uuid = "433A30C3890D31744F44D6FE0437A7BD",
        id = "error340",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError340 extends AbstractRepositoryEvent {

    public EventError340(BackupRepository br, BrandingResolver brandingResolver) {
        setL7Title("notification.error340.title", br.getName());
        // The product name is read from brandingResolver when the event is built, so br and
        // brandingResolver must both be non-null.
        setL7Description("notification.error340.text", br.getName(), brandingResolver.getProductName());
        // lParam links the event to the repository.
        lParam = br.getId();
    }
}
