/*
 * Declares no fields, so Lombok's generated equals finds any two instances equal.
 */
package com.company.product.api.support.eventBundle;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ProductEvent {
}
