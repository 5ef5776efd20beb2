/*
 * Names the BackblazeDiscoveryItem fields that a list can be filtered on, and turns filter text
 * into a value of each field's Java type. Each constant holds a field name and, when that field is
 * an object or a list, the name of a field inside it. castValue resolves that pair by reflection
 * on every call and parses the text to match the type it finds.
 */
package com.company.product.hypervisors.backblaze.discovery.core.model;

import com.company.product.services.core.dao.BasicFilter;

import java.lang.reflect.ParameterizedType;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public enum BackblazeDiscoveryItemFilter implements BasicFilter {

    /**
     * Filters on the item's own name field; with no subField, the field's declared type decides
     * the parse.
     */
    NAME("name", null),
    /**
     * Reaches status inside stateInfo. If stateInfo were declared as a List, the status field of
     * its element class would be used instead.
     */
    STATE("stateInfo", "status");

    @Getter
    private final String field;

    @Getter
    private final String subField;

    /**
     * Converts a raw filter string to the Java type of the field this constant names on
     * BackblazeDiscoveryItem. Fields are looked up by name, so renaming an entity field makes
     * this throw NoSuchFieldException.
     */
    public Object castValue(final String value) throws NoSuchFieldException {

        Class clazz;

        if (subField != null) {
            final Class alienClazz = BackblazeDiscoveryItem.class.getDeclaredField(field).getType();

            if (List.class.isAssignableFrom(alienClazz)) {
                // in case of collections we have to cut off the outer List by means of ParametrizedType stuff
                ParameterizedType stringListType = (ParameterizedType) (BackblazeDiscoveryItem.class.getDeclaredField(field)
                        .getGenericType());
                // Takes the first type argument, so the field must be declared as List of a
                // concrete class. A wildcard or type variable would fail this cast.
                clazz = (Class) stringListType.getActualTypeArguments()[0];
                // Example: for a field declared as List of X with subField status, this resolves
                // the type of X's status field.
                clazz = clazz.getDeclaredField(subField).getType();
            } else {
                clazz = alienClazz.getDeclaredField(subField).getType();
            }
        } else {
            clazz = BackblazeDiscoveryItem.class.getDeclaredField(field).getType();
        }

        if (Enum.class.isAssignableFrom(clazz)) {
            // Case-sensitive match on the constant name. Unknown text throws
            // IllegalArgumentException, and a bad number below throws NumberFormatException.
            return Enum.valueOf(clazz, value);
        } else if (clazz.equals(Long.class)) {
            return Long.valueOf(value);
        } else if (clazz.equals(int.class) || clazz.equals(Integer.class)) {
            return Integer.valueOf(value);
        } else if (clazz.equals(boolean.class) || clazz.equals(Boolean.class)) {
            // Any text other than "true" (ignoring case) becomes false rather than an error.
            return Boolean.valueOf(value);
        } else {
            // Any other type, String included, gets the raw text back unchanged.
            return value;
        }
    }

}
