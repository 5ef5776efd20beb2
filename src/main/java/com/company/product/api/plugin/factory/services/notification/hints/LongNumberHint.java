/*
 * Wraps one long value, created through of and printed as LongNumberHint{value}.
 */
package com.company.product.api.plugin.factory.services.notification.hints;

/**
 * A number.
 */
public final class LongNumberHint implements Hint {

    private final long value;

    private LongNumberHint(long value) {
        this.value = value;
    }

    public static LongNumberHint of(long value) {
        return new LongNumberHint(value);
    }

    public long getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "LongNumberHint{" + value + '}';
    }
}
