/*
 * Each constant holds the name of a field declared on Job; castValue looks that field up by
 * reflection and converts the text to enum, Long, Integer or Boolean, and leaves any other type as
 * the string.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.services.core.dao.BasicFilter;

/**
 * Filter and sort keys over Job. A value given as text is turned into the type of the
 * field it names.
 */
public enum JobFilter implements BasicFilter {

    ID("id"),
    NAME("name"),
    TYPE("type"),
    HV_TYPE("hvType"),
    STATUS("status"),
    ENABLED("enabled");

    private final String field;

    JobFilter(String field) {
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
        // getDeclaredField only sees fields declared on Job itself, so a name held in a superclass
        // throws NoSuchFieldException. A primitive long, int or boolean field does not equal its
        // wrapper class and falls through to the raw string; Enum.valueOf and the number parsers
        // throw on text that does not match, while Boolean.valueOf yields false for anything but
        // "true" in any case.
        Class c = Job.class.getDeclaredField(field).getType();
        if (Enum.class.isAssignableFrom(c)) {
            return Enum.valueOf(c, o);
        } else if (c.equals(Long.class)) {
            return Long.valueOf(o);
        } else if (c.equals(Integer.class)) {
            return Integer.valueOf(o);
        } else if (c.equals(Boolean.class)) {
            return Boolean.valueOf(o);
        }
        return o;
    }
}
