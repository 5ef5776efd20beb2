/*
 * Holds two string results of a bundle-creation call, the bundle file contents and a key; each
 * setter returns the same instance so both can be set in one chained expression.
 */
package com.company.product.services.productusage.core.call;

public class CreateEncodedProductUsageBundleResponse {

    private String bundleFileContents;
    private String key;

    public String getBundleFileContents() {
        return bundleFileContents;
    }

    public CreateEncodedProductUsageBundleResponse setBundleFileContents(String bundleFileContents) {
        this.bundleFileContents = bundleFileContents;
        return this;
    }

    public String getKey() {
        return key;
    }

    public CreateEncodedProductUsageBundleResponse setKey(String key) {
        this.key = key;
        return this;
    }
}
