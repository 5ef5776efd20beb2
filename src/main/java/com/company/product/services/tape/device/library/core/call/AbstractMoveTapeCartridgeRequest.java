/*
 * Holds the state shared by load, unload and slot-change requests. Lombok generates chained
 * getters and setters for it, which the static factories of the subclasses use to build a request
 * in one expression.
 */
package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A move of a cartridge by a library's changer. An operation that already holds the locks of the
 * drive and slot (a scan, erase, clean or discovery) skips locking, so only the changer is locked;
 * the error action is the action the failure is reported for (a move when none is given).
 */
@Getter
@Setter
@Accessors(chain = true)
public abstract class AbstractMoveTapeCartridgeRequest extends AsyncSupportedRequest {

    private TapeCartridge tapeCartridge;
    private Job job;
    private ErrorInfoRequest.ACTION errorAction;
    /**
     * Only the discovery factories set this listener, so a move started any other way has none and
     * is not stopped along with a discovery.
     */
    private StopListener stopListener;
    /**
     * When this is false, which is the default, the target drive or slot is taken from the
     * library's current configuration; when true, it comes from the desired one.
     */
    private boolean desiredValue;
    private boolean skipLocking;
}
