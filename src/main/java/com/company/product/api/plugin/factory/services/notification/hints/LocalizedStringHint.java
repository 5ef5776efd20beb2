/*
 * Immutable key and parameters that can only be built through the of factory, since the
 * constructor is private; toString prints the contents of the parameter array.
 */
package com.company.product.api.plugin.factory.services.notification.hints;

import java.util.Arrays;

/**
 * A text given as a localization key and its parameters, resolved by the program.
 */
public final class LocalizedStringHint implements Hint {

    private final String key;
    /**
     * The varargs array is stored and returned without copying, so changes made through
     * getParameters show in the hint; because Hint is Serializable, serializing the hint also
     * needs every parameter to be serializable.
     */
    private final Object[] parameters;

    private LocalizedStringHint(String key, Object[] parameters) {
        this.key = key;
        this.parameters = parameters;
    }

    public static LocalizedStringHint of(String key, Object... parameters) {
        return new LocalizedStringHint(key, parameters);
    }

    public String getKey() {
        return key;
    }

    public Object[] getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        return "LocalizedStringHint{" + key + ", " + Arrays.toString(parameters) + '}';
    }
}
