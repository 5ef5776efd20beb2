/*
 * Event type with a fixed id, marked non-transient and allowing only INFO severity. The
 * constructor sets the localisation keys of its title and description, so every instance carries
 * the same text keys.
 */
package com.company.product.services.branding.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Raised after the branding settings changed.
 */
@EventObject(id = "branding.changed", uuid = "7D2C4E8F1A3B4C5D9E0F2A4B6C8D0E1F", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class BrandingChangedEvent extends AbstractEvent {

    public BrandingChangedEvent() {
        setL7Title("event.branding.changed.title");
        setL7Description("event.branding.changed.text");
    }
}
