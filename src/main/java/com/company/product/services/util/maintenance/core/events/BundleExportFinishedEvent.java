/*
 * An event that is kept rather than transient and supports only INFO severity. It sets message
 * keys for its title and description and holds no data of its own.
 */
package com.company.product.services.util.maintenance.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * An export bundle was made.
 */
@EventObject(id = "bundle.export.finished", uuid = "2E8B4D6F0A1C4E3B9D7F5A2C8E0B6D4F", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class BundleExportFinishedEvent extends AbstractEvent {

    // No arguments: the description key gets no values, unlike the import event's.
    public BundleExportFinishedEvent() {
        setL7Title("event.bundle.export.finished.title");
        setL7Description("event.bundle.export.finished.text");
    }
}
