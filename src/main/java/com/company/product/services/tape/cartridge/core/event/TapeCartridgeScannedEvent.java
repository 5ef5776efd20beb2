/*
 * Builds a non-transient event for a scan of a cartridge's backups, linked to the cartridge
 * through the ParameterAware left and right parameters.
 */
package com.company.product.services.tape.cartridge.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

/**
 * A cartridge was scanned for the backups it holds.
 */
@EventObject(uuid = "FFD4887F268463908365E98F069152C9", id = "TapeCartridgeScannedEvent", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeCartridgeScannedEvent extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    public TapeCartridgeScannedEvent(TapeCartridge cartridge, String userName) {
        setL7Title("event.tape.cartridge.scanned.title");
        // Arguments are the cartridge name and the user name, in that order; the user name is
        // passed through without a check.
        setL7Description("event.tape.cartridge.scanned.text", cartridge.getName(), userName);
        lParam = cartridge.getId();
        // Left carries the cartridge id and right the tape cartridge resource type uuid; both are
        // final and returned unchanged by the getters.
        rParam = ResourceConstants.TYPE.TAPE_CARTRIDGE.getTypeUuid();
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
