/*
 * Maps each AD group column a query can filter or sort on to its HQL path. At class load it builds
 * one read-only lookup from the lower-cased constant name to that path.
 */
package com.company.product.services.security.ad.adgroup.core.model;

import com.company.product.services.core.dao.BasicFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * {@link BasicFilter filter} for the entity {@link ADGroup}.
 */
public enum ADGroupFilter implements BasicFilter {

    NAME("adGroup.descriptiveName"),
    NUMBERUSERS("numberUsers"),
    ROLENAME("role.name"),
    TENANTNAME("tenant.name"),
    STATE("adGroup.state"),
    ROLETENANTTYPE("role.tenantType"),
    ADDOMAINSTATE("adDomain.state"),
    ;

    private static final Map<String, String> SORTABLE_MAP;

    static {
        Map<String, String> m = new HashMap<>();

        // The key is the lower-cased constant name, so NUMBERUSERS yields "numberusers" mapped to
        // "numberUsers". Lookups must therefore use lower case.
        for (ADGroupFilter f : ADGroupFilter.values()) {
            m.put(f.name().toLowerCase(), f.getField());
        }

        SORTABLE_MAP = Collections.unmodifiableMap(m);
    }

    private final String field;

    ADGroupFilter(final String field) {
        this.field = field;
    }

    @Override
    public String getField() {
        return field;
    }

    /**
     * No constant has a sub-field, and castValue hands back the raw string unchanged.
     */
    @Override
    public String getSubField() {
        return null;
    }

    @Override
    public Object castValue(final String o) {
        return o;
    }

    public static Map<String, String> getSortableMap() {
        return SORTABLE_MAP;
    }
}
