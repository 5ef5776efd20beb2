/*
 * Turns API item types and ids into vids by handing the enum constant's name to the inventory type
 * service.
 */
package com.company.product.api.util;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Helpers for the API's identifiers.
 */
public final class ApiUtils {

    private ApiUtils() {
    }

    /**
     * The vid of an item of the API type, for example (JOB, 4) gives "JOB-4".
     */
    public static String toVid(ApiConstants.TYPE type, Long id) {
        // Uses type.name(), so renaming an enum constant changes every vid built here; a null type
        // throws NullPointerException.
        return InventoryTypeService.toVid(type.name(), id);
    }
}
