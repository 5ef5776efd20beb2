/*
 * Rejects a given inventory id that can't be resolved through GenericResolver, throwing
 * IllegalArgumentException with a localized message.
 */
package com.company.product.utils;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;

/**
 * Checks of handed-in values that need the database.
 */
public final class CustomValidationUtils {

    private CustomValidationUtils() {
    }

    /**
     * A vid, when one is given, must name an inventory item that exists; otherwise an
     * {@link IllegalArgumentException} with the message key filled with its arguments is thrown.
     */
    public static void assertExists(GenericResolver gr, String vid, String messageKey, Object... arguments) {
        // A missing id passes; only a given id is checked.
        if (vid == null) {
            return;
        }
        Object item;
        try {
            item = InventoryUtils.get(gr, vid);
        } catch (Exception e) {
            item = null;
        }
        if (item == null) {
            throw new IllegalArgumentException(Lang.get(messageKey, arguments));
        }
    }
}
