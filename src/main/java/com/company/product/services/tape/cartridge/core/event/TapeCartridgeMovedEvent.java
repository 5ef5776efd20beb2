/*
 * Builds a non-transient event for a user moving a cartridge, tied to it through the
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
 * A user moved a cartridge to a slot (by index) or a drive (by path).
 */
@EventObject(uuid = "24F02F088335C32406D2DCC92048BDFB", id = "TapeCartridgeMovedEvent", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeCartridgeMovedEvent extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    public TapeCartridgeMovedEvent(TapeCartridge cartridge, String userName, boolean toDrive, String target) {
        setL7Title("event.tape.cartridge.moved.title");
        // The description receives target before toDrive, the reverse of the constructor's
        // parameter order, so the flag telling a drive path from a slot index comes last; moving
        // to slot 5, for example, passes target "5" with toDrive false.
        setL7Description("event.tape.cartridge.moved.text", cartridge.getName(), userName, target, toDrive);
        lParam = cartridge.getId();
        // Right is the tape cartridge resource type uuid, paired with the cartridge id in left.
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
