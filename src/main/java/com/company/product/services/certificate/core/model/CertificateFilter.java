/*
 * Lists the Certificate attributes that a certificate list can be filtered or sorted by, for
 * FilterUtils.convertCriteria. That method finds a constant by its name or field and asks it to
 * cast each text value. castValue reads the declared type of the target field by reflection and
 * parses the text into that type.
 */
package com.company.product.services.certificate.core.model;

import com.company.product.services.core.dao.BasicFilter;

import java.lang.reflect.ParameterizedType;
import java.util.List;

/**
 * Filter keys mapped to Certificate field names. castValue turns a text value into the type of the
 * matching field.
 */
public enum CertificateFilter implements BasicFilter {
    /**
     * Every constant has a null subField, so castValue takes the direct-field branch for all of
     * them.
     */
    ID("id", null),
    NAME("name", null),
    DESCRIPTION("description", null);

    /**
     * Attribute name on Certificate; while subField is null, FilterUtils uses it alone as the
     * query path.
     */
    private String field;
    private String subField;

    CertificateFilter(String field, String subField) {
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
     * Throws NoSuchFieldException when the field is not declared on Credential. An unknown enum
     * name or a non-numeric number text fails with the usual valueOf exceptions. Types not handled
     * here, such as String, are returned unchanged.
     */
    public Object castValue(String o) throws NoSuchFieldException {
        Class c;
        if (subField != null) {
            Class alienClazz = Certificate.class.getDeclaredField(field).getType();
            // For list fields, the subField is looked up on the list's element type.
            if (List.class.isAssignableFrom(alienClazz)) {
                ParameterizedType stringListType = (ParameterizedType) Certificate.class.getDeclaredField(field).getGenericType();
                c = (Class) stringListType.getActualTypeArguments()[0];
                c = c.getDeclaredField(subField).getType();
            } else {
                c = alienClazz.getDeclaredField(subField).getType();
            }
        } else {
            // getDeclaredField does not see inherited fields, so an attribute declared on a
            // superclass of Certificate throws NoSuchFieldException here.
            c = Certificate.class.getDeclaredField(field).getType();
        }
        if (Enum.class.isAssignableFrom(c)) {
            return Enum.valueOf(c, o);
        }
        // For a field declared as Long, "42" becomes 42L; text that isn't a number throws
        // NumberFormatException.
        if (c.equals(Long.class)) {
            return Long.valueOf(o);
        }
        if (c.equals(int.class) || c.equals(Integer.class)) {
            return Integer.valueOf(o);
        }
        if (c.equals(boolean.class) || c.equals(Boolean.class)) {
            // Boolean.valueOf never fails: any text other than "true", in any case, gives false.
            return Boolean.valueOf(o);
        }
        return o;
    }
}
