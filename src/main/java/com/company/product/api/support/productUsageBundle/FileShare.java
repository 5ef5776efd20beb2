/*
 * One entry of InventoryData's fileShares list; capacity defaults to 0.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class FileShare {

    private long capacity;
}
