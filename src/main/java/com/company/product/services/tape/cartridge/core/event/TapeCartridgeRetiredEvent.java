/*
 * Builds a non-transient event for a user retiring a cartridge, with message-key text and a
 * ParameterAware link to the cartridge.
 */
package com.company.product.services.tape.cartridge.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

/**
 * A user retired a cartridge: it is no longer written.
 */
@EventObject(uuid = "87275DE302E1C7ED919D989E46709134", id = "TapeCartridgeRetiredEvent", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeCartridgeRetiredEvent extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    public TapeCartridgeRetiredEvent(TapeCartridge cartridge, String userName) {
        setL7Title("event.tape.cartridge.retired.title");
        // The description gets the cartridge name, then the user name; the constructor reads both
        // name and id, so the cartridge cannot be null.
        setL7Description("event.tape.cartridge.retired.text", cartridge.getName(), userName);
        lParam = cartridge.getId();
        // Right is the tape cartridge resource type uuid, the same value each cartridge event here
        // uses, so only left tells cartridges apart.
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
