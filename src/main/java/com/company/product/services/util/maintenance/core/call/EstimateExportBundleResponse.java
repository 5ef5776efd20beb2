package com.company.product.services.util.maintenance.core.call;

import java.math.BigInteger;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The estimated size of an export bundle, in bytes.
 */
@Data
@Accessors(chain = true)
public class EstimateExportBundleResponse {

    private BigInteger size;
}
