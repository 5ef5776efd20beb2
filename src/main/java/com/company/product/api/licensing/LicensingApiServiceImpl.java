/*
 * Checks each request in a fixed order: a null license fails first, then any request to encrypt,
 * and only then is the license written out as UTF-8 JSON.
 */
package com.company.product.api.licensing;

import com.company.product.api.licensing.model.ProductLicense;

import java.nio.charset.StandardCharsets;

import com.google.gson.Gson;

/**
 * Serializes licenses. The plain form is the license content as JSON. An encrypted form needs
 * the vendor's license key, which this build does not hold, so a request for it is refused: no
 * license can be produced here that the license service would accept.
 */
public class LicensingApiServiceImpl implements LicensingApiService {

    private static final Gson GSON = new Gson();

    @Override
    public byte[] serialize(ProductLicense productLicense, boolean encrypt) throws LicensingApiServiceException {
        if (productLicense == null) {
            throw new LicensingApiServiceException("No license to serialize.");
        }
        if (encrypt) {
            throw new LicensingApiServiceException("The license key needed to encrypt a license is not available.");
        }
        // By default Gson writes only non-null fields, so a license field left null is absent from
        // the JSON rather than written as null.
        return GSON.toJson(productLicense).getBytes(StandardCharsets.UTF_8);
    }
}
