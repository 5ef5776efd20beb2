/*
 * Carries the library to attach and chooses which configuration the attach uses.
 */
package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Attaches a library, with its current configuration or with the desired (edited) one.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AttachTapeLibraryRequest extends AsyncSupportedRequest {

    private TapeLibrary tapeLibrary;
    /**
     * False by default, so the library is attached with its current values unless the edited ones
     * are asked for.
     */
    private boolean useDesiredValues;
}
