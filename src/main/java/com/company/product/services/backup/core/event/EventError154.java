/*
 * Raises the error154 repository alarm with a localized title and description that name the
 * repository and the branded product, keyed to the repository id.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * Alarm: the repository's maintenance was interrupted and left it shifted.
 */
@EventObject(uuid = "73B475693EEDB7707121001350E6ECC0",
        id = "error154",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError154 extends AbstractRepositoryEvent {

    // br and brandingResolver are dereferenced at once, so both must be non-null.
    public EventError154(BackupRepository br, BrandingResolver brandingResolver) {
        setL7Title("notification.error154.title", br.getName());
        setL7Description("notification.error154.text", br.getName(), brandingResolver.getProductName());
        // lParam carries the repository id so the event points back at its repository.
        lParam = br.getId();
    }
}
