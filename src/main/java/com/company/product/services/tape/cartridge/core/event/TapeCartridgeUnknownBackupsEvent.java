/*
 * Builds a non-transient event reporting how many backups found on scanned cartridges are unknown
 * to the inventory.
 */
package com.company.product.services.tape.cartridge.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Scanned cartridges hold backups that are not in the inventory.
 */
@EventObject(uuid = "9974B65F520AE47CFCFF75E6952615EB", id = "TapeCartridgeUnknownBackupsEvent", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeCartridgeUnknownBackupsEvent extends AbstractEvent {

    // Unlike the per-cartridge events it is not ParameterAware, so it is tied to no resource; the
    // count is the only description argument.
    public TapeCartridgeUnknownBackupsEvent(int count) {
        setL7Title("event.tape.cartridge.unknown.backups.title");
        setL7Description("event.tape.cartridge.unknown.backups.text", count);
    }
}
