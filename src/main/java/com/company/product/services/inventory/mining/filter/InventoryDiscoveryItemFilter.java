/*
 * Lists the sortable discovery item fields and builds a lookup from lowercase keys to the exact
 * field name. Each constant is indexed twice, by its field name and by its constant name, so
 * callers can resolve a sort key without regard to case. Values pass through unconverted and no
 * constant has a subfield.
 */
package com.company.product.services.inventory.mining.filter;

import com.company.product.services.core.dao.BasicFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum InventoryDiscoveryItemFilter implements BasicFilter {

    NAME("name"),
    ITEMTYPEDISPLAY("itemTypeDisplay");

    private final String field;
    private final static Map<String, String> SORTABLE_MAP;

    static {
        // For NAME both keys are "name", and for ITEMTYPEDISPLAY both are "itemtypedisplay", so
        // the second put overwrites the first with the same value and the map ends with two
        // entries.
        Map<String, String> m = new HashMap<>();
        for (InventoryDiscoveryItemFilter f : InventoryDiscoveryItemFilter.values()) {
            m.put(f.getField().toLowerCase(), f.getField());
            m.put(f.name().toLowerCase(), f.getField());
        }
        // Wrapped as unmodifiable, so the map handed out by getSortableMap cannot be altered by
        // callers.
        SORTABLE_MAP = Collections.unmodifiableMap(m);
    }

    InventoryDiscoveryItemFilter(String s) {
        field = s;
    }

    public String getField() {
        return field;
    }

    public String getSubField() {
        // No constant has a nested subfield.
        return null;
    }

    public Object castValue(String object) {
        // Filter values are kept as the raw string.
        return object;
    }

    public static Map<String, String> getSortableMap() {
        return SORTABLE_MAP;
    }
}
