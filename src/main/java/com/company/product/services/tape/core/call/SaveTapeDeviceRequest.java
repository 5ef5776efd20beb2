/*
 * Abstract base for device-saving requests that adds only a toString listing the inherited async,
 * initiator and silent flags.
 */
package com.company.product.services.tape.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

/**
 * Base of the requests that save a tape device.
 */
public abstract class SaveTapeDeviceRequest extends AsyncSupportedRequest {

    @Override
    public String toString() {
        // Subclasses inherit this label, so their log output reads SaveTapeDeviceRequest unless
        // they override it.
        return "SaveTapeDeviceRequest{ async=" + isAsync() + ", initiator=" + getInitiator() + ", silent=" + isSilent() + "}";
    }
}
