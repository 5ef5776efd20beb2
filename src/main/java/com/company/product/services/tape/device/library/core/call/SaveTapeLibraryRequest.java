/*
 * Abstract save request for a tape library that adds changer details to the device fields
 * inherited from SaveTapeDeviceRequest.
 */
package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.tape.core.call.SaveTapeDeviceRequest;
import com.company.product.services.tape.core.dto.PhysicalTapeLibraryChangerInfoDto;

public abstract class SaveTapeLibraryRequest extends SaveTapeDeviceRequest {
    private PhysicalTapeLibraryChangerInfoDto changer;

    public PhysicalTapeLibraryChangerInfoDto getChanger() {
        return changer;
    }

    /**
     * Returns this typed as SaveTapeLibraryRequest for chaining; toString puts the changer text
     * before the parent's.
     */
    public SaveTapeLibraryRequest setChanger(PhysicalTapeLibraryChangerInfoDto changer) {
        this.changer = changer;
        return this;
    }

    @Override
    public String toString() {
        return "SaveTapeLibraryRequest{ "
                + "changer=" + changer + "}" + super.toString();
    }
}
