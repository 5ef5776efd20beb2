/*
 * Lists the IpAccessControl fields that can be filtered on and converts string filter values into
 * each field's Java type by reflection.
 */
package com.company.product.services.ipac.model;

import com.company.product.services.core.dao.BasicFilter;

import java.lang.reflect.ParameterizedType;
import java.util.List;

public enum IpAccessControlFilter implements BasicFilter {
    ID("id", null),
    IPADDRESS("ipAddress", null),
    SUBNETMASK("subnetMask", null),
    DESCRIPTION("description", null);

    private String field;
    private String subField;

    IpAccessControlFilter(String field, String subField) {
        this.field = field;
        this.subField = subField;
    }

    public String getSubField() {
        return subField;
    }

    public String getField() {
        return field;
    }

    /**
     * No constant sets subField, so the type is the entity field's declared type. For example, ID
     * gives Long, so "42" becomes 42L, and non-numeric text throws NumberFormatException.
     * IPADDRESS is a String and comes back as is.
     */
    public Object castValue(String o) throws NoSuchFieldException {
        Class c = null;
        // With a subField, the type is taken from the nested field, or from the element type of a
        // List field.
        if (subField != null) {
            Class alienClazz = IpAccessControl.class.getDeclaredField(field).getType();
            if (List.class.isAssignableFrom(alienClazz)) {
                ParameterizedType stringListType = (ParameterizedType) IpAccessControl.class.getDeclaredField(field)
                        .getGenericType();
                c = (Class<?>) stringListType.getActualTypeArguments()[0];
                c = c.getDeclaredField(subField).getType();
            } else {
                c = alienClazz.getDeclaredField(subField).getType();
            }
        } else {
            c = IpAccessControl.class.getDeclaredField(field).getType();
        }
        // Enum is checked first. Types not matched below fall through and return the raw string.
        if (Enum.class.isAssignableFrom(c)) return Enum.valueOf(c, o);
        if (c.equals(Long.class)) return Long.valueOf(o);
        if (c.equals(int.class) || c.equals(Integer.class)) return Integer.valueOf(o);
        if (c.equals(boolean.class) || c.equals(Boolean.class)) return Boolean.valueOf(o);
        return o;
    }
}
