/*
 * Immutable request naming the bundle to remove; remove reattaches it once locked, returns quietly
 * if it no longer exists, and honours the inherited skip-on-lock-fail flag.
 */
package com.company.product.services.support.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.support.bundle.model.SupportBundle;

import lombok.Getter;

/**
 * Removes a support bundle together with its file.
 */
@Getter
public class RemoveSupportBundleRequest extends AsyncSupportedRequest {

    private final SupportBundle supportBundle;

    public RemoveSupportBundleRequest(SupportBundle supportBundle) {
        this.supportBundle = supportBundle;
    }
}
