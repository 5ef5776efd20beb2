/*
 * Builds a non-transient event for a user marking a cartridge free, whose text comes from message
 * keys and whose ParameterAware pair points at the cartridge.
 */
package com.company.product.services.tape.cartridge.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

/**
 * A user marked a cartridge as free: its backups may be overwritten.
 */
@EventObject(uuid = "AE6EEE9992F7C73329C4F85A6DB799D8", id = "TapeCartridgeMarkedAsFreeEvent", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeCartridgeMarkedAsFreeEvent extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    public TapeCartridgeMarkedAsFreeEvent(TapeCartridge cartridge, String userName) {
        setL7Title("event.tape.cartridge.marked.as.free.title");
        // Passes the cartridge name, then the user name, to the description; only these two values
        // are given to it, not the cartridge's other state.
        setL7Description("event.tape.cartridge.marked.as.free.text", cartridge.getName(), userName);
        lParam = cartridge.getId();
        // The id and the tape cartridge resource type uuid together let the event be found by the
        // resource it concerns.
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
