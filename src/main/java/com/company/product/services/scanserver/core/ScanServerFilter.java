/*
 * Each constant names a ScanServer field; castValue reads that field's declared type by reflection
 * to convert filter text.
 */
package com.company.product.services.scanserver.core;

import com.company.product.services.core.dao.BasicFilter;
import com.company.product.services.scanserver.core.model.ScanServer;

/**
 * Filter and sort keys over ScanServer. A value given as text is turned into the type of the
 * field it names.
 */
public enum ScanServerFilter implements BasicFilter {

    ID("id"),
    NAME("name"),
    PLATFORM("platform"),
    HOST("host"),
    TYPE("type"),
    LOADFACTOR("loadFactor");

    private final String field;

    ScanServerFilter(String field) {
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
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Object castValue(String o) throws NoSuchFieldException {
        // getDeclaredField sees only fields declared in ScanServer itself and throws
        // NoSuchFieldException for any other name.
        Class c = ScanServer.class.getDeclaredField(field).getType();
        if (Enum.class.isAssignableFrom(c)) {
            // The text must match a constant name exactly, or valueOf throws
            // IllegalArgumentException.
            return Enum.valueOf(c, o);
        } else if (c.equals(Long.class)) {
            return Long.valueOf(o);
        } else if (c.equals(Integer.class)) {
            return Integer.valueOf(o);
        }
        // Types other than enums, Long and Integer get the text unchanged; malformed numbers throw
        // NumberFormatException.
        return o;
    }
}
