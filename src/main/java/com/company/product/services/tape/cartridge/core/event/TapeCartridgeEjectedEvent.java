/*
 * Builds a non-transient event recording that a cartridge left its drive, with title and
 * description from message keys and the ParameterAware pair pointing at the cartridge.
 */
package com.company.product.services.tape.cartridge.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

/**
 * A cartridge was ejected from its drive.
 */
@EventObject(uuid = "90D1AB5F58CE4A1A4DD00851F7300C8F", id = "TapeCartridgeEjectedEvent", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeCartridgeEjectedEvent extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    public TapeCartridgeEjectedEvent(TapeCartridge cartridge, String userName) {
        setL7Title("event.tape.cartridge.ejected.title");
        // The user name is passed as the second description argument after the cartridge name; a
        // null cartridge fails here before any parameter is set.
        setL7Description("event.tape.cartridge.ejected.text", cartridge.getName(), userName);
        lParam = cartridge.getId();
        // Left holds the cartridge id and right the tape cartridge resource type uuid, both fixed
        // at construction.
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
