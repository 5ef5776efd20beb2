/*
 * Builds a non-transient event recording a user's edit of a cartridge, with its text taken from
 * message keys and a link to the cartridge through the ParameterAware pair of left and right
 * parameters.
 */
package com.company.product.services.tape.cartridge.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

/**
 * A user edited a cartridge.
 */
@EventObject(uuid = "34B4082757ED3DFB89FAE3B2B3D7B687", id = "TapeCartridgeEditedEvent", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeCartridgeEditedEvent extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    public TapeCartridgeEditedEvent(TapeCartridge cartridge, String userName) {
        setL7Title("event.tape.cartridge.edited.title");
        // The description arguments go in order cartridge name, user name; the cartridge must be
        // non-null, since its name and id are read directly.
        setL7Description("event.tape.cartridge.edited.text", cartridge.getName(), userName);
        lParam = cartridge.getId();
        // The right parameter is the type uuid of the tape cartridge resource type, so together
        // with the id it names the resource the event concerns.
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
