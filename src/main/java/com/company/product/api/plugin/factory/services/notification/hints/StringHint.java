/*
 * Holds one text created through of; a null text is kept and prints as StringHint{null}.
 */
package com.company.product.api.plugin.factory.services.notification.hints;

/**
 * A text shown as it is.
 */
public final class StringHint implements Hint {

    private final String text;

    private StringHint(String text) {
        this.text = text;
    }

    public static StringHint of(String text) {
        return new StringHint(text);
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return "StringHint{" + text + '}';
    }
}
