/*
 * Builds a non-transient event for a cartridge erase, tied to the cartridge through the
 * ParameterAware left and right parameters.
 */
package com.company.product.services.tape.cartridge.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

/**
 * A cartridge was erased: fully, or by writing a new header only.
 */
@EventObject(uuid = "C536FAD771898AB715D23819FC7470DB", id = "TapeCartridgeErasedEvent", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeCartridgeErasedEvent extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    public TapeCartridgeErasedEvent(TapeCartridge cartridge, boolean full, String userName) {
        setL7Title("event.tape.cartridge.erased.title");
        // The full flag is passed as the third argument, after cartridge name and user name, so
        // the kind of erase reaches the description.
        setL7Description("event.tape.cartridge.erased.text", cartridge.getName(), userName, full);
        lParam = cartridge.getId();
        // Right is the type uuid of the tape cartridge resource type; with the id in left, the
        // pair identifies the erased cartridge.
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
