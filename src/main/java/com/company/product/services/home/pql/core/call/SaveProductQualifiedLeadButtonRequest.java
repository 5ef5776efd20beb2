/*
 * A request body holding only the button uuid, with Lombok chained accessors.
 */
package com.company.product.services.home.pql.core.call;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Records that the popup of the button with this uuid was opened on its own once.
 */
@Data
@Accessors(chain = true)
public class SaveProductQualifiedLeadButtonRequest {

    private String uuid;
}
