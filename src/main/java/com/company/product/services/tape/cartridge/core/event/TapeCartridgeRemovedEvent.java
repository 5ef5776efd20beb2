/*
 * Builds a non-transient event for a user removing a cartridge from the inventory, linked to it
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
 * A user removed a cartridge from the inventory; the id stays in the left parameter, so the
 * activities of the cartridge can be removed.
 */
@EventObject(uuid = "DBDF3F27CCE7A1C38DFB279643EA5764", id = "TapeCartridgeRemovedEvent", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeCartridgeRemovedEvent extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    public TapeCartridgeRemovedEvent(TapeCartridge cartridge, String userName) {
        setL7Title("event.tape.cartridge.removed.title");
        // The cartridge name goes first and the user name second among the description arguments;
        // the cartridge must be non-null here.
        setL7Description("event.tape.cartridge.removed.text", cartridge.getName(), userName);
        lParam = cartridge.getId();
        // Right holds the type uuid of the tape cartridge resource type, so left is read as a
        // cartridge id and not the id of another kind of resource.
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
