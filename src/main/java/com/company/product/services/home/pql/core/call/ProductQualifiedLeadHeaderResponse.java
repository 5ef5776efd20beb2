/*
 * A data holder with Lombok chained accessors for one header's match rule and its looks.
 */
package com.company.product.services.home.pql.core.call;

import com.company.product.services.home.pql.core.expression.PqlList;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A toolbar header of the product-qualified-lead configuration. Headers are tried by ascending
 * priority.
 */
@Data
@Accessors(chain = true)
public class ProductQualifiedLeadHeaderResponse {

    /**
     * The license types the header applies to, matched by PqlList.contains, which ignores case and
     * blanks.
     */
    private PqlList licenseTypes;
    /**
     * Boxed, so it is null when the configuration gives no priority.
     */
    private Integer priority;
    private String toolbarText;
    private String toolbarColor;
    private String toolbarTextColor;
}
