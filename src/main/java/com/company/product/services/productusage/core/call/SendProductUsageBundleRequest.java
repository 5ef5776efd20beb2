/*
 * Wraps the bundle file to be sent in an AsyncSupportedRequest; the file is fixed at construction
 * and read back only through its getter.
 */
package com.company.product.services.productusage.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

import java.io.File;

public class SendProductUsageBundleRequest extends AsyncSupportedRequest {

    private File bundleFile;

    public SendProductUsageBundleRequest(File bundleFile) {
        this.bundleFile = bundleFile;
    }

    public File getBundleFile() {
        return bundleFile;
    }
}
