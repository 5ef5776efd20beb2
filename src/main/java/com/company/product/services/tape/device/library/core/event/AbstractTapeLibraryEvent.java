/*
 * Gives library events a constructor that takes the library first and the job second.
 */
package com.company.product.services.tape.device.library.core.event;

import com.company.product.services.core.annotations.N;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.core.event.AbstractTapeEvent;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;

/**
 * Base of the events about a library: tied to the library, and to the job when one runs.
 */
public abstract class AbstractTapeLibraryEvent extends AbstractTapeEvent {

    protected AbstractTapeLibraryEvent(TapeLibrary library, @N Job job) {
        // The parent takes the job before the device, the reverse of this constructor's order. A
        // null job is passed on unchanged.
        super(job, library);
    }
}
