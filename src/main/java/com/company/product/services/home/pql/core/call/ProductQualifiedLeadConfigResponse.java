/*
 * A data holder with Lombok chained accessors. Both lists start empty, so a new instance gives
 * null for them only after a setter puts null.
 */
package com.company.product.services.home.pql.core.call;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The product-qualified-lead configuration: its format version, the toolbar headers and the
 * buttons.
 */
@Data
@Accessors(chain = true)
public class ProductQualifiedLeadConfigResponse {

    private int formatVersion;
    private List<ProductQualifiedLeadHeaderResponse> headers = new ArrayList<>();
    private List<ProductQualifiedLeadButtonResponse> buttons = new ArrayList<>();
}
