/*
 * Builds a non-transient event for a user marking a cartridge as a cleaning cartridge, with
 * message-key text and a ParameterAware link to the cartridge.
 */
package com.company.product.services.tape.cartridge.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

/**
 * A user marked a cartridge as a cleaning cartridge.
 */
@EventObject(uuid = "CBA07A583AFC7F1C2827AB78EC0BE5B8", id = "TapeCartridgeMarkedAsCleaningEvent", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeCartridgeMarkedAsCleaningEvent extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    public TapeCartridgeMarkedAsCleaningEvent(TapeCartridge cartridge, String userName) {
        setL7Title("event.tape.cartridge.marked.as.cleaning.title");
        // Cartridge name comes first and user name second among the description arguments; the
        // cartridge may not be null, as getName is called on it.
        setL7Description("event.tape.cartridge.marked.as.cleaning.text", cartridge.getName(), userName);
        lParam = cartridge.getId();
        // Both parameters are final and set once: left is the cartridge id, right the tape
        // cartridge resource type uuid.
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
