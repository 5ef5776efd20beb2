package com.company.product.api.licensing;

import com.company.product.api.licensing.model.ProductLicense;

/**
 * Turns a product license into the bytes that are stored for it.
 */
public interface LicensingApiService {

    /**
     * Serializes the license. With encrypt set, the bytes must be encrypted and signed with the
     * vendor's license key, as a license file is.
     */
    byte[] serialize(ProductLicense productLicense, boolean encrypt) throws LicensingApiServiceException;
}
