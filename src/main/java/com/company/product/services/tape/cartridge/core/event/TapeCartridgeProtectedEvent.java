/*
 * Builds a non-transient event for a user protecting a cartridge, with text from message keys and
 * a ParameterAware link to that cartridge.
 */
package com.company.product.services.tape.cartridge.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

/**
 * A user protected a cartridge from being overwritten.
 */
@EventObject(uuid = "CBE1FD2D70367B8E0B289EEDAECDEF70", id = "TapeCartridgeProtectedEvent", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeCartridgeProtectedEvent extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    public TapeCartridgeProtectedEvent(TapeCartridge cartridge, String userName) {
        setL7Title("event.tape.cartridge.protected.title");
        // Description arguments are cartridge name then user name; a null cartridge throws on
        // getName before either parameter is assigned.
        setL7Description("event.tape.cartridge.protected.text", cartridge.getName(), userName);
        lParam = cartridge.getId();
        // Left is the cartridge id and right the tape cartridge resource type uuid, read back
        // through the ParameterAware getters below.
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
