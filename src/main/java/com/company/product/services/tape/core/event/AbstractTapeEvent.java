/*
 * Thin subclass whose constructors only forward to the event package's class of the same simple
 * name. That class must be named fully qualified because this class's own name hides it.
 * Subclasses choose a constructor by what the event concerns: a drive, a device, a job and device,
 * a job with device and cartridge, or a cartridge action tracked by operation uuid, initiator and
 * optional user.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;

/**
 * The tape package's name for the base of the tape events, which the event package keeps; the
 * activity and job listeners take the events of both names as that base.
 */
public abstract class AbstractTapeEvent extends com.company.product.services.event.core.model.AbstractTapeEvent {

    protected AbstractTapeEvent(TapeDrive tapeDrive) {
        super(tapeDrive);
    }

    protected AbstractTapeEvent(TapeDevice tapeDevice) {
        super(tapeDevice);
    }

    protected AbstractTapeEvent(@N Job job, TapeDevice tapeDevice) {
        super(job, tapeDevice);
    }

    protected AbstractTapeEvent(@N Job job, TapeDevice tapeDevice, @N TapeCartridge cartridge) {
        super(job, tapeDevice, cartridge);
    }

    protected AbstractTapeEvent(TapeCartridge cartridge, String operationUuid, AbstractRequest.INITIATOR initiator,
                                @N AccountInfo initiatorUser) {
        // The only constructor without a device: the event is keyed by the cartridge and the
        // operation uuid instead.
        super(cartridge, operationUuid, initiator, initiatorUser);
    }
}
