/*
 * Property editor that converts between request text and enum constants by constant name, in both
 * directions.
 */
package com.company.product.utils.spring;

import java.beans.PropertyEditorSupport;

/**
 * Binds a request parameter to a constant of an enum by the constant's name; an empty parameter
 * binds to null.
 */
public class EnumBinder extends PropertyEditorSupport {

    private final Class<? extends Enum> type;
    private final boolean caseSensitive;

    public EnumBinder(Class<? extends Enum> type, boolean caseSensitive) {
        this.type = type;
        this.caseSensitive = caseSensitive;
    }

    @Override
    public void setAsText(String text) {
        if (text == null || text.trim().isEmpty()) {
            setValue(null);
            return;
        }
        String name = text.trim();
        // Constants are tried in declaration order. Without case sensitivity, the first constant
        // whose name equals the text ignoring case wins; for example, " red " binds RED.
        for (Enum constant : type.getEnumConstants()) {
            if (caseSensitive ? constant.name().equals(name) : constant.name().equalsIgnoreCase(name)) {
                setValue(constant);
                return;
            }
        }
        // Unknown names fail instead of binding to null, so only blank text gives null.
        throw new IllegalArgumentException("No " + type.getSimpleName() + " named " + name);
    }

    @Override
    public String getAsText() {
        Object value = getValue();
        // Null shows as an empty string, which is the text setAsText turns back into null.
        return value == null ? "" : ((Enum<?>) value).name();
    }
}
