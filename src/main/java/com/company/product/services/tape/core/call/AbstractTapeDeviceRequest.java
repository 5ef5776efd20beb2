/*
 * Common fields of the async-capable requests that make a tape device act on a cartridge. Lombok
 * generates getters and chained setters, so each setter returns the request and calls can be
 * strung together in one expression.
 */
package com.company.product.services.tape.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An action of a tape device on a cartridge, for a job or on its own. An action that runs inside
 * another one that holds the locks already skips locking; bindToThread ties the locks it takes
 * to the running thread.
 */
@Getter
@Setter
@Accessors(chain = true)
public abstract class AbstractTapeDeviceRequest extends AsyncSupportedRequest {

    /**
     * QUICK writes a new header only; FULL overwrites the whole tape.
     */
    public enum ERASE_TYPE {
        QUICK,
        FULL
    }

    private TapeCartridge tapeCartridge;
    /**
     * Null when the action runs on its own rather than for a job.
     */
    private Job job;
    /**
     * When true, the action relies on the locks already held by the enclosing action.
     */
    private boolean skipLocking;
    private boolean bindToThread;
}
