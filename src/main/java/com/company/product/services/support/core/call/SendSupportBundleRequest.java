/*
 * Immutable request read by SendSupportBundleOperation.run, which also honours the inherited
 * skip-on-lock-fail flag.
 */
package com.company.product.services.support.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.support.bundle.model.SupportBundle;

import lombok.Getter;

/**
 * Sends a made support bundle to where its target says. A bundle sent on a user's request goes to
 * support even when it was made for download only, and may be sent again.
 */
@Getter
public class SendSupportBundleRequest extends AsyncSupportedRequest {

    private final SupportBundle supportBundle;

    /**
     * True lets a NONE-target bundle past the early return in run; false makes run return for such
     * a bundle without sending or recording anything.
     */
    private final boolean userRequested;

    public SendSupportBundleRequest(SupportBundle supportBundle, boolean userRequested) {
        this.supportBundle = supportBundle;
        this.userRequested = userRequested;
    }
}
