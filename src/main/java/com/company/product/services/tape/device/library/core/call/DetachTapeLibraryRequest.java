/*
 * Carries the library to detach and why it is detached; the reason decides when it is attached
 * again.
 */
package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Detaches a library; the reason is kept, so the library is attached again when that reason ends.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DetachTapeLibraryRequest extends AsyncSupportedRequest {

    private TapeLibrary tapeLibrary;
    /**
     * Defaults to USER, so a request that sets no reason is treated as a user detach.
     */
    private StateInfo.DETACH_REASON detachReason = StateInfo.DETACH_REASON.USER;
}
