/*
 * Carries a path request: a view type, a path type, the vids and a flag; Lombok adds no-argument
 * and all-argument constructors besides chained setters.
 */
package com.company.product.api.services.inventory.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Asks for the paths of the items of vidList in a view.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class CollectInventoryPathRequest {

    private ApiConstants.INVENTORY_VIEW_TYPE viewType;
    private ApiConstants.INVENTORY_PATH_TYPE pathType;
    private String[] vidList;
    /**
     * Primitive, so it is false unless set.
     */
    private boolean considerDiscoverItem;
}
