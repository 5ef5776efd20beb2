/*
 * Lists the fields that global search results can be sorted by. It exposes them as a map from each
 * lowercased constant name to its field, for example "category" to "category". Filter values pass
 * through castValue unchanged, and no constant has a sub-field.
 */
package com.company.product.services.globalsearch.mining;

import com.company.product.services.core.dao.BasicFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum GlobalSearchFilter implements BasicFilter {

    NAME("name"),
    CATEGORY("category");

    private final String field;

    GlobalSearchFilter(final String field) {
        this.field = field;
    }

    @Override
    public String getField() {
        return field;
    }

    @Override
    public String getSubField() {
        return null;
    }

    @Override
    public Object castValue(final String o) {
        return o;
    }

    /**
     * Built once when the class loads and wrapped as unmodifiable, so callers of getSortableMap
     * cannot alter it.
     */
    private static final Map<String, String> SORTABLE_MAP;
    static {
        final Map<String, String> m = new HashMap<String, String>();
        for (GlobalSearchFilter f : values()) {
            m.put(f.name().toLowerCase(), f.getField());
        }
        SORTABLE_MAP = Collections.unmodifiableMap(m);
    }

    public static Map<String, String> getSortableMap() {
        return SORTABLE_MAP;
    }
}
