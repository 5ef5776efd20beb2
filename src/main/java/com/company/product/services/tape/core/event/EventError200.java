/*
 * Defines a non-transient event for a cartridge held in a tape device. The constructor sets the
 * title key, and a description key filled with the cartridge name and the device name.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.utils.CommonUtils;

@EventObject(uuid = "2C905082323F547201323F5AAB120024", id = "error200", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError200 extends AbstractTapeEvent {

    /**
     * Creates the event for a cartridge in a tape device
     *
     * @param tapeDevice {@link TapeDevice}
     * @param cartridge  {@link TapeCartridge}
     */
    public EventError200(TapeDevice tapeDevice, TapeCartridge cartridge) {
        // Passes null as the first parent argument, then the device and the cartridge.
        super(null, tapeDevice, cartridge);
        this.setL7Title("notification.error200.title");
        // The cartridge name goes through getNoneOnEmptyName, so a cartridge without a name still
        // yields text. tapeDevice must not be null, because its name is read directly.
        this.setL7Description("notification.error200.text", CommonUtils.getNoneOnEmptyName(cartridge), tapeDevice.getName());
    }
}
