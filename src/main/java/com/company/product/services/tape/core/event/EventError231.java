/*
 * Defines a non-transient event for a barcode found on two tapes in one device. Device name and
 * type feed the title, while both positions and the barcode fill the description.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.device.core.model.TapeDevice;

@EventObject(uuid = "1E3DE3E82BB14D1C95EB781A6DA68E29", id = "error231", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError231 extends AbstractTapeEvent {

    /**
     * Creates the event for a duplicated barcode
     *
     * @param tapeDevice          {@link TapeDevice}
     * @param duplicatedItem      duplicated barcode
     * @param onePosition         position of one tape with duplicated barcode
     * @param secondPosition second position of tape with duplicated barcode
     */
    public EventError231(TapeDevice tapeDevice, String duplicatedItem, String onePosition, String secondPosition) {
        super(tapeDevice);

        // deviceName and deviceType are parent fields read after super(tapeDevice) has run, so
        // they already hold values here.
        this.setL7Title("notification.error231.title", this.deviceName, this.deviceType);
        // Placeholder order is the first position, then the second position, then the barcode,
        // which differs from the constructor's parameter order.
        this.setL7Description("notification.error231.text", onePosition, secondPosition, duplicatedItem);
    }
}
