/*
 * Filters over User, each pairing a User field with an optional field on the associated entity and
 * converting a raw string value into the type at that path. castValue asks FilterUtils for the
 * Java type and converts through it, except that uuid sub-fields stay strings. Only NAME and
 * USERNAME are sortable.
 */
package com.company.product.services.authentication.user.model;

import com.company.product.services.core.dao.BasicFilter;
import com.company.product.services.core.dao.FilterUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Filter for user entity
 */
public enum UserFilter implements BasicFilter {
    NAME("fullName", null),
    USERNAME("login", null),
    EMAIL("email", null),
    /**
     * Despite the name, filters on the user type column, not on adGroup.
     */
    GROUP("type", null),
    ROLE("role", "id"),
    STATUS("state", null),
    TENANT("tenant", "uuid"),
    ISTWOFAENABLED("twoFaInfo", "enabled"),
    TWOFAEMAIL("twoFaInfo", "emailStatus"),
    ROLENAME("role", "name"),
    ROLETYPE("role", "type"),
    ISACTIVEDIRECTCONNECT("role", "isActiveDirectConnect"),
    TENANTNAME("tenant", "name"),
    ADGROUPID("adGroup", "id"),
    ADGROUPNAME("adGroup", "descriptiveName"),
    ADDOMAINID("adDomain", "id"),
    ISINACTIVEDOMAIN(User.IN_ACTIVE_DOMAIN_FIELD, null),
    DOMAINNAME(User.AD_DOMAIN_FIELD, "name");

    private String field;
    private String subField;

    private static final Map<String, String> SORTABLE_MAP;

    static {
        // Keys are lowercase constant names, e.g. "username" maps to "login"; the map is
        // unmodifiable.
        Map<String, String> m = new HashMap<>();

        m.put(NAME.name().toLowerCase(), NAME.getField());
        m.put(USERNAME.name().toLowerCase(), USERNAME.getField());

        SORTABLE_MAP = Collections.unmodifiableMap(m);
    }

    public static Map<String, String> getSortableMap() {
        return SORTABLE_MAP;
    }

    UserFilter(String field, String subField) {
        this.field = field;
        this.subField = subField;
    }

    public String getSubField() {
        return subField;
    }

    public String getField() {
        return field;
    }

    public Object castValue(String o) throws NoSuchFieldException {
        Class c = FilterUtils.getClassFilter(field, subField, User.class);
        // uuid sub-fields are passed through as strings; "0" means no value
        if ("uuid".equals(subField)) {
            return "0".equals(o) ? null : o;
        } else {
            return FilterUtils.getBasicFilterValue(o, c);
        }
    }
}
