/*
 * Raises the error120 repository alarm by building its localized title and description from the
 * repository, the required free space and the product name, and keying the event to the repository
 * id.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.utils.RenderingUtils;

/**
 * Alarm: the repository lacks the free space that maintenance needs.
 */
@EventObject(uuid = "6D81C3275CBD99D8C00575109D879E05",
        id = "error120",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError120 extends AbstractRepositoryEvent {

    public EventError120(BackupRepository br, Long requiredFreeSpaceByte, BrandingResolver brandingResolver) {
        setL7Title("notification.error120.title", br.getName());
        // The arguments are positional: the repository name, then the byte count made readable by
        // prettyBytes, then the branded product name.
        setL7Description("notification.error120.text", br.getName(), RenderingUtils.prettyBytes(requiredFreeSpaceByte),
                brandingResolver.getProductName());
        // lParam holds the repository id, which links the event to that repository.
        lParam = br.getId();
    }
}
