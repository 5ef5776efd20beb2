/*
 * Filter and sort keys for JobExecution, each naming one field and no subfield.
 */
package com.company.product.services.job.jobExecution.model;

import com.company.product.services.core.dao.BasicFilter;

/**
 * Filter and sort keys over JobExecution. A value given as text is turned into the type of the
 * field it names.
 */
public enum JobExecutionFilter implements BasicFilter {

    ID("id"),
    JOB("job"),
    STATE("state"),
    STARTED("started"),
    FINISHED("finished");

    private final String field;

    JobExecutionFilter(String field) {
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
        // Reflection reads only fields declared on JobExecution itself, not inherited ones, and
        // throws NoSuchFieldException for a missing name.
        Class c = JobExecution.class.getDeclaredField(field).getType();
        if (Enum.class.isAssignableFrom(c)) {
            // Enum.valueOf is case-sensitive and throws IllegalArgumentException for an unknown
            // constant.
            return Enum.valueOf(c, o);
        } else if (c.equals(Long.class)) {
            // Non-numeric text throws NumberFormatException here and in the Integer branch.
            return Long.valueOf(o);
        } else if (c.equals(Integer.class)) {
            return Integer.valueOf(o);
        } else if (c.equals(Boolean.class)) {
            // Any text other than true, in any letter case, becomes false, without an error.
            return Boolean.valueOf(o);
        }
        // Fields of any other type keep the raw text.
        return o;
    }
}
