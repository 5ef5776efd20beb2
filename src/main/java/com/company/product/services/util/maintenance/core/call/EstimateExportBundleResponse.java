package com.company.product.services.util.maintenance.core.call;

import java.math.BigInteger;

/**
 * The estimated size of an export bundle, in bytes: summed as a BigInteger, read as a Long.
 */
public class EstimateExportBundleResponse {

    private BigInteger size;

    public Long getSize() {
        // Null stays null; the size must fit in a long, because longValue keeps only the low 64
        // bits.
        return size == null ? null : size.longValue();
    }

    public EstimateExportBundleResponse setSize(BigInteger size) {
        this.size = size;
        return this;
    }
}
