package com.company.product.services.i18n;

/**
 * Names the icon of an inventory item that the rendering code does not know by itself.
 */
@FunctionalInterface
public interface IconParametersResolver {

    /**
     * The icon name for the item's vid, or null when there is none.
     */
    String resolveName(String vid);
}
