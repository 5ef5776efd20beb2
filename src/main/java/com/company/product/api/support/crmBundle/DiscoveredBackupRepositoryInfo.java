/*
 * One repository entry of InventoryInfo; capacity and free are boxed, so either may be null when
 * unset.
 */
package com.company.product.api.support.crmBundle;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class DiscoveredBackupRepositoryInfo {

    private Long capacity;

    private Long free;

    private String location;

    private String type;
}
