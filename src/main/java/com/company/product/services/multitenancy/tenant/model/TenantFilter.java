/*
 * Lets the tenant lists filter on a Tenant field, or one level deeper on a field of a referenced
 * object or of a list's element type, by giving each key a field and an optional sub field;
 * castValue converts the filter's text to the Java type it finds by reflection.
 */
package com.company.product.services.multitenancy.tenant.model;

import com.company.product.services.core.dao.BasicFilter;

import java.lang.reflect.ParameterizedType;
import java.util.List;

/**
 * Filter keys mapped to Tenant field names, for the tenant lists.
 */
public enum TenantFilter implements BasicFilter {
    ID("id", null),
    UUID("uuid", null),
    NAME("name", null),
    TYPE("type", null),
    ENABLED("stateInfo", "enabled"),
    STATE("stateInfo", "state"),
    STATUS("stateInfo", "status"),
    LABEL("labels", "id");

    private final String field;
    private final String subField;

    TenantFilter(String field, String subField) {
        this.field = field;
        this.subField = subField;
    }

    @Override
    public String getField() {
        return field;
    }

    @Override
    public String getSubField() {
        return subField;
    }

    /**
     * Turns a text value into the type of the field (or of the sub field of the field's type, or
     * of its list's elements).
     */
    @Override
    public Object castValue(String o) throws NoSuchFieldException {
        // Example: LABEL names the List field labels, so its element type Label and then the type
        // of Label's id decide the conversion; TYPE with "REMOTE_TENANT" becomes that constant
        // through Enum.valueOf. getDeclaredField finds no inherited fields and throws
        // NoSuchFieldException for them. Bad enum names or numbers throw, Boolean.valueOf gives
        // false for any text but "true", and other types keep the string.
        Class c;
        if (subField != null) {
            Class alienClazz = Tenant.class.getDeclaredField(field).getType();
            if (List.class.isAssignableFrom(alienClazz)) {
                ParameterizedType listType = (ParameterizedType) Tenant.class.getDeclaredField(field).getGenericType();
                c = (Class) listType.getActualTypeArguments()[0];
                c = c.getDeclaredField(subField).getType();
            } else {
                c = alienClazz.getDeclaredField(subField).getType();
            }
        } else {
            c = Tenant.class.getDeclaredField(field).getType();
        }
        if (Enum.class.isAssignableFrom(c)) {
            return Enum.valueOf(c, o);
        }
        if (c.equals(Long.class)) {
            return Long.valueOf(o);
        }
        if (c.equals(int.class) || c.equals(Integer.class)) {
            return Integer.valueOf(o);
        }
        if (c.equals(boolean.class) || c.equals(Boolean.class)) {
            return Boolean.valueOf(o);
        }
        return o;
    }
}
