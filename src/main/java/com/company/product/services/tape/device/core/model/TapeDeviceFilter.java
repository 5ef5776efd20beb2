/*
 * Maps each filter key to a TapeDevice field, or a field one level inside it, and turns a text
 * filter value into that field's Java type so it can be compared.
 */
package com.company.product.services.tape.device.core.model;

import com.company.product.services.core.dao.BasicFilter;

/**
 * Filter and sort keys over TapeDevice. field names a TapeDevice field; subField, when set, names
 * a field of that field's type.
 */
public enum TapeDeviceFilter implements BasicFilter {

    ID("id", null),
    NAME("name", null),
    TYPE("type", null),
    DEVICE_NAME("deviceName", null),
    PATH("path", null),
    STATE("stateInfo", "state"),
    STATUS("stateInfo", "status");

    private final String field;
    private final String subField;

    TapeDeviceFilter(String field, String subField) {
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
     * Converts the text value to the Java type of the mapped field, found by reflection.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object castValue(String o) throws NoSuchFieldException {
        // getDeclaredField finds only fields declared on that class itself, so a field inherited
        // from a superclass raises NoSuchFieldException.
        Class c = TapeDevice.class.getDeclaredField(field).getType();
        if (subField != null) {
            // Example: STATUS looks up stateInfo on TapeDevice, then status on that field's type.
            c = c.getDeclaredField(subField).getType();
        }

        // Enum names must match exactly or valueOf throws; Boolean.valueOf gives false for
        // anything but true in any case, and types not listed get the text unchanged.
        if (Enum.class.isAssignableFrom(c)) {
            return Enum.valueOf(c, o);
        } else if (c.equals(Long.class) || c.equals(long.class)) {
            return Long.valueOf(o);
        } else if (c.equals(int.class) || c.equals(Integer.class)) {
            return Integer.valueOf(o);
        } else if (c.equals(boolean.class) || c.equals(Boolean.class)) {
            return Boolean.valueOf(o);
        }
        return o;
    }
}
