/*
 * Request that supports asynchronous running, whose only field is a target filter set by a chained
 * setter and null by default.
 */
package com.company.product.services.support.core.call;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.support.bundle.model.SupportBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Removes every support bundle with the given target, or every bundle when the target is null.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RemoveAllSupportBundleRequest extends AsyncSupportedRequest {

    @N
    private SupportBundle.TARGET target;
}
