/*
 * Serializable holder of a license's fields, with Lombok generating the getters, chaining setters,
 * equals and hashCode. The three is-methods classify the license by comparing its raw type text
 * while ignoring case. toString gives a one-line summary.
 */
package com.company.product.api.licensing.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A product license as read from a license file: who it was issued to, its type, purpose and
 * vendor as the file names them, the product version it was issued for, and its properties,
 * keyed by the names of LicensingConstants.PROPERTY. Checking that a license is genuine is the
 * license service's job; this class only carries the content.
 */
@Data
@Accessors(chain = true)
public class ProductLicense implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Type texts compared with rawType; a null rawType matches none of them.
     */
    private static final String TRIAL = "TRIAL";
    private static final String PROMO = "PROMO";
    private static final String FREE = "FREE";

    private String uuid;

    private String ownerName;

    private String rawType;

    private String purpose;

    private String vendor;

    private String productVersion;

    /**
     * Starts as an empty map, so a license read without properties gives an empty map rather than
     * null unless a caller sets null.
     */
    private Map<String, String> properties = new HashMap<>();

    public boolean isTrial() {
        return TRIAL.equalsIgnoreCase(rawType);
    }

    public boolean isPromo() {
        return PROMO.equalsIgnoreCase(rawType);
    }

    public boolean isFree() {
        return FREE.equalsIgnoreCase(rawType);
    }

    @Override
    public String toString() {
        // Leaves out the properties, so logging a license shows only its identifying fields.
        return "ProductLicense{uuid='" + uuid + "', owner='" + ownerName + "', type='" + rawType
                + "', purpose='" + purpose + "', vendor='" + vendor + "', productVersion='" + productVersion + "'}";
    }
}
