package com.company.product.utils.string;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.builder.RecursiveToStringStyle;

/**
 * Writes an object with its fields, and the fields of the objects they hold, for the logs. The
 * values of the fields named obfuscated are masked.
 */
public class ToStringRecursiveStyle extends RecursiveToStringStyle {

    private static final long serialVersionUID = 1L;
    private static final String MASK = "[*********]";
    private static final ToStringRecursiveStyle INSTANCE = new ToStringRecursiveStyle();

    private Set<String> obfuscatedFields = Collections.emptySet();

    public ToStringRecursiveStyle() {
        setUseShortClassName(true);
        setUseIdentityHashCode(false);
    }

    /**
     * The shared style, which masks no field.
     */
    public static ToStringRecursiveStyle getInstance() {
        return INSTANCE;
    }

    public ToStringRecursiveStyle setObfuscatedFields(Set<String> fieldNames) {
        // The names are copied, so later changes to the caller's set have no effect, and null
        // clears the list. Returns this so the call can be chained after the constructor.
        this.obfuscatedFields = fieldNames == null ? Collections.emptySet() : new HashSet<>(fieldNames);
        return this;
    }

    @Override
    public void append(StringBuffer buffer, String fieldName, Object value, Boolean fullDetail) {
        // Only non-null values are masked, so a null field still prints as null. For example,
        // field password with value x prints as password=[*********].
        if (fieldName != null && obfuscatedFields.contains(fieldName) && value != null) {
            super.append(buffer, fieldName, (Object) MASK, fullDetail);
        } else {
            super.append(buffer, fieldName, value, fullDetail);
        }
    }
}
